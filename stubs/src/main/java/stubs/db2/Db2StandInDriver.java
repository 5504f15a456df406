/*
 * STAND-IN for a DB2 server: not DB2. A java.sql.Driver for the URL jdbc:db2:NAME
 * that opens the H2 in-memory database NAME in DB2 mode (kept while the JVM lives)
 * and hands every statement to it. H2 runs DB2's SQL as the project writes it but
 * for four forms, which are rewritten in the SQL text before H2 gets it:
 *   " OPTIMIZE FOR n ROWS"          dropped
 *   RENAME TABLE a TO b             ALTER TABLE a RENAME TO b
 *   DATE('x'), TIME('x'), TIMESTAMP('x')   DATE 'x', TIME 'x', TIMESTAMP 'x'
 *   SET CURRENT SCHEMA|SQLID = 'X'  SET SCHEMA 'X'
 * and one answer is renamed: where H2 gives the type name CHARACTER VARYING, the
 * stand-in gives DB2's VARCHAR, from ResultSetMetaData.getColumnTypeName and in the
 * TYPE_NAME column of DatabaseMetaData.getColumns and getTypeInfo.
 * It answers nothing else itself.
 */
package stubs.db2;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class Db2StandInDriver implements Driver {

	private static final String PREFIX = "jdbc:db2:";

	private static final Pattern OPTIMIZE = Pattern.compile("(?i)\\s+OPTIMIZE\\s+FOR\\s+\\d+\\s+ROWS?\\b");
	private static final Pattern RENAME = Pattern.compile("(?i)^(\\s*)RENAME\\s+TABLE\\s+(\\S+)\\s+TO\\s+");
	private static final Pattern DATETIME = Pattern.compile("(?i)\\b(DATE|TIME|TIMESTAMP)\\s*\\(\\s*('[^']*')\\s*\\)");
	private static final Pattern SET_SCHEMA = Pattern.compile("(?i)\\bSET\\s+CURRENT\\s+(SCHEMA|SQLID)\\s*=\\s*");

	/** The java.sql interfaces whose objects are wrapped in turn when a wrapped object returns them. */
	private static final List<Class<?>> WRAPPED = List.of(Statement.class, PreparedStatement.class, CallableStatement.class,
			ResultSet.class, ResultSetMetaData.class, DatabaseMetaData.class);

	static {
		try {
			DriverManager.registerDriver(new Db2StandInDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** DB2's SQL rewritten where H2 reads it otherwise. */
	static String rewrite(String sql) {
		// The patterns are matched against the whole SQL text, quoted string literals included, so
		// text such as DATE('x') inside a literal also reaches H2 changed, while DB2 would receive
		// and store the statement as written.
		sql = OPTIMIZE.matcher(sql).replaceAll("");
		sql = RENAME.matcher(sql).replaceFirst("$1ALTER TABLE $2 RENAME TO ");
		sql = DATETIME.matcher(sql).replaceAll("$1 $2");
		return SET_SCHEMA.matcher(sql).replaceAll("SET SCHEMA ");
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		String name = url.substring(PREFIX.length());
		Connection h2 = DriverManager.getConnection("jdbc:h2:mem:" + name + ";MODE=DB2;DB_CLOSE_DELAY=-1", info);
		return (Connection) wrap(h2, Connection.class, 0);
	}

	/** DB2's name for a type that H2 names otherwise. */
	private static Object db2TypeName(Object typeName) {
		return "CHARACTER VARYING".equals(typeName) ? "VARCHAR" : typeName;
	}

	/**
	 * A proxy that rewrites the SQL text handed to the methods that take it, renames
	 * the type names it answers, and wraps the statements, result sets and metadata it
	 * returns. typeNameColumn is a result set's TYPE_NAME column, or 0.
	 */
	private static Object wrap(Object target, Class<?> type, int typeNameColumn) {
		InvocationHandler h = (proxy, method, args) -> {
			String m = method.getName();
			if (args != null && args.length > 0 && args[0] instanceof String
					&& (m.startsWith("execute") || m.equals("addBatch") || m.equals("prepareStatement") || m.equals("prepareCall")))
				args[0] = rewrite((String) args[0]);
			try {
				Object result = method.invoke(target, args);
				if (m.equals("getColumnTypeName") || typeNameColumn > 0 && args != null && args.length == 1
						&& (m.equals("getString") || m.equals("getObject"))
						&& (args[0].equals(typeNameColumn) || "TYPE_NAME".equalsIgnoreCase(String.valueOf(args[0]))))
					return db2TypeName(result);
				Class<?> r = method.getReturnType();
				if (result == null || !WRAPPED.contains(r))
					return result;
				boolean typeNames = m.equals("getColumns") || m.equals("getTypeInfo");
				return wrap(result, r, typeNames ? ((ResultSet) result).findColumn("TYPE_NAME") : 0);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		};
		return Proxy.newProxyInstance(Db2StandInDriver.class.getClassLoader(), new Class<?>[] { type }, h);
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
