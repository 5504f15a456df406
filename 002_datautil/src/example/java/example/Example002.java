/*
 * Runs Query, TableView and WqmlParser end to end. It creates the catalog table and an employee
 * table, saves a lookup query, then builds a two-statement script with a typed-in variable and a
 * lookup variable and answers both. It runs the query as a thread into numbered result files.
 * Finally it prints the log, a result file, a generated SELECT and a delimited rendering of the
 * second result.
 */
package example;

import com.bramemex.datautil.Query;
import com.bramemex.datautil.TableView;
import com.bramemex.datautil.WqmlParser;
import com.ibm.db2.WebQueryTool.Config;
import com.ibm.db2.WebQueryTool.User;
import com.ibm.db2.WebQueryTool.UserConnection;
import com.ibm.db2.WebQueryTool.WebQuery;
import com.ibm.db2.WebQueryTool.catalog.Manager;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

/**
 * Part 002 at work on the DB2 stand-in (stubs/): this program plays the host
 * (connection, tables, rows); every datautil class it runs is the project's own.
 */
public class Example002 {

	public static void main(String[] args) throws Exception {
		UserConnection uc = new UserConnection("jdbc:db2:SAMPLE", "ADMIN", "");
		User user = new User();
		File dir = Files.createTempDirectory("wqresults").toFile();
		WebQuery webQuery = new WebQuery(new Config(dir.getPath()));

		Statement st = uc.getCon().createStatement();
		try (InputStream in = Manager.class.getResourceAsStream("catalog.sql")) {
			// The whole catalog script from the Manager class's resources runs as one statement
			// string and provides the WQCATALOG table that the lookup reads.
			st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		st.execute("CREATE SCHEMA ADM");
		st.execute("CREATE TABLE ADM.EMP (ID INTEGER NOT NULL PRIMARY KEY, NAME VARCHAR(20), DEPT INTEGER, HIRED DATE)");
		st.execute("INSERT INTO ADM.EMP VALUES (1, 'Ann', 10, '2020-01-02'), (2, 'Bob', 20, '2021-06-30'), (3, 'Cid', 20, NULL), (4, 'Dee', 30, '2019-11-11')");
		PreparedStatement ps = uc.getCon().prepareStatement("INSERT INTO WQCATALOG (OWNER, NAME, TYPE, OBJ) VALUES (?, ?, ?, ?)");
		ps.setString(1, "ADM");
		ps.setString(2, "DEPTS");
		ps.setInt(3, 4);
		// The saved query lists departments in descending order, so the first value a lookup
		// offers comes from DEPT 30.
		ps.setString(4, "SELECT DISTINCT DEPT FROM ADM.EMP ORDER BY DEPT DESC;");
		ps.executeUpdate();
		// Committed so that the setup survives any rollback Query makes on an error.
		uc.getCon().commit();

		String script = "-- employees hired since a date\n"
				+ "SELECT ID, NAME, HIRED FROM ADM.EMP WHERE HIRED >= :since ORDER BY ID;\n"
				+ "SELECT ID, NAME FROM ADM.EMP WHERE DEPT = [q.ADM.DEPTS.1] ORDER BY ID;";
		Query q = new Query(webQuery, user, uc, script, false);
		System.out.println("== statements: " + q.getParsedQuery());

		/* The user answers each variable: :since by hand, the lookup from its select list */
		Vector answers = new Vector();
		for (Object o : q.getVars()) {
			// Each variable is cloned, so Query's own list stays unchanged until setVars replaces
			// it; "set" of "1" marks the variable as answered.
			Properties v = (Properties) ((Properties) o).clone();
			if (v.get("match").equals(":since"))
				v.put("value", "'2020-01-01'");
			else
				v.put("value", ((Properties) ((Vector) v.get("select")).elementAt(0)).get("value"));
			v.put("set", "1");
			answers.addElement(v);
		}
		q.setVars(answers);
		System.out.println("== with variables: " + q.getParsedQuery());

		q.setResultDir(dir.getPath() + File.separator);
		q.setResultFile("emp");
		// Query runs as a thread, and join waits for it before the log and files are read; each
		// SELECT lands in its own file, emp-1.wqml and emp-2.wqml.
		q.start();
		q.join();
		System.out.println("== log");
		for (Object entry : q.getLog())
			System.out.println(entry);
		System.out.println("== result sets: " + q.getResultSets());

		File wqml = new File(dir, "emp-1.wqml");
		System.out.println("== " + wqml.getName());
		System.out.println(new String(Files.readAllBytes(wqml.toPath()), StandardCharsets.UTF_8));

		System.out.println("== TableView.getSqlSelect() of ADM.EMP");
		System.out.println(new TableView(user, uc, "ADM.EMP", true).getSqlSelect());

		System.out.println("== WqmlParser OUTPUT_TEXTDELIMITED of emp-2.wqml");
		WqmlParser parser = new WqmlParser();
		parser.setOutputFormat(WqmlParser.OUTPUT_TEXTDELIMITED);
		// emp-2.wqml holds the second statement's rows, printed comma-separated with a header
		// line.
		System.out.println(parser.parse(new File(dir, "emp-2.wqml")));
		System.out.println("parser messages: " + parser.getMessage());
		uc.getCon().close();
	}
}
