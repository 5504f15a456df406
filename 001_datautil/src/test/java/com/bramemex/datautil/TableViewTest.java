/*
 * Checks TableView against a fresh database for each test. setUp adds ADM.DEPT, ADM.STAFF with a
 * foreign key to it, an index on two EMP columns, the synonym ADM.S1 for ADM.EMP and the user U1;
 * tearDown closes the connection. The tests cover column and index descriptions, the generated
 * SELECT, privileges and comments, and the rename, empty and drop actions. They read results both
 * from return values and from the messages the one User collects. Messages are read by position,
 * so each test depends on the order in which TableView adds them.
 */
package com.bramemex.datautil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.db2.WebQueryTool.User;
import com.ibm.db2.WebQueryTool.UserConnection;

import java.util.Properties;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TableViewTest {

	private UserConnection uc;
	/**
	 * JUnit 4 makes a new instance for each test, so msg(0) is always the first message of the
	 * running test.
	 */
	private User user = new User();

	@Before
	public void setUp() throws Exception {
		uc = Db.open();
		Db.run(uc, "CREATE TABLE ADM.DEPT (ID INTEGER NOT NULL PRIMARY KEY, NAME VARCHAR(20))",
				"CREATE TABLE ADM.STAFF (ID INTEGER NOT NULL PRIMARY KEY, DEPT INTEGER REFERENCES ADM.DEPT(ID))",
				"CREATE INDEX ADM.IX1 ON ADM.EMP (NAME, HIRED)",
				"CREATE SYNONYM ADM.S1 FOR ADM.EMP",
				"CREATE USER U1 PASSWORD 'x'");
	}

	@After
	public void tearDown() throws Exception {
		uc.getCon().close();
	}

	private TableView view(String name, String type) {
		return new TableView(user, uc, name, type);
	}

	private Properties msg(int i) {
		return (Properties) user.getMsg().elementAt(i);
	}

	@Test
	public void getColDefDescribesEachColumn() {
		Vector cols = view("ADM.EMP", "table").getColDef();
		assertEquals(6, cols.size());
		Properties id = (Properties) cols.elementAt(0);
		assertEquals("ID", id.get("name"));
		assertEquals("YES", id.get("primarykey"));
		// A NOT NULL column has no nullable key at all, while a nullable one holds "1".
		assertNull("NOT NULL column", id.get("nullable"));
		Properties name = (Properties) cols.elementAt(1);
		assertEquals("1", name.get("nullable"));
		// Here precision and displaysize are Integers, and VARCHAR(20) gives 20 for both.
		assertEquals(20, name.get("precision"));
		assertEquals(20, name.get("displaysize"));
		assertEquals("NO", name.get("primarykey"));
		Properties salary = (Properties) cols.elementAt(2);
		assertEquals(3, salary.get("order"));
		// For DECIMAL(9,2), displaysize is 12, not the precision of 9.
		assertEquals(9, salary.get("precision"));
		assertEquals(2, salary.get("scale"));
		assertEquals(12, salary.get("displaysize"));
		// remarks is an empty string, not absent, when the column has no comment.
		assertEquals("", salary.get("remarks"));
		// a column that refers to another table's key, not the key it refers to
		assertEquals("NO", ((Properties) view("ADM.DEPT", "table").getColDef().elementAt(0)).get("foreignkey"));
		assertEquals("NO", ((Properties) view("ADM.STAFF", "table").getColDef().elementAt(0)).get("foreignkey"));
		assertEquals("YES", ((Properties) view("ADM.STAFF", "table").getColDef().elementAt(1)).get("foreignkey"));
		// None of these lookups may add a message.
		assertTrue(user.getMsg().isEmpty());
	}

	@Test
	public void getIndexInfoListsEachIndexWithItsOwnColumns() {
		Vector idx = view("ADM.EMP", "table").getIndexInfo();
		// Two indexes, the primary key's first and then IX1.
		assertEquals(2, idx.size());
		Properties pk = (Properties) idx.elementAt(0);
		// Multi-column values end each entry with ';': IX1 over NAME, HIRED gives "NAME;HIRED;"
		// and positions "1;2;", with COLUMN_NUMBER holding the count 2.
		assertEquals("ID;", pk.get("COLUMN_NAME"));
		assertEquals(Boolean.FALSE, pk.get("NON_UNIQUE"));
		Properties ix = (Properties) idx.elementAt(1);
		assertEquals("IX1", ix.get("INDEX_NAME"));
		assertEquals("NAME;HIRED;", ix.get("COLUMN_NAME"));
		assertEquals("1;2;", ix.get("ORDINAL_POSITION"));
		assertEquals(2, ix.get("COLUMN_NUMBER"));
		assertEquals(Boolean.TRUE, ix.get("NON_UNIQUE"));
	}

	@Test
	public void getColDefSQLDescribesTheQueryColumns() {
		Vector cols = view("ADM.EMP", "table").getColDefSQL();
		assertEquals(6, cols.size());
		Properties salary = (Properties) cols.elementAt(2);
		assertEquals("SALARY", salary.get("name"));
		assertEquals("DECIMAL", salary.get("type"));
		// Unlike getColDef, getColDefSQL gives precision as the String "9", while scale and order
		// are Integers.
		assertEquals("9", salary.get("precision"));
		assertEquals(2, salary.get("scale"));
		assertEquals(3, salary.get("order"));
	}

	@Test
	public void getSqlSelectSelectsEveryColumnAndSwitchesSchemaForASynonym() {
		String table = view("ADM.EMP", "table").getSqlSelect();
		// Columns are qualified with the alias A and wrapped four to a line, each line indented
		// five spaces.
		assertTrue(table, table.endsWith("SELECT\n     A.ID, A.NAME, A.SALARY, A.HIRED, \n     A.START, A.CHANGED\nFROM\n     ADM.EMP A;"));
		String synonym = view("ADM.S1", "synonym").getSqlSelect();
		// For a synonym, the SELECT is framed by SET CURRENT schema to the synonym's schema and
		// back to PUBLIC, and FROM names S1 without its schema.
		assertTrue(synonym, synonym.contains("SET CURRENT schema = 'ADM'; \n\nSELECT\n     A.ID,"));
		assertTrue(synonym, synonym.endsWith("FROM\n     S1 A;\n\nSET CURRENT schema = 'PUBLIC'; \n"));
	}

	@Test
	public void propertiesListGranteesPerPrivilegeAndUpgradeTheGrantOption() throws Exception {
		// Db.run commits these, so TableView sees the grants and the comment.
		Db.run(uc, "GRANT SELECT, INSERT ON ADM.EMP TO U1", "COMMENT ON TABLE ADM.EMP IS 'Employees'");
		TableView tv = view("ADM.EMP", "table");
		tv.properties();
		assertEquals("Employees", tv.getTableDes());
		// Index 6 is SELECT, as updatePropertiesGrantsAndRevokes shows, and 4 holds the other
		// grant, INSERT. Index 2 is a privilege nobody holds, so its list is empty.
		assertEquals("U1;", tv.getPrivGrantees()[6]);
		assertEquals("U1;", tv.getPrivGrantees()[4]);
		assertEquals("", tv.getPrivGrantees()[2]);
		assertEquals("NO;", tv.getGrantOption()[6]);
		// An unlisted grantee gives false and leaves the lists alone.
		assertFalse(tv.checkGrantee(6, "U2", "YES"));
		// For a listed grantee it gives true and can only raise the grant option: passing NO keeps
		// NO, while passing YES turns it into YES.
		assertTrue(tv.checkGrantee(6, "U1", "NO"));
		assertEquals("NO;", tv.getGrantOption()[6]);
		assertTrue(tv.checkGrantee(6, "U1", "YES"));
		assertEquals("YES;", tv.getGrantOption()[6]);
	}

	@Test
	public void updatePropertiesGrantsAndRevokes() {
		TableView tv = view("ADM.EMP", "table");
		// The arrays are grantees and privileges to grant, then grantees and privileges to revoke.
		tv.updateProperties(new String[] { "U1" }, new String[] { "SELECT" }, new String[0], new String[0], null);
		// Success adds an information message of type "2" naming the privilege, grantee and table.
		assertEquals("2", msg(0).get("type"));
		assertEquals("SELECT has been granted to U1 on table ADM.EMP", msg(0).get("msg"));
		// properties() is called after each change to reread the grants.
		tv.properties();
		assertEquals("U1;", tv.getPrivGrantees()[6]);
		tv.updateProperties(new String[0], new String[0], new String[] { "U1" }, new String[] { "SELECT" }, null);
		assertEquals("SELECT has been revoked from U1 on table ADM.EMP", msg(1).get("msg"));
		tv.properties();
		assertEquals("", tv.getPrivGrantees()[6]);
	}

	@Test
	public void aFailedGrantRollsBackAndSaysSo() {
		view("ADM.EMP", "table").updateProperties(new String[] { "NOBODY" }, new String[] { "SELECT" }, new String[0], new String[0], null);
		// A grant to an unknown user gives two messages: an error with the SQLException text
		// appended, then the rollback notice.
		assertEquals(2, user.getMsg().size());
		assertEquals("1", msg(0).get("type"));
		assertTrue((String) msg(0).get("msg"), ((String) msg(0).get("msg")).startsWith("SELECT has not been granted to NOBODY on table ADM.EMP SQLException: "));
		assertEquals("Rollback successful", msg(1).get("msg"));
	}

	@Test
	public void updateCommentKeepsQuotes() {
		TableView tv = view("ADM.EMP", "table");
		// The apostrophe must survive the round trip through COMMENT ON.
		assertTrue(tv.updateComment("Ann's table"));
		assertEquals("The comment has been updated on ADM.EMP", msg(0).get("msg"));
		tv.properties();
		assertEquals("Ann's table", tv.getTableDes());
	}

	@Test
	public void renameRenamesOrSaysWhyNot() throws Exception {
		assertTrue(view("ADM.EMP", "table").rename("EMP2"));
		assertEquals("The TABLE ADM.EMP was renamed to EMP2.", msg(0).get("msg"));
		// All three rows are now reached under the new name.
		assertEquals(3, Db.rows(uc, "SELECT * FROM ADM.EMP2").size());
		// ADM.EMP no longer exists, so a second rename returns false with an error message instead
		// of throwing.
		assertFalse(view("ADM.EMP", "table").rename("EMP3"));
		assertEquals("1", msg(1).get("type"));
		assertTrue(((String) msg(1).get("msg")).startsWith("A SQLException occured while renaming the TABLE ADM.EMP with message "));
	}

	@Test
	public void emptyDeletesTheRowsAlsoThroughASynonym() throws Exception {
		// A copy holding ADM.EMP's three rows, so emptying it leaves ADM.EMP intact for the
		// synonym case.
		Db.run(uc, "CREATE TABLE ADM.EMP2 AS SELECT * FROM ADM.EMP");
		assertTrue(view("ADM.EMP2", "table").empty());
		assertEquals("3 rows of data where removed from table ADM.EMP2.", msg(0).get("msg"));
		// Emptying through ADM.S1 removes ADM.EMP's rows, and the message names the synonym.
		assertTrue(view("ADM.S1", "synonym").empty());
		assertEquals("3 rows of data where removed from table ADM.S1.", msg(1).get("msg"));
		assertEquals(0, Db.rows(uc, "SELECT * FROM ADM.EMP").size());
		// The current schema must be PUBLIC again after the synonym's schema switch.
		assertEquals("PUBLIC", uc.getSqlId());
	}

	@Test
	public void dropDropsTablesAndSynonyms() throws Exception {
		assertTrue(view("ADM.S1", "synonym").drop());
		assertTrue(view("ADM.STAFF", "table").drop());
		// S1's drop produced msg(0), so the table's message is msg(1).
		assertEquals("The TABLE ADM.STAFF was dropped.", msg(1).get("msg"));
		assertEquals(0, Db.rows(uc, "SELECT * FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME IN ('S1', 'STAFF')").size());
		assertEquals(0, Db.rows(uc, "SELECT * FROM INFORMATION_SCHEMA.SYNONYMS WHERE SYNONYM_NAME = 'S1'").size());
		// A second drop fails with an error message followed by the rollback notice, as messages 2
		// and 3.
		assertFalse(view("ADM.STAFF", "table").drop());
		assertEquals("1", msg(2).get("type"));
		assertEquals("Rollback successfull", msg(3).get("msg"));

		// a synonym of a schema that cannot be made current is left alone, and the schema comes back after a failure
		Db.run(uc, "CREATE SYNONYM PUBLIC.S9 FOR ADM.EMP");
		assertFalse(view("NOPE.S9", "synonym").drop());
		// S9 lives in PUBLIC, so naming it under NOPE must not drop it.
		assertEquals(1, Db.rows(uc, "SELECT * FROM INFORMATION_SCHEMA.SYNONYMS WHERE SYNONYM_NAME = 'S9'").size());
		assertFalse(view("ADM.S9", "synonym").drop());
		// ADM has no S9; the failed drop must not leave ADM as the current schema.
		assertEquals("PUBLIC", uc.getSqlId());
	}
}
