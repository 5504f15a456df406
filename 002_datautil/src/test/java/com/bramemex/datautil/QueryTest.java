/*
 * Covers Query on a connection from Db.open, with a catalog of saved lookups. It tests splitting a
 * script into statements, finding variables of each syntax and substituting answers, and filling
 * in wqsys system values. It also tests lookups drawn from a saved query or stored results,
 * running as a thread into result files or in memory, commit scopes, and rollback on an SQL error.
 * Each test builds its Query with query(). Answers are copies of the getVars() entries, handed
 * back through setVars.
 */
package com.bramemex.datautil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.db2.WebQueryTool.Config;
import com.ibm.db2.WebQueryTool.User;
import com.ibm.db2.WebQueryTool.UserConnection;
import com.ibm.db2.WebQueryTool.WebQuery;
import com.ibm.db2.WebQueryTool.catalog.Manager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QueryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private UserConnection uc;
	private User user = new User();
	private WebQuery webQuery;

	@Before
	public void setUp() throws Exception {
		uc = Db.open();
		webQuery = new WebQuery(new Config(tmp.getRoot().getPath()));
		try (InputStream in = Manager.class.getResourceAsStream("catalog.sql")) {
			Db.run(uc, new String(in.readAllBytes(), "UTF-8"));
		}
		// The catalog gets three ADM entries: PICK holds a SELECT, while RES and WHO hold stored
		// results documents, and WHO's only value contains an apostrophe.
		PreparedStatement ps = uc.getCon().prepareStatement("INSERT INTO WQCATALOG VALUES ('ADM', ?, ?, ?)");
		save(ps, "PICK", 4, "SELECT NAME, ID FROM ADM.EMP WHERE ID < 3 ORDER BY ID;");
		save(ps, "RES", 2, "<RESULTS><COLDEF><ID type=\"INTEGER\"/></COLDEF><ROW><COL>1</COL></ROW><ROW><COL>3</COL></ROW></RESULTS>");
		save(ps, "WHO", 2, "<RESULTS><COLDEF><NAME type=\"VARCHAR\"/></COLDEF><ROW><COL>O'Neil</COL></ROW></RESULTS>");
		// Committed so that rollbacks made by the tests or by Query leave the catalog in place.
		uc.getCon().commit();
	}

	private static void save(PreparedStatement ps, String name, int type, String obj) throws Exception {
		ps.setString(1, name);
		ps.setInt(2, type);
		ps.setString(3, obj);
		ps.executeUpdate();
	}

	@After
	public void tearDown() throws Exception {
		uc.getCon().close();
	}

	private Query query(String script) {
		return new Query(webQuery, user, uc, script, false);
	}

	/** The user's answers: each variable with its value set. */
	private static Vector answer(Query q, String... values) {
		// Clones each variable in order and pairs it with the value at the same index, so values
		// must follow getVars() order; supplying fewer values leaves the later variables out.
		Vector answers = new Vector();
		for (int i = 0; i < values.length; i++) {
			Properties v = (Properties) ((Properties) q.getVars().elementAt(i)).clone();
			v.put("value", values[i]);
			v.put("set", "1");
			answers.addElement(v);
		}
		return answers;
	}

	/**
	 * Joins the log entries one per line, so asserts can search the text and print it on failure.
	 */
	private static String keys(Vector log) {
		StringBuilder sb = new StringBuilder();
		for (Object entry : log)
			sb.append(entry).append('\n');
		return sb.toString();
	}

	@Test
	public void splitsAScriptIntoStatementsWithoutComments() {
		// Comments in both -- and // form are stripped, the lines of one statement are joined by a
		// space, trailing semicolons are dropped, and a final statement without one is still kept.
		Query q = query("-- the list\nSELECT ID\nFROM ADM.EMP;  // every row\n\nDELETE FROM ADM.EMP WHERE ID = 9;\nSELECT 1 FROM DUAL");
		assertEquals(Arrays.asList("SELECT ID FROM ADM.EMP", "DELETE FROM ADM.EMP WHERE ID = 9", "SELECT 1 FROM DUAL"), q.getParsedQuery());
		// With no variables the query is not dynamic.
		assertFalse(q.isDynamic());
	}

	@Test
	public void findsVariablesAndReplacesThemWithTheirValues() {
		// [name] is kind 1, :name and &name are kind 2, and a bare ? is kind 3, named by its
		// position in the variable list; the first ?, at index 3, becomes var3.
		Query q = query("SELECT ID FROM ADM.EMP WHERE NAME = [who] AND ID > :low AND ID < &high AND ID <> ? AND ID <> ?;");
		assertEquals(5, q.getVars().size());
		String[] types = { "1", "2", "2", "3", "3" };
		String[] names = { "[who]", ":low", "&high", "var3", "var4" };
		for (int i = 0; i < 5; i++) {
			assertEquals(types[i], ((Properties) q.getVars().elementAt(i)).get("type"));
			assertEquals(names[i], ((Properties) q.getVars().elementAt(i)).get("name"));
		}
		assertTrue(q.isDynamic());
		assertFalse(q.isVarsSet());
		q.setVars(answer(q, "'Ann'", "0", "9", "2", "3"));
		assertTrue(q.isVarsSet());
		// Answers are pasted in as written, so 'Ann' keeps its quotes, and the trailing semicolon
		// is gone.
		assertEquals("SELECT ID FROM ADM.EMP WHERE NAME = 'Ann' AND ID > 0 AND ID < 9 AND ID <> 2 AND ID <> 3", q.getParsedQuery().elementAt(0));

		// Only the second statement holds a variable, so only that statement changes.
		Query last = query("SELECT ID FROM ADM.EMP; SELECT NAME FROM ADM.EMP WHERE ID = :id");
		assertEquals(1, last.getVars().size());
		last.setVars(answer(last, "2"));
		assertEquals("SELECT NAME FROM ADM.EMP WHERE ID = 2", last.getParsedQuery().elementAt(1));

		// wqsys names are filled in when the query is built and do not count as variables, so the
		// query stays static; the date takes the form yyyy-mm-dd and the time hh.mm.ss.
		Query sys = query("SELECT [wqsys.user], [wqsys.sqlid], [wqsys.database], [wqsys.date], [wqsys.time] FROM DUAL");
		assertFalse(sys.isDynamic());
		String text = (String) sys.getParsedQuery().elementAt(0);
		assertTrue(text, text.matches("SELECT ADMIN, PUBLIC, " + uc.getDbName() + ", \\d{4}-\\d\\d-\\d\\d, \\d\\d\\.\\d\\d\\.\\d\\d FROM DUAL"));
	}

	@Test
	public void wqsysTimestampHasTheMillisecondsAsMicroseconds() throws Exception {
		// Waits until the clock is 10 to 60 ms into a second before building the query, which
		// keeps the run away from a second boundary.
		while (System.currentTimeMillis() % 1000 < 10 || System.currentTimeMillis() % 1000 > 60)
			Thread.sleep(1);
		long before = System.currentTimeMillis();
		String text = (String) query("[wqsys.timestamp]").getParsedQuery().elementAt(0);
		long after = System.currentTimeMillis();
		// The fraction has six digits: the milliseconds followed by 000, so 345 ms becomes
		// .345000.
		assertTrue(text, text.matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d\\.\\d\\d\\.\\d\\d\\.\\d{3}000"));
		// The first 23 characters parse back to a time that must lie between the two clock
		// readings taken around the call.
		long at = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss.SSS").parse(text.substring(0, 23)).getTime();
		assertTrue(text, at >= before && at <= after);
	}

	@Test
	public void lookupVariablesOfferASavedQueryOrResult() {
		// qm marks a lookup that allows several values, and .1 picks result set 1 of PICK; r reads
		// the stored RES results directly.
		Query q = query("SELECT ID FROM ADM.EMP WHERE NAME IN ([qm.ADM.PICK.1]) AND ID = [r.ADM.RES];");
		Properties pick = (Properties) q.getVars().elementAt(0);
		assertEquals("PICK", pick.get("name"));
		assertEquals("1", pick.get("multiple"));
		Vector select = (Vector) pick.get("select");
		assertEquals(2, select.size());
		// PICK selects NAME, then ID, so each option's value is the quoted name and its display is
		// the ID, here "2 " for Bob's row.
		assertEquals("'Bob & Co, Jr'", ((Properties) select.elementAt(1)).get("value"));
		assertEquals("2 ", ((Properties) select.elementAt(1)).get("display"));
		Vector results = (Vector) ((Properties) q.getVars().elementAt(1)).get("select");
		assertEquals("3", ((Properties) results.elementAt(1)).get("value"));
		assertFalse(q.isVarsSet());
		assertFalse(q.varsSet());
		Vector who = (Vector) ((Properties) query("SELECT ID FROM ADM.EMP WHERE NAME = [r.ADM.WHO]").getVars().elementAt(0)).get("select");
		// Apostrophes in a string value are doubled when it is quoted, giving 'O''Neil'.
		assertEquals("'O''Neil'", ((Properties) who.elementAt(0)).get("value"));

		// With both variables answered, the query runs in memory and finds the one row whose name
		// is Ann and whose ID is 1.
		q.setVars(answer(q, "'Ann'", "1"));
		assertTrue(q.varsSet());
		q.execute(true);
		assertFalse(q.isError());
		WQMLData found = (WQMLData) q.getData().elementAt(0);
		assertEquals(1, found.getRowCount());
		assertEquals("1", ((Properties) found.getRow(0).elementAt(0)).get("value"));

		// A lookup that cannot be resolved makes the query an error as soon as it is built, with
		// the reason in the log.
		Query missing = query("SELECT [q.ADM.NONE] FROM DUAL");
		assertTrue(missing.isError());
		assertTrue(keys(missing.getLog()), keys(missing.getLog()).contains("Unable to retrieve the lookup query named ADM.NONE"));
		// PICK is a single statement, so a request for its second result set is refused.
		Query noSuchSet = query("SELECT [q.ADM.PICK.2] FROM DUAL");
		assertTrue(noSuchSet.isError());
		assertTrue(keys(noSuchSet.getLog()), keys(noSuchSet.getLog()).contains("Invalid results set specified in variable ADM.PICK. Query has 1 results sets."));
	}

	@Test
	public void runsAsAThreadIntoNumberedFiles() throws Exception {
		// Each SELECT writes its own file named resultFile-N; the first holds 3 rows of 6 columns
		// and the second holds 1 row.
		Query q = query("SELECT * FROM ADM.EMP ORDER BY ID;\nSELECT ID FROM ADM.EMP WHERE ID = 2;");
		q.setResultDir(tmp.getRoot().getPath() + File.separator);
		q.setResultFile("emp");
		q.start();
		q.join();
		assertFalse(keys(q.getLog()), q.isError());
		Vector sets = q.getResultSets();
		assertEquals(2, sets.size());
		assertEquals("emp-1", ((Properties) sets.elementAt(0)).get("name"));
		assertEquals(3, ((Properties) sets.elementAt(0)).get("rows"));
		assertEquals(1, ((Properties) sets.elementAt(1)).get("rows"));
		assertTrue(keys(q.getLog()), keys(q.getLog()).contains("Finished=3 rows retrieved with 6 columns per row."));

		File file = new File(tmp.getRoot(), "emp-1.wqml");
		String wqml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(wqml, wqml.contains("\t<SQL>SELECT * FROM ADM.EMP ORDER BY ID</SQL>\n"));
		// Files keep DB2 text forms, such as the dotted timestamp with six fractional digits, and
		// a null NAME becomes an empty element marked null="1".
		assertTrue(wqml, wqml.contains("\t\t<CHANGED>2020-01-02-10.11.12.500000</CHANGED>\n"));
		assertTrue(wqml, wqml.contains("\t\t<NAME null=\"1\"></NAME>\n"));
		// Reading the file back with WQML gives the unescaped value, while the .dv file beside it
		// holds the value HTML-escaped.
		WQMLData back = new WQML(false).importXML(file);
		assertEquals(3, back.getRowCount());
		assertEquals("Bob & Co, Jr", ((Properties) back.getRow(1).elementAt(1)).get("value"));
		String dv = new String(Files.readAllBytes(new File(tmp.getRoot(), "emp-1.wqml.dv").toPath()), "UTF-8");
		assertTrue(dv, dv.contains("<TD><FONT size=-1>Bob &amp; Co, Jr</FONT></TD>"));

		Query cancelled = query("SELECT * FROM ADM.EMP");
		cancelled.setResultDir(tmp.getRoot().getPath() + File.separator);
		cancelled.setResultFile("none");
		// Setting cancel before execute stops the run at once: an error entry is logged and no
		// result set is recorded.
		cancelled.setCancel(true);
		cancelled.execute(false);
		assertTrue(keys(cancelled.getLog()), keys(cancelled.getLog()).contains("ERROR=User requested cancel."));
		assertEquals(0, cancelled.getResultSets().size());
	}

	@Test
	public void runsInMemory() {
		Query q = query("SELECT ID, CHANGED FROM ADM.EMP ORDER BY ID; SELECT COUNT(*) FROM ADM.EMP;");
		// With true, results stay in memory as one WQMLData per SELECT; with no result file set,
		// the sets are named RESULT-N.
		q.execute(true);
		assertEquals(2, q.getData().size());
		WQMLData first = (WQMLData) q.getData().elementAt(0);
		assertEquals("SELECT ID, CHANGED FROM ADM.EMP ORDER BY ID", first.getSql());
		assertEquals("2021-06-30-17.45.00.000123", ((Properties) first.getRow(1).elementAt(1)).get("value"));
		assertEquals("3", ((Properties) ((WQMLData) q.getData().elementAt(1)).getRow(0).elementAt(0)).get("value"));
		assertEquals("RESULT-2", ((Properties) q.getResultSets().elementAt(1)).get("name"));
	}

	@Test
	public void updatesAreLoggedAndCommittedPerScope() throws Exception {
		Query each = query("UPDATE ADM.EMP SET SALARY = 1 WHERE ID < 3;");
		each.execute(false);
		// Under the default scope the 2 updated rows still hold SALARY 1 after the rollback, so
		// the statement was committed as it ran.
		assertTrue(keys(each.getLog()), keys(each.getLog()).contains("The query (UPDATE ADM.EMP SET SALARY = 1 WHERE ID < 3) has been run successfully. 2 rows where effected"));
		uc.getCon().rollback();
		assertEquals(2, Db.rows(uc, "SELECT ID FROM ADM.EMP WHERE SALARY = 1").size());

		Query none = query("DELETE FROM ADM.EMP WHERE ID = 1;");
		none.setCommitScope(Query.COMMIT_NONE);
		// COMMIT_NONE leaves the delete uncommitted, so the rollback brings back all 3 rows.
		none.execute(false);
		uc.getCon().rollback();
		assertEquals(3, Db.rows(uc, "SELECT ID FROM ADM.EMP").size());

		Query end = query("DELETE FROM ADM.EMP WHERE ID = 1;");
		end.setCommitScope(Query.COMMIT_END);
		// COMMIT_END commits once after the last statement and logs it, so the rollback cannot
		// undo the delete.
		end.execute(false);
		assertTrue(keys(end.getLog()), keys(end.getLog()).contains("COMMIT=End of statement(s) Commit = Successful."));
		uc.getCon().rollback();
		assertEquals(2, Db.rows(uc, "SELECT ID FROM ADM.EMP").size());
	}

	@Test
	public void anSqlErrorIsLoggedAndRolledBack() throws Exception {
		Query q = query("DELETE FROM ADM.EMP WHERE ID = 1;\nSELECT * FROM ADM.NOPE;");
		q.setCommitScope(Query.COMMIT_NONE);
		// The failing SELECT triggers a rollback that also undoes the earlier uncommitted delete,
		// so all 3 rows remain; the log carries the SQL message, the rollback and the failing
		// statement.
		q.execute(false);
		assertTrue(q.isError());
		String log = keys(q.getLog());
		assertTrue(log, log.contains("SQLException=Table \"NOPE\" not found"));
		assertTrue(log, log.contains("Rollback successful.="));
		assertTrue(log, log.contains("Query=SELECT * FROM ADM.NOPE"));
		assertEquals(3, Db.rows(uc, "SELECT ID FROM ADM.EMP").size());
	}
}
