/*
 * Checks WQML's import, reformat and export paths against ADM.EMP's rows and against small
 * hand-built rowsets. load reads the three EMP rows through importResultSet, and rowset builds one
 * row of given types and formats. cell and value reach into a row by 0-based indexes. A new WQML
 * instance per test gathers messages, which some assertions read by position. writeWQML output
 * goes to a TemporaryFolder and is read back with importXML.
 */
package com.bramemex.datautil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.db2.WebQueryTool.UserConnection;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.util.Locale;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

public class WQMLTest {

	private static final String SQL = "SELECT * FROM ADM.EMP ORDER BY ID";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private WQML wq = new WQML(false);

	private WQMLData load() throws Exception {
		UserConnection uc = Db.open();
		ResultSet rs = uc.getCon().createStatement().executeQuery(SQL);
		// The connection is closed once the rows are read; the tests work only on the returned
		// data afterwards.
		WQMLData data = wq.importResultSet(SQL, rs, 0, "");
		uc.getCon().close();
		return data;
	}

	private static Properties cell(WQMLData d, int row, int col) {
		return (Properties) d.getRow(row).elementAt(col);
	}

	private static String value(WQMLData d, int row, int col) {
		return (String) cell(d, row, col).get("value");
	}

	/**
	 * The values fill a single row in column order; a null format leaves that column without a
	 * format key.
	 */
	private static WQMLData rowset(String[] types, String[] formats, String... values) {
		WQMLData d = new WQMLData();
		for (int i = 0; i < types.length; i++) {
			Properties cd = d.newColDef();
			cd.put("type", types[i]);
			if (formats[i] != null)
				cd.put("format", formats[i]);
			d.addColDef(cd);
		}
		for (String v : values) {
			Properties p = new Properties();
			p.put("value", v);
			d.addRowData(p);
		}
		d.addRow();
		return d;
	}

	@Test
	public void importResultSetKeepsRowsAsWqmlStrings() throws Exception {
		WQMLData d = load();
		assertEquals(SQL, d.getSql());
		assertEquals(6, d.getColumnCount());
		assertEquals(3, d.getRowCount());
		assertEquals("DATE", d.getColumnDef(3).get("type"));
		// Values come back as WQML text: DECIMAL keeps two decimals, TIME uses dots (08:30:00
		// becomes 08.30.00), and TIMESTAMP gets six fraction digits (.5 becomes .500000).
		assertEquals("1 Ann 5100.50 2020-01-02 08.30.00 2020-01-02-10.11.12.500000",
				String.join(" ", value(d, 0, 0), value(d, 0, 1), value(d, 0, 2), value(d, 0, 3), value(d, 0, 4), value(d, 0, 5)));
		assertEquals("2021-06-30-17.45.00.000123", value(d, 1, 5));
		// NULL columns carry null "1"; a filled column has no null key.
		assertEquals("1", cell(d, 2, 1).get("null"));
		assertEquals("1", cell(d, 2, 5).get("null"));
		assertEquals(null, cell(d, 2, 2).get("null"));
		// The import summary is the last message, a plain String.
		assertEquals("3 rows retrieved in 6 columns. ", wq.getMessage().lastElement());
	}

	@Test
	public void importTextDelimitedReadsQuotedShortLongAndBadRows() {
		String text = "ID,NAME,HIRED\n"
				+ "1,\"Smith, Ann\",01/02/20\n"
				+ "2,Bob\n"
				+ "3,Cid,03/04/21,extra\n"
				+ "4,\"say \"\"hi\"\"\",12/31/99\n"
				+ "5,\"bad\"x,01/01/20\n";
		WQMLData d = wq.importTextDelimited(text, false, ",", "\"", true, 0, 0);
		// The widest line, ID 3 with its extra field, sets four columns. The header names only
		// three, so the fourth gets the default COLUMN_4.
		assertEquals(4, d.getColumnCount());
		assertEquals("NAME", d.getColumnDef(1).get("name"));
		assertEquals("COLUMN_4", d.getColumnDef(3).get("name"));
		assertEquals(4, d.getRowCount());
		assertEquals("Smith, Ann", value(d, 0, 1));
		// A short line is padded, so Bob's missing HIRED reads as an empty string.
		assertEquals("", value(d, 1, 2));
		assertEquals("extra", value(d, 2, 3));
		// Inside quotes, a doubled quote stands for one.
		assertEquals("say \"hi\"", value(d, 3, 1));
		// Text after a closing quote makes the line invalid. The header counts as row 1, so the
		// last line is row 6, and it is skipped, leaving four rows.
		assertEquals("Invalid value on row 6 position 6. The row has been skipped.", wq.getMessage().elementAt(0));
		assertEquals("Found 4 columns of 4 rows of data.", wq.getMessage().lastElement());
		// the delimited export doubles the value delimiter once
		String out = wq.exportDelimited(d, null, DateFormat.SHORT, ",", "\"", "", true, false, false).toString();
		// Every value is quoted here, the number 4 too.
		assertTrue(out, out.contains("\"4\",\"say \"\"hi\"\"\",\"12/31/99\""));

		// Without a quote character or a header line, a pipe splits the fields and the column
		// names are the defaults.
		WQMLData plain = new WQML(false).importTextDelimited("a|b\n", false, "|", "", false, 0, 0);
		assertEquals("COLUMN_2", plain.getColumnDef(1).get("name"));
		assertEquals("b", value(plain, 0, 1));
		// A trailing delimiter does not disturb the values before it.
		assertEquals("b", value(new WQML(false).importTextDelimited("a,b,\n", false, ",", "", false, 0, 0), 0, 1));
	}

	@Test
	public void importXMLReadsColumnDefinitionsAndRowsAndTheColDefFormStops() throws Exception {
		String xml = "<RESULTS><SQL>SELECT 1</SQL><COLDEF><ID type=\"INTEGER\" order=\"1\" displaysize=\"x\"/>"
				+ "<NAME type=\"VARCHAR\" order=\"2\" displaysize=\"5\"/></COLDEF>"
				+ "<ROW><COL>1</COL><COL>Ann &amp; Bob</COL></ROW><ROW><COL>2</COL><COL null=\"1\"></COL></ROW></RESULTS>";
		WQMLData d = wq.importXML(xml);
		assertEquals("SELECT 1", d.getSql());
		assertEquals(2, d.getColumnCount());
		assertEquals("INTEGER", d.getColumnDef(0).get("type"));
		// displaysize is not kept as given: the unreadable x ends up as 10, and NAME's 5 as 9.
		assertEquals(10, d.getColumnDef(0).get("displaysize"));
		assertEquals(9, d.getColumnDef(1).get("displaysize"));
		assertEquals(2, d.getRowCount());
		// Entities are decoded, so &amp; reads as &.
		assertEquals("Ann & Bob", value(d, 0, 1));
		assertEquals("1", cell(d, 1, 1).get("null"));

		WQML colDefOnly = new WQML(false);
		// Only the definitions are read: no rows and no messages, and the same instance can still
		// do a full import afterwards.
		WQMLData cd = colDefOnly.importXMLColDef(xml);
		assertEquals(2, cd.getColumnCount());
		assertEquals(0, cd.getRowCount());
		assertTrue(colDefOnly.getMessage().isEmpty());
		assertEquals(2, colDefOnly.importXML(xml).getRowCount());

		WQML broken = new WQML(false);
		broken.importXML("<RESULTS><ROW>");
		// Broken XML adds an error message instead of throwing; this message is a Properties,
		// unlike the String summaries of other imports.
		assertEquals("1", ((Properties) broken.getMessage().elementAt(0)).get("type"));
	}

	@Test
	public void reformatRewritesLocaleAndPatternValuesAndFlagsBadOnes() {
		WQMLData d = rowset(new String[] { "DATE", "TIME", "TIMESTAMP", "DECIMAL", "INTEGER", "VARCHAR" },
				new String[] { null, "h:mm a", "yyyy-MM-dd HH:mm:ss.SSS", null, "#,##0", null },
				"1/2/20", "2:05 PM", "2020-01-02 10:11:12.500", "1,234.5", "1,000", "-");
		// Each value is parsed with its column's format, or the locale's when there is none, and
		// rewritten as WQML text. A value equal to "-" becomes a null.
		wq.reformat(d, "-", Locale.US);
		assertFalse(wq.isError());
		// Worked through: 1/2/20 as a US short date becomes the year-month-day form, 2:05 PM
		// becomes 14.05.00, 1,234.5 loses its grouping, and #,##0 reads 1,000 as 1000.
		assertEquals("2020-01-02 14.05.00 2020-01-02-10.11.12.500000 1234.5 1000",
				String.join(" ", value(d, 0, 0), value(d, 0, 1), value(d, 0, 2), value(d, 0, 3), value(d, 0, 4)));
		assertEquals("1", cell(d, 0, 5).get("null"));

		WQMLData bad = rowset(new String[] { "VARCHAR", "DATE" }, new String[] { null, null }, "x", "notadate");
		wq.reformat(bad, "-", Locale.US);
		// A bad date sets isError, and the last message names the place 1-based: row 1, column 2.
		assertTrue(wq.isError());
		assertTrue((String) wq.getMessage().lastElement(), ((String) wq.getMessage().lastElement()).endsWith("at the position: row = 1 column = 2"));
		// The failing value is left untouched.
		assertEquals("notadate", value(bad, 0, 1));
	}

	@Test
	public void exportsWriteEachFormat() throws Exception {
		WQMLData d = load();
		String delimited = wq.exportDelimited(d, Locale.US, DateFormat.SHORT, ",", "\"", "NULL", false, true, false).toString();
		// Here there is a header line and NULL for nulls. Only a value holding the delimiter is
		// quoted, and DECIMAL 4200 prints as 4200.00.
		assertTrue(delimited, delimited.startsWith("ID,NAME,SALARY,HIRED,START,CHANGED\n1,Ann,5100.50,2020-01-02,08.30.00,2020-01-02-10.11.12.500000\n"));
		assertTrue(delimited, delimited.contains("\n2,\"Bob & Co, Jr\",4200.00,"));
		assertTrue(delimited, delimited.contains("\n3,NULL,3900.25,2019-11-11,10.15.30,NULL\n"));
		String formatted = wq.exportDelimited(d, Locale.US, DateFormat.SHORT, ";", "", "", false, false, true).toString();
		// The last flag formats values for the locale: 5100.50 becomes 5,100.5, and times use the
		// US short style. The replace turns the narrow no-break space that some Java versions put
		// before AM into a plain space.
		assertTrue(formatted, formatted.replace('\u202f', ' ').startsWith("1;Ann;5,100.5;1/2/20;8:30 AM;1/2/20, 10:11 AM\n"));

		String html = wq.exportHTML(d, null, DateFormat.SHORT, "Emp", "", true, "NULL", "#fff", "#eee", "black", "2", "Arial", false).toString();
		assertTrue(html, html.contains("<title>Emp</title>"));
		// Header cells use a fixed white sans-serif font; body cells take the given color, size
		// and face, the second row takes the second background, and & is escaped.
		assertTrue(html, html.contains("<font color=\"#FFFFFF\" face=sans-serif>NAME</font>"));
		assertTrue(html, html.contains("<TR bgcolor=\"#eee\">\n\t<TD><font color=\"black\" size=\"2\" face=\"Arial\">2</font></td>\n\t<TD><font color=\"black\" size=\"2\" face=\"Arial\">Bob &amp; Co, Jr</font></td>"));
		assertTrue(html, html.contains(">NULL</font></td>"));

		String[] text = wq.exportText(d, null, DateFormat.SHORT, true, false, "NULL", false).toString().split("\n");
		// Text export pads each column to its width after five spaces: ID to 11 and NAME to 20.
		assertTrue(text[1], text[1].startsWith(String.format("     %-11s     %-20s     SALARY", "ID", "NAME")));
		assertTrue(text[5], text[5].startsWith(String.format("     %-11s     %-20s     3900.25", "3", "NULL")));

		String xml = wq.exportXML(d, null, DateFormat.SHORT, "UTF-8", "1.0", "emp.xsl", "NULL", false).toString();
		// The stylesheet line is written because a stylesheet name is given.
		assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\n\n<?xml-stylesheet type=\"text/xsl\" href=\"emp.xsl\"?>"));
		assertTrue(xml, xml.contains("<COL name=\"NAME\">Bob &amp; Co, Jr</COL>"));
		assertTrue(xml, xml.contains("<COL name=\"NAME\">NULL</COL>"));
		d.getColumnDef(1).put("name", "FULL \"NAME\"");
		xml = wq.exportXML(d, null, DateFormat.SHORT, "UTF-8", "1.0", "", "NULL", false).toString();
		DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		// A quote in a column name is written as &quot;, so the output stays well-formed XML, as
		// the parse above requires.
		assertTrue(xml, xml.contains("<COL name=\"FULL &quot;NAME&quot;\">NULL</COL>"));

		String xsl = wq.exportXSL(d, "", "").toString();
		// The stylesheet loops over RESULTS/ROW and selects each column by its name.
		assertTrue(xsl, xsl.contains("<xsl:for-each select=\"RESULTS/ROW\">"));
		assertTrue(xsl, xsl.contains("<xsl:value-of select =\"CHANGED\"/>"));
	}

	@Test
	public void writeWQMLSavesTheRowsAskedWithMatchAndInclude() throws Exception {
		WQMLData d = load();
		File file = tmp.newFile("emp.wqml");
		// Saves rows 2 to 3, 1-based and inclusive: read back, the first row has ID 2 and the
		// second a null name.
		wq.writeWQML(d, file.getPath(), 2, 3);
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains("<SQL>" + SQL + "</SQL>"));
		WQMLData back = new WQML(false).importXML(file);
		assertEquals(2, back.getRowCount());
		assertEquals("2", value(back, 0, 0));
		assertEquals("Bob & Co, Jr", value(back, 0, 1));
		assertEquals("1", cell(back, 1, 1).get("null"));

		// match 3 on the ID column keeps only the row whose ID is 3, and dropping include leaves
		// NAME out, so 5 columns remain and SALARY is second.
		d.getColumnDef(0).put("match", "3");
		d.getColumnDef(1).remove("include");
		wq.writeWQML(d, file.getPath(), -1, -1);
		back = new WQML(false).importXML(file);
		assertEquals(1, back.getRowCount());
		assertEquals(5, back.getColumnCount());
		assertEquals("SALARY", back.getColumnDef(1).get("name"));
		assertEquals("3900.25", value(back, 0, 1));
	}
}
