/*
 * Opens the JDBC connection with auto-commit off. The constructor also reads the database's type
 * information once and caches it, so callers can look a type up by name without another metadata
 * query. The getters for schema, product and catalog return an empty string when a SQLException
 * occurs.
 */
package com.ibm.db2.WebQueryTool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

/**
 * A user's JDBC connection to the database. Auto-commit is off: every caller
 * commits or rolls back its own work.
 */
public class UserConnection {

	private Connection con;
	private String id;
	private Hashtable<String, Properties> dataType = new Hashtable<String, Properties>();

	public UserConnection(String url, String id, String password) throws SQLException {
		this.id = id;
		con = DriverManager.getConnection(url, id, password);
		con.setAutoCommit(false);

		/* One Properties per data type of the database, keyed by TYPE_NAME */
		ResultSet rs = con.getMetaData().getTypeInfo();
		ResultSetMetaData rsmd = rs.getMetaData();
		while (rs.next()) {
			Properties p = new Properties();
			// JDBC columns are 1-based. Null values are left out because a Properties, being a
			// Hashtable, does not accept null.
			for (int i = 1; i <= rsmd.getColumnCount(); i++) {
				String value = rs.getString(i);
				if (value != null)
					p.put(rsmd.getColumnName(i), value);
			}
			// A later row with a TYPE_NAME already seen replaces the earlier one.
			dataType.put(rs.getString("TYPE_NAME"), p);
		}
		rs.close();
	}

	public final Connection getCon() {
		return con;
	}

	public final String getId() {
		return id;
	}

	/** The connection's current schema. */
	public final String getSqlId() {
		try {
			return con.getSchema();
		} catch (SQLException e) {
			return "";
		}
	}

	/** The database product name. */
	public final String getProduct() {
		try {
			return con.getMetaData().getDatabaseProductName();
		} catch (SQLException e) {
			return "";
		}
	}

	/** The database name: the connection's catalog. */
	public final String getDbName() {
		try {
			return con.getCatalog();
		} catch (SQLException e) {
			return "";
		}
	}

	/**
	 * The cache is returned by reference, so a caller's change is seen by every later user of this
	 * connection.
	 */
	public final Hashtable<String, Properties> getDataType() {
		return dataType;
	}
}
