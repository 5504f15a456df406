/*
 * Exercises WqmlParser on one shared WQML document, which is turned into HTML, formatted and
 * delimited text, SYLK, XML and XSL stylesheets, and is also imported into a database table. Each
 * test gets fresh parsers from parser(), so an output format is always set before parse() is
 * called. The XSL cases apply the stylesheets the parser writes to the parser's own XML output.
 * The import cases first build a column map from TableView. Results are read back from the
 * returned text, from getMessage() and from the table rows.
 */
package com.bramemex.datautil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.db2.WebQueryTool.User;
import com.ibm.db2.WebQueryTool.UserConnection;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WqmlParserTest {

	private static final String DOC = Db.WQML_DOC;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static WqmlParser parser(int format) {
		WqmlParser p = new WqmlParser();
		p.setOutputFormat(format);
		return p;
	}


	/**
	 * Builds one XSL column entry in the form the parser reads: name, display order, an include
	 * flag of "1", a sort code and a filter expression; callers later remove "include" or add
	 * "group" to change a column.
	 */
	private static Properties xslCol(String name, int order, String sort, String filter) {
		Properties p = new Properties();
		p.put("name", name);
		p.put("order", order);
		p.put("include", "1");
		p.put("sort", sort);
		p.put("filter", filter);
		return p;
	}

	@Test
	public void convertsToEachOutputFormat() throws Exception {
		File file = tmp.newFile("emp.wqml");
		// Written as UTF-8 so that parse(File) reads the same text the string overloads receive.
		Files.write(file.toPath(), DOC.getBytes("UTF-8"));
		WqmlParser html = parser(WqmlParser.OUTPUT_HTML);
		StringWriter sw = new StringWriter();
		// This overload writes the HTML to the given writer, which is what the asserts read; they
		// match the markup exactly, including the mixed-case cell tags.
		html.parse(file, new PrintWriter(sw));
		assertTrue(sw.toString(), sw.toString().contains("\t<TD><b>NAME</b></TD>\n"));
		assertTrue(sw.toString(), sw.toString().contains("<TR>\n\t<TD><b>2</b></TD>\n\t<TD>2</td>\n\t<TD>Bob, Jr</td>\n"));
		// Row 2's null CHANGED value is printed as the text null just before row 3, which closes
		// the table and the page.
		assertTrue(sw.toString(), sw.toString().endsWith("<TD>null</td>\n</TR>\n<TR>\n\t<TD><b>3</b></TD>\n\t<TD>3</td>\n\t<TD>Cid</td>\n\t<TD>2019-11-11</td>\n\t<TD>10.15.30</td>\n\t<TD>2019-11-11-00.00.00.000001</td>\n</TR>\n</table>\n</body>\n</html>\n"));
		// The source holds the escaped text &lt;i&gt;Ann, which the XML reader turns into <i>Ann;
		// the HTML writer escapes it again, so the cell shows the tag as text.
		String markup = parser(WqmlParser.OUTPUT_HTML).parse(DOC.replace(">Ann<", ">&lt;i&gt;Ann<")).toString();
		assertTrue(markup, markup.contains("\t<TD>&lt;i&gt;Ann</td>\n"));
		// The completion message counts data columns only, so the row-number column that the HTML
		// adds is not among the 5.
		assertEquals("Parser completed finding 3 rows with 5 columns of data.", ((Properties) html.getMessage().elementAt(0)).get("msg"));

		String[] text = parser(WqmlParser.OUTPUT_TEXTFORMATTED).parse(DOC).toString().split("\n");
		assertEquals("     Row        ID       NAME        HIRED          START        CHANGED                   ", text[1]);
		assertEquals("     2          2        Bob, Jr     2021-06-30     09.00.00     null                           ", text[4]);

		WqmlParser delimited = parser(WqmlParser.OUTPUT_TEXTDELIMITED);
		// Among the asserted values only Bob, Jr, which holds a comma, is wrapped in the delimit
		// value, and a null is written as null.
		delimited.setDelimitValue("\"");
		assertTrue(delimited.parse(DOC).toString().startsWith("Row,ID,NAME,HIRED,START,CHANGED\n1,1,Ann,2020-01-02,10.11.12,2020-01-02-10.11.12.500000\n2,2,\"Bob, Jr\",2021-06-30,09.00.00,null\n"));

		WqmlParser excel = parser(WqmlParser.OUTPUT_EXCEL);
		excel.setIncludeRowNumbers(false);
		// Locale reformatting gives US short forms: 2020-01-02 becomes 1/2/20, the time 10.11.12
		// becomes 10:11 AM, and the timestamp becomes the date and the time joined by a comma.
		excel.setLocaleReformat(true);
		excel.setLocale(Locale.US);
		// Some Java locale data puts a narrow no-break space before AM, so it is folded into a
		// plain space to keep the expected text fixed.
		String sylk = excel.parse(DOC).toString().replace('\u202f', ' ');
		assertTrue(sylk, sylk.startsWith(" ID,NAME,HIRED,START,CHANGED\n1,Ann,1/2/20,10:11 AM,1/2/20, 10:11 AM\n"));

		// The InputSource overload reads the same document from a reader; in this XML each value
		// is a COL element carrying its column name, and a null gets null="1".
		String xml = parser(WqmlParser.OUTPUT_XML).parse(new org.xml.sax.InputSource(new StringReader(DOC))).toString();
		assertTrue(xml, xml.startsWith("<?xml  version=\"1.0\" standalone=\"yes\"?>\n\n<RESULTS>\n\t<ROW num=\"1\">\n\t\t<COL name=\"ID\">1</COL>\n"));
		assertTrue(xml, xml.contains("\t\t<COL name=\"CHANGED\" null=\"1\">null</COL>\n\t</ROW>\n"));
		assertTrue(xml, xml.endsWith("</RESULTS>\n"));
	}

	private String transform(String xsl, String xml) throws Exception {
		StringWriter out = new StringWriter();
		TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(xsl)))
				.transform(new StreamSource(new StringReader(xml)), new StreamResult(out));
		return out.toString();
	}

	@Test
	public void xslStylesheetsFilterSortAndGroupWithoutAnError() throws Exception {
		// The stylesheets below are applied to this XML rendering of the document, not to the WQML
		// text.
		String xml = parser(WqmlParser.OUTPUT_XML).parse(DOC).toString();
		// ID sorts descending with the filter >=2, which drops Ann's row (ID 1) and puts Cid (3)
		// ahead of Bob (2); CHANGED's filter keeps every row, and orders 4 and 5 swap START and
		// CHANGED.
		Vector cols = new Vector(Arrays.asList(xslCol("ID", 1, "d", ">=2"), xslCol("NAME", 2, "", ""),
				xslCol("HIRED", 3, "", ""), xslCol("START", 5, "", ""), xslCol("CHANGED", 4, "", "!='x'")));
		((Properties) cols.elementAt(3)).remove("include");

		WqmlParser table = parser(WqmlParser.OUTPUT_XSL);
		table.setXslColDef(cols);
		String xsl = table.parse(DOC).toString();
		// Db.errors picks out the error messages; an empty list means the stylesheet was produced
		// without an error message.
		assertTrue(Db.errors(table.getMessage()).toString(), Db.errors(table.getMessage()).isEmpty());
		String html = transform(xsl, xml);
		assertTrue(html, html.indexOf(">Cid<") > 0 && html.indexOf(">Cid<") < html.indexOf(">Bob, Jr<"));
		assertFalse(html, html.contains(">Ann<") || html.contains("09.00.00"));

		WqmlParser list = parser(WqmlParser.OUTPUT_XSL);
		// The same columns go through XSL type 1, and its output keeps the same filter and
		// descending sort.
		list.setXslType(1);
		list.setXslColDef(cols);
		html = transform(list.parse(DOC).toString(), xml);
		assertTrue(Db.errors(list.getMessage()).isEmpty());
		assertTrue(html, html.indexOf("Cid") < html.indexOf("Bob, Jr") && !html.contains("Ann"));

		((Properties) cols.elementAt(1)).put("group", "1");
		WqmlParser grouped = parser(WqmlParser.OUTPUT_XSL);
		grouped.setXslColDef(cols);
		html = transform(grouped.parse(DOC).toString(), xml);
		assertTrue(Db.errors(grouped.getMessage()).isEmpty());
		assertTrue(html, html.contains("NAME: Ann") && html.indexOf(">Cid<") > html.indexOf("NAME: Cid"));
		assertFalse(html, html.contains(">Ann<"));
		WqmlParser groupedList = parser(WqmlParser.OUTPUT_XSL);
		groupedList.setXslType(1);
		groupedList.setXslColDef(cols);
		html = transform(groupedList.parse(DOC).toString(), xml);
		assertTrue(html, html.contains("NAME: Cid"));

		WqmlParser browse = parser(WqmlParser.OUTPUT_XSL);
		browse.setXslType(2);
		browse.setXslColDef(cols);
		// Type 2 output refers to the source file by name and binds each column to it, so this
		// case parses a File instead of a string.
		File file = tmp.newFile("emp.wqml");
		Files.write(file.toPath(), DOC.getBytes("UTF-8"));
		String page = browse.parse(file).toString();
		assertTrue(Db.errors(browse.getMessage()).isEmpty());
		assertTrue(page, page.contains("<span ID=\"id2\" datasrc=\"#xmldso\" datafld=\"ID\"></span>"));
		assertTrue(page, page.contains("<xml src=\"emp.wqml\" id=\"xmldso\"> </xml>"));
	}

	private static WqmlParser importer(UserConnection uc) {
		// Reads ADM.EMP2's column definitions and maps each one through colmatch to the document
		// column of the same name; this is how rows are paired with table columns.
		Vector colDef = new TableView(new User(), uc, "ADM.EMP2", "table").getColDef();
		for (Object cd : colDef)
			((Properties) cd).put("colmatch", ((Properties) cd).get("name"));
		WqmlParser p = parser(WqmlParser.OUTPUT_DB2);
		p.setUserConnection(uc);
		p.setTableName("ADM.EMP2");
		p.setTableColDef(colDef);
		return p;
	}

	@Test
	public void importsRowsIntoATableAndUpdatesByPrimaryKey() throws Exception {
		UserConnection uc = Db.withEmp2(20);
		WqmlParser p = importer(uc);
		// A commit scope of 1 commits after every row; the message counts 4 commits for 3 rows,
		// one more than the rows, because the import also commits at its end.
		p.setCommitScope(1);
		p.parse(DOC);
		// Values come back as JDBC text: the DB2 time 10.11.12 reads as 10:11:12, and the
		// timestamp 2020-01-02-10.11.12.500000 reads as 2020-01-02 10:11:12.5.
		assertEquals(Arrays.asList("1|Ann|2020-01-02|10:11:12|2020-01-02 10:11:12.5", "2|Bob, Jr|2021-06-30|09:00:00|null",
				"3|Cid|2019-11-11|10:15:30|2019-11-11 00:00:00.000001"), Db.rows(uc, "SELECT * FROM ADM.EMP2 ORDER BY ID"));
		assertEquals("Import completed with 3 updates and 4 commits of 1 records.", ((Properties) p.getMessage().lastElement()).get("msg"));

		WqmlParser update = importer(uc);
		// Update mode matches rows by primary key, so all 3 rows count as updates, and the changed
		// name and hire date replace the stored ones.
		update.setUpdateData(true);
		update.parse(DOC.replace("Ann", "Anna").replace(">2021-06-30<", ">2022-01-01<"));
		assertEquals(3, update.getUpdateCount());
		assertEquals(Arrays.asList("1|Anna", "2|Bob, Jr", "3|Cid"), Db.rows(uc, "SELECT ID, NAME FROM ADM.EMP2 ORDER BY ID"));
		assertEquals("2022-01-01", Db.rows(uc, "SELECT HIRED FROM ADM.EMP2 WHERE ID = 2").get(0));
	}

	@Test
	public void aFailedRowIsReportedAndStopOnErrorEndsTheImport() throws Exception {
		UserConnection uc = Db.withEmp2(5);
		WqmlParser p = importer(uc);
		// With Db.withEmp2(5), row 2 fails to insert; without stop-on-error the import goes on, so
		// rows 1 and 3 are stored and 2 updates are counted.
		p.parse(DOC);
		assertEquals(2, p.getUpdateCount());
		assertEquals(Arrays.asList("1|Ann", "3|Cid"), Db.rows(uc, "SELECT ID, NAME FROM ADM.EMP2 ORDER BY ID"));
		assertTrue(Db.errors(p.getMessage()).toString(), ((String) Db.errors(p.getMessage()).elementAt(0)).startsWith("SQLException at row 2 with message "));

		Db.run(uc, "DELETE FROM ADM.EMP2");
		WqmlParser stop = importer(uc);
		// Stop-on-error ends the import at the failed row, leaving only row 1 and two error
		// messages.
		stop.setStopOnError(true);
		stop.parse(DOC);
		assertEquals(1, stop.getUpdateCount());
		assertEquals(Arrays.asList("1|Ann"), Db.rows(uc, "SELECT ID, NAME FROM ADM.EMP2 ORDER BY ID"));
		assertEquals(2, Db.errors(stop.getMessage()).size());

		WqmlParser lost = importer(uc);
		lost.setCommitScope(1);
		// The connection is closed first, so each commit fails; both the per-row failure and the
		// final-commit failure are reported with a rollback note.
		uc.getCon().close();
		lost.parse(DOC);
		String errors = Db.errors(lost.getMessage()).toString();
		assertTrue(errors, errors.contains("Commit failed at row 1, its updates were rolled back: "));
		assertTrue(errors, errors.contains("Import failed at its final commit, its last updates were rolled back: "));
	}

	@Test
	public void quickParseStopsAfterTheColumnDefinitions() {
		WqmlParser p = parser(WqmlParser.OUTPUT_HTML);
		p.setQuickParse(true);
		String out = p.parse(DOC).toString();
		// Quick parse fills in the column definitions, here 5 with the fifth typed TIMESTAMP, but
		// reads no rows and writes no message.
		assertEquals(5, p.getColDef().size());
		assertEquals("TIMESTAMP", ((Properties) p.getColDef().elementAt(4)).get("type"));
		assertEquals(0, p.getRowCount());
		assertFalse(out, out.contains("Ann"));
		assertTrue(p.getMessage().isEmpty());
		// the same parser on a second document, and another parser beside it
		p.parse(DOC);
		// The second parse still gives 5 columns, so definitions are rebuilt for each document,
		// not appended.
		assertEquals(5, p.getColDef().size());
		assertEquals("TIMESTAMP", ((Properties) p.getColDef().elementAt(4)).get("type"));
		WqmlParser other = parser(WqmlParser.OUTPUT_HTML);
		other.parse(DOC);
		// Constructing another parser leaves other's messages alone; they hold only the single
		// completion message of its full parse.
		new WqmlParser();
		assertEquals(1, other.getMessage().size());
	}
}
