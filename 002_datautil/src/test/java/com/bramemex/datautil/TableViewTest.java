/*
 * Checks TableView against ADM.EMP after adding an index, a view and a user. It covers column and
 * index metadata, the generated SELECT, grants, revokes and comments, and rename, empty and drop.
 * Every action appends a message to the shared User, so msg(i) reads the messages by position
 * across all calls in one test.
 */
package com.bramemex.datautil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
	private User user = new User();

	@Before
	public void setUp() throws Exception {
		uc = Db.open();
		Db.run(uc, "CREATE INDEX ADM.IX1 ON ADM.EMP (NAME, HIRED)", "CREATE VIEW ADM.V1 AS SELECT ID, NAME FROM ADM.EMP",
				"CREATE USER U1 PASSWORD 'x'");
	}

	@After
	public void tearDown() throws Exception {
		uc.getCon().close();
	}

	private String msg(int i) {
		return (String) ((Properties) user.getMsg().elementAt(i)).get("msg");
	}

	@Test
	public void describesATableAndAView() throws Exception {
		TableView tv = new TableView(user, uc, "ADM.EMP", true);
		// Column entries mix value types: flags such as primarykey and nullable are strings, while
		// sizes and order are Integers, and order counts from 1.
		Vector cols = tv.getColDef();
		Properties id = (Properties) cols.elementAt(0);
		assertEquals("YES", id.get("primarykey"));
		assertEquals("0", id.get("nullable"));
		Properties name = (Properties) cols.elementAt(1);
		assertEquals(20, name.get("length"));
		assertEquals(20, name.get("displaysize"));
		assertEquals("NO", id.get("foreignkey"));
		Properties salary = (Properties) cols.elementAt(2);
		assertEquals("1", salary.get("nullable"));
		assertEquals(2, salary.get("scale"));
		assertEquals(11, salary.get("displaysize"));
		assertEquals(3, salary.get("order"));

		Vector idx = tv.getIndexInfo();
		// There is one entry per index, with its columns and their positions each followed by ';',
		// so the two-column index reads NAME;HIRED; and 1;2;.
		assertEquals(2, idx.size());
		assertEquals("ID;", ((Properties) idx.elementAt(0)).get("COLUMN_NAME"));
		assertEquals("NAME;HIRED;", ((Properties) idx.elementAt(1)).get("COLUMN_NAME"));
		assertEquals("1;2;", ((Properties) idx.elementAt(1)).get("ORDINAL_POSITION"));

		assertEquals("9", ((Properties) tv.getColDefSQL().elementAt(2)).get("precision"));
		// The SELECT gives the table the alias A and names every column in order, under a comment
		// line.
		assertEquals("-- Query from table ADM.EMP\nSELECT A.ID, A.NAME, A.SALARY, A.HIRED, A.START, A.CHANGED\nFROM ADM.EMP A;", tv.getSqlSelect());
		assertEquals(uc.getDbName(), tv.getCatalog());

		TableView view = new TableView(user, uc, "ADM.V1", false);
		assertEquals(2, view.getColDef().size());
		assertEquals("view", view.getObjectType());
		Db.run(uc, "CREATE TABLE ADM.BADGE (NO INTEGER NOT NULL PRIMARY KEY, ID INTEGER REFERENCES ADM.EMP (ID))");
		Vector badge = new TableView(user, uc, "ADM.BADGE", true).getColDef();
		assertEquals("NO", ((Properties) badge.elementAt(0)).get("foreignkey"));
		// Only the column declared with REFERENCES is marked foreignkey YES; the key column NO is
		// not.
		assertEquals("YES", ((Properties) badge.elementAt(1)).get("foreignkey"));
		assertTrue(user.getMsg().isEmpty());
	}

	@Test
	public void grantsRevokesAndComments() {
		TableView tv = new TableView(user, uc, "ADM.EMP", true);
		// Grants run per grantee; the grant to a missing user fails and is followed by a rollback
		// message, so one failure adds two messages.
		tv.updateProperties(new String[] { "U1", "NOBODY" }, new String[] { "SELECT", "SELECT" }, new String[0], new String[0], null);
		assertEquals("SELECT has been granted to U1 on table ADM.EMP", msg(0));
		assertTrue(msg(1), msg(1).startsWith("SELECT has not been granted to NOBODY on table ADM.EMP SQLException: "));
		assertEquals("Rollback successful", msg(2));
		assertTrue(tv.updateComment("Ann's table"));
		// properties() rereads privileges and the comment, so it is called after each change
		// before the getters are read.
		tv.properties();
		// Grantee and grant-option lists are ';'-terminated, and they become empty once the only
		// grantee is revoked.
		assertEquals("U1;", tv.getPrivGrantees()[6]);
		assertEquals("NO;", tv.getGrantOption()[6]);
		assertEquals("Ann's table", tv.getTableDes());
		tv.updateProperties(new String[0], new String[0], new String[] { "U1" }, new String[] { "SELECT" }, null);
		assertEquals("SELECT has been revoked from U1 on table ADM.EMP", msg(4));
		tv.properties();
		assertEquals("", tv.getPrivGrantees()[6]);
	}

	@Test
	public void renamesEmptiesAndDrops() throws Exception {
		assertTrue(new TableView(user, uc, "ADM.V1", false).drop());
		assertEquals("The view ADM.V1 was dropped.", msg(0));
		assertTrue(new TableView(user, uc, "ADM.EMP", true).rename("EMP2"));
		assertEquals("The table ADM.EMP was renamed to EMP2.", msg(1));
		// ADM.EMP no longer exists, so this rename fails, and its messages take indices 2 and 3,
		// which puts the report from empty() at index 4.
		assertFalse(new TableView(user, uc, "ADM.EMP", true).rename("EMP3"));
		TableView emp2 = new TableView(user, uc, "ADM.EMP2", true);
		assertTrue(emp2.empty());
		assertEquals("3 rows of data where removed from table ADM.EMP2.", msg(4));
		assertEquals(0, Db.rows(uc, "SELECT * FROM ADM.EMP2").size());
		assertTrue(emp2.drop());
		// Dropping a table that is already gone returns false and reports the SQLException, after
		// drop's success message at index 5.
		assertFalse(emp2.drop());
		assertTrue(msg(6), msg(6).startsWith("A SQLException occured while dropping the table ADM.EMP2 with message "));
	}
}
