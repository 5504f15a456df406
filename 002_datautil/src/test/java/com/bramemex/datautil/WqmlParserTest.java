/*
 * Tests WqmlParser on the shared document: every output format from strings and from a
 * PrintWriter, the three XSL types from a file, and imports into tables, including a CLOB column.
 * It also checks error counts for keyless updates, assumed times and failed commits, as well as
 * stop-on-error and quick parse. Import parsers are built from a table's column definitions, with
 * each column matched by name.
 */
package com.bramemex.datautil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.db2.WebQueryTool.User;
import com.ibm.db2.WebQueryTool.UserConnection;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

public class WqmlParserTest {

	private static final String DOC = Db.WQML_DOC;

	private static WqmlParser parser(int format) {
		WqmlParser p = new WqmlParser();
		p.setOutputFormat(format);
		return p;
	}


	@Test
	public void convertsToEachOutputFormat() throws Exception {
		WqmlParser htmlParser = parser(WqmlParser.OUTPUT_HTML);
		// The escaped markup in the source comes out escaped again in its cell, so it shows as
		// text.
		String html = htmlParser.parse(DOC.replace(">Ann<", ">&lt;i&gt;Ann<")).toString();
		assertTrue(html, html.contains("<TD>Bob, Jr</td>") && html.contains("<TD>&lt;i&gt;Ann</td>") && html.endsWith("</html>\n"));
		// A second parser's run adds nothing to htmlParser, whose only message is its own
		// completion note.
		new WqmlParser().parse(DOC);
		assertEquals(1, htmlParser.getMessage().size());

		String[] text = parser(WqmlParser.OUTPUT_TEXTFORMATTED).parse(DOC).toString().split("\n");
		assertTrue(text[4], text[4].startsWith("     2          2        Bob, Jr     2021-06-30     09.00.00     null"));

		WqmlParser delimited = parser(WqmlParser.OUTPUT_TEXTDELIMITED);
		delimited.setDelimitValue("\"");
		// Without row numbers the header starts at ID.
		delimited.setIncludeRowNumbers(false);
		StringWriter sw = new StringWriter();
		// The output goes to the auto-flushing writer and is read back from the StringWriter.
		delimited.parse(DOC, new PrintWriter(sw, true));
		assertTrue(sw.toString(), sw.toString().startsWith("ID,NAME,HIRED,START,CHANGED\n1,Ann,2020-01-02,10.11.12,2020-01-02-10.11.12.500000\n2,\"Bob, Jr\","));

		String xml = parser(WqmlParser.OUTPUT_XML).parse(DOC).toString();
		// Here each value is written as an element named after its column, and a null is written
		// as the text null.
		assertTrue(xml, xml.contains("\t\t<CHANGED>null</CHANGED>\n") && xml.endsWith("</RESULTS>\n"));

		Vector cols = new Vector();
		// ID sorts descending and is filtered to values of 2 and above; all columns keep document
		// order, 1 to 5.
		for (int i = 0; i < 5; i++) {
			Properties c = new Properties();
			c.put("name", new String[] { "ID", "NAME", "HIRED", "START", "CHANGED" }[i]);
			c.put("order", i + 1);
			c.put("include", "1");
			c.put("sort", i == 0 ? "d" : "");
			c.put("filter", i == 0 ? ">=2" : "");
			cols.addElement(c);
		}
		File file = File.createTempFile("emp", ".wqml");
		file.deleteOnExit();
		Files.write(file.toPath(), DOC.getBytes("UTF-8"));
		// Types 0 and 1 produce stylesheets that carry the sort and the filter; type 2 builds a
		// page bound to the source file by name, which is why a File is parsed.
		for (int type = 0; type < 3; type++) {
			WqmlParser xsl = parser(WqmlParser.OUTPUT_XSL);
			xsl.setXslType(type);
			xsl.setXslColDef(cols);
			String out = xsl.parse(file).toString();
			assertTrue(Db.errors(xsl.getMessage()).toString(), Db.errors(xsl.getMessage()).isEmpty());
			assertTrue(out, type == 2 ? out.contains("datafld=\"CHANGED\"") && out.contains("<xml src=\"" + file.getName() + "\" id=\"xmldso\">")
					: out.contains("<xsl:sort select=\"ID\" order=\"descending\"/>") && out.contains("(ID>=2)"));
		}
	}

	/** The table's column definitions, each matching the document's column of its name. */
	private static Vector colDef(UserConnection uc, String table) {
		Vector colDef = new TableView(new User(), uc, table, true).getColDef();
		for (Object cd : colDef)
			((Properties) cd).put("colmatch", ((Properties) cd).get("name"));
		return colDef;
	}

	private static WqmlParser importer(UserConnection uc, String table, Vector colDef) {
		WqmlParser p = parser(WqmlParser.OUTPUT_DB2);
		p.setUserConnection(uc);
		p.setTableName(table);
		p.setTableColDef(colDef);
		return p;
	}

	private static WqmlParser importer(UserConnection uc) {
		return importer(uc, "ADM.EMP2", colDef(uc, "ADM.EMP2"));
	}

	@Test
	public void importsRowsIntoATableAndUpdatesByPrimaryKey() throws Exception {
		UserConnection uc = Db.withEmp2(20);
		WqmlParser p = importer(uc);
		p.parse(DOC);
		assertEquals(Arrays.asList("1|Ann|2020-01-02|10:11:12|2020-01-02 10:11:12.5", "2|Bob, Jr|2021-06-30|09:00:00|null",
				"3|Cid|2019-11-11|10:15:30|2019-11-11 00:00:00.000001"), Db.rows(uc, "SELECT * FROM ADM.EMP2 ORDER BY ID"));
		// The default scope reports 50 records per commit, so 3 rows take only the final commit.
		assertEquals("Import completed with 3 updates and 1 commits of 50 records.", ((Properties) p.getMessage().lastElement()).get("msg"));

		WqmlParser update = importer(uc);
		update.setUpdateData(true);
		update.parse(DOC.replace("Bob, Jr", "Bob O'Neil"));
		assertEquals(3, update.getUpdateCount());
		// The apostrophe in the changed name is stored unchanged.
		assertEquals("2|Bob O'Neil", Db.rows(uc, "SELECT ID, NAME FROM ADM.EMP2 WHERE ID = 2").get(0));

		// a large-object value is bound as it is, as DB2 names the column type
		Db.run(uc, "CREATE TABLE ADM.NOTE (ID INTEGER NOT NULL PRIMARY KEY, TEXT CLOB)");
		Vector noteDef = colDef(uc, "ADM.NOTE");
		((Properties) noteDef.elementAt(1)).put("type", "CLOB");
		WqmlParser note = importer(uc, "ADM.NOTE", noteDef);
		// The inline document also declares TEXT as CLOB, and its value, which holds an apostrophe
		// and a comma, is stored unchanged.
		note.parse("<RESULTS><COLDEF><ID type=\"INTEGER\"/><TEXT type=\"CLOB\"/></COLDEF><ROW><COL>1</COL><COL>Ann's note, 2 lines</COL></ROW></RESULTS>");
		assertTrue(Db.errors(note.getMessage()).toString(), Db.errors(note.getMessage()).isEmpty());
		assertEquals(Arrays.asList("1|Ann's note, 2 lines"), Db.rows(uc, "SELECT * FROM ADM.NOTE"));
		uc.getCon().close();
	}

	@Test
	public void badRowsAndFailedCommitsAreReported() throws Exception {
		UserConnection uc = Db.withEmp2(20);
		Vector keyless = colDef(uc, "ADM.EMP2");
		for (Object cd : keyless)
			((Properties) cd).remove("primarykey");
		WqmlParser noKey = importer(uc, "ADM.EMP2", keyless);
		noKey.setUpdateData(true);
		noKey.parse(DOC);
		assertEquals(3, Db.errors(noKey.getMessage()).size());

		// a date that does not parse, for a timestamp column with assumeTime on
		Vector changedFromHired = colDef(uc, "ADM.EMP2");
		((Properties) changedFromHired.elementAt(4)).put("colmatch", "HIRED");
		WqmlParser assume = importer(uc, "ADM.EMP2", changedFromHired);
		assume.setAssumeTime(true);
		assume.parse(DOC.replace("2021-06-30", "30/06/2021"));
		assertEquals(3, assume.getUpdateCount());
		assertEquals("null", Db.rows(uc, "SELECT CHANGED FROM ADM.EMP2 WHERE ID = 2").get(0));

		WqmlParser lost = importer(uc);
		lost.setCommitScope(1);
		// Closing the connection before parse makes each per-row commit fail, and then the final
		// one; each failure is reported with a rollback note.
		uc.getCon().close();
		lost.parse(DOC);
		String errors = Db.errors(lost.getMessage()).toString();
		assertTrue(errors, errors.contains("Commit failed at row 1, its updates were rolled back: "));
		assertTrue(errors, errors.contains("Import failed at its final commit, its last updates were rolled back: "));
	}

	@Test
	public void stopOnErrorEndsTheImportAtTheFailedRow() throws Exception {
		UserConnection uc = Db.withEmp2(3);
		WqmlParser p = importer(uc);
		// With Db.withEmp2(3), row 2 is rejected; stop-on-error ends the import there, leaving Ann
		// alone and 1 update.
		p.setStopOnError(true);
		p.parse(DOC);
		assertEquals(1, p.getUpdateCount());
		assertTrue(Db.errors(p.getMessage()).toString(), ((String) Db.errors(p.getMessage()).elementAt(0)).startsWith("SQLException at row 2 with message "));
		assertEquals(Arrays.asList("1|Ann"), Db.rows(uc, "SELECT ID, NAME FROM ADM.EMP2"));
		uc.getCon().close();
	}

	@Test
	public void quickParseStopsAfterTheColumnDefinitions() {
		WqmlParser p = parser(WqmlParser.OUTPUT_TEXTDELIMITED);
		p.setQuickParse(true);
		String out = p.parse(DOC).toString();
		// Quick parse reads only the column definitions: 5 columns, no rows, no row output and no
		// message; a second parse still gives 5 columns, not 10.
		assertEquals(5, p.getColDef().size());
		assertEquals(0, p.getRowCount());
		assertFalse(out, out.contains("Ann"));
		assertTrue(p.getMessage().isEmpty());
		p.parse(DOC);
		assertEquals(5, p.getColDef().size());
	}
}
