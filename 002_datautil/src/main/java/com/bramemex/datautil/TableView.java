/*
 * Wraps one table or view, named in creator.name form, over a user's connection, and reads or
 * changes it through JDBC. The read methods ask DatabaseMetaData for columns, keys, indexes,
 * remarks and privileges, and return them as Vectors of Properties or as strings. drop, empty,
 * rename, updateComment and updateProperties run SQL built from the stored name. Failures are
 * reported rather than thrown: a Properties with type and msg keys is appended to the user's
 * message list, and when autocommit is off the connection is rolled back, while success commits
 * instead. properties() must run before getTableDes, getPrivGrantees or getGrantOption hold filled
 * values, since only it sets those fields.
 */
package com.bramemex.datautil;

import com.ibm.db2.WebQueryTool.User;
import com.ibm.db2.WebQueryTool.UserConnection;
import com.ibm.db2.WebQueryTool.catalog.Manager;
import com.ibm.db2.WebQueryTool.util.WQUtil;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

/**
 * Each instance is bound to one object name for its whole life; no method changes table, tcreator
 * or ttname after construction.
 */
public class TableView {
	/**
	 * Set only by getCatalog, which overwrites it on every successful call; it stays null until
	 * the first successful read.
	 */
	private String catalog;
	/**
	 * Creator part of the name; every metadata lookup and every COMMENT, GRANT and REVOKE
	 * statement is scoped with it.
	 */
	private String tcreator;
	/**
	 * Object part of the name, paired with tcreator in all metadata lookups.
	 */
	private String ttname;
	private User user;
	private UserConnection uc;
	/**
	 * The full creator.name text as passed in; drop, empty, rename, getColDefSQL and getSqlSelect
	 * put this form straight into their SQL.
	 */
	private String table;
	/**
	 * Table remarks, set only by properties(); null before that call or when the catalog row
	 * carries no remark.
	 */
	private String tableDes;
	/**
	 * One slot per privilege in this fixed order: ALTER, CONTROL, DELETE, INDEX, INSERT,
	 * REFERENCES, SELECT, UPDATE. Each slot is a run of grantee names, each followed by a
	 * semicolon. Slots are null until properties() resets them to empty and fills them.
	 */
	private String privGrantees[] = new String[8];
	/**
	 * Parallel to privGrantees: entry k of a slot, split on semicolons, is the IS_GRANTABLE value
	 * of grantee k in the same slot, so both slots must always gain or lose entries together.
	 */
	private String grantoption[] = new String[8];
	/**
	 * Word used after DROP and in messages; the constructor and setObjectType are the only places
	 * that change it.
	 */
	private String objectType = "table";
	private boolean isDEBUGON = false;
	
	public TableView() {
	}
	/**
	 * Splits the_table on the dot, so the name must contain one; for example ADMIN.ORDERS gives
	 * tcreator ADMIN and ttname ORDERS. isTable only picks the starting objectType.
	 */
	public TableView(User the_user, UserConnection the_uc, String the_table, boolean isTable) {
		table = the_table;
		user = the_user;
		uc = the_uc;
		String tName[] = WQUtil.split(table, ".");
		tcreator = tName[0];
		ttname = tName[1];
		if(isTable)
			objectType = "table";
		else
			objectType = "view";
	}
	// Returns true if the grantee is already listed for the privilege; upgrades its grant option to YES if needed.
	public final boolean checkGrantee(int index_priv, String granteename, String gopt) {
		// Example: with slot 6 holding U1;U2; and NO;NO;, a call (6, U2, YES) finds U2 at index 1,
		// sets that option to YES, rewrites the option slot as NO;YES; and returns true. An
		// existing YES is never lowered back to NO.
		boolean cg = false;
		int samegt = -1;
		// The index found in pgrant is used directly in grantopt, which relies on both slots
		// having the same number of entries.
		String pgrant[] = WQUtil.split(privGrantees[index_priv], ";");
		String grantopt[] = WQUtil.split(grantoption[index_priv], ";");
		for(int i = 0; i < pgrant.length; i++) {
			if(granteename.equals(pgrant[i])) {
				samegt = i;
				cg = true;
				break;
			}
		}
		if(samegt != -1) {
			// Nothing changes when the option already matches or the new one is NO; true is still
			// returned, so the caller won't append a duplicate.
			if(gopt.equals(grantopt[samegt]) || gopt.equals("NO"))
				return cg;
			else
				if(gopt.equals("YES")) {
					grantopt[samegt] = gopt;
					// The option slot is rebuilt from scratch with a semicolon after every entry,
					// matching the layout properties() writes.
					grantoption[index_priv] = "";
					for(int k = 0; k < pgrant.length; k++)
						grantoption[index_priv] += grantopt[k] + ";";
					return cg;
			}
		}
		return cg;
	}
	/**
	 * Runs DROP TABLE or DROP VIEW according to objectType, on the full creator.name. It returns
	 * true after committing when autocommit is off. On failure it reports the error, tries a
	 * rollback, and returns false. Messages on both paths carry type 2.
	 */
	public final boolean drop() {
		Properties m = null;
		Statement stmt = null;
		try {
			stmt = uc.getCon().createStatement();
			stmt.executeUpdate("DROP " + objectType + " " + table + ";");
			m = new Properties();
			m.put("type", "2");
			m.put("msg", "The "+ objectType +" " + table + " was dropped.");
			user.getMsg().addElement(m);
			if(!uc.getCon().getAutoCommit())
				uc.getCon().commit();
			// The statement is closed and nulled here on success, so the finally block finds null
			// and skips a second close.
			if(stmt != null) {
				stmt.close();
				stmt = null;
			}
			return true;
		} catch (SQLException sex) {
			m = new Properties();
			m.put("type", "2");
			m.put("msg", "A SQLException occured while dropping the "+ objectType +" "+table+" with message " + sex.getMessage());
			user.getMsg().addElement(m);
			try {
				if(!uc.getCon().getAutoCommit()) {
					uc.getCon().rollback();
					m = new Properties();
					m.put("type", "2");
					m.put("msg", "Rollback successfull");
					user.getMsg().addElement(m);
				}
			} catch(SQLException s) {
				m = new Properties();
				m.put("type", "2");
				m.put("msg", "Rollback failed with message " + s.getMessage());
				user.getMsg().addElement(m);
			}
			return false;
		} finally {
			try {
				if(stmt != null)
					stmt.close();
			} catch (SQLException sex) {
			}
		}
	}
	/**
	 * Deletes every row with an unconditioned DELETE and reports the row count returned by the
	 * driver. retval becomes true only after the delete and any commit have both succeeded.
	 */
	public final boolean empty() {
		Statement stmt = null;
		Properties m = null;
		boolean retval = false;
		try {
			stmt = uc.getCon().createStatement();
			int rowseff = stmt.executeUpdate("DELETE FROM "+table+";");
			m = new Properties();
			m.put("type", "2");
			m.put("msg", rowseff+" rows of data where removed from table "+table+".");
			user.getMsg().addElement(m);
			if(!uc.getCon().getAutoCommit())
				uc.getCon().commit();
			retval = true;
		} catch (SQLException sex) {
			m = new Properties();
			m.put("type", "1");
			m.put("msg", "A SQLException occured while emptying table "+table+" with message " + sex.getMessage());
			user.getMsg().addElement(m);
			try {
				if(!uc.getCon().getAutoCommit()) {
					uc.getCon().rollback();
					m = new Properties();
					m.put("type", "2");
					m.put("msg", "Rollback successful.");
					user.getMsg().addElement(m);
				}
			} catch(SQLException s) {
				m = new Properties();
				m.put("type", "2");
				m.put("msg", "Rollback failed with message " + s.getMessage());
				user.getMsg().addElement(m);
			}
		} finally {
			// A failure while closing is reported as a message but leaves retval as the try block
			// set it.
			try {
				if(stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException sex) {
				m = new Properties();
				m.put("type", "1");
				m.put("msg", "empty: close finally SQLException = "+sex);
				user.getMsg().addElement(m);
			}
		}
		return retval;
	}
	/**
	 * Reads the connection's current catalog on every call. If the read fails, the value cached by
	 * an earlier call is returned, or null if there is none.
	 */
	public final String getCatalog() {
		try {
			catalog = uc.getCon().getCatalog();
		} catch (SQLException e) {
			Properties m = new Properties();
			m.put("type", "1");
			m.put("msg", "getCatalog: SQLException = " + e.getMessage());
			user.getMsg().addElement(m);
		}
		return catalog;
	}
	/**
	 * Builds one Properties per column from getColumns, each starting from WQMLData.newColDef().
	 * Each column is then marked as a primary or foreign key by matching its name against two
	 * lists fetched first. Those two lookups run before the column query and commit or roll back
	 * on their own. On an SQLException the columns collected so far are returned, possibly none.
	 */
	public final Vector getColDef() {
		ResultSet columns = null;
		Properties m = null;
		Vector data = new Vector();
		Vector pkeyV = getPrimaryKeys();
		Vector fkeyV = getForeignKeys();
		try {
			columns = (uc.getCon()).getMetaData().getColumns(null, tcreator, ttname, null);
			WQMLData wq = new WQMLData();
			while (columns.next()) {
				Properties cDef = wq.newColDef();
				String colname = columns.getString("COLUMN_NAME");
				cDef.put("name", colname);
				// Upper-casing lets the type checks below use exact equals.
				String dataType = columns.getString("TYPE_NAME").toUpperCase();
				cDef.put("type", dataType);
				Integer size = new Integer(columns.getString("COLUMN_SIZE"));
				// Character types store the driver's COLUMN_SIZE as both length and displaysize.
				if(	dataType.equals("CHARACTER") ||
					dataType.equals("VARCHAR") ||
					dataType.equals("LONG VARCHAR") ||
					dataType.equals("CHARACTER FOR BIT DATA") ||
					dataType.equals("VARCHAR FOR BIT DATA") ||
					dataType.equals("LONG VARCHAR FOR BIT DATA")
					) {
					cDef.put("length", size);
					cDef.put("displaysize", size);
				} else {
					// For numeric types, displaysize is precision plus scale; for example
					// DECIMAL(10,2) gives precision 10, scale 2 and displaysize 12. Types in
					// neither list, such as dates, get only what newColDef put there.
					if(dataType.equals("SMALLINT") ||
						dataType.equals("INTEGER") ||
						dataType.equals("FLOAT") ||
						dataType.equals("REAL") ||
						dataType.equals("DECIMAL") ||
						dataType.equals("DOUBLE PRECISION") ||
						dataType.equals("NUMERIC")
						) {
						Integer scale = new Integer(columns.getString("DECIMAL_DIGITS"));
						cDef.put("precision", size);
						cDef.put("scale", scale);
						cDef.put("displaysize", new Integer(scale.intValue() + size.intValue()));
					}
				}
				cDef.put("order", new Integer(columns.getString("ORDINAL_POSITION")));
				// Any IS_NULLABLE value other than YES, including an empty one, yields "0".
				if((columns.getString("IS_NULLABLE").toUpperCase()).equals("YES"))
					cDef.put("nullable", "1");
				else
					cDef.put("nullable", "0");
				String rem = columns.getString("REMARKS");
				if(rem != null)
					cDef.put("remarks", rem);
				else
					cDef.put("remarks", "");
				boolean isAdd = false;
				// The match is by column name alone. A column counts as a foreign key if it
				// appears in any imported key.
				for(int i = 0; i < pkeyV.size(); i++) {
					String pkey = (String) pkeyV.elementAt(i);
					if(colname.equals(pkey)) {
						cDef.put("primarykey", "YES");
						isAdd = true;
						break;
					}
				}
				if(!isAdd)cDef.put("primarykey", "NO");
				isAdd = false;
				for(int i = 0; i < fkeyV.size(); i++) {
					String fkey = (String) fkeyV.elementAt(i);
					if(colname.equals(fkey)) {
						cDef.put("foreignkey", "YES");
						isAdd = true;
						break;
					}
				}
				if(!isAdd)cDef.put("foreignkey", "NO");
				data.addElement(cDef);
			}
			// Metadata reads can open a unit of work, so it is committed whenever autocommit is
			// off.
			if(!uc.getCon().getAutoCommit())
				uc.getCon().commit();
			return data;
		} catch (SQLException se) {
			m = new Properties();
			m.put("type", "1");
			m.put("msg", "getColDef: SQLException = "+se.getMessage());
			user.getMsg().addElement(m);
			try {
				if(!uc.getCon().getAutoCommit()) {
					uc.getCon().rollback();
				}
			} catch(SQLException s) {
				m = new Properties();
				m.put("type", "1");
				m.put("msg", "rollback failed SQLException = "+s.getMessage());
				user.getMsg().addElement(m);
			}
		} finally {
			try {
				if(columns != null) {
					columns.close();
					columns = null;
				}
			} catch(SQLException se) {
				m = new Properties();
				m.put("type", "1");
				m.put("msg", "finally SQLException = "+se.getMessage());
				user.getMsg().addElement(m);
			}
		}
		return data;
	}
	/**
	 * Reads column descriptions from the metadata of a query whose WHERE 1 > 2 is never true, so
	 * no rows come back but the column list does. precision is stored as a String while scale and
	 * order are Integers, and pkey is always "0". After a failure the vector holds whatever
	 * columns were added before it.
	 */
	public final Vector getColDefSQL() {
		Vector retval = new Vector();
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = (uc.getCon()).createStatement();
			rs = stmt.executeQuery("SELECT * FROM "+table+" WHERE 1 > 2 OPTIMIZE FOR 1 ROWS;");
			retval = new Vector((rs.getMetaData()).getColumnCount());
			retval.ensureCapacity((rs.getMetaData()).getColumnCount());
			// JDBC column indexes start at 1, so order values run from 1 to the column count.
			for(int i=1;i <= (rs.getMetaData()).getColumnCount();i++) {
				Properties p = new Properties();
				p.put("name", (rs.getMetaData()).getColumnLabel(i));
				p.put("type", (rs.getMetaData()).getColumnTypeName(i).toUpperCase());
				p.put("precision", new Integer((rs.getMetaData()).getPrecision(i)).toString());
				p.put("scale", new Integer((rs.getMetaData()).getScale(i)));
				p.put("order", new Integer(i));
				p.put("pkey", "0");
				retval.addElement(p);
				p = null;
			}
			if(!uc.getCon().getAutoCommit())
				uc.getCon().commit();
			return retval;
		} catch (SQLException ex) {
			Properties m = new Properties();
			m.put("type", "1");
			m.put("msg", "An SQLException occured during table inspection with message " + ex.getMessage());
			user.getMsg().addElement(m);
			try {
				if(!uc.getCon().getAutoCommit())
					uc.getCon().rollback();
				m = new Properties();
				m.put("type", "1");
				m.put("msg", "Rollback successful.");
				user.getMsg().addElement(m);
			} catch(SQLException s) {
				m = new Properties();
				m.put("type", "1");
				m.put("msg", "Rollback failed with message "+s.getMessage()+".");
				user.getMsg().addElement(m);
			}
		} finally {
			try {
				if(rs != null) {
					rs.close();
					rs = null;
				}
				if(stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (SQLException sex) {
				Properties m = new Properties();
				m.put("type", "1");
				m.put("msg", "finally SQLException = "+sex.getMessage());
				user.getMsg().addElement(m);
			}
		}
		return retval;
	}
	public final String getCreator() {
		return tcreator;
	}
	/**
	 * Collects FKCOLUMN_NAME from every imported-key row. A column used in several foreign keys
	 * appears once per row, so duplicates are possible. On failure the list is returned as filled
	 * so far.
	 */
	public final Vector getForeignKeys() {
		Vector fk = new Vector();
		ResultSet rsForKey = null;
		try {
			rsForKey = (uc.getCon()).getMetaData().getImportedKeys(null, tcreator, ttname);
			while(rsForKey.next()) {
				fk.addElement(rsForKey.getString("FKCOLUMN_NAME"));
			}
			if(!uc.getCon().getAutoCommit())
				uc.getCon().commit();
			return fk;
		} catch (SQLException se) {
			Properties m = new Properties();
			m.put("type", "1");
			m.put("msg", "getForeignKeys: SQLException = " + se.getMessage());
			user.getMsg().addElement(m);
			try {
				if(!uc.getCon().getAutoCommit()) {
					uc.getCon().rollback();
				}
			} catch(SQLException s) {
				m = new Properties();
				m.put("type", "1");
				m.put("msg", "getForeignKeys: rollback failed SQLException = " + s.getMessage());
				user.getMsg().addElement(m);
			}
		} finally {
			try {
				if(rsForKey != null) {
					rsForKey.close();
					rsForKey = null;
				}
			} catch(SQLException se) {
				Properties m = new Properties();
				m.put("type", "1");
				m.put("msg", "getForeignKeys: finally SQLException = " + se.getMessage());
				user.getMsg().addElement(m);
			}
		}
		return fk;
	}
	/**
	 * Returns the field array itself, so changes a caller makes to it show up in this object.
	 */
	public final String[] getGrantOption() {
		return grantoption;
	}
	/**
	 * Groups the rows of getIndexInfo, one row per index column, into one Properties per index.
	 * Each entry carries INDEX_NAME, a TYPE label, NON_UNIQUE, COLUMN_NAME and ORDINAL_POSITION as
	 * semicolon-ended lists, and COLUMN_NUMBER. The grouping relies on the rows of one index
	 * arriving together. Unlike the other lookups, no commit follows a successful read.
	 */
	public final Vector getIndexInfo() {
		Vector indexV = new Vector();
		ResultSet rsIndex = null;
		// Name of the index being gathered; the empty string means no index has started yet.
		String sameIndex = "";
		int colNum = 0;
		String colname = "";
		String colpos = "";
		boolean addProp = false;
		try {
			// unique=false asks for all indexes, not only unique ones.
			rsIndex = (uc.getCon()).getMetaData().getIndexInfo(null,tcreator,ttname,false,false);
			String indexName = null;
			String columnName = null;
			Integer columnPos = null;
			Properties p = new Properties();
			while(rsIndex.next()) {
				indexName = rsIndex.getString("INDEX_NAME");
				columnName = rsIndex.getString("COLUMN_NAME");
				columnPos = new Integer(rsIndex.getShort("ORDINAL_POSITION"));
				// Rows with no column name are skipped entirely and never start or extend a group.
				if(columnName != null) {
					// A new name flushes the previous group. For example, rows IX1/A, IX1/B, IX2/C
					// store COLUMN_NAME A;B;, ORDINAL_POSITION 1;2; and COLUMN_NUMBER 2 for IX1
					// when the IX2 row arrives.
					if(!indexName.equals(sameIndex)) {
						if(!sameIndex.equals("")) {
							p.put("COLUMN_NAME", colname);
							p.put("ORDINAL_POSITION", colpos);
							p.put("COLUMN_NUMBER", new Integer(colNum));
							indexV.addElement(p);
							addProp = true;
						}
						colNum = 0;
						colname = "";
						colpos = "";
					}
					// colNum 0 marks the first column of a group, so a fresh Properties is made
					// and TYPE and NON_UNIQUE are taken from this row only.
					if(colNum == 0) {
						p = new Properties();
						p.put("INDEX_NAME", indexName);
					    int type = rsIndex.getShort("TYPE");
					    switch(type) {
							case DatabaseMetaData.tableIndexStatistic:
								p.put("TYPE", "Statistic Index");
								break;
							case DatabaseMetaData.tableIndexClustered:
								p.put("TYPE", "Clustered Index");
								break;
							case DatabaseMetaData.tableIndexHashed:
								p.put("TYPE", "Hashed Index");
								break;
							case DatabaseMetaData.tableIndexOther:
								p.put("TYPE", "N/A");
								break;
							default:
								p.put("TYPE", "N/A");
								break;
					    }
						p.put("NON_UNIQUE", new Boolean(rsIndex.getBoolean("NON_UNIQUE")));
						// The new group is not in indexV yet; the check after the loop uses this
						// flag.
						addProp = false;
					}
					colname += columnName + ";";
					colpos += columnPos + ";";
					colNum++;
					sameIndex = indexName;
				}
			}
			// The last group never sees a name change, so it is flushed here. When no row had a
			// column name, colname is still empty and nothing is added.
			if(!addProp && colname != null && !colname.equals("")) {
				p.put("COLUMN_NAME", colname);
				p.put("ORDINAL_POSITION", colpos);
				p.put("COLUMN_NUMBER", new Integer(colNum));
				indexV.addElement(p);
				addProp = true;
			}
		} catch (SQLException se) {
			Properties m = new Properties();
			m.put("type", "1");
			m.put("msg", "getIndexInfo: SQLException = " + se.getMessage());
			user.getMsg().addElement(m);
			try {
				if(!uc.getCon().getAutoCommit()) {
					uc.getCon().rollback();
				}
			} catch(SQLException s) {
				m = new Properties();
				m.put("type", "1");
				m.put("msg", "getIndexInfo: rollback failed SQLException = " + s.getMessage());
				user.getMsg().addElement(m);
			}
		} finally {
			try {
				if(rsIndex != null) {
					rsIndex.close();
					rsIndex = null;
				}
			} catch(SQLException se) {
				Properties m = new Properties();
				m.put("type", "1");
				m.put("msg", "getIndexInfo: SQLException = " + se.getMessage());
				user.getMsg().addElement(m);
			}
		}
		return indexV;
	}
	public final String getName() {
		return ttname;
	}
	public final String getObjectType() {
		return objectType;
	}
	/**
	 * Collects COLUMN_NAME from each primary-key row in the order the driver returns them. The
	 * list is empty when the table has no primary key or the lookup fails.
	 */
	public final Vector getPrimaryKeys() {
		Vector pk = new Vector();
		ResultSet rsPrimKey = null;
		try {
			rsPrimKey = (uc.getCon()).getMetaData().getPrimaryKeys(null, tcreator, ttname);
			while(rsPrimKey.next()) {
				pk.addElement(rsPrimKey.getString("COLUMN_NAME"));
			}
			if(!uc.getCon().getAutoCommit())
				uc.getCon().commit();
			return pk;
		} catch (SQLException se) {
			Properties m = new Properties();
			m.put("type", "1");
			m.put("msg","getPrimaryKeys: SQLException = " + se.getMessage());
			user.getMsg().addElement(m);
			try {
				if(!uc.getCon().getAutoCommit()) {
					uc.getCon().rollback();
				}
			} catch(SQLException s) {
				m = new Properties();
				m.put("type", "1");
				m.put("msg", "getPrimaryKeys: rollback failed SQLException = " + s.getMessage());
				user.getMsg().addElement(m);
			}
		} finally {
			try {
				if(rsPrimKey != null) {
					rsPrimKey.close();
					rsPrimKey = null;
				}
			} catch(SQLException se) {
				Properties m = new Properties();
				m.put("type", "1");
				m.put("msg", "getPrimaryKeys: finally SQLException = " + se.getMessage());
				user.getMsg().addElement(m);
			}
		}
		return pk;
	}
	/**
	 * Returns the field array itself, not a copy.
	 */
	public final String[] getPrivGrantees() {
		return privGrantees;
	}
	/**
	 * Builds a SELECT that lists every column with alias A and breaks the line once the running
	 * width passes 45 characters. For example, ten-character names make 14-character pieces, which
	 * reach 56 after the fourth, so a newline follows that one. On failure the text built so far
	 * is returned.
	 */
	public final String getSqlSelect() {
		String sqlSelect = new String();
		String colName = new String();
		ResultSet rs = null;
		try {
			// Splitting again gives the same two parts as tcreator and ttname.
			String tName[] = WQUtil.split(table, ".");
			rs = (uc.getCon()).getMetaData().getColumns(null, tName[0], tName[1], null);
			sqlSelect = "-- Query from table " + table + "\n";
			sqlSelect += "SELECT ";
			int sqlSelectLen = 0;
			while (rs.next()) {
				colName = "A."+rs.getString("COLUMN_NAME")+", ";
				sqlSelect += colName;
				sqlSelectLen += colName.length();
				if(sqlSelectLen > 45) {
					sqlSelect += "\n";
					sqlSelectLen = 0;
				}
			}
			// Drops the trailing separator. When the last piece also triggered a newline, the text
			// ends with a comma, a space and a newline, so three characters go. With no columns,
			// SELECT is followed directly by the FROM line.
			if(sqlSelect.endsWith(", "))
				sqlSelect = sqlSelect.substring(0, sqlSelect.length()-2);
			else if(sqlSelect.endsWith(", \n"))
				sqlSelect = sqlSelect.substring(0, sqlSelect.length()-3);
			sqlSelect += "\nFROM "+table+" A;";
			return sqlSelect;
		} catch (SQLException sex) {
			Properties m = new Properties();
			m.put("type", "1");
			m.put("msg", "getSqlSelect: SQLException = " + sex.getMessage());
			user.getMsg().addElement(m);
		} finally {
			try {
				if(rs != null) {
					rs.close();
					rs = null;
				}
			} catch (SQLException sex) {
				Properties m = new Properties();
				m.put("type", "1");
				m.put("msg", "getSqlSelect: finally SQLException = " + sex.getMessage());
				user.getMsg().addElement(m);
			}
		}
		return sqlSelect;
	}
	public final String getTableDes() {
		return tableDes;
	}
	public final String getTableName() {
		return table;
	}
	/**
	 * Fills tableDes and the two privilege arrays. Every slot is first reset to empty, so repeated
	 * calls replace rather than accumulate. Each privilege row appends its grantee and
	 * IS_GRANTABLE to the slot chosen by the privilege name. checkGrantee keeps a grantee listed
	 * twice for one privilege from being added twice. Privileges outside the eight names are
	 * ignored.
	 */
	public final void properties() {
		ResultSet rstables = null;
		ResultSet rstp = null;
		ResultSet rsTableColumns = null;
		try {
			for(int i = 0; i < 8; i++) {
				privGrantees[i] = "";
				grantoption[i] = "";
			}
			rstables = (uc.getCon()).getMetaData().getTables(null, tcreator, ttname, null);
			rstp = (uc.getCon()).getMetaData().getTablePrivileges(null, tcreator, ttname);
			rsTableColumns = (uc.getCon()).getMetaData().getColumns(null, tcreator, ttname, null);
			// If several table rows come back, the last row's REMARKS wins.
			while (rstables.next()) {
				tableDes = rstables.getString("REMARKS");
			}
			while(rstp.next()) {
				// Values are trimmed so padded catalog text still matches the fixed privilege
				// names and earlier grantee entries.
				String grantee = (rstp.getString("GRANTEE")).trim();
				String gopt = (rstp.getString("IS_GRANTABLE")).trim();
				String priv = (rstp.getString("PRIVILEGE")).trim();
				if(priv.equals("ALTER")) {
					if(!checkGrantee(0, grantee, gopt)) {
						privGrantees[0] += grantee + ";";
						grantoption[0] += gopt + ";";
					}
				} else
				if(priv.equals("CONTROL")){
					if(!checkGrantee(1, grantee, gopt)) {
						privGrantees[1] += grantee + ";";
						grantoption[1] += gopt + ";";
					}
				} else
				if(priv.equals("DELETE")) {
					if(!checkGrantee(2, grantee, gopt)) {
						privGrantees[2] += grantee + ";";
						grantoption[2] += gopt + ";";
					}
				}
				else
				if(priv.equals("INDEX")) {
					if(!checkGrantee(3, grantee, gopt)) {
						privGrantees[3] += grantee + ";";
						grantoption[3] += gopt + ";";
					}
				}
				else
				if(priv.equals("INSERT")) {
					if(!checkGrantee(4, grantee, gopt)) {
						privGrantees[4] += grantee + ";";
						grantoption[4] += gopt + ";";
					}
				}
				else
				if(priv.equals("REFERENCES")) {
					if(!checkGrantee(5, grantee, gopt)) {
						privGrantees[5] += grantee + ";";
						grantoption[5] += gopt + ";";
					}
				}
				else
				if(priv.equals("SELECT")) {
					if(!checkGrantee(6, grantee, gopt)) {
						privGrantees[6] += grantee + ";";
						grantoption[6] += gopt + ";";
					}
				}
				else
				if(priv.equals("UPDATE")) {
					if(!checkGrantee(7, grantee, gopt)) {
						privGrantees[7] += grantee + ";";
						grantoption[7] += gopt + ";";
					}
				}
			}
			if(!uc.getCon().getAutoCommit())
				uc.getCon().commit();
			return;
		} catch(SQLException se) {
			Properties m = new Properties();
			m.put("type", "1");
			m.put("msg", "properties: SQLException = "+se.getMessage());
			user.getMsg().addElement(m);
			try {
				if(!uc.getCon().getAutoCommit()) {
					uc.getCon().rollback();
				}
			} catch(SQLException s) {
				m = new Properties();
				m.put("type", "1");
				m.put("msg", "properties: rollback failed SQLException = " + s.getMessage());
				user.getMsg().addElement(m);
			}
		} finally {
			try {
				if(rstables != null) {
					rstables.close();
					rstables = null;
				}
				if(rstp != null) {
					rstp.close();
					rstp = null;
				}
				if(rsTableColumns != null) {
					rsTableColumns.close();
					rsTableColumns = null;
				}
			} catch(SQLException se) {
				Properties m = new Properties();
				m.put("type", "1");
				m.put("msg", "properties: finally SQLException = " + se.getMessage());
				user.getMsg().addElement(m);
			}
		}
	}
	/**
	 * Always issues RENAME TABLE, whatever objectType says; only the message uses objectType.
	 * table, tcreator and ttname keep the old name afterwards, so later calls on this instance
	 * still target it.
	 */
	public final boolean rename(String newName) {
		Properties m = null;
		Statement stmt = null;
		try {
			stmt = uc.getCon().createStatement();
			stmt.executeUpdate("RENAME TABLE " + table + " to " + newName + ";");
			m = new Properties();
			m.put("type", "2");
			m.put("msg", "The "+objectType+" " + table + " was renamed to " + newName + ".");
			user.getMsg().addElement(m);
			if(!uc.getCon().getAutoCommit())
				uc.getCon().commit();
			// The statement is nulled after closing, so the finally block skips it.
			if(stmt != null) {
				stmt.close();
				stmt = null;
			}
			return true;
		} catch (SQLException sex) {
			m = new Properties();
			m.put("type", "2");
			m.put("msg", "A SQLException occured while renaming the "+objectType+" "+table+" with message " + sex.getMessage());
			user.getMsg().addElement(m);
			try {
				if(!uc.getCon().getAutoCommit()) {
					uc.getCon().rollback();
				}
				m = new Properties();
				m.put("type", "2");
				m.put("msg", "Rollback successfull");
				user.getMsg().addElement(m);
			} catch(SQLException s) {
				m = new Properties();
				m.put("type", "2");
				m.put("msg", "Rollback failed with message " + s.getMessage());
				user.getMsg().addElement(m);
			}
			return false;
		} finally {
			try {
				if(stmt != null)
					stmt.close();
			} catch (SQLException sex) {
			}
		}
	}
	/**
	 * Changes the word that drop and the messages use, overriding the choice made by the
	 * constructor's isTable flag.
	 */
	public final void setObjectType(String newObjectType) {
		objectType = newObjectType;
	}
	/**
	 * Returns true once the statement has run and, with autocommit off, been committed. It returns
	 * false after an SQLException from prepare or execute. A failure that happens only while
	 * closing is reported, but true is still returned.
	 */
	public final boolean updateComment(String newComment) {
		Properties m = null;
		PreparedStatement pstmtcomment = null;
		// Single quotes are doubled so the comment stays inside the string literal
		String commentext = "COMMENT ON TABLE " + tcreator + "." + ttname + " IS '" + String.valueOf(newComment).replace("'", "''") + "'";
		try {
			pstmtcomment = (uc.getCon()).prepareStatement(commentext);
			pstmtcomment.executeUpdate();
			if(!uc.getCon().getAutoCommit())
				uc.getCon().commit();
			m = new Properties();
			m.put("type", "2");
			m.put("msg", "The comment has been updated on "+tcreator+"." + ttname);
			user.getMsg().addElement(m);
		} catch (SQLException e) {
			m = new Properties();
			m.put("type", "1");
			m.put("msg", "A SQLException occured updating the comment on table "+tcreator+"."+ttname+" = "+e.getMessage());
			user.getMsg().addElement(m);
			try {
				if(!uc.getCon().getAutoCommit())
					uc.getCon().rollback();
				m = new Properties();
				m.put("type", "2");
				m.put("msg", "Rollback sucessful.");
				user.getMsg().addElement(m);
			} catch (SQLException ex) {
				m = new Properties();
				m.put("type", "1");
				m.put("msg", "Rollback failed. "+ex.getMessage());
				user.getMsg().addElement(m);
			}
			return false;
		} finally {
			try {
				if (pstmtcomment != null) {
					pstmtcomment.close();
					pstmtcomment = null;
				}
			} catch(SQLException e) {
				m = new Properties();
				m.put("type", "1");
				m.put("msg", "A SQLException occured finalizing comment update on "+tcreator+"."+ttname+" = "+e.getMessage());
				user.getMsg().addElement(m);
			}
		}
		return true;
	}
	/**
	 * Runs one GRANT per grantees entry, then one REVOKE per revokees entry, pairing each with the
	 * privilege at the same index in grantPriv or revokePriv, so those arrays must be at least as
	 * long. For example, grantees {U1} with grantPriv {SELECT} issues GRANT SELECT ON creator.name
	 * TO U1. Each statement commits on its own, so a failure undoes no earlier statement. The
	 * loops carry on after a failure, and the method returns false if any statement failed.
	 */
	public final boolean updateProperties(String[] grantees, String[] grantPriv, String[] revokees, String[] revokePriv, Manager cm) {
		Properties m = null;
		PreparedStatement pstmt = null;
		boolean retval = true;
		for(int i = 0; i < grantees.length; i++) {
			try {
				String grantext = "GRANT " + grantPriv[i] + " ON " + tcreator + "." + ttname + " TO " + grantees[i];
				pstmt = (uc.getCon()).prepareStatement(grantext);
				pstmt.executeUpdate();
				if(!uc.getCon().getAutoCommit())
					uc.getCon().commit();
				m = new Properties();
				m.put("type", "2");
				m.put("msg", grantPriv[i]+" has been granted to "+grantees[i]+" on table "+tcreator+"."+ttname);
				user.getMsg().addElement(m);
			} catch (SQLException e) {
				m = new Properties();
				m.put("type", "1");
				m.put("msg", grantPriv[i] + " has not been granted to " + grantees[i] + " on table " + tcreator + "." + ttname + " SQLException: "+e.getMessage());
				user.getMsg().addElement(m);
				// retval only ever goes from true to false, so one failure anywhere decides the
				// result.
				retval = false;
				try {
					if(!uc.getCon().getAutoCommit())
						uc.getCon().rollback();
					m = new Properties();
					m.put("type", "1");
					m.put("msg", "Rollback successful");
					user.getMsg().addElement(m);
				} catch (SQLException roll) {
					m = new Properties();
					m.put("type", "1");
					m.put("msg", "Rollback failed = "+roll.getMessage());
					user.getMsg().addElement(m);
				}
			} finally {
				try {
					if (pstmt != null) {
						pstmt.close();
						// Nulling here means that if the next prepare fails, the finally block
						// won't close this already-closed statement again.
						pstmt = null;
					}
				} catch(SQLException e) {
					m = new Properties();
					m.put("type", "1");
					m.put("msg", "A SQLException occured finalizing grants on "+tcreator+"."+ttname+" = "+e.getMessage());
					user.getMsg().addElement(m);
				}
			}
		}
		// Revokes run only after every grant has been tried, whatever the grants' outcomes.
		for(int i = 0; i < revokees.length; i++) {
			String revoketext = "REVOKE " + revokePriv[i] + " ON " + tcreator + "." + ttname + " FROM " + revokees[i];
			try {
				pstmt = (uc.getCon()).prepareStatement(revoketext);
				pstmt.executeUpdate();
				if(!uc.getCon().getAutoCommit())
					uc.getCon().commit();
				m = new Properties();
				m.put("type", "2");
				m.put("msg", revokePriv[i] + " has been revoked from " + revokees[i] + " on table " + tcreator + "." + ttname);
				user.getMsg().addElement(m);
			} catch (SQLException e) {
				m = new Properties();
				m.put("type", "1");
				m.put("msg", revokePriv[i] + " has not been revoked from " + revokees[i] + " on table " + tcreator + "." + ttname + " SQLException: "+e);
				user.getMsg().addElement(m);
				retval = false;
				try {
					if(!uc.getCon().getAutoCommit())
						uc.getCon().rollback();
					m = new Properties();
					m.put("type", "1");
					m.put("msg", "Rollback successful");
					user.getMsg().addElement(m);
				} catch(SQLException roll) {
					m = new Properties();
					m.put("type", "1");
					m.put("msg", "Rollback failed = "+roll);
					user.getMsg().addElement(m);
				}
			} finally {
				try {
					if (pstmt != null) {
						pstmt.close();
						// Same reset as in the grant loop, for the same reason.
						pstmt = null;
					}
				} catch(SQLException e) {
					m = new Properties();
					m.put("type", "1");
					m.put("msg", "A SQLException occured finalizing revokes on "+tcreator+"."+ttname+" = "+e);
					user.getMsg().addElement(m);
				}
			}
		}
		return retval;
	}
}
