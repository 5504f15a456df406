package com.bramemex.datautil;

import com.ibm.db2.WebQueryTool.UserConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/** A fresh database on the DB2 stand-in for each test, as the host sets it up. */
final class Db {

	private static int count = 0;

	/** A connection on a new database holding ADM.EMP and its three rows. */
	static UserConnection open() throws SQLException {
		UserConnection uc = new UserConnection("jdbc:db2:T" + (++count), "ADMIN", "");
		run(uc, "CREATE SCHEMA ADM",
				"CREATE TABLE ADM.EMP (ID INTEGER NOT NULL PRIMARY KEY, NAME VARCHAR(20), SALARY DECIMAL(9,2), HIRED DATE, START TIME, CHANGED TIMESTAMP)",
				"INSERT INTO ADM.EMP VALUES (1, 'Ann', 5100.50, '2020-01-02', '08:30:00', '2020-01-02 10:11:12.5')",
				"INSERT INTO ADM.EMP VALUES (2, 'Bob & Co, Jr', 4200, '2021-06-30', '09:00:00', '2021-06-30 17:45:00.000123')",
				"INSERT INTO ADM.EMP VALUES (3, NULL, 3900.25, '2019-11-11', '10:15:30', NULL)");
		return uc;
	}

	static void run(UserConnection uc, String... sql) throws SQLException {
		try (Statement st = uc.getCon().createStatement()) {
			for (String s : sql)
				st.execute(s);
		}
		uc.getCon().commit();
	}

	/** Each row of the query as its values joined by '|'. */
	static List<String> rows(UserConnection uc, String sql) throws SQLException {
		List<String> rows = new ArrayList<String>();
		try (Statement st = uc.getCon().createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row.append(i > 1 ? "|" : "").append(rs.getString(i));
				rows.add(row.toString());
			}
		}
		return rows;
	}
}
