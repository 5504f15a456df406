/*
 * Wraps one database table, view or synonym reached through a user connection, and reads its
 * catalog data or changes it through JDBC. The constructor splits the qualified name into creator
 * and object name, and objectType decides whether statements use the bare name (synonyms) or the
 * qualified one. Every operation reports its outcome by appending a Properties message to the
 * user's message vector, with type "1" for errors and "2" for information. It commits when
 * auto-commit is off and rolls back after an SQLException. privGrantees and grantoption hold data
 * only after properties() has run, and for synonyms drop() and empty() switch the current SQL id
 * to the creator and switch it back in a finally block.
 */
package com.bramemex.datautil;

import com.ibm.db2.WebQueryTool.catalog.Manager;
import com.ibm.db2.WebQueryTool.User;
import com.ibm.db2.WebQueryTool.UserConnection;
import com.ibm.db2.WebQueryTool.util.WQUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * The name parts are set once by the constructor, while tableDes and the two privilege arrays are
 * refilled on every properties() call.
 */
public class TableView {

	private String catalog;
 
	/**
	 * The first two pieces of table split at '.', so "ADM.ORDERS" gives the creator ADM and the
	 * name ORDERS, which are passed separately to the metadata lookups.
	 */
	private String tcreator;
	private String ttname;
	private User user;
	private UserConnection uc;
  
	/**
	 * The qualified name as given to the constructor; non-synonym statements and most messages use
	 * it unchanged.
	 */
	private String table;
	/**
	 * REMARKS of the last row getTables returned in properties(); null until that method has run.
	 */
	private String tableDes;
	private String[] privGrantees;   // one entry per privilege, grantees separated by ';'
	/**
	 * Parallel to privGrantees: the nth ';'-separated entry of a slot is the IS_GRANTABLE value
	 * for the nth grantee of the same slot, e.g. "BOB;ANN;" pairs with "YES;NO;".
	 */
	private String[] grantoption;
	/**
	 * The two-argument constructor upper-cases the type, and every branch compares against
	 * "SYNONYM", so only an upper-case value selects the synonym paths; the value is also put
	 * verbatim into DROP, RENAME and COMMENT text.
	 */
	private String objectType = "table"; 
 	private boolean isDEBUGON = false;

  
	/**
	 * Only the arrays are allocated; table, user and uc stay null, so just the getters and
	 * setObjectType can be used on such an instance.
	 */
	public TableView() {
		privGrantees = new String[8];
		grantoption = new String[8];
	}
  
	/**
	 * The table is expected in the form creator.name; the type is stored upper-cased.
	 */
	public TableView(User user, UserConnection uc, String table, String type) {
		privGrantees = new String[8];
		grantoption = new String[8];

		this.table = table;
		this.user = user;
		this.uc = uc;
		String[] tName = WQUtil.split(this.table, ".");
		tcreator = tName[0];
		ttname = tName[1];
		objectType = type.toUpperCase();
	}
  

	/**
	 * Looks up granteename among the ';'-separated grantees of slot index_priv and returns true if
	 * it is already listed, in which case the caller appends nothing. A listed grantee whose
	 * stored option is not YES is raised to YES when gopt is "YES", by rewriting the whole option
	 * string. Example: slot 6 holds "A;B;" and "NO;NO;", so checkGrantee(6, "B", "YES") turns the
	 * options into "NO;YES;" and returns true. An unknown grantee returns false and leaves both
	 * arrays untouched.
	 */
	public final boolean checkGrantee(int index_priv, String granteename, String gopt)	{
		
		boolean cg = false;		
		int samegt = -1;
	
		// Both strings come from the same slot and are always extended together in properties(),
		// so index i of pgrant and of grantopt describe the same grantee.
		String[] pgrant = WQUtil.split(privGrantees[index_priv], ";");
		String[] grantopt = WQUtil.split(grantoption[index_priv], ";");
		for (int i = 0; i < pgrant.length; i++)	{
			if (granteename.equals(pgrant[i]))	{
				samegt = i;
				cg = true;
				break;
			}
		}
		// a known grantee only gets its grant option upgraded to YES
		if (samegt != -1)	{
			// An equal option, or "NO", keeps the stored value, so a YES already recorded is never
			// lowered.
			if (gopt.equals(grantopt[samegt])||gopt.equals("NO"))
				return cg;
			if (gopt.equals("YES")) { 	
				grantopt[samegt] = gopt;
				// The string is rebuilt from scratch with a ';' after every entry, the same format
				// properties() appends.
				grantoption[index_priv] = ""; 
				for (int k = 0; k < pgrant.length; k++)
					grantoption[index_priv] += grantopt[k] + ";";	
				return cg;
			}
		}
		return cg;
	}		
	/**
	 * Runs DROP for the object and returns true only when the statement and the commit both
	 * succeed; on an SQLException it reports the error, attempts a rollback and returns false.
	 */
	public final boolean drop()	{

		Properties m = null;
		Statement stmt = null;
		boolean retval = false;
    
		try {
			stmt = uc.getCon().createStatement(); 
			int rowseff = 0;
			// A synonym is dropped by its bare name while the current SQL id is the creator, so
			// the name resolves under the creator.
			if (objectType.equals("SYNONYM") )	{
				String origsqlid = uc.getSqlId();	
				setCurrentSqlId(uc, tcreator);
				try {
					rowseff = stmt.executeUpdate("DROP "+objectType+" " + ttname + ";");		
				}
				finally {
					// Restoring in finally puts the connection back on its original SQL id even
					// when the DROP fails; the exception then still reaches the outer catch.
					setCurrentSqlId(uc, origsqlid);
				}
			}
			else
				rowseff = stmt.executeUpdate("DROP "+objectType+" " + table + ";");
	
			m = new Properties();
			m.put("type", "2");
			m.put("msg", "The "+objectType+" "+table+ " was dropped.");
			user.getMsg().addElement(m);
			// With auto-commit on, the driver has already committed, so the explicit commit is
			// only needed when it is off.
			if (!uc.getCon().getAutoCommit())
				uc.getCon().commit();
			retval = true;
		}
		catch (SQLException sex) {
			m = new Properties();
			m.put("type", "1");
			m.put("msg", "A SQLException occured while dropping the " + objectType + " " + table + " with message " + 
					sex.getMessage());
			user.getMsg().addElement(m);
			
			try {
				if (!uc.getCon().getAutoCommit()) {
					uc.getCon().rollback();
					m = new Properties();
					m.put("type", "2");
					m.put("msg", "Rollback successfull");
					user.getMsg().addElement(m);
				}
			}
			catch (SQLException s) 
			{
				m = new Properties();
				m.put("type", "1");
				m.put("msg", "Rollback failed with message "+s.getMessage());
				user.getMsg().addElement(m); 
			}
		}
		finally	{
			// A failure while closing is dropped, so it can neither change the return value nor
			// add a message.
			if (stmt != null) {
				try	{
					stmt.close();
					stmt = null;
				}
				catch ( SQLException sex ) 
				{
					stmt = null;
				}
			}
		}
		return retval;
	}


	/**
	 * Deletes every row of the object and reports the count executeUpdate returned, e.g. 120 gives
	 * "120 rows of data where removed from table ADM.ORDERS."; it returns true only after the
	 * statement and the commit succeed.
	 */
	public final boolean empty()	{
	
		Statement stmt = null;
		Properties m = null;
		boolean retval = false;
	
		try {
			stmt	= uc.getCon().createStatement();
			int rowseff = 0;
			// Same creator switch and finally-restore as drop(), with the bare name in the DELETE.
			if (objectType.equals("SYNONYM") ) {
	
				String origsqlid = uc.getSqlId();	
				setCurrentSqlId(uc, tcreator);
				try {
					rowseff = stmt.executeUpdate("DELETE FROM " + ttname + ";");
				}
				finally {
					setCurrentSqlId(uc, origsqlid);
				}
	
			}
			else 
	
				 rowseff = stmt.executeUpdate("DELETE FROM " + table + ";");
	
			m = new Properties();
			m.put("type", "2");
			m.put("msg", rowseff+" rows of data where removed from table "+table+".");
			user.getMsg().addElement(m);
			if (!uc.getCon().getAutoCommit())
				uc.getCon().commit();
			retval = true;
		}
		catch ( SQLException sex ) {
			m = new Properties();
			m.put("type", "1");
			m.put("msg", "A SQLException occured while emptying table "+table+" with message "+sex.getMessage());
			user.getMsg().addElement(m);
	
			try 
			{
				if (!uc.getCon().getAutoCommit())	{
					uc.getCon().rollback();
					m = new Properties();
					m.put("type", "2");
					m.put("msg", "Rollback successful.");
					user.getMsg().addElement(m);
				}
			}
			catch (SQLException s) 
			{
				m = new Properties();
				m.put("type", "2");
				m.put("msg", "Rollback failed with message "+s.getMessage());
				user.getMsg().addElement(m); 
			}	  
		}	
		finally {
			// Unlike drop(), a close failure here is reported to the user, but retval is not
			// changed.
			try
			{
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			}
			catch ( SQLException sex )  {
				m = new Properties();
				m.put("type", "1");
				m.put("msg", "empty: close finally SQLException = "+sex);
				user.getMsg().addElement(m); 
			}
		}
		return retval;
	}


	/**
	 * Builds one Properties per column from DatabaseMetaData.getColumns, each starting from the
	 * template wq.newColDef() gives. Primary-key and foreign-key column names are fetched first,
	 * each call committing or rolling back on its own, and every column is then marked YES or NO
	 * for both. On an SQLException the columns gathered so far are returned after a rollback.
	 */
	public final Vector getColDef()	{

		ResultSet columns = null; 
		Vector data = new Vector(); 
		Vector pkeyV = getPrimaryKeys();
		Vector fkeyV = getForeignKeys();
	
		try {
	
			if (objectType.equals("SYNONYM") )
				columns = uc.getCon().getMetaData().getColumns(null, tcreator, ttname, null);
			else
				columns = uc.getCon().getMetaData().getColumns(null, tcreator, ttname, null);
	
			WQMLData wq = new WQMLData();
	
			while (columns.next()) { 
		
				Properties cDef = wq.newColDef();  
				String colname = columns.getString( "COLUMN_NAME" );
				// TYPE_NAME is upper-cased, so every comparison below matches in upper case only.
				String dataType = columns.getString( "TYPE_NAME" ).toUpperCase();
				// COLUMN_SIZE is read as an int, so a null size becomes 0.
				Integer size = new Integer(columns.getInt("COLUMN_SIZE"));
				String nullable = columns.getString("IS_NULLABLE");
	
				cDef.put("name", colname);
				cDef.put("order", new Integer(columns.getInt("ORDINAL_POSITION")));
				// The template's nullable entry is removed, so afterwards the key exists only for
				// columns whose IS_NULLABLE is YES in any case, with the value "1".
				cDef.remove("nullable");
				if (nullable.toUpperCase().equals("YES")) {
					cDef.put("nullable", "1");
				}
				// The bit-data suffix is cut first because it follows the " ()" part: "CHAR () FOR
				// BIT DATA" becomes "CHAR ()" here and "CHAR" below, with FOR_BIT_DATA set to "1".
				if (dataType.indexOf(" FOR BIT DATA") != -1) {
					dataType = dataType.substring(0, dataType.indexOf(" FOR BIT DATA"));
					cDef.put("FOR_BIT_DATA", "1");
				}
				if (dataType.indexOf(" ()") != -1)	{
					dataType = dataType.substring(0, dataType.indexOf(" ()"));
				}
				cDef.put("type", dataType);
		
				// character and LOB types
				if (dataType.equals("CHARACTER") 
					||dataType.equals("VARCHAR") 
					||dataType.equals("LONG VARCHAR")
					||dataType.equals("CHARACTER") 
					||dataType.equals("CHAR") 
					||dataType.equals("NCHAR")
					||dataType.equals("VARCHAR")
					||dataType.equals("LONG VARCHAR")
					||dataType.equals("DBCLOB")
					||dataType.equals("BLOB")  
					||dataType.equals("CLOB")
					||dataType.equals("TEXT")
					||dataType.equals("NVARCHAR")
					||dataType.equals("CHARACTER VARYING")
					||dataType.equals("LVARCHAR") ) {
					// Character and LOB types get COLUMN_SIZE as both precision and display size;
					// a type in neither list keeps whatever the template supplies for these keys.
					cDef.put("precision", size);			 	
					cDef.put("displaysize", size);
				}
				// numeric types
				else if (dataType.equals("SMALLINT")
					||dataType.equals("BIGINT")
					||dataType.equals("INTEGER")  
					||dataType.equals("INT")
					||dataType.equals("INT8")
					||dataType.equals("DECIMAL") 
					||dataType.equals("DOUBLE PRECISION")
					||dataType.equals("DOUBLE")
					||dataType.equals("NUMERICAL")
					||dataType.equals("NUMERIC")
					||dataType.equals("FLOAT")
					||dataType.equals("REAL")
					||dataType.equals("SMALLFLOAT")
					||dataType.equals("REAL")
					||dataType.equals("DEC")

					||dataType.equals("MONEY") )  {
		  
					// The scale stays 0 when DECIMAL_DIGITS is null or cannot be parsed, because
					// the exception is swallowed.
					Integer scale = new Integer(0);	
		
					try {
						if (columns.getString("DECIMAL_DIGITS") != null) {
							scale = new Integer(columns.getString("DECIMAL_DIGITS"));
						}
					}
					catch (Exception e) {}
					cDef.put("precision", size);
					cDef.put("scale", scale);
					// One extra position is added to precision and scale, so DECIMAL(9,2) gives a
					// display size of 12.
					cDef.put("displaysize", new Integer(1 + scale.intValue() + size.intValue()));
			
				}
		
				String rem = columns.getString("REMARKS");
				// The remarks key is always present, holding "" when the catalog has no remark.
				cDef.put("remarks", "");
				if (rem != null)
					cDef.put("remarks", rem);
		
				boolean isAdd = false;
				// Matching is exact and case-sensitive against the names getPrimaryKeys returned;
				// the loop stops at the first hit.
				for (int i = 0; i < pkeyV.size(); i++) {
				
					String pkey = (String)pkeyV.elementAt(i);
					if (colname.equals(pkey)) {
						cDef.put("primarykey", "YES");
						isAdd = true;
						break;
					}
				}
				if (!isAdd)
					cDef.put("primarykey", "NO");
		
				isAdd = false;
				for (int i = 0; i < fkeyV.size(); i++) {
					String fkey = (String)fkeyV.elementAt(i);
					if (colname.equals(fkey)) {
						cDef.put("foreignkey","YES");
						isAdd = true;
			    		break;
					}
				}
				if (!isAdd)
					cDef.put("foreignkey", "NO");
		
				data.addElement(cDef);
	 		}
	
			if (!uc.getCon().getAutoCommit())
				uc.getCon().commit();
		} 
		catch (SQLException se)	{
			Properties m = new Properties();
			m.put("type", "1");
			m.put("msg", "getColDef: SQLException = " + se.getMessage());
			user.getMsg().addElement(m);
			try {
				if (!uc.getCon().getAutoCommit())	{
					uc.getCon().rollback();
				}
	
			}
	        catch (SQLException s) 
			{
				m = new Properties();
				m.put("type", "1");
				m.put("msg", "rollback failed SQLException = " + s.getMessage());
				user.getMsg().addElement(m);
			}
		}
		finally {
				try {
					if (columns != null) {
						columns.close();
						columns = null;
					}
				}
				catch (SQLException se) {
					Properties m = new Properties();
					m.put("type", "1");
					m.put("msg", "finally SQLException = " + se.getMessage());
					user.getMsg().addElement(m);
				}
			}
	
		return data;
	}
  
  
	/**
	 * Describes the columns through the metadata of a query whose WHERE 1 > 2 is never true, so no
	 * row is fetched and only the result-set metadata is read. Each entry holds name, upper-cased
	 * type, precision as a String, scale and order as Integer, and pkey always "0". On an
	 * SQLException the entries built so far are returned after a rollback attempt.
	 */
	public final Vector getColDefSQL() {

		Vector retval = new Vector(); 
		Statement stmt = null;
		ResultSet rs = null;
	
		try	{
			stmt = uc.getCon().createStatement(); 
			rs = stmt.executeQuery("SELECT * FROM " + table + " WHERE 1 > 2 OPTIMIZE FOR 1 ROWS;");
			retval = new Vector(rs.getMetaData().getColumnCount());
			retval.ensureCapacity(rs.getMetaData().getColumnCount());
			// Result-set columns are numbered from 1, so order runs 1 to the column count in
			// select-list order.
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {	    
		
				Properties p = new Properties();	    
		
				p.put("name", rs.getMetaData().getColumnLabel(i));	    
				p.put("type", rs.getMetaData().getColumnTypeName(i).toUpperCase());	    
				p.put("precision", new Integer(rs.getMetaData().getPrecision(i)).toString());	            
				p.put("scale", new Integer(rs.getMetaData().getScale(i)));
				p.put("order", new Integer(i)); 	   
				p.put("pkey", "0");	    
		
				retval.addElement(p);	    
				p = null;
			}
			if (!uc.getCon().getAutoCommit())
				uc.getCon().commit();
		} 
		catch (SQLException ex)	{			
			Properties m = new Properties();
			m.put("type", "1");
			m.put("msg", "An SQLException occured during table inspection with message " + ex.getMessage());
			user.getMsg().addElement(m);  
	
			try	{
				if (!uc.getCon().getAutoCommit())	{
					uc.getCon().rollback();
				}
				m = new Properties();
				m.put("type", "1");
				m.put("msg", "Rollback successful.");
				user.getMsg().addElement(m);
			}
			catch (SQLException s )  {
				m = new Properties();
				m.put("type", "1");
				m.put("msg", "Rollback failed with message " + s.getMessage()+".");
				user.getMsg().addElement(m); 
			}
		} 
		finally	{
			try	{
				// The result set is closed before its statement; one close failure skips the
				// remaining closes and adds a single message.
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			}
			catch (SQLException sex2) 	{
				Properties m = new Properties();
				m.put("type", "1");
				m.put("msg", "finally SQLException = " + sex2.getMessage());
				user.getMsg().addElement(m); 
			}
		}
		return retval;
  	}	

  
	/**
	 * Returns the FKCOLUMN_NAME of every imported-key row, one entry per column of each foreign
	 * key, so a column used by two foreign keys appears twice. For a synonym the schema argument
	 * is null, so the lookup matches the name in any schema.
	 */
	public final Vector getForeignKeys() {

		Vector fk = new Vector();
		ResultSet rs = null;
		try {

			 if( objectType.equals("SYNONYM")) 
				 rs = uc.getCon().getMetaData().getImportedKeys(null, null, ttname);
			 else
				 rs = uc.getCon().getMetaData().getImportedKeys(null, tcreator, ttname);

			 while(rs.next()) {

				 String fkname = rs.getString("FKCOLUMN_NAME");
				 // wasNull() refers to the getString just made, so only rows with a null column
				 // name are skipped.
				 if (!rs.wasNull()) 				 	
					fk.addElement(fkname);
			 } 

	         if (!uc.getCon().getAutoCommit()) 
				uc.getCon().commit();
		}
		catch (SQLException se) {
			Properties m = new Properties();
			m.put("type", "1");
			m.put("msg", "getForeignKeys: SQLException = " + se.getMessage());
			user.getMsg().addElement(m); 
			try {
				if (!uc.getCon().getAutoCommit())		  			
					uc.getCon().rollback();
			}
			catch (SQLException s) 
			{
			          m = new Properties();
			          m.put("type", "1");
				      m.put("msg", "getForeignKeys: rollback failed SQLException = " + s.getMessage());
			          user.getMsg().addElement(m); 
			}
		}
		finally {
			try {
				if (rs != null) {
			    	rs.close();
			    	rs = null;
				} 
			}
			catch (SQLException se) {
				Properties m = new Properties();
				m.put("type", "1");
				m.put("msg", "getForeignKeys: finally SQLException = " + se.getMessage());
				user.getMsg().addElement(m);
			}
		}
		
	return fk;
  	}

  
  /**
   * Folds the rows of getIndexInfo, which give one row per index column, into one Properties per
   * index. COLUMN_NAME and ORDINAL_POSITION become ';'-joined strings and COLUMN_NUMBER the column
   * count. Rows with a null column name are skipped, and a new index is detected only when
   * INDEX_NAME changes, so the columns of one index must arrive together. Example: rows IX1/A/1,
   * IX1/B/2, IX2/C/1 give IX1 with "A;B;", "1;2;", 2 and IX2 with "C;", "1;", 1.
   */
  public final Vector getIndexInfo() {

    Vector indexV = new Vector();
    ResultSet rsIndex = null;
    String sameIndex = "";
    int colNum = 0;
    String colname = "";
    String colpos = "";
    boolean addProp = false;
    try  {
      
      if ( objectType.equals("SYNONYM") )
	  		rsIndex = uc.getCon().getMetaData().getIndexInfo(null, null, ttname, false, false);
      else
	  		rsIndex = uc.getCon().getMetaData().getIndexInfo(null, tcreator, ttname, false, false);
      String indexName = null;
      String columnName = null;
      Integer columnPos = null;
      // p is created afresh at the first column of each index; the finished one has already been
      // added to indexV, so the variable can be reused.
      Properties p = new Properties();
      while (rsIndex.next()) {

		indexName = rsIndex.getString("INDEX_NAME");
		columnName = rsIndex.getString("COLUMN_NAME");
		columnPos = new Integer(rsIndex.getInt("ORDINAL_POSITION"));

		if (columnName != null) {
				
			// a new index starts: store the previous one
			if (!indexName.equals(sameIndex)) {
			    if (!sameIndex.equals("")) { 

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
			// colNum is 0 only at the first column of an index, so type and uniqueness are taken
			// from that row alone.
			if (colNum == 0) {
				p = new Properties();
				p.put("INDEX_NAME", indexName);		
				int type = rsIndex.getShort("TYPE");

				// The short TYPE is matched against the DatabaseMetaData index-type constants; any
				// other value is labelled "Unknown".
				if (type ==  uc.getCon().getMetaData().tableIndexClustered)
				  p.put("TYPE", "Clustered Index");
				else if (type == uc.getCon().getMetaData().tableIndexHashed)
				  p.put("TYPE", "Hashed Index");
				else if (type == uc.getCon().getMetaData().tableIndexOther)
				  p.put("TYPE", "Other");
				else if (type == uc.getCon().getMetaData().tableIndexStatistic)
				  p.put("TYPE", "Statistic Index");
				else
				  p.put("TYPE", "Unknown");

				p.put("NON_UNIQUE", new Boolean(rsIndex.getBoolean("NON_UNIQUE")));
				// addProp is false again as soon as a new index is started, so after the loop it
				// marks whether the current index still awaits storing.
				addProp = false;
			}
	
			// Each column adds its name and position followed by ';', and sameIndex remembers
			// which index they belong to.
			colname += columnName + ";";
			colpos  += columnPos + ";";
			colNum++;
			sameIndex = indexName;
		}
      } 

      // store the last index
      if ((!addProp)&&(colname != null)&&!colname.equals("")) {

	 p.put("COLUMN_NAME", colname);
	 p.put("ORDINAL_POSITION", colpos);
	 p.put("COLUMN_NUMBER", new Integer(colNum));
	 indexV.addElement(p);
	 addProp = true;
      }
    } 
    catch (SQLException se) 
      {
	Properties m = new Properties();
	m.put("type", "1");
	m.put("msg", "getIndexInfo: SQLException = " + se.getMessage());
	user.getMsg().addElement(m); 
	try 
	  {
	    if (!uc.getCon().getAutoCommit()) 
	      uc.getCon().rollback();   	    
	  }
        catch (SQLException s) 
	  {
	          m = new Properties();
	          m.put("type", "1");
		      m.put("msg", "getIndexInfo: rollback failed SQLException = " + s.getMessage());
	          user.getMsg().addElement(m); 
	  }
      }
    finally 
      {
	try 
	  {
            if (rsIndex != null) 
	      {
	    	rsIndex.close();
			rsIndex = null;
	      } 
	  }
	catch (SQLException se) 
	  {
	    Properties m = new Properties();
	    m.put("type", "1");
	    m.put("msg", "getIndexInfo: SQLException = " + se.getMessage());
	    user.getMsg().addElement(m);
	  }
      }
    return indexV;
  }



  
  /**
   * Returns the primary-key column names in the order the driver delivers them; the synonym branch
   * passes a null schema and matches the name in any schema. On an SQLException the names read so
   * far are returned after a rollback.
   */
  public final Vector getPrimaryKeys() {

    Vector pk = new Vector();
    ResultSet rsPrimKey = null;
    try 
      {
	if( objectType.equals("SYNONYM") )  {
	  
		rsPrimKey = uc.getCon().getMetaData().getPrimaryKeys(null, null, ttname); 
	}
	else {
		rsPrimKey = uc.getCon().getMetaData().getPrimaryKeys(null, tcreator, ttname);
	}
	while (rsPrimKey.next())
	  pk.addElement(rsPrimKey.getString("COLUMN_NAME"));

	if (!uc.getCon().getAutoCommit()) 
	  uc.getCon().commit();
      }
    catch (SQLException se) 
      {
	Properties m = new Properties();
	m.put("type", "1");
	m.put("msg", "getPrimaryKeys: SQLException = " + se.getMessage());
	user.getMsg().addElement(m); 
	try 
	  {
	    if (!uc.getCon().getAutoCommit()) 
	      uc.getCon().rollback();
	    
	  }
        catch (SQLException s) 
	  {
	          m = new Properties();
	          m.put("type", "1");
		      m.put("msg", "getPrimaryKeys: rollback failed SQLException = " + s.getMessage());
	          user.getMsg().addElement(m); 
	  }
      }
    finally 
      {
	try 
	  {
            if (rsPrimKey != null) 
	      {
		rsPrimKey.close();
		rsPrimKey = null;
	      } 
	  }
	catch (SQLException se) 
	  {
	    Properties m = new Properties();
	    m.put("type", "1");
	    m.put("msg", "getPrimaryKeys: finally SQLException = " + se.getMessage());
	    user.getMsg().addElement(m);
	  }
      }
    return pk;
  }


  	/**
  	 * Builds the text of a SELECT script without executing it: a header of comment lines with user
  	 * id, SQL id and the current date, then every column prefixed with the alias A, then a FROM
  	 * line. For a synonym, a SET statement switching to the creator comes before the query and one
  	 * switching back to the connection's current SQL id follows it. After an SQLException the text
  	 * built so far is returned, which may still be empty.
  	 */
  	public final String getSqlSelect() {
    
		String sqlSelect = new String();    
		ResultSet rs = null;
			
		try {

			if (objectType.equals("SYNONYM") )
				rs = uc.getCon().getMetaData().getColumns(null, getCreator(), getName(), null);
				
			else
				rs = uc.getCon().getMetaData().getColumns(null, getCreator(), getName(), null);

			sqlSelect	= "-- -----------------------------------------------\n";
			if (objectType.equals("SYNONYM") )
				sqlSelect += "-- Query from " + objectType + " " + ttname + "\n";
			else
				sqlSelect += "-- Query from " + objectType + " " + table + "\n";

			sqlSelect += "-- Created by " + uc.getId() + " SQLID=" + uc.getSqlId() + "\n";
			sqlSelect	+= "-- " + new Date() + "\n";
			sqlSelect	+= "-- -----------------------------------------------\n";

			if (objectType.equals("SYNONYM") ) {
	
				try	{
						String ver = uc.getCon().getMetaData().getDatabaseProductVersion();
					
						// The statement chosen is SET CURRENT sqlid when the server version starts
						// with "05" or the product name is DSN…, DB2, DB2/390 or DB2/MVS, and SET
						// CURRENT schema otherwise; if the version cannot be read, no SET line is
						// written.
						if (ver.startsWith("05"))
							sqlSelect += "SET CURRENT sqlid = '"+tcreator + "'; ";
						else if(uc.getProduct().startsWith("DSN") || uc.getProduct().equals("DB2") || uc.getProduct().equals("DB2/390") || uc.getProduct().equals("DB2/MVS"))
							sqlSelect += "SET CURRENT sqlid = '"+tcreator + "'; ";
						else
							sqlSelect += "SET CURRENT schema = '"+tcreator + "'; ";
						
						sqlSelect += "\n";
						sqlSelect += "\n";
					}
					catch (SQLException e) {}
				}

			sqlSelect += "SELECT";

			Vector v = new Vector();
			while( rs.next())
				v.add("A."+rs.getString("COLUMN_NAME"));
			
			// A new line indented by five spaces starts before columns 0, 4, 8 and so on, and a
			// comma follows every column but the last, so five columns give "A.C1, A.C2, A.C3,
			// A.C4, " and then "A.C5" on the next line. With no columns the text goes straight
			// from SELECT to FROM.
			for (int i =0; i < v.size(); i++)	{
				
				if ((i%4 == 0))
					sqlSelect += "\n     ";
				sqlSelect += (String) v.elementAt(i);
				
				if(i < v.size() - 1)
		          sqlSelect += ", ";
			}	  
			sqlSelect += "\n";
			sqlSelect += "FROM\n";

		  if(objectType.equals("SYNONYM"))	
		  	sqlSelect += "     " + ttname + " A;";
	 	  else 
	  		sqlSelect += "     " + table + " A;";
   
    	// restore the original sqlid / schema after the query
	  	if(objectType.equals("SYNONYM"))	{
	      	sqlSelect += "\n";
	      	sqlSelect += "\n";
			try	{
			  	String ver = uc.getCon().getMetaData().getDatabaseProductVersion();
				
				// The switch back uses the SQL id the connection reports while the text is being
				// built.
				if (ver.startsWith("05"))
					sqlSelect += "SET CURRENT sqlid = '"+uc.getSqlId() + "'; ";
				else if(uc.getProduct().startsWith("DSN") || uc.getProduct().equals("DB2") || uc.getProduct().equals("DB2/390") || uc.getProduct().equals("DB2/MVS"))
					sqlSelect += "SET CURRENT sqlid = '"+uc.getSqlId() + "'; ";
				else
					sqlSelect += "SET CURRENT schema = '"+uc.getSqlId() + "'; ";
				
				sqlSelect += "\n";
			}
			catch (SQLException sex) {}
		}

		return sqlSelect; 
    }
    catch (SQLException sex)
    {
      	Properties m = new Properties();
      	m.put("type", "1");
      	m.put("msg", "getSqlSelect: SQLException = " + sex.getMessage());
      	user.getMsg().addElement(m); 
    }
    finally
    {
	  	try 
	  	{
	    	if (rs != null) 
	      	{
		  		rs.close();
		  		rs = null;
	      	} 
	  	}
      	catch (SQLException sex) 
      	{
			Properties m = new Properties();
			m.put("type", "1");
			m.put("msg", "getSqlSelect: finally SQLException = " + sex.getMessage());
			user.getMsg().addElement(m);
	    }
    }
    	return sqlSelect;
    }	
  
  
	/**
	 * Refills the privilege slots and tableDes from the catalog. The slots are ALTER 0, CONTROL 1,
	 * DELETE 2, INDEX 3, INSERT 4, REFERENCES 5, SELECT 6 and UPDATE 7, and other privileges are
	 * ignored. Each grantee appears at most once per slot, and a later YES row raises its option.
	 * Example: SELECT rows for BOB NO, BOB YES and ANN NO give slot 6 "BOB;ANN;" with options
	 * "YES;NO;".
	 */
	public final void properties () {

		ResultSet rstables = null;
		ResultSet rstp = null;
		ResultSet rsTableColumns = null;

		try	{
			// The slots are extended with +=, so without this reset a second call would append
			// every grantee again; the reset also gives checkGrantee non-null strings to split.
			for (int i = 0; i < 8; i++) {
				privGrantees[i] = "";
				grantoption[i] = "";
			}
			if (objectType.equals("SYNONYM"))
			{
				rstables = uc.getCon().getMetaData().getTables(null,tcreator, ttname, null);
				rstp = uc.getCon().getMetaData().getTablePrivileges(null,tcreator, ttname);
				rsTableColumns = uc.getCon().getMetaData().getColumns(null, tcreator, ttname, null);
			}
			else
			{
				rstables = uc.getCon().getMetaData().getTables(null,tcreator, ttname, null);
				rstp = uc.getCon().getMetaData().getTablePrivileges(null,tcreator, ttname);
				rsTableColumns = uc.getCon().getMetaData().getColumns(null, tcreator, ttname, null);
			}
			
			// Only the last row's REMARKS survive when getTables returns more than one row.
			while (rstables.next())
				tableDes = rstables.getString("REMARKS");	
		

			while(rstp.next())	{
				
				// The values are trimmed before use, so padded catalog values still equal the
				// privilege names and the grantee names already stored.
				String grantee = rstp.getString("GRANTEE").trim();
				String gopt = rstp.getString("IS_GRANTABLE").trim();
				String priv = rstp.getString("PRIVILEGE").trim();
				
				if (priv.equals("ALTER")) {    // index 0
					// checkGrantee has already handled a known grantee, so the pair is appended
					// only for a new one, keeping the two slot strings aligned.
					if (!checkGrantee(0, grantee, gopt)) {
						privGrantees[0] += grantee + ";";
						grantoption[0] += gopt + ";";
					}
				}
				else if (priv.equals("CONTROL"))	{ //1
					if (!checkGrantee(1, grantee, gopt)) {
						privGrantees[1] += grantee + ";";
						grantoption[1] += gopt + ";";
					}
				}
				else if (priv.equals("DELETE"))	{ //2
					if (!checkGrantee(2, grantee, gopt)) {
						privGrantees[2] += grantee + ";";
						grantoption[2] += gopt + ";";
					}
				}
				else if (priv.equals("INDEX")) {  //3
					if (!checkGrantee(3, grantee, gopt)) {
						privGrantees[3] += grantee + ";";
						grantoption[3] += gopt + ";";
					}
				}
				else if (priv.equals("INSERT")) {	//4
					if (!checkGrantee(4, grantee, gopt)) {
						privGrantees[4] += grantee + ";";
						grantoption[4] += gopt + ";";
					}
				}
				else if (priv.equals("REFERENCES")) { //5
					if (!checkGrantee(5, grantee, gopt)) { 
						privGrantees[5] += grantee + ";";
						grantoption[5] += gopt + ";";
					}
				}
				else if (priv.equals("SELECT")) { //6
					if (!checkGrantee(6, grantee, gopt)) {
						privGrantees[6] += grantee + ";";
						grantoption[6] += gopt + ";";
					}
				}
				else if (priv.equals("UPDATE")) { //7
					if (!checkGrantee(7, grantee, gopt)) {
						privGrantees[7] += grantee + ";";
						grantoption[7] += gopt + ";";
					}
				}

			}
			if (!uc.getCon().getAutoCommit()) 
				uc.getCon().commit();

		}
		catch (SQLException se) {
		
			Properties m = new Properties();
			m.put("type", "1");
			m.put("msg", "properties: SQLException = " + se.getMessage());
			user.getMsg().addElement(m); 
			try {
				if (!uc.getCon().getAutoCommit()) 
					uc.getCon().rollback();
			}
	        catch (SQLException s) 
			{
				m = new Properties();
				m.put("type", "1");
				m.put("msg", "properties: rollback failed SQLException = " + s.getMessage());
				user.getMsg().addElement(m); 
			}
		}
		finally {
			try {
				if (rstables != null) {
					rstables.close();
					rstables = null;
				}
				if (rstp != null) {
				 	rstp.close();
					rstp = null;
				}
				if (rsTableColumns != null) {	
				    rsTableColumns.close();
					rsTableColumns = null;
				}
			}
			catch (SQLException se) 
			{
				Properties m = new Properties();
				m.put("type", "1");
				m.put("msg", "properties: finally SQLException = " + se.getMessage());
				user.getMsg().addElement(m);
			}
		}
	}
  
  	/**
  	 * Runs RENAME for the object with newName inserted as given and returns true after the commit,
  	 * or false after an SQLException and a rollback attempt.
  	 */
  	public final boolean rename(String newName)	{

		Properties m = null;
		Statement stmt = null;
	
		try	{
			String sql = new String();    
			if (objectType.equals("SYNONYM") )
				sql = "RENAME "+objectType+" "+ttname+" TO " + newName;
			else
				sql = "RENAME "+objectType+" "+table+" TO " + newName;
	
			stmt = uc.getCon().createStatement();
			stmt.executeUpdate(sql);
	
			m = new Properties();
			m.put("type", "2");
			m.put("msg","The "+objectType+" "+table+" was renamed to " + newName+".");
			user.getMsg().addElement(m);
	
			if (!uc.getCon().getAutoCommit())  
				uc.getCon().commit();
			// The statement is closed and nulled on success, so the finally block closes it only
			// after a failure, and any close error there is ignored.
			if (stmt != null)	{
				stmt.close();
				stmt = null;
			}
			return true;
		}
		catch ( SQLException sex ) 
		{
			m = new Properties();
			m.put("type", "1");
			m.put("msg", "A SQLException occured while renaming the "+objectType+" "+table+" with message "+ sex.getMessage());
			user.getMsg().addElement(m);
			try {
				if (!uc.getCon().getAutoCommit()) {
					uc.getCon().rollback();
				}
				m = new Properties();
				m.put("type", "2");
				m.put("msg", "Rollback successfull");
				user.getMsg().addElement(m);
					
			}
			catch (SQLException s) 
			{
				m = new Properties();
				m.put("type", "1");
				m.put("msg", "Rollback failed with message " + s.getMessage());
				user.getMsg().addElement(m);
			}
			return false;
		}
		finally	{
			try	{
				if (stmt != null)
					stmt.close();
			}
			catch (SQLException sex) {
			}
		}
	}
	
	/**
	 * Sets the object's comment with COMMENT ON, using the bare name for a synonym and
	 * creator.name otherwise. It returns false only when executing or committing fails; a close
	 * failure is reported but still returns true. A null newComment puts the text null between the
	 * quotes.
	 */
	public final boolean updateComment(String newComment)	{

		Properties m = null;
		PreparedStatement pstmtcomment = null;
		String commentext = new String();  
		// quotes are doubled so the comment stays inside the SQL string literal
		String escapedComment = (newComment == null) ? null : newComment.replace("'", "''");

		if (objectType.equals("SYNONYM") )
			commentext = "COMMENT ON " + objectType + " " + ttname + " IS '" + escapedComment + "'";
		else
			commentext = "COMMENT ON " + objectType + " " + tcreator + "." + ttname + " IS '" + escapedComment + "'";	

		try {
			// The statement text is already complete, so it is prepared and run without
			// parameters.
			pstmtcomment = uc.getCon().prepareStatement(commentext);
			pstmtcomment.executeUpdate();
			if (!uc.getCon().getAutoCommit())  
				uc.getCon().commit();
	
				 
				 m = new Properties();
				 m.put("type", "2");
				 m.put("msg", "The comment has been updated on " + tcreator + "." + ttname );	
				 user.getMsg().addElement(m);
		}
		catch (SQLException e) {
			m = new Properties();
			m.put("type", "1");
			m.put("msg","A SQLException occured updating the comment on table " + tcreator + "."+ttname+" = "+ e.getMessage()); 
			user.getMsg().addElement(m);  

			try	{
				if (!uc.getCon().getAutoCommit())  {
					uc.getCon().rollback();
				}
				m = new Properties();
				m.put("type", "2");
				m.put("msg", "Rollback sucessful.");
				user.getMsg().addElement(m);
			}
			catch (SQLException ex) 
			{
				m = new Properties();
				m.put("type", "1");
				m.put("msg", "Rollback failed. " + ex.getMessage() );
				user.getMsg().addElement(m); 
			}
			return false;
		}
		finally {
			try {
				if (pstmtcomment != null) {
					pstmtcomment.close();
					pstmtcomment = null;
				}
			}
			catch (SQLException e ) {
				m = new Properties();
				m.put("type", "1");
				m.put("msg", "A SQLException occured finalizing comment update on " + tcreator + "."+ ttname+" = " + e.getMessage());
				user.getMsg().addElement(m);
			}
		}
		return true;
	}

  /**
   * Runs one GRANT per grantees[i] with grantPriv[i], then one REVOKE per revokees[i] with
   * revokePriv[i], so each privilege array must be at least as long as its name array. Every
   * statement commits on its own, and a failure only rolls back and reports that one statement
   * before the loop goes on. The method always returns true; the outcome of each statement shows
   * only in the user's messages.
   */
  public final boolean updateProperties(String[] grantees, String[] grantPriv,
					String[] revokees, String[] revokePriv,
					Manager cm) 
  {

    Properties m = null;
    int rowseff = 0;
    PreparedStatement pstmt = null;
    // All grants run before any revoke, so a privilege that is both granted and revoked for one
    // user is left revoked.
    for (int i = 0; i < grantees.length; i++)
    {
      try 
		{
			String grantext = new String();
			if (objectType.equals("SYNONYM") )
				grantext = "GRANT " + grantPriv[i] + " ON " + ttname + " TO " + grantees[i];
			else
				grantext = "GRANT " + grantPriv[i] + " ON " + tcreator + "." + ttname+" TO " + grantees[i];
	
			pstmt =  uc.getCon().prepareStatement(grantext); 
			rowseff = pstmt.executeUpdate();
			
			if (!uc.getCon().getAutoCommit())  
		 		uc.getCon().commit();
	
		  
			m = new Properties();
			m.put("type", "2");
			m.put("msg", grantPriv[i] + " has been granted to " + grantees[i] + " on table " + tcreator  + "."+ ttname);
			user.getMsg().addElement(m);			  	  
		}
		catch (SQLException e)	{
	
			m = new Properties();
			m.put("type", "1");
			m.put("msg", grantPriv[i] + " has not been granted to " + grantees[i] + " on table " + tcreator + "." + ttname + " SQLException: "+e.getMessage());
			user.getMsg().addElement(m); 
	
			try {
				if (!uc.getCon().getAutoCommit()) {
					uc.getCon().rollback();
				}
				m = new Properties();
				m.put("type", "1");
				m.put("msg", "Rollback successful");
				user.getMsg().addElement(m);
			}
			catch (SQLException roll) 
			{
				m = new Properties();
				m.put("type", "1");
				m.put("msg", "Rollback failed = " + roll.getMessage());
				user.getMsg().addElement(m); 
			}
		}
		finally	{
			try {
				// The same pstmt variable serves every iteration, so it is closed and nulled here
				// before the next statement is prepared.
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
			}
			catch (SQLException e)	{
				m = new Properties();
				m.put("type", "1");
				m.put("msg", "A SQLException occured finalizing grants on " + tcreator + "."+ttname+" = "+e.getMessage());
				user.getMsg().addElement(m);
			}
		}
      }
			
      // Each revoke follows the same commit, rollback and close steps as a grant.
      for (int i = 0; i < revokees.length; i++)
		{
	
			String revoketext = new String();
			if (objectType.equals("SYNONYM") )
				revoketext = "REVOKE " + revokePriv[i] + " ON " + ttname + " FROM " + revokees[i];
			else
				revoketext = "REVOKE " + revokePriv[i] + " ON " + tcreator + "." + ttname + " FROM " + revokees[i];
	
			try {
				pstmt = uc.getCon().prepareStatement(revoketext);
				rowseff = pstmt.executeUpdate();
	      	
				if (!uc.getCon().getAutoCommit())  
					uc.getCon().commit();
	      
				m = new Properties();
				m.put("type", "2");
				m.put("msg", revokePriv[i] + " has been revoked from " + revokees[i] + " on table " + tcreator+  "."+ ttname);
				user.getMsg().addElement(m);
			}
			catch (SQLException e) {
				m = new Properties();
				m.put("type", "1");
				m.put("msg", revokePriv[i]+" has not been revoked from " + revokees[i] + " on table " + tcreator +  "." + ttname+" SQLException: "+e);
				user.getMsg().addElement(m); 
				try	{
					if (!uc.getCon().getAutoCommit()) 
						uc.getCon().rollback();
					m = new Properties();
					m.put("type", "1");
					m.put("msg", "Rollback successful");
					user.getMsg().addElement(m);
				}
				catch (SQLException roll) {
					m = new Properties();
					m.put("type", "1");
					m.put("msg", "Rollback failed = " + roll);
					user.getMsg().addElement(m); 
				}
		}
		finally	{
			try	{
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
			}
			catch ( SQLException e )
			{
				m = new Properties();
				m.put("type", "1");
				m.put("msg", "A SQLException occured finalizing revokes on "+tcreator+"."+ttname+" = "+e);
				user.getMsg().addElement(m);
			}
		}
    }
	
    return true;
  }
  
  /**
   * The value is stored as given, not upper-cased, so only exactly "SYNONYM" selects the synonym
   * branches afterwards.
   */
  public final void setObjectType (String newObjectType) 
    {
	objectType = newObjectType;
    }

  public final String getCreator()
    { 
	return tcreator; 
    }
  
  public final String getName()
    { 
	return ttname; 
    }
  public final String getObjectType()
    { 
	return objectType; 
    }
  /**
   * The array field itself is returned, so its contents change on the next properties() call.
   */
  public final String[] getGrantOption()
    {
	return grantoption;
    }

  /**
   * Entries are ';'-separated grantee names in the slot order properties() uses.
   */
  public final String[] getPrivGrantees()
    {
	return privGrantees;
    }
  
  public final String getTableDes()
    {
	return tableDes;
    }
  
  public final String getTableName()
    {
	
	return table;
    }

	/**
	 * Switches the connection's current SQL id or schema to newAlias. It returns true without
	 * running anything for the Informix or AS/400 product names, and false when executeUpdate
	 * reports zero rows. drop() and empty() use only its exception, not its return value.
	 */
	private final boolean setCurrentSqlId(UserConnection uc, String newAlias) throws SQLException {
			
		String sql = new String();
	   	
	   	if (uc.getProduct().equals("Informix Dynamic Server"))
			return true;
	
		if (uc.getProduct().equals("DB2 UDB for AS/400") || uc.getProduct().equals("DB2/400") || uc.getProduct().equals("AS") )  
			return true;
	   	
	   	try	{
			
			String ver = uc.getCon().getMetaData().getDatabaseProductVersion();
		
			// The statement kind follows the same version and product rules getSqlSelect uses for
			// its script.
			if (ver.startsWith("05"))
				sql= "SET CURRENT sqlid = '"+ newAlias +"' ";
			else if(uc.getProduct().startsWith("DSN") || uc.getProduct().equals("DB2") || uc.getProduct().equals("DB2/390") || uc.getProduct().equals("DB2/MVS"))
				sql= "SET CURRENT sqlid = '"+ newAlias +"' ";
			else
				sql= "SET CURRENT schema = '"+ newAlias +"' ";
		}
		catch (SQLException e) {}

		boolean retval = true;
		PreparedStatement stmt = null;
		try {
			stmt = uc.getCon().prepareStatement(sql);
			int rows = stmt.executeUpdate();
			if (rows == 0)
				retval = false;
		}
		catch (SQLException e) {
			// a failed switch stops the caller, whose statement would run in the wrong schema
			throw e;
		}
		finally {
			// Close errors are ignored here, so they never replace a result already decided.
			try{
				if (stmt != null)
				{
					stmt.close();
					stmt = null;
				}
			}
			catch (SQLException e) {}
		}
		return retval;
	}

}
