/*
 * Gives each test its own database by numbering the JDBC URL from a static counter, then creates
 * ADM.EMP with three rows. It also offers helpers to run statements, to read rows back as strings
 * and to pick the error texts out of a User's messages. WQML_DOC is WQML text whose columns match
 * ADM.EMP2 as withEmp2 creates it.
 */
package com.bramemex.datautil;

import com.ibm.db2.WebQueryTool.UserConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/** A fresh database on the DB2 stand-in for each test, as the host sets it up. */
final class Db {

	/**
	 * Incremented before use, so the first URL ends in T1 and no two tests in one JVM share a
	 * database.
	 */
	private static int count = 0;

	/** A WQML document of three rows, one of them with a null. */
	static final String WQML_DOC = "<?xml version=\"1.0\"?>\n<RESULTS>\n\t<SQL>SELECT</SQL>\n\t<COLDEF>\n"
			+ "\t\t<ID type=\"INTEGER\" order=\"1\" displaysize=\"2\"></ID>\n"
			+ "\t\t<NAME type=\"VARCHAR\" order=\"2\" displaysize=\"7\"></NAME>\n"
			+ "\t\t<HIRED type=\"DATE\" order=\"3\" displaysize=\"10\"></HIRED>\n"
			+ "\t\t<START type=\"TIME\" order=\"4\" displaysize=\"8\"></START>\n"
			+ "\t\t<CHANGED type=\"TIMESTAMP\" order=\"5\" displaysize=\"26\"></CHANGED>\n\t</COLDEF>\n"
			+ "\t<ROW num=\"1\"><COL>1</COL><COL>Ann</COL><COL>2020-01-02</COL><COL>10.11.12</COL><COL>2020-01-02-10.11.12.500000</COL></ROW>\n"
			+ "\t<ROW num=\"2\"><COL>2</COL><COL>Bob, Jr</COL><COL>2021-06-30</COL><COL>09.00.00</COL><COL null=\"1\"></COL></ROW>\n"
			+ "\t<ROW num=\"3\"><COL>3</COL><COL>Cid</COL><COL>2019-11-11</COL><COL>10.15.30</COL><COL>2019-11-11-00.00.00.000001</COL></ROW>\n"
			+ "</RESULTS>\n";

	/** A connection on a new database holding ADM.EMP and its three rows. */
	static UserConnection open() throws SQLException {
		UserConnection uc = new UserConnection("jdbc:db2:T" + (++count), "ADMIN", "");
		// Row 2's name holds both an ampersand and a comma, and row 3 has a NULL NAME and CHANGED,
		// so tests can check escaping, quoting and nulls.
		run(uc, "CREATE SCHEMA ADM",
				"CREATE TABLE ADM.EMP (ID INTEGER NOT NULL PRIMARY KEY, NAME VARCHAR(20), SALARY DECIMAL(9,2), HIRED DATE, START TIME, CHANGED TIMESTAMP)",
				"INSERT INTO ADM.EMP VALUES (1, 'Ann', 5100.50, '2020-01-02', '08:30:00', '2020-01-02 10:11:12.5')",
				"INSERT INTO ADM.EMP VALUES (2, 'Bob & Co, Jr', 4200, '2021-06-30', '09:00:00', '2021-06-30 17:45:00.000123')",
				"INSERT INTO ADM.EMP VALUES (3, NULL, 3900.25, '2019-11-11', '10:15:30', NULL)");
		return uc;
	}

	/** Like open(), with the empty table ADM.EMP2 for WQML_DOC's rows, its NAME that long. */
	static UserConnection withEmp2(int nameLength) throws SQLException {
		UserConnection uc = open();
		// Unlike ADM.EMP it has no SALARY column. A small nameLength such as 5 makes WQML_DOC's
		// seven-character "Bob, Jr" too long for NAME.
		run(uc, "CREATE TABLE ADM.EMP2 (ID INTEGER NOT NULL PRIMARY KEY, NAME VARCHAR(" + nameLength + "), HIRED DATE, START TIME, CHANGED TIMESTAMP)");
		return uc;
	}

	/** The texts of the error messages (type 1) among message Properties. */
	static Vector errors(Vector messages) {
		Vector errors = new Vector();
		// Only entries whose type is the string "1" count, so information messages of type "2" are
		// skipped.
		for (Object m : messages)
			if ("1".equals(((Properties) m).get("type")))
				errors.addElement(((Properties) m).get("msg"));
		return errors;
	}

	static void run(UserConnection uc, String... sql) throws SQLException {
		try (Statement st = uc.getCon().createStatement()) {
			for (String s : sql)
				st.execute(s);
		}
		// Commits once, after all the statements, because auto-commit is off; if one statement
		// fails, the exception leaves before the commit.
		uc.getCon().commit();
	}

	/** Each row of the query as its values joined by '|'. */
	static List<String> rows(UserConnection uc, String sql) throws SQLException {
		List<String> rows = new ArrayList<String>();
		try (Statement st = uc.getCon().createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				// getString gives null for a SQL NULL, which StringBuilder appends as the text
				// null, so ADM.EMP's third row reads 3|null|3900.25|….
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row.append(i > 1 ? "|" : "").append(rs.getString(i));
				rows.add(row.toString());
			}
		}
		return rows;
	}
}
