/*
 * Runs a SQL script over the JDBC connection held by a UserConnection, either called directly or
 * as a Thread. The constructor splits the script into ';'-terminated statements and scans them for
 * [embedded], &/: host and ? variables. Each variable gets a Properties entry, filled from a
 * system value, from a saved result or saved query in the catalog, or left for the caller to
 * supply through setVars. execute then substitutes the values statement by statement and runs each
 * one. Each result set is imported into memory (data) or written as a .wqml XML file plus a .dv
 * HTML-rows file, while timings, warnings and errors go into log and one descriptor per result
 * goes into resultSets. Commit and rollback follow commitScope, so setters such as setResultDir,
 * setMaxRows, setTimeOut and setVars must be called before execute or start to have effect.
 */
package com.bramemex.datautil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;
import java.util.Vector;

/**
 * Extends Thread so that start() runs the script through run(), which always writes results to
 * files rather than keeping them in memory.
 */
public class Query extends Thread {
  /**
   * Raw script text as given to the constructor; parse reads it once and nothing else uses it
   * afterwards.
   */
  private String query = new String();
  /**
   * Statements produced by parse, each still ending with its ';'; varReplace and the strip in
   * execute remove that ';' later.
   */
  private java.util.Vector queries = new java.util.Vector();

  /**
   * Commit modes compared against commitScope in execute: NONE never commits, EACH commits after
   * every statement that succeeds, END commits once after the whole loop.
   */
  public static int COMMIT_NONE = 0;
  public static int COMMIT_EACH = 1;
  public static int COMMIT_END  = 2;
  /**
   * The constructor replaces this initial value with COMMIT_EACH, so COMMIT_END applies only when
   * setCommitScope is called.
   */
  private int commitScope = COMMIT_END;
  private int maxRows = 0;     // default is no row limit
  private int timeOut = 60;    // default is 60 seconds
  /**
   * In-memory results from WQML.importResultSet are appended here; execute never clears it, so
   * repeated calls keep adding entries.
   */
  private java.util.Vector data = new java.util.Vector();
  /**
   * Log entries are Properties, often with the message itself as the key and "" as the value;
   * execute replaces this Vector at the start of every run.
   */
  private java.util.Vector log = new java.util.Vector();
  /**
   * One Properties descriptor per result set (name, path, dvpath, type, rows, page, pages);
   * writeResultSet updates the last one.
   */
  private java.util.Vector resultSets = new java.util.Vector();
  private java.lang.String resultDir = new java.lang.String();
  private java.lang.String resultFile = new java.lang.String();
  private boolean error = false;
  private boolean dynamic = false;
  /**
   * Variable entries built by parseVar, in the order they appear in the statements; key "type" is
   * "1" for [..], "2" for &/: and "3" for ?, "match" is the text to replace, and "set" is "0"
   * until a value is supplied.
   */
  private java.util.Vector vars = new java.util.Vector();
  private com.ibm.db2.WebQueryTool.User user = null;
  private com.ibm.db2.WebQueryTool.UserConnection uc = null;
  private com.ibm.db2.WebQueryTool.WebQuery webQuery = null;
  private boolean isDEBUGON = false;
  /**
   * Polled once per row by writeResultSet; when true, the row loop stops and logs a cancel
   * message.
   */
  private boolean cancel = false;
  /**
   * Kept as a field because writeResultSet's header loop leaves it at columnCount+1, which the
   * Finished message and the error messages report.
   */
  private int col = 0;
  /**
   * Rows written by writeResultSet across all calls; it is only ever incremented.
   */
  private int totalRows = 0;

  /**
   * The fields are assigned before parse and parseVar run because parseVar may call varDynamic,
   * which reads webQuery and uc and can run a nested Query.
   */
  public Query(com.ibm.db2.WebQueryTool.WebQuery webQuery, com.ibm.db2.WebQueryTool.User user, com.ibm.db2.WebQueryTool.UserConnection uc, String query, boolean debug) {
    isDEBUGON = debug;
    this.webQuery = webQuery;
    this.query = query;
    this.user = user;
    this.uc = uc;
    // Overrides the field initializer, so a new Query commits after each statement by default.
    this.commitScope = COMMIT_EACH; // until otherwise instructed
    parse();
    // Must follow parse because it scans the queries Vector that parse fills.
    parseVar();
  }

  public final void execute(boolean inMemory) {
    String qText = new String();
    String fileName = new String();
    String resultName = new String(); 
    java.sql.Statement stmt = null;
    java.sql.ResultSet rs = null;
    Properties r;
    long time = 0;
    Properties qLog = null;

    // Fresh Vectors for each run, so getLog and getResultSets describe only the latest execute;
    // any reference taken earlier keeps the old contents.
    this.setResultSets(new java.util.Vector());
    this.setLog(new java.util.Vector());
    try { 
      // Connection details are logged first; an SQLException while reading metadata is logged, and
      // the statements still run.
      qLog = new Properties();
      qLog.put("DATABASE",uc.getCon().getMetaData().getDatabaseProductName()+" "+uc.getCon().getMetaData().getDatabaseProductVersion()); 
      qLog.put("DRIVER VER",uc.getCon().getMetaData().getDriverVersion());
      qLog.put("URL",uc.getCon().getMetaData().getURL()); 
      qLog.put("USER",uc.getCon().getMetaData().getUserName());
      qLog.put("ROWLIMIT",new Integer(this.maxRows).toString());
      qLog.put("TIMEOUT",new Integer(this.timeOut).toString());
      if (isDEBUGON) {
        qLog.put("STORED-PROCEDURES",((!uc.getCon().getMetaData().supportsStoredProcedures()) ? "Not " : "" )+"Supported");
        qLog.put("MULTIPLE-TRANSACTIONS",((!uc.getCon().getMetaData().supportsMultipleTransactions())? "Not ": "") + "Supported");
        qLog.put("MULTIPLE-RESULTSETS",((!uc.getCon().getMetaData().supportsMultipleResultSets())? "Not " : "")+ "Supported");
      }
      log.addElement(qLog);
    }
    catch (java.sql.SQLException ex) {
      Properties m = new Properties();
      m.put("execute","SQLException: "+ex.getMessage());
      log.addElement(m);
    }


    // A statement that fails does not stop the loop; its error is logged, the rollback rules
    // apply, and the next statement runs.
    for (int i=0; i<queries.size(); i++) {
      if (isDEBUGON)
        com.ibm.db2.WebQueryTool.util.WQUtil.trace(webQuery.getCfg().getInstallRoot(),"Query.execute()","begin query #"+i+" "+(String) queries.elementAt(i));
    
      time = System.currentTimeMillis();
      // Variables are replaced before the ';' is cut off so that a host variable at the very end
      // still has a terminator; e.g. "delete from t where id = :id;" finds ":id" at the ';' and
      // substitutes it, and only then is the ';' removed.
      qText = varReplace((String) queries.elementAt(i));
      // Cuts from the last ';' onward, so "select 1;" becomes "select 1"; any text after that ';'
      // is dropped too.
      if (qText.lastIndexOf(";") != -1)
        qText = qText.substring(0,qText.lastIndexOf(";"));
      qLog = new Properties();
      try {
        // Clearing warnings here keeps the WARNING entries logged below limited to this statement;
        // a failure is traced and the statement still runs.
        uc.getCon().clearWarnings();
        if (isDEBUGON)
          com.ibm.db2.WebQueryTool.util.WQUtil.trace(webQuery.getCfg().getInstallRoot(),"Query.execute()","warnings cleared");
      }
      catch (java.sql.SQLException ex) {
        com.ibm.db2.WebQueryTool.util.WQUtil.trace(webQuery.getCfg().getInstallRoot(),"Query.execute()","clearwarnings SQLException: "+ex.getMessage());
      }

      if (isDEBUGON)
        com.ibm.db2.WebQueryTool.util.WQUtil.trace(webQuery.getCfg().getInstallRoot(),"Query.execute()","begin run");
    
      try {
        stmt = uc.getCon().createStatement();

        if (isDEBUGON)
          com.ibm.db2.WebQueryTool.util.WQUtil.trace(webQuery.getCfg().getInstallRoot(),"Query.execute()","sql statement created");
        try {
          // maxRows 0 means no limit; if the driver rejects the value, the statement runs
          // unlimited and the log says so.
          stmt.setMaxRows(this.maxRows);
        }
        catch (java.sql.SQLException ex) {
          Properties m = new Properties();
          m.put("RowLimit","Ignored. SQLException: "+ex.getMessage());
          log.addElement(m);
        }
        try {
          // timeOut is in seconds, with 60 as the default.
          stmt.setQueryTimeout(this.timeOut);
        }
        catch (java.sql.SQLException ex) {
          Properties m = new Properties();
          m.put("QueryTimeOut","Ignored. SQLException: "+ex.getMessage());
          log.addElement(m);
          // The field stays 0 for all later statements and later runs; 0 turns off the per-row
          // timer in writeResultSet (it checks timeout > 0) and is also passed to importResultSet.
          this.timeOut = 0;
        }

        stmt.execute(qText);
        if (isDEBUGON)
          com.ibm.db2.WebQueryTool.util.WQUtil.trace(webQuery.getCfg().getInstallRoot(),"Query.execute()","statement executed");      

        // Measured from the start of this statement's iteration, so it includes variable
        // replacement and statement creation as well as execution.
        qLog.put("Q-TIME", new Long(System.currentTimeMillis() - time).toString());

        int updateCount = 0;
        // Loop rule: getMoreResults() returning true means the next result is a result set; when
        // it returns false, an update count of 1 or more sends the loop round once more to log
        // that count, while 0 or -1 ends it.
        do {
          // A count of 0 or more means the current result is an update count; it is logged and the
          // break leaves the loop, so no later results of this statement are read.
          if ((updateCount = stmt.getUpdateCount()) >= 0) {
            if (isDEBUGON)
              com.ibm.db2.WebQueryTool.util.WQUtil.trace(webQuery.getCfg().getInstallRoot(),"Query.execute()","update count="+updateCount);

            msgQueryUpdate(qText, updateCount);
            break;
          }

          rs = stmt.getResultSet();

          if (isDEBUGON)
            com.ibm.db2.WebQueryTool.util.WQUtil.trace(webQuery.getCfg().getInstallRoot(),"Query.execute()","result set retrieved");

          // With a result file set, number the results e.g. -1,-2,-3,-4 ... when more than one query has been entered
          if (!resultDir.equals("") && !resultFile.equals("")) {
            // Only when both resultDir and resultFile are set does a result get a file path; e.g.
            // resultFile "sales" with three statements gives "sales-2" for the second one, and a
            // single statement keeps "sales".
            if (queries.size() > 1) {
              resultName = resultFile + "-" + (i+1);
            }
            else {
              resultName = resultFile;
            }
            // resultDir is joined directly with the name, so it needs its own trailing separator;
            // e.g. "/tmp/" + "sales-2" gives "/tmp/sales-2.wqml".
            fileName = resultDir + resultName + ".wqml";
          }
          else {
            // With no result file configured, names run RESULT-1, RESULT-2, ... by statement
            // index, and fileName stays empty.
            resultName = "RESULT-"+(i+1);
          }

          r = new Properties();
          r.put("name",resultName);
          r.put("path",fileName);
          r.put("dvpath",fileName+".dv");
          r.put("type","recent");
          r.put("rows",new Integer(0));
          r.put("page",new Integer(1));
          r.put("pages",new Integer(1));
          // The descriptor is added before any rows are read because writeResultSet finds it as
          // the last element and counts rows into its "rows" entry.
          this.getResultSets().addElement(r);

          // The timer is restarted here, so I-TIME covers only importing or writing this result
          // set.
          time = System.currentTimeMillis();
          if (inMemory) {
            if (isDEBUGON)
              com.ibm.db2.WebQueryTool.util.WQUtil.trace(webQuery.getCfg().getInstallRoot(),"Query.execute()","in memory = true");

            WQML wq = new WQML(isDEBUGON);
            // Each WQML message is copied into qLog as MESSAGE-0, MESSAGE-1, ... in order.
            data.addElement(wq.importResultSet(qText, rs, timeOut, resultDir));
            for (int wqm=0; wqm<wq.getMessage().size(); wqm++) {
              qLog.put("MESSAGE-"+wqm, (String) wq.getMessage().elementAt(wqm));
            }
          }
          else {
            if (isDEBUGON)
              com.ibm.db2.WebQueryTool.util.WQUtil.trace(webQuery.getCfg().getInstallRoot(),"Query.execute()","in memory = false");

            // A return of 0, from an empty result or from files that could not be opened, removes
            // the descriptor just added, so resultSets lists only results with rows.
            if (this.writeResultSet(qText, rs, timeOut, fileName, qLog) == 0) {
              getResultSets().removeElementAt(getResultSets().size()-1);
            }
            else {
              qLog.put("RESULTS-FILE",resultName);
              qLog.put("I-TIME",new Long(System.currentTimeMillis() - time).toString());
            }
          }
      
          qLog.put("QUERY",qText);
          if (stmt.getWarnings() != null) {
            qLog.put("WARNING ERROR CODE",            new Integer(stmt.getWarnings().getErrorCode()));
            qLog.put("WARNING QUERY MESSAGE",         stmt.getWarnings().getMessage());
            qLog.put("WARNING SQL STATE",             stmt.getWarnings().getSQLState());
          }
          // The same qLog object is added once per result set of this statement.
          this.getLog().addElement(qLog);
          if (rs != null) {
            rs.close();
            rs = null;
          }

          if (isDEBUGON)
            com.ibm.db2.WebQueryTool.util.WQUtil.trace(webQuery.getCfg().getInstallRoot(),"Query.execute()","resultset closed");

        }
        while (stmt.getMoreResults()||(stmt.getUpdateCount() >= 1));

        // On the normal path the statement is closed here and set to null, so the finally block
        // does not close it again.
        if (stmt != null) {
          stmt.close();
          stmt = null;
        }
      

        if (isDEBUGON)
          com.ibm.db2.WebQueryTool.util.WQUtil.trace(webQuery.getCfg().getInstallRoot(),"Query.execute()","statement closed");

        // Commits only when auto-commit is off, because with auto-commit on the driver has already
        // committed the statement.
        if (this.commitScope==COMMIT_EACH) {
          if (!uc.getCon().getAutoCommit())
            uc.getCon().commit();
          if (isDEBUGON)
            com.ibm.db2.WebQueryTool.util.WQUtil.trace(webQuery.getCfg().getInstallRoot(),"Query.execute()","commit each");
        }
      }
      catch (java.sql.SQLException ex) {
        // The failing statement text is logged as a separate entry after the SQLException details.
        msgQueryException(ex);
        Properties m = new Properties();
        m.put("Query",qText);
        log.addElement(m);
        if (isDEBUGON)
          qLog.put("Query SQLException "+i, ex.getMessage());
        try {
          // Rollback happens only when auto-commit is off; under COMMIT_END it also discards every
          // earlier statement of this run, since none of them have been committed yet.
          if (!uc.getCon().getAutoCommit()) {
            uc.getCon().rollback();
            msgRollback();
            if (isDEBUGON)
              System.out.println("[WebQuery] rollback");
          }
        }
        catch (java.sql.SQLException rollex) {
          msgRollbackFailed(rollex.getMessage());
          if (isDEBUGON)
            System.out.println("[WebQuery] rollback failed");
        }
      }
    
      catch (OutOfMemoryError oomex) {
        // OutOfMemoryError is caught per statement, so it marks the error and lets the loop go on
        // to the next statement.
        setError();
        Properties m = new Properties();
        m.put("Out of memory","Exception: "+oomex.getMessage()); 
        log.addElement(m);
        if (isDEBUGON)
          System.out.println("[WebQuery] OutOfMemeoryException = "+oomex.getMessage());
      }
      catch (Exception exe) {
        setError();
        Properties m = new Properties();
        m.put("Exception",exe.getMessage());
        log.addElement(m);
        if (isDEBUGON)
          System.out.println("[WebQuery] Exception = "+exe.getMessage());
      }
      finally{
        // Only closes what an exception left open, because the normal path has already closed rs
        // and stmt and set them to null.
        try {
          if (rs != null) {
            rs.close();
            rs = null;
          }
          if (stmt != null) {
            stmt.close();
            stmt = null;
          }
        }
        catch (java.sql.SQLException exe) {
          Properties m = new Properties();
          m.put("SQLException","execute finally: "+exe.getMessage());
          log.addElement(m);
          if (isDEBUGON)
            System.out.println("[WebQuery] finally SQLException = "+exe.getMessage());
        }
      }
    }//for
    // A single commit after all statements, logged as success or failure; a failed commit sets the
    // error flag.
    if (this.commitScope==COMMIT_END) {
      qLog = new Properties();
      try {
        if (!uc.getCon().getAutoCommit())
          uc.getCon().commit();
        qLog.put("COMMIT","End of statement(s) Commit = Successful.");
        if (isDEBUGON)
          System.out.println("[WebQuery] commit at end ");
      }
      catch (java.sql.SQLException ex) {
        qLog.put("COMMIT","End of statement(s) Commit = Failed. SQLException = "+ex.getMessage());
        this.setError();
        if (isDEBUGON)
          System.out.println("[WebQuery] commit at end failed");
      }
      this.getLog().addElement(qLog);
    }
  }

  public final int getCol() { return this.col; }
  public final int getCommitScope() { return this.commitScope; }
  public final java.util.Vector getData() { return this.data; }
  public final java.util.Vector getLog() { return this.log; }
  public final int getMaxRows() { return this.maxRows; }
  /**
   * Returns each statement exactly as execute would run it (variables replaced, text from the last
   * ';' removed) without executing anything; it also resets the "used" marks in vars.
   */
  public final java.util.Vector getParsedQuery() {
    java.util.Vector qText = new java.util.Vector(queries.size());
    String q;
    for (int i=0; i<queries.size(); i++) {
      q = varReplace((String) queries.elementAt(i));
      if (q.lastIndexOf(";") != -1)
        q = q.substring(0,q.lastIndexOf(";"));    
      qText.addElement(q);
    }
    return qText;
  }
  public final java.util.Vector getResultSets() { return this.resultSets; }
  public int getTotalRows() { return this.totalRows; }
  public final java.util.Vector getVars() { return this.vars; }
  public final boolean isCancel() { return this.cancel; }
  public final boolean isDynamic() { return this.dynamic; }
  public final boolean isError() { return this.error; }

  /**
   * A query with no dynamic variables counts as ready; otherwise every variable entry must have
   * "set" other than "0".
   */
  public final boolean isVarsSet() {
    if (!this.dynamic)
      return true;

    Properties p = null;
    for (int i=0; i<vars.size(); i++) {
      p = (Properties) vars.elementAt(i);
      if (((String) p.get("set")).equals("0")) {
        return false;
      }
    }
    return true;
  }

  /**
   * Each msg helper adds one Properties whose key is the message text; all except msgQueryUpdate
   * and msgRollback also set the error flag.
   */
  private final void msgErrorDynQuery(String qname) {
    Properties m = new Properties();
    m.put("Unable to retrieve the lookup query named "+qname,"");
    this.log.addElement(m);
    this.setError();
  }

  private final void msgErrorDynResult(String rname) {
    Properties m = new Properties();
    m.put("Unable to retrieve the result named "+rname,"");
    this.log.addElement(m);
    this.setError();
  }

  private final void msgErrorDynResultRS(String rname, int count) {
    Properties m = new Properties();
    m.put("Invalid results set specified in variable "+rname+". Query has "+ count +" results sets.","");
    this.log.addElement(m);
    this.setError();
  }

  private final void msgErrorDynResultRSNum(String rname) {
    Properties m = new Properties();
    m.put("Invalid result set number specified in variable "+rname,"");
    this.log.addElement(m);
    this.setError();
  }

  /**
   * Records the localized message, vendor error code and SQLState of a failed statement.
   */
  private final void msgQueryException(java.sql.SQLException ex) {
    this.setError();
    Properties m = new Properties();
    m.put("SQLException", ex.getLocalizedMessage());
    m.put("SQLErrorCode", (new Integer(ex.getErrorCode())).toString());
    m.put("SQLState", ex.getSQLState());
    m.put("No results file created.", "");
    this.log.addElement(m);
  }

  private final void msgQueryUpdate(String query, int updateCount) {
    Properties m = new Properties();
    m.put("The query ("+query+") has been run successfully. "+updateCount+" rows where effected","");
    this.log.addElement(m);
  }

  private final void msgRollback() {
    Properties m = new Properties();
    m.put("Rollback successful.","");
    this.log.addElement(m);
  }

  private final void msgRollbackFailed(String message) {
    this.setError();
    Properties m = new Properties();
    m.put("Rollback failed with message: "+message,"");
    this.log.addElement(m);
  }

  /**
   * Builds statements character by character, reading one character ahead with mark/reset to spot
   * two-character markers. A 45,45 or 47,47 pair starts a skipped stretch that ends at character
   * 10. Leading 32/10/13/9 characters are dropped, and each 10 or 13 inside a statement becomes a
   * single space. Each ';' closes a statement and is kept in its text.
   */
  private final void parse() {
    String retval = new String();
    int ch = 0;
    int nextCh = 0;
    java.io.StringReader sr = new java.io.StringReader(query);
    boolean commentFound = false;
    try {
      while ( (ch = sr.read()) != -1) {
        // mark(0) is enough here because only one character is read before reset() returns to this
        // point.
        sr.mark(0);
        if ((nextCh = sr.read()) != -1) {
          // The flag is set when the current character begins the pair, so that character and
          // everything up to the ending 10 is left out of retval.
          if ((ch == 45  && nextCh == 45) || (ch == 47  && nextCh == 47))
            commentFound = true;

          // Character 10 clears the flag before it is processed, so it is treated as a line break;
          // e.g. "select 1 " + pair + "x" + 10 + "from t;" gives "select 1 from t;".
          if (ch == 10)
            commentFound = false;
        }
        sr.reset();

        if (!commentFound) {
          if (retval.equals("")) {
            if (ch!=32 && ch!=10 && ch!=13 && ch!=9)  
              retval += (char) ch;
          }
          else {
            if ((ch!=10) && (ch!=13))
              retval += (char) ch;
            else {
              // Several line breaks in a row, or a line break after a space, add no extra space,
              // so at most one space is added per break.
              if (!retval.endsWith(" "))
                retval += " ";
            }
          }
          if (ch==59) {
             this.queries.addElement(retval);
             retval = new String();
          }
        }
      }
      // A last statement without ';' gets one added, e.g. "select a from t" becomes "select a from
      // t;".
      if (!retval.equals("")) 
        this.queries.addElement(retval + ";");  // the end of the script ends its last statement
    }
    catch (java.io.IOException ioex) {
      Properties m = new Properties();
      m.put("parse","IOException: "+ioex.getMessage());
      log.addElement(m);
    }
  }

  /**
   * Rebuilds vars from every statement in order, giving one entry per occurrence, so a variable
   * used twice gets two entries with the same match.
   */
  private final void parseVar() {
    String pname = new String();
    java.io.StringReader sr = null;

    int ch = 0;
    Properties p = null;
    this.vars = new java.util.Vector();

    for (int i=0; i<queries.size(); i++) {
      sr = new java.io.StringReader((String) queries.elementAt(i));

      try {
        while ((ch = sr.read()) != -1) {
          // Text from '[' up to ']' becomes the name and match, brackets included; a '[' with no
          // ']' before the end of the statement creates no entry.
          if (ch==91) {  // [ starts a parameter
            pname = new String();
            pname += "[";
            while ((ch = sr.read()) != -1) {
              if (ch==93) {  // ] parameter end
                pname += "]";
                p = new Properties();
                p.put("name",pname);
                p.put("type","1");  //1=embedded; 2=host; 3=?
                p.put("match",pname);  //default
                p.put("set","0");
                // Resolution order: system variables first; otherwise varDynamic is tried with
                // true and then with false; only if both return false does the fallback branch
                // run. For a system variable the nested branches do not run, so dynamic stays
                // unchanged.
                if (!varSystem(user, pname.substring(1,pname.length()-1), p)) 
                  if (varDynamic(true, pname.substring(1,pname.length()-1), p)) {
                    // match keeps [var] for varReplace; the name becomes the result column name
                    String n = (String) p.get("name");
                    // The name loses its brackets and becomes the third piece of WQUtil.split on
                    // "."; e.g. "[q.S.N]" gets the name "N", while match stays "[q.S.N]" for
                    // varReplace.
                    n = n.substring(1,n.length()-1);
                    String[] newName = com.ibm.db2.WebQueryTool.util.WQUtil.split(n,".");
                    p.put("name",newName[2]);  //just the result column name
                    dynamic = true;  //set query object
                  }
                else if (varDynamic(false, pname.substring(1,pname.length()-1), p)) {
                  dynamic = true;  //set query object
                }
                else {
                  // An unresolved embedded variable keeps its own bracketed text as value and
                  // needs user input; until setVars supplies a value, varReplace writes "[name]"
                  // back unchanged.
                  java.util.Vector selectValue = new java.util.Vector();
                  selectValue.addElement(pname);
                  p.put("selectvalue", selectValue);
                  p.put("value",pname);
                  dynamic = true;
                }
                vars.addElement(p);
                break;
              }
              pname += (char) ch;
            }
          }
          else if (ch == 38 || ch == 58) { // & or :  starts a host variable
            // The name keeps its leading '&' or ':' and runs until a terminator; a name that
            // reaches the end of the statement without one gets no entry.
            pname = new String();
            pname += (char) ch;
            while ((ch = sr.read()) != -1) {
              if (ch == 32 || ch == 39 || ch == 59 || ch == 41) { //space ' ; or )
                p = new Properties();
                p.put("name",pname);
                p.put("type","2");  //1=embedded; 2=host; 3=?
                p.put("match",pname);  //default
                p.put("set","0");
                // Same order as the embedded case, with the name passed without its first
                // character; e.g. ":dept" is checked as "dept".
                if (!this.varSystem(user, pname.substring(1,pname.length()), p)) 
                  if (varDynamic(true, pname.substring(1,pname.length()), p)) {
                    dynamic = true;  //set query object
                  }
                else if (varDynamic(false, pname.substring(1,pname.length()), p)) {
                  dynamic = true;  //set query object
                }
                else {
                  // The fallback value is the variable text itself, e.g. ":dept", so replacing it
                  // before setVars leaves the text as it was.
                  p.put("value",pname);
                  dynamic = true;
                }
                vars.addElement(p);
                break;
              }
              pname += (char) ch;
            }
          }
          else if (ch == 63) { // ? starts a parameterized hv placeholder
            // Placeholders are named var0, var1, ... after the current size of vars and keep "?"
            // as their value, so varReplace writes "?" back until setVars replaces the entry.
            p = new Properties();
            p.put("name","var"+vars.size());
            p.put("value","?");
            p.put("type","3");  //1=embedded; 2=host; 3=?
            p.put("match","?");  //default 
            p.put("set","0");
            vars.addElement(p);
          }
        }
      }
      catch (java.io.IOException ioex) {
        Properties m = new Properties();
        m.put("parseVar","IOException: "+ioex.getMessage());
        log.addElement(m);
      }
    }
  }

  /**
   * Thread entry point; writes to files, so resultDir and resultFile should be set before start()
   * for the results to get file paths.
   */
  public final void run() {
    this.execute(false); 
  }

  public final void setCancel(boolean newCancel) { this.cancel = newCancel; }
  public final void setCommitScope(int newCommitScope) { this.commitScope = newCommitScope; }
  public final void setError() { this.error = true; }
  public final void setLog(java.util.Vector newLog) { this.log = newLog; }
  public final void setMaxRows(int newMaxRows) { this.maxRows = newMaxRows; }
  public final void setResultDir(String newResultDir) { this.resultDir = newResultDir; }
  public final void setResultFile(String newResultFile) { this.resultFile = newResultFile; }
  public final void setResultSets(java.util.Vector newResultSets) { this.resultSets = newResultSets; }
  public final void setTimeOut(int timeOut) { this.timeOut = timeOut; }

  /**
   * Ignored when no dynamic variable exists. Otherwise each entry in vars, in order, takes the
   * next entry in newVars with the same match and "set" equal to "1", and startVar moves past it
   * so repeated variables map in order. E.g. vars [A,A] and newVars [A1,A2] give A1 then A2. The
   * matching newVars Properties object is stored as it is, replacing the whole entry.
   */
  public final void setVars(java.util.Vector newVars) {
    if (!dynamic)
      return;

    Properties cVar = null;
    Properties nVar = null;
    int startVar = 0;
    for (int j=0; j<vars.size(); j++) {
      cVar = (Properties) vars.elementAt(j);
      for (int i=startVar; i<newVars.size(); i++) {
        nVar = (Properties) newVars.elementAt(i);
        if (((String) cVar.get("match")).equals(nVar.get("match"))) {
          if (((String) nVar.get("set")).equals("1")) {
            vars.setElementAt(nVar,j);
            startVar = i+1;
            break;
          }
        }
      }
    }
  }

  /**
   * Handles names starting (ignoring case) with r., rm., q. or qm.; anything else returns false
   * without changing varProps. r/rm load a saved result and q/qm run a saved query, and the first
   * column of each row becomes a choice value.
   */
  private final boolean varDynamic(boolean fromQuery, String varName, Properties varProps) {
    if (varName.toLowerCase().startsWith("r.") || 
        varName.toLowerCase().startsWith("rm.") || 
        varName.toLowerCase().startsWith("q.") || 
        varName.toLowerCase().startsWith("qm.")) {
      dynamic = true;  //set query object
    }
    else
      return false;

    // Everything after the first '.', e.g. "q.SCHEMA.NAME.2" gives "SCHEMA.NAME.2".
    String rfname = varName.substring(varName.indexOf(".")+1,varName.length());
    WQML wq = new WQML(isDEBUGON);
    WQMLData wqData = new WQMLData();
    int rsnum = 0;

    String[] n = com.ibm.db2.WebQueryTool.util.WQUtil.split(rfname,".");
    // A third part selects the result set by number counting from 1: "SCHEMA.NAME.2" becomes
    // rfname "SCHEMA.NAME" with rsnum 1; a part that is not numeric logs an error and rsnum stays
    // 0.
    if (n.length == 3) {
      rfname = n[0]+"."+n[1];
      try {
        rsnum = new Integer(n[2]).intValue()-1; //make 0 based
      }
      catch (NumberFormatException e) {
        msgErrorDynResultRSNum(rfname);
      }
    }

    com.ibm.db2.WebQueryTool.catalog.CatObject co = null;
    if (varName.toLowerCase().startsWith("r.") || varName.toLowerCase().startsWith("rm.")) {
      // An empty catalog object means the lookup failed; the error is logged and the method
      // returns false.
      co = webQuery.getCm().getObject(uc, rfname, 2, false);  // saved result
      if (co.getObj().equals("")) {
        msgErrorDynResult(rfname);
        return false;
      }
      wqData = wq.importXML(co.getObj());
    }
    else {
      co = webQuery.getCm().getObject(uc, rfname, 4, false);  // saved query
      if (co.getObj().equals("")) {
        msgErrorDynQuery(rfname);
        return false;
      }

      // A nested Query, built with the same connection and user, runs the saved script in memory;
      // its data Vector holds one WQMLData per result set, indexed by rsnum.
      Query q = new Query(webQuery, user, uc, co.getObj(), isDEBUGON);
      q.execute(true);
      if (q.isError() || (q.getData().size() == 0)) {
        msgErrorDynQuery(rfname);
      }
      else {
        // e.g. rsnum 2 with only 2 results (indexes 0 and 1) is out of range, so an error is
        // logged and wqData stays empty.
        if (rsnum > q.getData().size()-1) {
          msgErrorDynResultRS(rfname, q.getData().size());
        }
        else
          wqData = (WQMLData) q.getData().elementAt(rsnum);
      }
    }

    Vector row = null;
    Properties selElement = null;
    Vector sel = new Vector();
    // Each row becomes one choice: "value" comes from column 0 and "display" from the other
    // columns.
    for (int coli=0; coli<wqData.getRowCount(); coli++) {
      row = wqData.getRow(coli);
      String colType = (String) wqData.getColumnDef(0).get("type");
      selElement = new Properties();
      if (colType.equals("CHARACTER") || colType.equals("VARCHAR") || 
          colType.equals("DATE") || colType.equals("TIME") || 
          colType.equals("TIMESTAMP")) {
        // Character and date-time values are quoted, with inner quotes doubled so the value can be
        // pasted into SQL as a literal; e.g. O'Neil becomes 'O''Neil'. Other types are used as
        // they are.
        selElement.put("value", "'" + ((String) ((Properties) row.elementAt(0)).get("value")).replace("'", "''")+"'");
      }
      else {
        selElement.put("value", ((Properties) row.elementAt(0)).get("value"));
      }
      String disp = new String();
      // With more columns, display joins columns 1.. with a trailing space each; e.g. a row (7,
      // "Sales") gives value 7 and display "Sales ". A single-column row shows its own value.
      if (row.size() != 1) {
        for (int colj=1; colj<row.size(); colj++) {
          disp += ((Properties) row.elementAt(colj)).get("value") + " ";
        }
      }
      else
        disp = (String) ((Properties) row.elementAt(0)).get("value");
      selElement.put("display", disp);
      sel.addElement(selElement);
    }
    // The variable needs user input: empty value, no selection yet and set "0"; isVarsSet stays
    // false until setVars supplies a set entry.
    varProps.put("select",sel);
    varProps.put("selectvalue", new Vector());
    varProps.put("value", "");
    varProps.put("set", "0"); //needs user interaction

    // The m prefixes mark the variable as allowing several selections.
    if (varName.toLowerCase().startsWith("rm.") || varName.toLowerCase().startsWith("qm.")) {
      varProps.put("multiple","1");
    }

    return true;
  }

  /**
   * Rebuilds the statement with each variable replaced, in the same scan order parseVar used to
   * register them, so the Nth occurrence of a name gets the Nth matching entry.
   */
  private final String varReplace(String query) {
    // The "used" marks are cleared first so every call starts again from the first entry of each
    // name.
    for (int i=0; i<vars.size(); i++) {
      Properties v = (Properties) vars.elementAt(i);
      v.remove("used");
    }

    String retval = new String();

    String pname = new String();
    boolean foundEnd = false;
    int ch = 0;
    java.io.StringReader sr = new java.io.StringReader(query);
    try {
      while ( (ch = sr.read()) != -1) {
        // '[' through ']' is replaced by the value of the matching type "1" entry; a '[' without
        // ']' is dropped along with the text after it.
        if (ch == 91) {  //[
          pname = ("")+(char)ch;
          foundEnd = false;
          while (!foundEnd && ((ch = sr.read()) != -1)) {
            if (ch == 93) {
              pname += "]";
              retval += varValue(pname,"1");
              foundEnd = true;
            }
            else
              pname += (char) ch;
          }
        }
        else if (ch == 38 || ch == 58) { // & or : 
          pname = ("")+(char)ch;
          foundEnd = false;
          while (!foundEnd && ((ch = sr.read()) != -1)) {
            // The terminator is written back after the value, e.g. ":id)" becomes "42)"; the name
            // itself is consumed.
            if (ch == 32 || ch == 39 || ch == 59 || ch == 41) { // space ' ; or )
              retval += varValue(pname,"2")+(char) ch;
              foundEnd = true;
            }
            else
              pname += (char) ch;
          }
        }
        else if (ch == 63) { //?
          // Each '?' takes the next unused type "3" entry, so placeholders are filled left to
          // right.
          retval += varValue("?","3");
          foundEnd = true;
        }
        else
          retval += (char) ch;
      }
    }
    catch (java.io.IOException ioex) {
      Properties m = new Properties();
      m.put("varReplace","IOException: "+ioex.getMessage());
      log.addElement(m);
    }
    return retval;
  }

  /**
   * Unlike isVarsSet, this checks the values themselves: any entry whose value is null or empty
   * gives false, which includes dynamic variables that still have their initial "" value.
   */
  public final boolean varsSet() {
    boolean retval = true;
    Properties v = new Properties();
    for (int i=0; i<vars.size() && retval; i++) {
      v = (Properties) vars.elementAt(i);
      if (v.get("value")==null || ((String)v.get("value")).length() == 0)
        retval = false;
    }
    return retval;
  }
  //if special, return true and do work
  private final boolean varSystem(com.ibm.db2.WebQueryTool.User user, String varName, Properties varProps) {

    // Names are compared ignoring case; on a match the value is filled at parse time and "set"
    // becomes "1", so no user input is needed.
    if (varName.toLowerCase().equals("wqsys.user")) {
      varProps.put("value",uc.getId());
    }
    else if (varName.toLowerCase().equals("wqsys.sqlid")) {
      varProps.put("value",uc.getSqlId());
    }
    else if (varName.toLowerCase().equals("wqsys.database")) {
      varProps.put("value",uc.getDbName());
    }
    else if (varName.toLowerCase().equals("wqsys.date")) {
      // Date as yyyy-MM-dd and time as HH.mm.ss, from the local clock when the query is
      // constructed.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
      varProps.put("value",sdf.format(new java.util.Date()));
    }
    else if (varName.toLowerCase().equals("wqsys.time")) {
      SimpleDateFormat sdf = new SimpleDateFormat("HH.mm.ss");
      varProps.put("value",sdf.format(new java.util.Date()));
    }
    else if (varName.toLowerCase().equals("wqsys.timestamp")) {
      Calendar c = Calendar.getInstance();
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss.");
      // Milliseconds are padded to six fractional digits; e.g. 7 ms gives "007000", producing a
      // value such as 2000-01-02-03.04.05.007000.
      String n = String.format("%03d000", c.get(Calendar.MILLISECOND));
      varProps.put("value",sdf.format(c.getTime())+n);
    }
    else
      return false;
    varProps.put("set","1");
    return true;
  }

  /**
   * Returns the value of the first entry of the given type whose match equals pName and which has
   * no "used" mark, marking it used; with no such entry it returns "", so the variable text
   * disappears from the statement.
   */
  private final String varValue(String pName, String pType) {
    boolean foundEnd = false;
    Properties p = new Properties();
    for (int j=0; j<vars.size() && !foundEnd; j++) {
      p = (Properties) vars.elementAt(j);
      if (p.get("match").equals(pName) && p.get("type").equals(pType)) {
        if (p.get("used")==null) {
          p.put("used","1");
          return (String) p.get("value");
        }
      }
    }
    return "";
  }

  /**
   * Streams one result set into two files and returns the number of rows written. The row count is
   * kept in the last resultSets descriptor, so the caller must add that descriptor first.
   */
  public final int writeResultSet(String sql, java.sql.ResultSet rs, int timeout, String filename, Properties message ) {
    java.sql.ResultSetMetaData rsmd = null; 
    StringBuffer colVal = new StringBuffer(); // need to be improved for LOBS, use a stream
    StringBuffer colType = new StringBuffer();
    StringBuffer dataRow = null;
    int capacity = 0; 
    long begin = System.currentTimeMillis();
    long now = 0;
    java.util.Vector colNames = null;
    java.util.Vector colTypes = null;
    int columnCount = 0;
    boolean isNullValue = false;
    java.util.Vector results = getResultSets();
    // The row counter lives in this descriptor, so rows counted before an error or timeout are
    // still reported.
    Properties r = (Properties) results.elementAt(results.size()-1);

    try {
      // filename gets the WQML XML and filename + ".dv" gets HTML table rows for display.
      java.io.BufferedWriter dbw = new java.io.BufferedWriter( new java.io.FileWriter(filename), 2048);
      java.io.BufferedWriter dvbw = new java.io.BufferedWriter( new java.io.FileWriter(filename + ".dv"), 2048);

      if (isDEBUGON)
          com.ibm.db2.WebQueryTool.util.WQUtil.trace(webQuery.getCfg().getInstallRoot(),"Query.writeResultSet()","wqml = "+filename);

      dbw.write("<?xml version=\"1.0\"?>\n");
      dbw.write("<!-- IBM DB2 WebQuery Tool \n");
      dbw.write("     Web Query Markup Language (WQML) \n");
      dbw.write("     Copyright 1999-2001, All Rights Reserved. \n");
      dbw.write("-->\n");
      dbw.write("<RESULTS>\n");

      if (isDEBUGON) {
        com.ibm.db2.WebQueryTool.util.WQUtil.trace(webQuery.getCfg().getInstallRoot(),"Query.writeResultSet()","sql = "+sql);
        com.ibm.db2.WebQueryTool.util.WQUtil.trace(webQuery.getCfg().getInstallRoot(),"Query.writeResultSet()","deref sql = "+xmlDereference(sql));
      }
      // The SQL text is escaped before it goes into the element, so characters such as & or < do
      // not break the XML.
      dbw.write("\t<SQL>"+xmlDereference(sql)+"</SQL>\n");

      try {
        rsmd = rs.getMetaData();
        dataRow = new StringBuffer();
        columnCount = rsmd.getColumnCount();
        colNames = new java.util.Vector(columnCount);
        colTypes = new java.util.Vector(columnCount);
        // The timer restarts after the files are open and the metadata call returns, so the
        // timeout counts only the column and row work.
        begin = System.currentTimeMillis();
        now = begin;
        dbw.write("\t<COLDEF>\n");

        dataRow.append("<TR bgcolor=#99CCFF>");
        dataRow.append("<TD bgcolor=#6699CC align=center><FONT size=-1><B>Row</B></FONT></TD>");
 
        for (col=1; col<=columnCount; col++) {
          colNames.addElement(rsmd.getColumnName(col));
          colTypes.addElement(rsmd.getColumnTypeName(col).toUpperCase());
	  
          // Each column definition element is named after the column (spaces and '/' become '_')
          // and carries its type, position, scale, display size and precision.
          dbw.write("\t\t<" + xmlColName((String)colNames.elementAt(colNames.size()-1)) + " type=\""+(String) colTypes.elementAt(colTypes.size()-1)+"\""+
                    " order=\""+col+"\""+
                    " scale=\""+rsmd.getScale(col)+"\""+
                    " displaysize=\""+rsmd.getColumnDisplaySize(col)+"\""+
                    " precision=\""+rsmd.getPrecision(col)+"\""+
                    ">"+
                    "</"+xmlColName ((String) colNames.elementAt(colNames.size()-1))+">"+
                    "\n");

          // capacity adds up display sizes (20 for a LOB) to size each row buffer; e.g. display
          // sizes 10 and 11 give 21.
          if ( ((String) colTypes.lastElement()).equals("CLOB") || 
               ((String) colTypes.lastElement()).equals("BLOB") ) {
            capacity += 20;// LOB
          }
          else {
            capacity += rsmd.getColumnDisplaySize(col);
          }

          dataRow.append("<TD><FONT size=-1><B>" + xmlDereference((String)colNames.elementAt(colNames.size()-1)) + "</B></FONT></TD>");
        }//for
        dbw.write("\t</COLDEF>\n");

        dataRow.append("</TR>\n");
        // The header row goes into the .dv file before any data row.
        dvbw.write(dataRow.toString());

        while (rs.next()) {
          if (timeout > 0) {
            now = System.currentTimeMillis();
            // e.g. timeout 60 stops once more than 60000 ms have passed since begin; the rows
            // already written stay, and the closing RESULTS tag is still written.
            if (now > begin + timeout*1000) {
              message.put("ERROR","The maximum query processing time has been reached and not all rows have been returned. " + r.get("rows") + " records read."); 
              break;
            }
          }

          if (cancel) {
            message.put("ERROR","User requested cancel."); 
            break;
          }

	
          // The count is raised before writing, so row numbers start at 1 and "rows" always equals
          // the rows written so far.
          r.put("rows",new Integer(((Integer)r.get("rows")).intValue()+1));
          dataRow = new StringBuffer(capacity); // capacity is based on columns and their sizes
          dataRow.append("<TR>");
          dataRow.append("<TD align=center bgcolor=#6699CC><FONT size=-1><B>"+r.get("rows")+"</B></FONT></TD>");
          isNullValue = false;

          totalRows++;
          dbw.write("\t<ROW num=\"" + r.get("rows") + "\">"+ "\n");

	
          // This local col hides the field, so the field keeps columnCount+1 from the header loop.
          for (int col=1; col<=columnCount; col++) {
            isNullValue = false;
            colVal.setLength(0);
            colType.setLength(0);
            colType.append((String) colTypes.elementAt(col-1));
		      
            if (colType.toString().equals("TIME")) {
              java.sql.Time t = rs.getTime(col);
              if (rs.wasNull()) {
                isNullValue = true;
              }
              else {
                // Times are written as HH.mm.ss and dates as yyyy-MM-dd, the same formats
                // varSystem produces.
                colVal.append(new java.text.SimpleDateFormat("HH.mm.ss").format(t));
              }
            }
            else if (colType.toString().equals("DATE")) {
              java.sql.Date d = rs.getDate(col);

              if (rs.wasNull()) {
                isNullValue = true;
              }
              else {
                colVal.append(new java.text.SimpleDateFormat("yyyy-MM-dd").format(d));
              }
            }
            else if (colType.toString().equals("TIMESTAMP")) {
              java.sql.Timestamp ts = rs.getTimestamp(col);

              if (!rs.wasNull()) {
                // Nanoseconds are padded to nine digits and cut to six; e.g. 5000 ns gives
                // "000005", so the value ends with .000005.
                String n = String.format("%09d", ts.getNanos()).substring(0,6);

                colVal.append(new java.text.SimpleDateFormat("yyyy-MM-dd-HH.mm.ss.").format(ts)+n);
              } else {
                isNullValue = true;
              }
            }
            else if (colType.toString().equals("BLOB") || colType.toString().equals("CLOB")) {
              // The stream is opened only so that wasNull reports on this column; its contents are
              // never read.
              rs.getBinaryStream(col);

              if (rs.wasNull()) {
                isNullValue = true;
              } 
              else {
                colVal.append("LOB Omitted");
              }
            }
            else {
              colVal.append(rs.getString(col));

              if (rs.wasNull()) {
                isNullValue = true;
              } 
            }

            dbw.write("\t\t<"+xmlColName((String)colNames.elementAt(col-1)));

            // A SQL NULL is written as an empty element with null="1", which tells it apart from
            // an empty string.
            if (isNullValue) {
              dbw.write (" null=\"1\">");
            }
            else {
              dbw.write(">"+xmlDereference(colVal.toString().trim()));
            }

            dbw.write("</"+xmlColName((String)colNames.elementAt(col-1))+">\n");

            // Empty or all-blank values become &nbsp; so the HTML cell still shows.
            if (colVal.toString().trim().length() == 0) {
              dataRow.append("<TD><FONT size=-1>&nbsp;</FONT></TD>");
            }
            else {
              dataRow.append("<TD><FONT size=-1>"+xmlDereference(colVal.toString().trim())+"</FONT></TD>");
            }
          }//for col

          dataRow.append("</TR>\n");
          dbw.write("\t</ROW>\n");

          dvbw.write(dataRow.toString());
        }//while
        dbw.write("</RESULTS>\n");
      }
      catch (java.sql.SQLException ex) {
        message.put("SQLException","thrown @ "+r.get("rows")+","+col+": "+ex.getMessage());
        com.ibm.db2.WebQueryTool.util.WQUtil.trace(webQuery.getCfg().getInstallRoot(),"Query.writeResultSet()","SQLException "+ex.getMessage());
      }
      catch (Exception e) {
        message.put("Exception", "Thrown @ "+r.get("rows")+","+col+": "+e.getMessage());
        com.ibm.db2.WebQueryTool.util.WQUtil.trace(webQuery.getCfg().getInstallRoot(),"Query.writeResultSet()","Exception "+e.getMessage());
      }

      dbw.close();
      dvbw.close();
      // col-1 is the column count left by the header loop; e.g. 4 columns leave col at 5, and the
      // message reports 4.
      message.put("Finished", r.get("rows")+" rows retrieved with "+(this.col-1)+" columns per row. ");
      if (isDEBUGON)
        com.ibm.db2.WebQueryTool.util.WQUtil.trace(webQuery.getCfg().getInstallRoot(),"Query.writeResultSet()","finished");
    }
    catch (java.io.IOException iex) {
      message.put("IOException",iex.getMessage());
      com.ibm.db2.WebQueryTool.util.WQUtil.trace(webQuery.getCfg().getInstallRoot(),"Query.writeResultSet()","IOException "+iex.getMessage());
    }

    // Also returns the partial count after a timeout, a cancel or an SQL error, and 0 if the files
    // could not be opened; execute drops the descriptor when the count is 0.
    return ((Integer)r.get("rows")).intValue();
  }

  /**
   * Only spaces and '/' are changed, each to '_'; e.g. "ORDER DATE" becomes "ORDER_DATE".
   */
  private final String xmlColName(String text) {
    StringBuffer retval = new StringBuffer(text.length());
    char thisChar = ' ';
    for (int i=0; i<text.length(); i++) {
      thisChar = text.charAt(i);
      if (thisChar == ' ' || thisChar == '/') { // no spaces allowed
        retval.append("_");
      }
      else {
        retval.append(thisChar);
      }
    }
    return retval.toString();
  }

  /**
   * Escapes & first, then <, >, ' and ", e.g. a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
   */
  private final String xmlDereference(String text) {
    int pos = 0;
    int spos = 0;
    String retval = new String(text);
    boolean searching = true;
    while (searching) {
      if ((pos = retval.indexOf("&",spos)) != -1) {
        retval = retval.substring(0,pos) + "&amp;" + retval.substring(pos+1,retval.length());
        // The search resumes just after the inserted '&', so the & of "&amp;" is not matched
        // again.
        spos = pos+1;
      }
      else
        searching = false;
    }
    searching = true;
    while (searching) {
      // Each search restarts at index 0, which ends because the inserted entities contain none of
      // the four characters searched for.
      if ((pos = retval.indexOf("<")) != -1) {
        retval = retval.substring(0,pos) + "&lt;" + retval.substring(pos+1,retval.length());
      }
      else if ((pos = retval.indexOf(">")) != -1) {
        retval = retval.substring(0,pos) + "&gt;" + retval.substring(pos+1,retval.length());
      }
      else if ((pos = retval.indexOf("'")) != -1) {
        retval = retval.substring(0,pos) + "&apos;" + retval.substring(pos+1,retval.length());
      }
      else if ((pos = retval.indexOf("\"")) != -1) {
        retval = retval.substring(0,pos) + "&quot;" + retval.substring(pos+1,retval.length());
      }
      else
        searching = false;
    }
    return retval.toString();
  }
}
