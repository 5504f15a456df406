/*
 * Runs the datautil classes end to end against a scratch database. It creates and fills ADM.EMP
 * and prints its column definitions through TableView. It loads a query result into a WQMLData
 * with WQML, prints it as text and saves it as a WQML file. WqmlParser then reads that file twice:
 * once rendered as HTML, and once inserted into the empty twin table ADM.EMP2. Every step shares
 * the one UserConnection, its Statement and one User, and the WQML and User messages are printed
 * last.
 */
package example;

import com.bramemex.datautil.TableView;
import com.bramemex.datautil.WQML;
import com.bramemex.datautil.WQMLData;
import com.bramemex.datautil.WqmlParser;
import com.ibm.db2.WebQueryTool.User;
import com.ibm.db2.WebQueryTool.UserConnection;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.Properties;
import java.util.Vector;

/**
 * Part 001 at work on the DB2 stand-in (stubs/): this program plays the host
 * (connection, tables, rows); every datautil class it runs is the project's own.
 */
public class Example001 {

	public static void main(String[] args) throws Exception {
		UserConnection uc = new UserConnection("jdbc:db2:SAMPLE", "ADMIN", "");
		User user = new User();
		Statement st = uc.getCon().createStatement();
		st.execute("CREATE SCHEMA ADM");
		st.execute("CREATE TABLE ADM.EMP (ID INTEGER NOT NULL PRIMARY KEY, NAME VARCHAR(20), SALARY DECIMAL(9,2), HIRED DATE, START TIME, CHANGED TIMESTAMP)");
		st.execute("CREATE TABLE ADM.EMP2 (ID INTEGER NOT NULL PRIMARY KEY, NAME VARCHAR(20), SALARY DECIMAL(9,2), HIRED DATE, START TIME, CHANGED TIMESTAMP)");
		st.execute("INSERT INTO ADM.EMP VALUES (1, 'Ann', 5100.50, DATE('2020-01-02'), TIME('08:30:00'), TIMESTAMP('2020-01-02 10:11:12.5'))");
		st.execute("INSERT INTO ADM.EMP VALUES (2, 'Bob & Co', 4200, DATE('2021-06-30'), TIME('09:00:00'), TIMESTAMP('2021-06-30 17:45:00.000123'))");
		st.execute("INSERT INTO ADM.EMP VALUES (3, NULL, 3900.25, DATE('2019-11-11'), TIME('10:15:30'), NULL)");
		// Auto-commit is off on this connection, so the new tables and rows are committed here
		// before the datautil classes work on them.
		uc.getCon().commit();

		System.out.println("== TableView.getColDef() of ADM.EMP");
		for (Object cd : new TableView(user, uc, "ADM.EMP", "table").getColDef())
			System.out.println(cd);

		System.out.println("== WQML.importResultSet of SELECT * FROM ADM.EMP, exportText");
		String sql = "SELECT * FROM ADM.EMP ORDER BY ID";
		ResultSet rs = st.executeQuery(sql);
		WQML wq = new WQML(false);
		// The whole result is read into the data, so the cursor can be closed right after.
		WQMLData data = wq.importResultSet(sql, rs, 0, "");
		rs.close();
		System.out.println(wq.exportText(data, null, DateFormat.SHORT, true, false, "(null)", false));

		File file = File.createTempFile("emp", ".wqml");
		file.deleteOnExit();
		// As WQMLTest shows, -1, -1 puts no bound on the rows saved, while 2, 3 would save only
		// the second and third rows.
		wq.writeWQML(data, file.getPath(), -1, -1);
		System.out.println("== saved with writeWQML to " + file);

		System.out.println("== WqmlParser OUTPUT_HTML");
		WqmlParser html = new WqmlParser();
		html.setOutputFormat(WqmlParser.OUTPUT_HTML);
		System.out.println(html.parse(file));

		System.out.println("== WqmlParser OUTPUT_DB2 into ADM.EMP2");
		Vector tableColDef = new TableView(user, uc, "ADM.EMP2", "table").getColDef();
		// Sets colmatch to each column's own name; ADM.EMP and ADM.EMP2 have the same columns, so
		// the names in the file line up with the target's.
		for (Object cd : tableColDef)
			((Properties) cd).put("colmatch", ((Properties) cd).get("name"));
		WqmlParser imp = new WqmlParser();
		imp.setOutputFormat(WqmlParser.OUTPUT_DB2);
		imp.setUserConnection(uc);
		imp.setTableName("ADM.EMP2");
		imp.setTableColDef(tableColDef);
		// The connection, table name and column definitions are all set before parse is called.
		imp.parse(file);
		System.out.println("parser messages: " + imp.getMessage());
		// Reads ADM.EMP2 back in ID order to show what the import stored.
		rs = st.executeQuery("SELECT * FROM ADM.EMP2 ORDER BY ID");
		while (rs.next())
			System.out.println(rs.getInt(1) + " | " + rs.getString(2) + " | " + rs.getBigDecimal(3) + " | " + rs.getDate(4)
					+ " | " + rs.getTime(5) + " | " + rs.getTimestamp(6));
		rs.close();

		System.out.println("== messages");
		System.out.println("WQML: " + wq.getMessage());
		System.out.println("User: " + user.getMsg());
		uc.getCon().close();
	}
}
