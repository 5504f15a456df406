package com.bramemex.datautil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.db2.WebQueryTool.User;
import com.ibm.db2.WebQueryTool.UserConnection;

import java.io.PrintWriter;
import java.io.StringWriter;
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
	public void convertsToEachOutputFormat() {
		String html = parser(WqmlParser.OUTPUT_HTML).parse(DOC).toString();
		assertTrue(html, html.contains("<TD>Bob, Jr</td>") && html.endsWith("</html>\n"));

		String[] text = parser(WqmlParser.OUTPUT_TEXTFORMATTED).parse(DOC).toString().split("\n");
		assertTrue(text[4], text[4].startsWith("     2          2        Bob, Jr     2021-06-30     09.00.00     null"));

		WqmlParser delimited = parser(WqmlParser.OUTPUT_TEXTDELIMITED);
		delimited.setDelimitValue("\"");
		delimited.setIncludeRowNumbers(false);
		StringWriter sw = new StringWriter();
		delimited.parse(DOC, new PrintWriter(sw, true));
		assertTrue(sw.toString(), sw.toString().startsWith("ID,NAME,HIRED,START,CHANGED\n1,Ann,2020-01-02,10.11.12,2020-01-02-10.11.12.500000\n2,\"Bob, Jr\","));

		String xml = parser(WqmlParser.OUTPUT_XML).parse(DOC).toString();
		assertTrue(xml, xml.contains("\t\t<CHANGED>null</CHANGED>\n") && xml.endsWith("</RESULTS>\n"));

		Vector cols = new Vector();
		for (int i = 0; i < 5; i++) {
			Properties c = new Properties();
			c.put("name", new String[] { "ID", "NAME", "HIRED", "START", "CHANGED" }[i]);
			c.put("order", i + 1);
			c.put("include", "1");
			c.put("sort", i == 0 ? "d" : "");
			c.put("filter", i == 0 ? ">=2" : "");
			cols.addElement(c);
		}
		for (int type = 0; type < 3; type++) {
			WqmlParser xsl = parser(WqmlParser.OUTPUT_XSL);
			xsl.setXslType(type);
			xsl.setXslColDef(cols);
			String out = xsl.parse(DOC).toString();
			assertTrue(Db.errors(xsl.getMessage()).toString(), Db.errors(xsl.getMessage()).isEmpty());
			assertTrue(out, type == 2 ? out.contains("datafld=\"CHANGED\"")
					: out.contains("<xsl:sort select=\"ID\" order=\"descending\"/>") && out.contains("(ID>=2)"));
		}
	}

	private static WqmlParser importer(UserConnection uc) {
		Vector colDef = new TableView(new User(), uc, "ADM.EMP2", true).getColDef();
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
		p.parse(DOC);
		assertEquals(Arrays.asList("1|Ann|2020-01-02|10:11:12|2020-01-02 10:11:12.5", "2|Bob, Jr|2021-06-30|09:00:00|null",
				"3|Cid|2019-11-11|10:15:30|2019-11-11 00:00:00.000001"), Db.rows(uc, "SELECT * FROM ADM.EMP2 ORDER BY ID"));
		assertEquals("Import completed with 3 updates and 1 commits of 50 records.", ((Properties) p.getMessage().lastElement()).get("msg"));

		WqmlParser update = importer(uc);
		update.setUpdateData(true);
		update.parse(DOC.replace("Bob, Jr", "Bob O'Neil"));
		assertEquals(3, update.getUpdateCount());
		assertEquals("2|Bob O'Neil", Db.rows(uc, "SELECT ID, NAME FROM ADM.EMP2 WHERE ID = 2").get(0));
		uc.getCon().close();
	}

	@Test
	public void stopOnErrorEndsTheImportAtTheFailedRow() throws Exception {
		UserConnection uc = Db.withEmp2(3);
		WqmlParser p = importer(uc);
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
		assertEquals(5, p.getColDef().size());
		assertEquals(0, p.getRowCount());
		assertFalse(out, out.contains("Ann"));
		assertTrue(p.getMessage().isEmpty());
	}
}
