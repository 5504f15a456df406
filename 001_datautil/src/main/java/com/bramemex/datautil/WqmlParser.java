/*
 * Turns a result-set XML document into HTML, formatted or delimited text, XML, an XSL stylesheet
 * or browse page, or INSERT/UPDATE statements run over a JDBC connection. The document is a root
 * element holding an optional COLDEF block of column definitions, followed by row elements whose
 * children are columns. A caller sets options through the setters, then calls a parse overload;
 * the overload picks exactly one output sink and hands off to parseWQML, whose SAX 1 parser drives
 * startElement, characters and endElement. startElement builds colDef and tracks depth in
 * xmlLevel, characters gathers text, and endElement writes the header when COLDEF closes and one
 * row per closed row element, clearing rowData each time. Early stops throw SAXException("quick"),
 * which parseWQML does not report for quickParse or XSL output.
 */
package com.bramemex.datautil;

import com.ibm.db2.WebQueryTool.UserConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/*****************************************************************************
WqmlParser implements the DocumentHandler interface for the org.xml.sax package.
The SAX Parser calls certain methods of the WqmlParser as the XML document is
scanned. The WqmlParser generates HTML, XML, XSL or Text output, or imports the
rows into a database table. This object returns both error messages and the
requested output. This object records the following data:
<ul>
<li> colDef is a Vector of Properties.
<li> rowData is a Vector of Properties.
In colDef and rowData the java.util.Properties object is a dynamic way to hold name/value pairs typically used by a java.util.Hashtable

<ul>
<li><b>colCount</b> = int of the number of columns found.</li>
<li><b>rowCount</b> = int of the number of rows found.</li>
<li><b>colDef</b> is a Vector of colDef Properties. A column definition Properties object will always have the name of the column and possibly the column type.</li>
<li><b>rowData</b> is a Vector of rowData Properties, one per column in column order. Each Property holds the data as a String under "value" and has "null" set if the value is null.</li>
<li><b>includeColumnHeadings</b> is a boolean. If true then output will include column header metadata.</li>
<li><b>includeRowNumbers</b> is a boolean. If true then output will include a row number as the first data column.</li>
<li><b>locale</b> is a java.util.Locale to use for the output. If null or unspecified then the default locale is used.</li>
<li><b>localeReformat</b> is a boolean. If true then the output will be reformated based on the <b>locale</b> specified or default values.</li>
<li><b>localeDateTimeFormat</b> is an int with valid values SHORT, MEDIUM, DEFAULT, LONG and FULL.</li>
</ul>
</li>
<li>
<ul>
<li><b>htmlTitle</b> is a String for the output HTML page title. The default is a blank string.</li>
<li><b>htmlBgColor</b> is a String for the output HTML page background color. The default is "#FFFFFF".</li>
<li><b>htmlTextColor</b> is a String for the output HTML page text color. The default is "#000000".</li>
<li><b>htmlRowColor1</b> is a String for the output HTML table row color. The default is "".</li>
<li><b>htmlRowColor2</b> is a String for the output HTML alternate table row color. The default is "".</li>
<li><b>htmlFontColor</b> is a String for the output HTML table cell text font color. The default is "".</li>
<li><b>htmlFontSize</b> is a String for the output HTML table cell text font size. The default is "".</li>
<li><b>htmlFontFace</b> is a String for the output HTML table cell text font face. The default is "".</li>
</ul>
</li>
<li>
<ul>
<li><b>nullValue</b> is the optional null indicator. The default is "null".</li>
<li><b>textFormatted</b> is a boolean. If true the output is in a white space separated format for human reading. The results can be used in batch files for text parsing with a single character delimiter or used to calculate the input file column positions. If false the row data will be concatenated without spaces between columns.</li>
<li><b>xmlVersion</b> is a String of the XML output version. Default is "1.0".</li>
<li><b>xmlEncoding</b> is a String of the XML output default universal character set. The default is "" which means no encoding attribute is written.</li>
<li><b>xmlXslPath</b> will emit the path to an XSL stylesheet. A blank string does not output any stylesheet. </li>
<li><b>xslColDef</b> is a Vector of Properties describing the XSL output set.</li>
<li><b>xslType</b> is an integer describing the type of XSL output. (0=Table, 1=List, 2=Browse)</li>
</ul>
</li>
<li>
<ul>
<li><b>delimitAlways</b> is a boolean. If true then all output data is delimited, otherwise only delimit if the field contains a delimiter.</li>
<li><b>delimitValue</b> is a String placed on each side of a delimited value. The default value is an empty string. If the field itself contains a delimiter it will be doubled.</li>
<li><b>delimitField</b> is a String used to separate each column of data. The default value is a comma.</li>
</ul>
</li>
<li>
<ul>
<li><b>tableName</b> is a String of the fully (owner.table) qualified table name. This must be set unless outputFormat.DB2 is off.</li>
<li><b>tableColDef</b> is a Vector of Properties describing the table columns and mapping to the name of a column in the import file.</li>
<li><b>commitScope</b> is an integer of the number of updates before a commit is done when generating and executing SQL statements.</li>
<li><b>uc</b> is a com.ibm.db2.WebQueryTool.UserConnection object which MUST be set unless outputFormat.DB2 is off.</li>
<li><b>assumeTime</b> is a boolean. If true then set a default time of the current time to a TIMESTAMP or DATE column. Note that the default of this object is false.</li>
</ul>
</li>
<li>
<ul>
<li>
<b>xmlLevel</b> is an integer of the nesting depth within the XML document. The levels are:
<ol>
<li>root element</li>
<li>COLDEF, SQL, MESSAGE or a row</li>
<li>column</li>
</ol>
</li>
<li><b>xmlCurrentElement</b> is a String of the current XML element name.</li>
<li><b>xmlCurrentData</b> is a String buffer of the current XML data.</li>
<li><b>xmlHasColDef</b> is a boolean. If true then a COLDEF element was found.</li>
<li><b>xmlInsideElement</b> is a boolean. If true then we are processing between element tags.</li>
</ul>
</li>
<li>
<ul>
<li>
<b>outputFormat</b> sets the output in different formats.
<ul>
  <li>OUTPUT_HTML - html output</li>
  <li>OUTPUT_TEXTFORMATTED - text formatted with spaces and column headings</li>
  <li>OUTPUT_TEXTDELIMITED - delimited output</li>
  <li>OUTPUT_EXCEL - comma delimited output</li>
  <li>OUTPUT_XML - xml output</li>
  <li>OUTPUT_XSL - xsl output</li>
  <li>OUTPUT_DB2 - use WQ as a generic import tool.</li>
</ul>
</li>
<li><b>outPw</b> is a PrintWriter. If this is set when parsing then output will go here.</li>
<li><b>outSb</b> is a StringBuffer. If this is set when parsing then output will go here.</li>
<li><b>quickParse</b> is a boolean. If true then the parser will stop after the assembly of column definitions.</li>
<li><b>stopOnError</b> is a boolean. If true then the parser will stop if an error is generated during importing.</li>
<li><b>trimFields</b> is a boolean flag for removing leading and trailing blanks from each field. It is stored but not applied by this parser.</li>
<li><b>message</b> is a java.util.Vector. Messages are stored in properties: <b>type</b>:1=Error,2=Information, <b>msg</b>:text</li>
<li><b>updateCount</b> is an int of the rows updated or inserted.</li>
<li><b>updateData</b> is a boolean. If true then perform an SQL update statement instead of an insert.</li>
</ul>
</li>
</ul>
*****************************************************************************/
public class WqmlParser implements DocumentHandler {




// The isDEBUGON variable indicates if the debug code is on or off.
private static boolean isDEBUGON = false;

// The message vector holds properties describing selected events in the processing of this parser.
private Vector message = new Vector();

// The colCount variable holds an integer of the number of columns in this result set.
private int colCount = 0;

// The rowCount variable holds an integer of the number of rows in this result set.
private int rowCount = 0;

// The colDef vector describes the output column definition.
private Vector colDef = new Vector();

// The rowData vector describes the output row data.
private Vector rowData = new Vector();

// The includeColumnHeadings variable holds a boolean of true or false to include column headings in the output.
private boolean includeColumnHeadings = true;

// The includeRowNumbers variable holds a boolean of true or false to include row numbers in the output.
private boolean includeRowNumbers = true;

// The localeReformat variable holds a boolean of true or false if the data values should be reformated according to a locale.
private boolean localeReformat = false;

// The locale variable holds a java.util.Locale value.
private Locale locale = Locale.getDefault();

// The localeDateTimeFormat variable holds an int value of DateFormat.SHORT.
private int localeDateTimeFormat = DateFormat.SHORT;

// The htmlTitle variable holds a String of the HTML /HEAD/TITLE which is shown in the browser title bar.
private String htmlTitle = new String();

// The htmlBgColor variable holds a String of the HTML page background color. Valid values are description or RGB. Examples are: "White", "#FFFFFF", or "Black", "#000000".  Empty string is no value specified.
private String htmlBgColor = "#FFFFFF";

// The htmlTextColor variable holds a String of the page text color. Valid values are description or RGB. Examples are: "White", "#FFFFFF", or "Black", "#000000".  Empty string is no value specified.
private String htmlTextColor = "#000000";

// The htmlRowColor1 variable holds a String of the display row color. Valid values are description or RGB. Examples are: "White", "#FFFFFF", or "Black", "#000000".  Empty string is no value specified.
// If both htmlRowColor1 and htmlRowColor2 have values then the row colors alternate.
private String htmlRowColor1 = "";

// The htmlRowColor2 variable holds a String of the alternate display row color. Valid values are description or RGB. Examples are: "White", "#FFFFFF", or "Black", "#000000".  Empty string is no value specified.
// If both htmlRowColor1 and htmlRowColor2 have values then the row colors alternate.
private String htmlRowColor2 = "";

// The htmlFontColor variable holds a String of the font color for cells. Valid values are description or RGB. Examples are: "White", "#FFFFFF", or "Black", "#000000".  Empty string is no value specified.
private String htmlFontColor = "";

// The htmlFontSize variable holds a String of the font size for cells. Valid values are an integer from 1 to 7.  Empty string is no value specified.
private String htmlFontSize = "";

// The htmlFontFace variable holds a String of the font face for cells. Valid values are any font. Examples are: "Arial", "Verdana", "Times New Roman". Empty string is no value specified.
private String htmlFontFace = "";

// The nullValue is the optional null indicator. Default is "null".
private String nullValue = "null";

// The textFormatted variable holds a boolean if the output is formatted for human readability.
private boolean textFormatted = true;

// The xmlVersion variable holds a String of the version of the xml standard used when generating the XML header.
private String xmlVersion = "1.0";

// The xmlEncoding variable is a String of the default character encoding for when generating the XML header.
private String xmlEncoding = "";

// The xmlXslPath variable is a String of the path to an XSL stylesheet. It is relative to when viewing in a browser, not the local Java resource file system. If empty no stylesheet tag is emitted.
private String xmlXslPath = "";

// The xmlDataSrc variable is the system id of the document being parsed, the data that an XSL browse page binds to.
private String xmlDataSrc = "";

// The xslColDef variable holds a Vector of Properties describing the output columns plus presentation controls.
private Vector xslColDef = new Vector();

// The xslType variable is an integer describing the type of XSL output. (0=Table, 1=List, 2=Browse)
private int xslType = 0;

// The delimitAlways variable holds a boolean. If true then all output data is delimited, otherwise only delimit if the field contains a delimiter.
private boolean delimitAlways = false;

// The delimitValue variable holds a String to be placed on each side of a delimited value. The default value is an empty string.
// If the field itself contains a delimiter it will be doubled.
// Examples: "\"" a double quote, "'" one quote.
private String delimitValue = "";

// The delimitField is a String which separates the data elements. The default value is a comma.
private String delimitField = ",";




// The tableName is a String of the fully (owner.table) qualified table name.
private String tableName = "";

// The tableColDef vector describes the table columns and mapping to the output columns.
private Vector tableColDef = new Vector();

// The commitScope is an integer of number of updates before a commit to the UserConnection is done.
private int commitScope = 50;

// The uc is a connected UserConnection object with metadata which MUST be set unless outputFormat.DB2 is off.
private UserConnection uc = null;

// The assume time variable holds a boolean of true or false to set a default of the current time to a TIMESTAMP or DATE column.
private boolean assumeTime = false;






// Define some string constants.
private static final String quote = "\"";
private static final String tick = "'";
private static final String tab = "\t";
private static final String newln = "\n";
/**
 * Five spaces written before the first column and between columns of formatted text when
 * textFormatted is true; they come on top of the displaysize padding, not in place of it.
 */
private static final String margin = "     ";

// OUTPUT_FORMAT are constants for the selectable output types.
public static final int OUTPUT_HTML = 0;
/**
 * These values are only compared in the switch statements of startDocument, endElement and
 * endDocument; a step whose switch does not name a format writes nothing for it, so the text
 * formats write no closing text in endDocument.
 */
public static final int OUTPUT_TEXTFORMATTED = 1;
public static final int OUTPUT_TEXTDELIMITED = 2;
public static final int OUTPUT_EXCEL = 3;
public static final int OUTPUT_XML = 4;
public static final int OUTPUT_XSL = 5;
/**
 * OUTPUT_DB2 writes nothing to the output sink: each row becomes an SQL statement in importData,
 * and only the message Vector and the counters report progress.
 */
public static final int OUTPUT_DB2 = 6;
// The outputFormat variable holds the present format used for output.
private int outputFormat = OUTPUT_HTML;



// The Xml variables.
private boolean xmlIsNull = false;
/**
 * startElement raises the depth before it looks at the element name, and endElement lowers it
 * last, so inside both handlers 1 means the root, 2 a COLDEF, SQL, MESSAGE or row element, and 3 a
 * column; characters drops text deeper than 3.
 */
private int xmlLevel = 0;
/**
 * Holds the level-2 context, not the element now open: COLDEF, SQL, MESSAGE, or ROW for any other
 * level-2 name, and it stays set while that element's column children are handled; a root element
 * start resets it to empty.
 */
private String xmlCurrentElement = new String();
/**
 * Set when a level-2 COLDEF element opens; parseWQML clears it for each new document.
 */
private boolean xmlHasColDef = false;
/**
 * Replaced with a fresh buffer by every startElement, so when a column ends it holds only the text
 * received since that column opened.
 */
private StringBuffer xmlCurrentData = new StringBuffer();
/**
 * Set by startElement and cleared by every endElement, so text between a closing tag and the next
 * opening tag, such as indentation between columns, is never appended.
 */
private boolean xmlInsideElement = false;
/**
 * Column position inside the current row: zeroed when a row starts and when it ends, and advanced
 * at each level-3 end.
 */
private int xmlCol = 0;

// The quickParse variable indicates a short parse up through the column definition section.
private boolean quickParse = false;


// The outPw, outSb, outFw variables hold the java.io.PrintWriter, java.lang.StringBuffer and java.io.FileWriter to use for the output result.
// Only one of these objects will be set, the other two being null.
private PrintWriter outPw = null;
/**
 * Each StringBuffer-returning parse creates a new 10000-character buffer here, so the buffer it
 * returns holds only that document's output.
 */
private StringBuffer outSb = null;
/**
 * The caller that passes a FileWriter keeps ownership of it; no method here flushes or closes it.
 */
private FileWriter outFw = null;

// The stopOnError variable indicates the parser will stop if an error is generated during importing.
private boolean stopOnError = false;

// The trimFields variable is a flag for removing leading and trailing blanks from target fields. It is not applied by this parser.
private boolean trimFields = false;

// The updateData variable determines if an SQL Update or Insert should be performed.
private boolean updateData = false;

// The commitCount is an int value which is the number of commits.
private int commitCount = 0;

// The updateCount is an int value which is the number of rows actually updated or inserted.
private int updateCount = 0;





/**
 * Turns debug printing off; because isDEBUGON is static, constructing any instance this way
 * switches it off for every instance in the JVM.
 */
public WqmlParser() {
  isDEBUGON = false;
  message = new Vector();
} // WqmlParser()




/**
 * Sets the static debug flag shared by all instances, so the most recent constructor call decides
 * debug printing for all of them; message keeps its field initializer.
 */
public WqmlParser(boolean debug) {
  isDEBUGON = debug;
} // WqmlParser()




/**
 * A SAX parser may hand one text node over in several calls, so the pieces are appended to
 * xmlCurrentData instead of replacing it; endElement reads the buffer when the column closes. Text
 * below level 3 belongs to nested elements the row model has no place for, so it is dropped.
 */
public final void characters(char[] buf, int offset, int len) throws SAXException {
if (xmlLevel > 3)
  return;
String datum = new String(buf, offset, len);
if (xmlInsideElement)
  xmlCurrentData.append(datum);
if (isDEBUGON)
  System.out.println("character is:" + datum);
} // characters()




/**
 * Wraps value in delimitValue when delimitAlways is set or when value contains delimitField, and
 * doubles any delimitValue inside it. Example with delimitField "," and delimitValue a double
 * quote: a,"b becomes "a,""b", while abc stays abc unless delimitAlways is true.
 */
private final StringBuffer delimitedValue(boolean delimitAlways, String delimitField, String delimitValue, String value) {
StringBuffer retval = new StringBuffer(value.length() + 2);


// Should we delimit the value?
boolean doit = false;
if (delimitAlways)
  doit = true;
else {
  if (value.indexOf(delimitField) != -1)
    doit = true;
}
String delim = delimitValue;
if (doit)
  retval.append(delim);
// If the value contains the delimiter characters we need to double the delimiter characters in the value.
if (doit && value.indexOf(delim) > -1) {
  // Copies one character at a time and writes the delimiter a second time where it occurs; the
  // match is per character, so doubling only takes effect for a one-character delimitValue. An
  // empty delimitValue also enters this loop, because indexOf of an empty string is 0, but the
  // value is then copied unchanged.
  for (int i=0; i < value.length(); i++) {
    if (value.substring(i, i+1).equals(delim))
      retval.append(delim);
    retval.append(value.substring(i, i+1));
  } // for()
} // if()
else {
  retval.append(value);
} // else
if (doit)
  retval.append(delim);
// Return the new delimited String object.
return retval;
} // delimitedValue()





/**
 * Doubles every occurrence of the one-character tickChar, the way an SQL string literal escapes
 * its own quote: with tickChar ' the text it's becomes it''s. importData calls it with a data
 * type's literal prefix before wrapping the value in that prefix and suffix.
 */
private final String detick(String tickChar, String str) {
String thisString = new String();
for (int i=0; i < str.length(); i++) {
  if (str.substring(i,i+1).equals(tickChar))
    thisString = thisString + tickChar;
  thisString = thisString + str.substring(i,i+1);
} // for()
return thisString;
} // detick() 




/**
 * The SAX parser calls this only when it reads the document to its end; a parse stopped by the
 * "quick" SAXException or by a parse error skips it, so the completion message, the HTML or XML
 * closing tags and the final import commit are then missing.
 */
public final void endDocument() {
if (isDEBUGON)
  System.out.println("endDocument()");
Properties p = new Properties();
p.put("type", "2");
p.put("msg", "Parser completed finding " + rowCount + " rows with " + colCount + " columns of data.");
message.addElement(p);
// Only HTML and XML have closing text to write; the text formats end with their last row, and XSL
// output never reaches here because parsing stops once the stylesheet is written.
switch (outputFormat) {
  case OUTPUT_HTML:
    htmlEnd();
    break;
  case OUTPUT_XML:
    xmlEnd();
    break;
  case OUTPUT_DB2:
    p = new Properties();
    // Provide a final commit.
    try {
      // Commits the rows added since the last commitScope boundary. With autocommit on no commit
      // call is made, yet commitCount still counts this point, as importData does for its periodic
      // commits.
      if (!uc.getCon().getAutoCommit())
        uc.getCon().commit();
      commitCount++;
    } // try
    catch (SQLException e) {
      // After a failed final commit a rollback is tried when autocommit is off; a failure of the
      // rollback itself is ignored and the error message below is still recorded.
      try {
        if (!uc.getCon().getAutoCommit())
          uc.getCon().rollback();
      } // try
      catch (SQLException io) {
      }
      p.put("type", "1");
      p.put("msg", "Import failed at its final commit, its last updates were rolled back: " + e.getMessage());
      message.addElement(p);
      // Leaves the switch without the completion message, so a failed final commit leaves a single
      // type-1 message instead of the type-2 summary.
      break;
    } // catch
    p.put("type", "2");
    p.put("msg", "Import completed with " + updateCount + " updates and " + commitCount + " commits of " + commitScope + " records.");
    message.addElement(p);
    break;
} // switch()
} // endDocument()




public final void endElement(String name) throws SAXException {
if (isDEBUGON)
  System.out.println("endElement( " + name + ")");
// Cleared first so any text after this closing tag, up to the next opening tag, is not gathered
// into xmlCurrentData.
xmlInsideElement = false;

// Elements named SQL or MESSAGE are not used in generating output.
if (name.equals("SQL") || name.equals("MESSAGE")) {
  // Do nothing
} // if()

// xmlLevel = 2, COLDEF end = end of header for presentation output.
else if (xmlLevel == 2 && xmlCurrentElement.equals("COLDEF")) {
  // quickParse stops here, after colDef is complete and before any header is written; parseWQML
  // does not report the resulting SAXException, so getColDef then holds the column definitions
  // while the sink stays empty and rowCount stays 0.
  if (quickParse)
    throw new SAXException("quick");
  // Each header needs the whole colDef (names and displaysize), which is why headers are written
  // when COLDEF closes rather than in startDocument. OUTPUT_DB2 and unknown formats have no
  // header.
  switch (outputFormat) {
    case OUTPUT_HTML:
      htmlHeader();
      break;
    case OUTPUT_TEXTFORMATTED:
      textHeader();
      break;
    case OUTPUT_TEXTDELIMITED:
    case OUTPUT_EXCEL:
      textDelimHeader();
      break;
    case OUTPUT_XML:
      xmlHeader();
      break;
    case OUTPUT_XSL:
      // The stylesheet depends only on colDef and xslColDef, so the rows are not needed: the
      // SAXException thrown below ends the parse, and parseWQML does not report it for OUTPUT_XSL.
      // An xslType other than 0, 1 or 2 writes nothing but still stops the parse.
      switch (xslType) {
        case 0:
          xslTable();
          break;
        case 1:
          xslList();
          break;
        case 2:
          xslBrowse();
          break;
        default: break;
      } // switch()
      throw new SAXException("quick");
  } // switch()
} // if()

// xmlLevel = 2, ROW end = end of a row of data for presentation output
else if (xmlLevel == 2 && xmlCurrentElement.equals("ROW")) {
  // rowCount is raised before the row is written, so the output steps see 1-based numbers: the
  // first row prints row number 1 and is the first row tested against commitScope in importData.
  xmlCol = 0;
  rowCount++;
  switch (outputFormat) {
    case OUTPUT_HTML:
      htmlData();
      break;
    case OUTPUT_TEXTFORMATTED:
      textData();
      break;
    case OUTPUT_TEXTDELIMITED:
    case OUTPUT_EXCEL:
      textDelimData();
      break;
    case OUTPUT_XML:
      xmlData();
      break;
    case OUTPUT_DB2:
      importData();
      break;
  } // switch
  // Reset rowData.
  this.rowData = new Vector();
  // With quickParse set, this is reached only for a document without a COLDEF element, because
  // otherwise the COLDEF end has already stopped the parse; the first row is then written before
  // the stop.
  if (quickParse)
    throw new SAXException("quick");
} // if()

// xmlLevel = 3, this is the end of a column element.
else if (xmlLevel == 3) {
  // Only columns inside a row become rowData entries; column ends under COLDEF, SQL or MESSAGE
  // just advance xmlCol. Each entry keeps the gathered text under "value" and, when startElement
  // saw a null attribute, a "null" key.
  if (xmlCurrentElement.equals("ROW")) {
    Properties cd = new Properties();
    cd.put("value", xmlCurrentData.toString());
    if (xmlIsNull)
      cd.put("null", "1");
    // Entries are appended in document order, so the Nth column of a row pairs with the Nth colDef
    // entry; the output and import methods index both Vectors by the same position.
    rowData.addElement(cd);
  } // if()
  xmlCol++;
} // if()

// Reset the data level.
xmlLevel--;
} // endElement()




/**
 * Counts the column elements inside COLDEF, so it equals getColDef().size(); it is not taken from
 * the rows.
 */
public int getColCount() {
  return colCount;
} // getColCount()




/**
This method returns a Vector of Properties which describe the output column result set. */
public final Vector getColDef() {
  // Returns the live Vector, which textHeader may change (widened displaysize) and textDelimHeader
  // may change (a leading ID heading renamed); parseWQML swaps in a new Vector for the next
  // document.
  return colDef;
} // getColDef()




/**
 * Counts commit points of the last import: one every commitScope rows and one in endDocument,
 * including points where autocommit meant no commit call was made.
 */
int getCommitCount() {
  return commitCount;
} // getCommitCount()




/**
 * Each entry is a Properties with "type" ("1" error, "2" information) and "msg". parseWQML starts
 * a new Vector for each parse, so a Vector fetched earlier keeps the earlier document's messages.
 */
public Vector getMessage() {
  return message;
} // getMessage()




/**
 * Counts closed row elements, including rows whose import statement failed; it stops growing when
 * a quick stop ends the parse.
 */
public int getRowCount() {
  return rowCount;
} // getRowCount()




/**
 * Counts import statements whose executeUpdate reported at least one row, not the rows themselves:
 * an UPDATE that changes three rows adds one.
 */
public int getUpdateCount() {
  return updateCount;
} // getUpdateCount()




/**
 * Called from startDocument before any element is seen; it writes the page head and opens the
 * table that htmlHeader and htmlData fill and htmlEnd closes. htmlTitle appears twice, in the
 * title element and as a centered caption.
 */
private final void htmlBegin() {
output("<html>");
output(newln);
output("<head>");
output(newln);
output("\t<title>");
output(htmlTitle);
output("</title>");
output(newln);
output("</head>");
output(newln);
output("<body");
if (htmlBgColor.length() > 0)
  output(" bgColor=" + htmlBgColor);
if (htmlTextColor.length() > 0)
  output(" text=" + htmlTextColor);
output(">");
output(newln);
output("<br><br>");
output(newln);
output("<center><font size=+1 face=" + htmlFontFace + " color=" + htmlFontColor  + " >" + htmlTitle + "</font></center>");
output(newln);
output("<br><br>");
output(newln);
output("<table cellspacing=\"1\" cellpadding=\"1\" border=\"1\" align=\"center\" width=\"80%\">");
output(newln);
} // htmlBegin()




/**
 * Writes the current rowData as one table row, led by the bold row number when includeRowNumbers
 * is set. Non-null values are escaped with xmlDereference, after isoReformat when localeReformat
 * is on; an empty value becomes a non-breaking space entity and a null value writes nullValue.
 */
private final void htmlData() {
Properties c = null;
Properties d = null;
String rowColor = htmlRowColor1;

// With only one colour set every row uses it, and with neither set no bgcolor is written; with
// both set, odd rowCount values take htmlRowColor2 and even ones htmlRowColor1. Example: rows 1, 2
// and 3 get colour 2, colour 1, colour 2, since rowCount is already raised when this runs.
if (htmlRowColor1.length() == 0 || htmlRowColor2.length() == 0) {
  if (htmlRowColor1.length() == 0)
    rowColor = htmlRowColor2;
  else
    rowColor = htmlRowColor1;
} // if()
else if (rowCount % 2 == 1)
  rowColor = htmlRowColor2;
output("<TR");
if (rowColor.length() > 0)
  output(" bgcolor=\"" + rowColor + "\"");
output(">");
output(newln);


// If include row counts, add the row counter to the first column of the row.
if (includeRowNumbers) {
  output(tab);
  output("<TD>");
    // The font element is opened only when at least one of colour, size or face is set, and the
    // closing tag further down repeats the same test, so the two tags are always written as a
    // pair.
    if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
      output("<font");
        if (htmlFontColor.length() > 0)
          output(" color=\"" + htmlFontColor + "\"");
        if (htmlFontSize.length() > 0)
          output(" size=\"" + htmlFontSize + "\"");
        if (htmlFontFace.length() > 0)
          output(" face=\"" + htmlFontFace + "\"");
      output(">");
    } // if()
    output("<b>");
    output(rowCount + "");
    output("</b>");
    if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0)
      output("</font>");
  output("</TD>");
  output(newln);
} // if()






// Add the data values.
for (int col = 0; col < rowData.size(); col++) {
  output(tab);
  output("<TD>");
  if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
    output("<font");
      if (htmlFontColor.length() > 0)
        output(" color=\"" + htmlFontColor + "\"");
      if (htmlFontSize.length() > 0)
        output(" size=\"" + htmlFontSize + "\"");
      if (htmlFontFace.length() > 0)
        output(" face=\"" + htmlFontFace + "\"");
    output(">");
  } // if()


  // Positions in rowData and colDef must line up: a row with more columns than colDef has entries
  // makes elementAt throw.
  d = (Properties)rowData.elementAt(col);
  c = (Properties)colDef.elementAt(col);

  if (d.get("null") == null) {
    if (((String)d.get("value")).length() == 0)
      output("&nbsp");
    else {
      if (localeReformat) {
        output(xmlDereference(isoReformat(c, (String)d.get("value"), locale, localeDateTimeFormat)));
      } // if()
      else
        output(xmlDereference((String)d.get("value")));
    } // else
  } // if()
  else
    output(nullValue);

  if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0)
    output("</font>");
  output("</td>");
  output(newln);
} // for()


output("</TR>");
output(newln);
} // htmlData()




/**
 * Closes the table, body and html elements opened by htmlBegin; only endDocument calls it, so a
 * parse stopped early leaves them open.
 */
private final void htmlEnd() {
output("</table>");
output(newln);
output("</body>");
output(newln);
output("</html>");
output(newln);
} // htmlEnd()




/**
 * Writes one heading row from the colDef names, with a Row heading first when includeRowNumbers is
 * set so the headings line up with the row number cell of htmlData. Heading cells always take
 * htmlRowColor1 as background; nothing is written when includeColumnHeadings is false.
 */
private final void htmlHeader() {
if (includeColumnHeadings) {
  Properties p = null;

  output("<tr>");
  output(newln);

  if (includeRowNumbers) {
    // Add the column heading for the row count.
    output("\t<TD");
    if (htmlRowColor1.length() > 0)
      output(" bgcolor=\"" + htmlRowColor1 + "\"");
    output(">");

    if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
      output("<font");
        if (htmlFontColor.length() > 0)
          output(" color=\"" + htmlFontColor + "\"");
        if (htmlFontSize.length() > 0)
          output(" size=\"" + htmlFontSize + "\"");
        if (htmlFontFace.length() > 0)
          output(" face=\"" + htmlFontFace + "\"");
      output(">");
    } // if()
 
    output("<b>");
    output("Row");
    output("</b>");
  
    if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0)
      output("</font>");

    output("</TD>");
    output(newln);
  } // if()

  // Add each column heading.
  for (int i=0; i < colDef.size(); i++) {
    p = (Properties)colDef.elementAt(i);
    output("\t<TD");
    if (htmlRowColor1.length() > 0)
      output(" bgcolor=\"" + htmlRowColor1 + "\"");
    output(">");

    if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
      output("<font");
        if (htmlFontColor.length() > 0)
          output(" color=\"" + htmlFontColor + "\"");
        if (htmlFontSize.length() > 0)
          output(" size=\"" + htmlFontSize + "\"");
        if (htmlFontFace.length() > 0)
          output(" face=\"" + htmlFontFace + "\"");
      output(">");
    } // if()
 
    output("<b>");
    output((String)p.get("name"));
    output("</b>");
  
    if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0)
      output("</font>");

    output("</TD>");
    output(newln);



  } // for()


  output("</TR>");
  output(newln);
} // if()
} // htmlHeader()




/**
 * Only logged when debugging; this whitespace is never added to xmlCurrentData.
 */
public final void ignorableWhitespace(char[] buf, int offset, int len) {
if (isDEBUGON)
  System.out.println("ignorableWhitespace buf=" + buf.toString() + " offset=" + offset + " len=" + len);
} // ignorableWhitespace()




/**
This method imports the database row data. This is a fully parsed version which applies the table column definition information. Only the fields matched by the table column definition are imported. A tableColDef vector describes the table columns.
*/
public final void importData() throws SAXException {
// Generate the SQL statement.
StringBuffer sql = new StringBuffer(300);
// cols gathers column names for an INSERT or name=value pairs for the UPDATE SET list; vals
// gathers the VALUES items for an INSERT or the key conditions joined by AND for the UPDATE WHERE
// clause.
StringBuffer cols = new StringBuffer(300);
StringBuffer vals = new StringBuffer(300);
// Values bound to the parameter markers of the SET list and of the VALUES or WHERE list.
Vector colParams = new Vector();
// Kept apart from colParams because parameters must be bound in the order their markers appear,
// and every SET marker comes before every WHERE marker in the UPDATE text.
Vector valParams = new Vector();

// The tableColDef is a Vector of properties reflecting the order of the columns in the table.
// The correct location in the rowData is found by matching the tableColDef colmatch with the colDef name.
boolean found = false;
Properties t = new Properties();
Properties r = new Properties();
Properties v = new Properties();
// Walks tableColDef in its own order, which fixes the column order of the statement; entries
// without colmatch, and colmatch names matching no colDef name, add nothing. Example: colmatch
// CUST_NO matching colDef entry 2 takes entry 2 of the current rowData.
for (int i=0; i < tableColDef.size(); i++) {
  t = (Properties)tableColDef.elementAt(i);
  if (t.get("colmatch") != null) {
    found = false;
    for (int j=0; j < colDef.size() && !found; j++) {
      r = (Properties)colDef.elementAt(j);
      if (((String)t.get("colmatch")).equals(r.get("name"))) {
        found = true;
        // Insert the column data into strings.
        v = (Properties)rowData.elementAt(j);
        // The value is the column text as it came from the document; the branches below either
        // rewrite it into an SQL literal, turn it into a ? marker, or empty it so the column is
        // left out.
        String convertme = (String)v.get("value");
        String param = null;



        // Now, format the data differently based on the colDef type of the data which we are inserting.
        String type = (String)r.get("type");

        // Check for null.
        if (v.get("null") != null)
          convertme = "NULL";


        // Date, time and timestamp values are parsed and rewritten as DATE(), TIME() or TIMESTAMP() literals.
        else if (type.equals("DATE")) {
          // A value that does not match yyyy-MM-dd leaves d null; convertme then becomes empty,
          // and an empty convertme keeps the column out of an INSERT altogether.
          Date d = null;
          // Deal with the source data format.
          if (type.equals("DATE")) {
            try {
              // SimpleDateFormat is lenient by default, so an out-of-range part such as month 13
              // rolls into the following year instead of failing.
              d = (new SimpleDateFormat("yyyy-MM-dd")).parse(convertme);
            } // try
            catch (ParseException pex) { }
          } // if()
          else if (type.equals("TIME")) {
            if (assumeTime)
              d = new java.util.Date();
          } // else if()
          else if (type.equals("TIMESTAMP")) {
            try {
              d = (new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss")).parse(convertme);
            } // try
            catch (ParseException e) { }
          } // else if()

          // Reformat the date into the database format.
          if (d != null) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            // The parsed date is written back in the same yyyy-MM-dd form inside a DATE('...')
            // literal, so the value goes into the SQL text, not through a parameter.
            convertme = "DATE('" + df.format(d) + "'" + ")";
          } // if()
          else
            convertme = "";
        } // else if()

        else if (type.equals("TIME")) {
          Date d = null;
          // Deal with the source data format.
          if (type.equals("DATE")) {
            // If assume time is on set a default date in case the table requires a timestamp.
            if (assumeTime)
              d = new java.util.Date();
          } // if()

          // Deal with the target date type.
          else if (type.equals("TIME")) {
            try {
              // Example: 13.45.07 parses here and is written below as TIME('13:45:07'); the dots
              // of the source form become colons.
              d = (new SimpleDateFormat("HH.mm.ss")).parse(convertme);
            } // try
            catch (ParseException pex) { }
          } // else if()
          else if (type.equals("TIMESTAMP")) {
            try {
              d = (new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss")).parse(convertme);
            } // try
            catch (ParseException e) { }
          } // else if()

          // The reformat the date/time into the database format.
          if (d != null) {
            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
            convertme = "TIME('" + df.format(d) + "'" + ")";
          } // if()
          else
            convertme = "";
        } // else if()

        else if (type.equals("TIMESTAMP")) {
          Date d = null;
          // Deal with the source data format.
          if (type.equals("DATE")) {
            // If assume time is on set a default date in case the table requires a timestamp.
            if (assumeTime) {
              try {
                d = (new SimpleDateFormat("yyyy-MM-dd")).parse(convertme);
              } // try
              catch (ParseException e) { }
              // Then set the time values to now.
              Calendar c1 = Calendar.getInstance();
              Calendar c2 = Calendar.getInstance();
              c2.setTime(d);
              c2.set(Calendar.HOUR_OF_DAY, c1.get(Calendar.HOUR_OF_DAY));
              c2.set(Calendar.MINUTE, c1.get(Calendar.MINUTE));
              c2.set(Calendar.SECOND, c1.get(Calendar.SECOND));
              c2.set(Calendar.MILLISECOND, c1.get(Calendar.MILLISECOND));
              d = c2.getTime();
            } // if()
          } // if()

          // Deal with the source time format.
          else if (type.equals("TIME")) {
            // If assume time is on set a default date in case the table requires a timestamp.
            if (assumeTime) {
              try {
                d = (new SimpleDateFormat("HH.mm.ss")).parse(convertme);
              } // try
              catch (ParseException e) { }
              // Then set the date to today.
              Calendar c1 = Calendar.getInstance();
              Calendar c2 = Calendar.getInstance();
              c2.setTime(d);
              c2.set(Calendar.MONTH, c1.get(Calendar.MONTH));
              c2.set(Calendar.DAY_OF_MONTH, c1.get(Calendar.DAY_OF_MONTH));
              c2.set(Calendar.YEAR, c1.get(Calendar.YEAR));
              d = c2.getTime();
            } // if()
          } // else if()

          // Deal with the source timestamp format.
          else if (type.equals("TIMESTAMP")) {
            try {
              // Timestamp.valueOf needs a space and colons between the date and time, so the first
              // -HH.mm. group is rewritten: the tail -13.45.07.123456 becomes a space followed by
              // 13:45:07.123456. The earlier -MM- and -dd- parts do not match because a hyphen,
              // not a dot, follows their digits. valueOf keeps the fractional seconds down to
              // nanoseconds.
              d = java.sql.Timestamp.valueOf(convertme.replaceFirst("-(\\d\\d)\\.(\\d\\d)\\.", " $1:$2:"));
            } // try
            catch (IllegalArgumentException e) { }
          } // else if()


          // Then reformat the date/time into the database format.
          if (d != null) {
            // A Timestamp prints as yyyy-mm-dd hh:mm:ss with its fractional seconds; any other
            // Date is wrapped in a Timestamp first, so the literal always has that form.
            convertme = "TIMESTAMP('" + (d instanceof java.sql.Timestamp ? d : new java.sql.Timestamp(d.getTime())) + "'" + ")";
          } // if()
          else
            convertme = "";
        } // else if()
        
        // Deal with LOBs.
        else if (type.equals("BLOB") || type.equals("CLOB")) {
          // LOB columns are never copied: their value is replaced by the NULL keyword whatever the
          // document holds.
          convertme = "NULL";
        } // else if()

        else {
          // Look through the dataType Hashtable for the typeName that matches the type.
          Properties dt = uc.getDataType().get(type);
          // Format based on how it goes into the database SQL statement.
          if (dt != null && dt.get("LITERAL_PREFIX") != null)
            convertme = ((String)dt.get("LITERAL_PREFIX")) + detick((String)dt.get("LITERAL_PREFIX"), convertme) + ((String)dt.get("LITERAL_SUFFIX"));
          else if (convertme.length() > 0) {
            // Values without a literal form are bound as statement parameters.
            param = convertme;
            // A type found with a LITERAL_PREFIX is written into the SQL text as prefix, value and
            // suffix, with the prefix doubled inside the value by detick, so prefix ' turns it's
            // into 'it''s'. Otherwise a non-empty value becomes a ? marker bound later with
            // setString, and an empty one leaves the column out.
            convertme = "?";
          } // else if()
        } // else



        // Append to the insert or update statement.
        if (updateData && (t.get("primarykey") != null && ((String)t.get("primarykey")).equals("YES"))) {
          // Only in update mode with primarykey YES does a column go to the WHERE clause; a null
          // key becomes an IS NULL test because a comparison with = NULL never matches in SQL.
          // Non-key columns, and every column in insert mode, go to the SET or VALUES lists.
          if (v.get("null") != null)
            vals.append((t.get("name")) + " is NULL" + " AND ");
          else {
            vals.append((t.get("name")) + "=" + convertme + " AND ");
            if (param != null)
              valParams.addElement(param);
          } // else
        } // if()
        else {
          // If the string length is zero it leaves the target column in NULL state.
          if (convertme.length() > 0) {
            // In update mode name=value joins the SET list; in insert mode the name and value go
            // into matching positions of the column and VALUES lists, and any ? parameter joins
            // valParams in that same order.
            if (updateData) {
              cols.append((t.get("name")) + "=" + convertme + ", ");
              if (param != null)
                colParams.addElement(param);
            } // if()
            else {
              cols.append((t.get("name")) + ", ");
              vals.append(convertme + ", ");
              if (param != null)
                valParams.addElement(param);
            } // else
          } // if()
        } // else
      } // if()
    } // for()
  } // if()
} // for()

// Generate the SQL statement.
if (updateData) {
  // Remove last comma and space.
  cols.setLength(cols.length() - 2);
  // Remove last and and space
  vals.setLength(vals.length() - 5);

  // The trims above assume the lists are not empty: an UPDATE needs at least one non-empty SET
  // column and one key column, otherwise setLength gets a negative length and throws. Example: key
  // ID and column NAME, neither type with a literal prefix, give UPDATE T SET NAME=? WHERE ID=?,
  // bound NAME first.
  sql.append("UPDATE " + tableName
    + " SET " + cols
    + " WHERE " + vals);
} // if()
else {
  // Remove last comma and space .
  cols.setLength(cols.length() - 2);
  // An INSERT likewise needs at least one column with a non-empty value for these trims to leave a
  // valid list.
  vals.setLength(vals.length() - 2);

  // Example: matched columns ID and NAME, neither type with a literal prefix, give INSERT INTO T
  // (ID, NAME) VALUES (?, ?).
  sql.append("INSERT INTO " + tableName
    + " (" + cols + ") VALUES ("
    + vals + ")");
} // else

if (isDEBUGON)
  System.out.println(sql.toString());








// Execute the SQL.
PreparedStatement pstmt = null;
// Records whether this row's statement, and later its commit, succeeded; with stopOnError a false
// value ends the whole parse.
boolean retval = true;
try {
  pstmt = uc.getCon().prepareStatement(sql.toString());
  // JDBC parameters are numbered from 1; SET values are bound before WHERE or VALUES values
  // because that is the order of their markers in the SQL text.
  int paramIndex = 1;
  for (int k=0; k < colParams.size(); k++)
    pstmt.setString(paramIndex++, (String)colParams.elementAt(k));
  for (int k=0; k < valParams.size(); k++)
    pstmt.setString(paramIndex++, (String)valParams.elementAt(k));
  int rowsaffected = pstmt.executeUpdate();
  // An UPDATE whose WHERE matches no row returns 0; it is neither counted nor recorded as an
  // error.
  if (rowsaffected > 0)
    updateCount++;
  // Closed and set to null on success so the finally block, which closes whatever is still open
  // after a failure, does not close it twice.
  pstmt.close();
  pstmt = null;
} // try
catch (SQLException e) {
  // A failed statement becomes an error message with the row number and the SQL text, and the row
  // is not retried; the parse goes on unless stopOnError is set.
  Properties m = new Properties();
  m.put("type", "1");
  m.put("msg", "SQLException at row " + rowCount + " with message " + e.getMessage() + " SQL=" + sql.toString());
  message.addElement(m);
  retval = false;
} // catch
finally {
  try {
    if (pstmt != null) {
      pstmt.close();
      pstmt = null;
    } // if()
  } // try
  catch (SQLException e) {
    System.out.println("WqmlParser.importData() SQLException=" + e);
  } // catch
} // finally
// The stop comes before the commit check, so with stopOnError the rows since the last commit are
// neither committed nor rolled back here, and endDocument's final commit never runs. parseWQML
// then records the stop as an error message.
if (stopOnError == true && retval == false) {
  throw new SAXException("quick");
} // if()


// Perform commit.
if (rowCount % commitScope == 0) {
  // Commits at every commitScope-th row, whether or not that row's statement succeeded: with the
  // default 50, after rows 50, 100 and 150. commitScope must be positive, because zero makes the
  // remainder above throw ArithmeticException.
  try {
    if (!uc.getCon().getAutoCommit())
      uc.getCon().commit();
    commitCount++;
    retval = true;
  } // try
  catch (SQLException e) {
    // A failed commit is printed, rolled back when autocommit is off, and recorded as an error;
    // retval then reflects the commit result, which is what the stopOnError check below acts on.
    System.out.println("WqmlParser.importData() commit failed SQLException=" + e);
    try {
      if (!uc.getCon().getAutoCommit())
        uc.getCon().rollback();
    } // try
    catch (SQLException sex) {
      System.out.println("WqmlParser.importData() rollback failed SQLException=" + sex);
    } // catch
    Properties m = new Properties();
    m.put("type", "1");
    m.put("msg", "Commit failed at row " + rowCount + ", its updates were rolled back: " + e.getMessage());
    message.addElement(m);
    retval = false;
  } // catch
  if (stopOnError == true && retval == false) {
    throw new SAXException("quick");
  } // if()
} // if()
} // importData()




/**
 * Rewrites a value from the document's fixed forms (yyyy-MM-dd, HH.mm.ss, yyyy-MM-dd-HH.mm.ss or a
 * decimal number) into the locale's display form, using dateTimeFormat as the DateFormat style for
 * date and time alike. A value that fails to parse is returned unchanged after a line on standard
 * output. The column definition must carry a type attribute.
 */
private final String isoReformat(Properties colDef, String value, Locale locale, int dateTimeFormat) {
String retval = value;
String dataT = (String)colDef.get("type");
try {
  if (dataT.equals("DATE")) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    // parse reads only the leading text it needs, so characters after the date are ignored rather
    // than rejected.
    Date d = sdf.parse(value);
    DateFormat df = null;
    // A null locale falls back to the JVM default locale through the factory methods without a
    // locale argument.
    if (locale == null)
      df = DateFormat.getDateInstance(dateTimeFormat);
    else
      df = DateFormat.getDateInstance(dateTimeFormat, locale);
    return df.format(d);
  } // if()
  if (dataT.equals("TIME")) {
    SimpleDateFormat sdf = new SimpleDateFormat("HH.mm.ss");
    Date d = sdf.parse(value);
    DateFormat df = null;
    if (locale == null)
      df = DateFormat.getTimeInstance(dateTimeFormat);
    else
      df = DateFormat.getTimeInstance(dateTimeFormat, locale);
    return df.format(d);
  } // if()
  if (dataT.equals("TIMESTAMP")) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
    Date d = sdf.parse(value);
    DateFormat df = null;
    if (locale == null)
      df = DateFormat.getDateTimeInstance(dateTimeFormat, dateTimeFormat);
    else
      df = DateFormat.getDateTimeInstance(dateTimeFormat, dateTimeFormat, locale);
    return df.format(d);
  } // if()
  // Only these type names are reformatted as numbers; character and any other types fall through
  // and come back unchanged.
  if (dataT.equals("INTEGER") || dataT.equals("SMALLINT") || dataT.equals("BIGINT") || dataT.equals("REAL") || dataT.equals("FLOAT") 
      || dataT.equals("DOUBLE") || dataT.equals("DECIMAL") || dataT.equals("NUMERIC")) {
    NumberFormat nf = null;
    if (locale == null)
      nf = NumberFormat.getInstance();
    else
      nf = NumberFormat.getInstance(locale);
    // The value goes through a double and NumberFormat's defaults: grouping separators and at most
    // three fraction digits. Example with Locale.US: 1234.5 gives 1,234.5 and 3.14159 gives 3.142.
    return nf.format(new Double(value).doubleValue());
  } // if()
} // try
catch (ParseException pex) {
  System.out.println("ParseException " + dataT + " " + pex.getMessage());
} // catch()
catch (NumberFormatException nex) {
  System.out.println("NumberFormatException: " + dataT + " " + nex.getMessage());
} // catch

return retval;
} // isoReformat()




/**
This method writes data to the PrintWriter, StringBuffer or FileWriter set for the output.
*/
private final void output(String value) {
// Call the correct output interface. If the PrintWriter is set use that. Else if the StringBuffer is set use that. Else use the FileWriter.
if (outPw != null)
  outPw.print(value);
else if (outSb != null)
  outSb.append(value);
else {
  // The FileWriter is used only when both other sinks are null; a write failure is recorded as an
  // error message and that text is lost, while the parse carries on.
  try {
    outFw.write(value);
  } // try
  catch (IOException e) {
    Properties p = new Properties();
    p.put("type", "1");
    p.put("msg", "output: IOException: " + e.getMessage());
    message.addElement(p);
  } // catch
} // else
} // output()




/**
Use this method to parse a file. The result will be returned in a StringBuffer.
@param file is a java.io.File object which is an actual XML WQML result set.
@return The StringBuffer holding the generated output. Errors are recorded in the message Vector.
*/
public final StringBuffer parse(File file) {
// Setup the output buffering.
outSb = new StringBuffer(10000);
outPw = null;
outFw = null;

// Parse the file.
try {
  // Parse the file.
  InputSource input = new InputSource(new BufferedReader(
    new InputStreamReader(new FileInputStream(file), "UTF-8")));
  // The system id becomes xmlDataSrc in parseWQML, the data source an XSL browse page points at;
  // only the file name is kept, not its directory.
  input.setSystemId(file.getName());
  // Parse the WQML InputSource.
  parseWQML(input);
} // try
catch (FileNotFoundException fex) {
  // This error and the encoding error below arise before parseWQML runs, so they are appended to
  // the message Vector left by the previous parse or by construction rather than to a fresh one.
  Properties m = new Properties();
  m.put("type", "1");
  m.put("msg", "parse: FileNotFoundException: " + fex.getMessage());
  message.addElement(m);
} // catch()

catch (UnsupportedEncodingException uex) {
  Properties m = new Properties();
  m.put("type", "1");
  m.put("msg", "parse: UnsupportedEncodingException: " + uex.getMessage());
  message.addElement(m);
} // catch

// Return the output which was just generated.
return outSb;
} // parse()




/**
Use this method to parse a file. The result will be returned in the FileWriter out java.io.FileWriter object.
*/
public final void parse(File file, FileWriter out) {
// Setup the output buffering.
outPw = null;
outSb = null;
outFw = out;

// Parse the file.
try {
  // Parse the file.
  InputSource input = new InputSource(new BufferedReader(
    new InputStreamReader(new FileInputStream(file), "UTF-8")));
  // As in parse(File), only the file name becomes the system id and thus xmlDataSrc.
  input.setSystemId(file.getName());
  // Parse the WQML InputSource.
  parseWQML(input);
} // try
catch (FileNotFoundException fex) {
  // As in parse(File), this error lands in the message Vector that existed before this call.
  Properties m = new Properties();
  m.put("type", "1");
  m.put("msg", "parse: FileNotFoundException: " + fex.getMessage());
  message.addElement(m);
} // catch()

catch (UnsupportedEncodingException uex) {
  Properties m = new Properties();
  m.put("type", "1");
  m.put("msg", "parse: UnsupportedEncodingException: " + uex.getMessage());
  message.addElement(m);
} // catch
} // parse()




/**
Use this method to parse a file. The result will be returned in the PrintWriter out java.io.PrintWriter object.
*/
public final void parse(File file, PrintWriter out) {
// Setup the output buffering.
outPw = out;
// Output goes straight to the caller's PrintWriter; a PrintWriter does not throw on write errors,
// so none are recorded as messages.
outSb = null;
outFw = null;

// Parse the file.
try {
  // Parse the file.
  InputSource input = new InputSource(new BufferedReader(
    new InputStreamReader(new FileInputStream(file), "UTF-8")));
  input.setSystemId(file.getName());
  // Parse the WQML InputSource.
  parseWQML(input);
} // try
catch (FileNotFoundException fex) {
  Properties m = new Properties();
  m.put("type", "1");
  m.put("msg", "parse: FileNotFoundException: " + fex.getMessage());
  message.addElement(m);
} // catch()

catch (UnsupportedEncodingException uex) {
  Properties m = new Properties();
  m.put("type", "1");
  m.put("msg", "parse: UnsupportedEncodingException: " + uex.getMessage());
  message.addElement(m);
} // catch
} // parse()




/**
Use this method to parse an XML String containing a rowset.
The result will be returned in a StringBuffer.
@param strWQML the XML WQML result set as a String.
@return The StringBuffer holding the generated output.
*/
public final StringBuffer parse(String strWQML) {
// Setup the output buffering.
outSb = new StringBuffer(10000);
// A String source has no system id, so xmlDataSrc is empty and an XSL browse page written from it
// points at an empty src.
outPw = null;
outFw = null;

// Parse the String object.
StringReader strReader = new StringReader(strWQML);
InputSource input = new InputSource(strReader);
// Parse the WQML InputSource.
parseWQML(input);

// Return the output which was just generated.
return outSb;
} // parse()




/**
Use this method to parse an XML strWQML String containing a rowset.
The result will be generated into the object FileWriter out.
*/
public final void parse(String strWQML, FileWriter out) {
// Setup the output buffering.
outPw = null;
outSb = null;
outFw = out;

// Parse the String object.
StringReader strReader = new StringReader(strWQML);
InputSource input = new InputSource(strReader);
// Parse the WQML InputSource.
parseWQML(input);
} // parse()




/**
Use this method to parse an XML strWQML String containing a rowset.
The result will be generated into the object PrintWriter out.
*/
public final void parse(String strWQML, PrintWriter out) {
// Setup the output buffering.
outPw = out;
outSb = null;
outFw = null;

// Parse the String object.
StringReader strReader = new StringReader(strWQML);
InputSource input = new InputSource(strReader);
// Parse the WQML InputSource.
parseWQML(input);
} // parse()




/**
Use this method to parse an XML InputSource object containing a rowset.
The result will be returned in a StringBuffer.
*/
public final StringBuffer parse(InputSource input) {
// Setup the output buffering.
outSb = new StringBuffer(10000);
// The InputSource's own system id, if it has one, becomes xmlDataSrc.
outPw = null;
outFw = null;

// Parse the WQML InputSource.
parseWQML(input);

// Return the output which was just generated.
return outSb;
} // parse()




/**
Use this method to parse an XML InputSource object containing a rowset.
The result will be generated into the object FileWriter out.
@param input an XML WQML result set input source.
*/
public final void parse(InputSource input, FileWriter out) {
// Setup the output buffering.
outPw = null;
outSb = null;
outFw = out;

// Parse the WQML InputSource.
parseWQML(input);
} // parse()




/**
Use this method to parse an XML InputSource object containing a rowset.
The result will be generated into the object PrintWriter out.
@param input an XML WQML result set input source.
*/
public final void parse(InputSource input, PrintWriter out) {
// Setup the output buffering.
outPw = out;
outSb = null;
outFw = null;

// Parse the WQML InputSource.
parseWQML(input);
} // parse()




// The parse method gets called by other method signatures handling the source and destination cases.
// If outPw is not null then use as the destination. Else if outSb is not null then use that
// as the destination. Else use outFw.
private final void parseWQML(InputSource input) {
// Add a new message vector to hold all the messages.
message = new Vector();
// Start the counts and the column definitions anew for this document.
colDef = new Vector();
// Counters and column data start over for each document, so one instance can parse several
// documents in turn; the options set through the setters are kept.
rowData = new Vector();
colCount = 0;
rowCount = 0;
xmlLevel = 0;
xmlHasColDef = false;
commitCount = 0;
updateCount = 0;
// Read only by xslBrowse, which writes it as the src of the xml element its page binds to.
xmlDataSrc = input.getSystemId() == null ? "" : input.getSystemId();

try {
  SAXParserFactory spf = SAXParserFactory.newInstance();
  // Keep external entities and DTDs from being loaded.
  try {
    // The features are set one after another; if one is rejected, the rest of this block is
    // skipped and the parser keeps its own defaults for them.
    spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
  } // try
  catch (ParserConfigurationException | SAXException fex) { }
  SAXParser sp = spf.newSAXParser();
  // getParser returns the SAX 1 Parser, which accepts a DocumentHandler; that is why the callbacks
  // here take element names and an AttributeList.
  Parser parser = sp.getParser();

  parser.setDocumentHandler(this);
  // Runs synchronously: every callback, including importData for each row, happens inside this
  // call, and parseWQML returns only when the parse ends or stops.
  parser.parse(input);
} // try
catch (ParserConfigurationException pcex){
  Properties p = new Properties();
  p.put("type", "1");
  p.put("msg", "parseWQML: ParserConfigurationException: " + pcex.getMessage());
  message.addElement(p);
} // catch
catch (SAXParseException err) {
  // Caught before SAXException because it is a subclass of it. Malformed XML ends the parse with
  // an error message, and any output already written stays in the sink.
  Properties p = new Properties();
  p.put("type", "1");
  p.put("msg", "parseWQML: SAXParseException - " + err.getMessage());
  message.addElement(p);
} // catch
catch (SAXException e) {
  // Ignore if quickParse is true or the output is XSL because this is expected.
  if (quickParse == false && outputFormat != OUTPUT_XSL) {
    // Any other SAXException, including the stop thrown by importData under stopOnError, is
    // recorded as an error message.
    Properties p = new Properties();
    p.put("type", "1");
    p.put("msg", "parseWQML: SAXException - " + e.getMessage());
    message.addElement(p);
  } // if()
} // catch
catch (IOException ie) {
  Properties p = new Properties();
  p.put("type", "1");
  p.put("msg", "parseWQML: IOException: " + ie.getMessage());
  message.addElement(p);
} // catch
}// parseWQML()




/**
 * Processing instructions, such as a stylesheet instruction in the input, are logged when
 * debugging and otherwise ignored.
 */
public final void processingInstruction(String target, String data){
if (isDEBUGON)
  System.out.println("processingInstruction target="+ target + " data=" + data);
} // processingInstruction()




/**
This method sets the assumption to use the current time for DATE to TIMESTAMP columns. */
public void setAssumeTime(boolean newAssumeTime) {
  assumeTime = newAssumeTime;
} // setAssumeTime()




/**
This method sets the integer of number of updates or inserts before a commit.
*/
public void setCommitScope(int newCommitScope) {
  // Must be at least 1: importData commits whenever rowCount % commitScope is 0, so 1 commits
  // after every row.
  commitScope = newCommitScope;
} // setCommitScope()




/**
This method sets the variable to control if all values are delimited (true) or only if the field contains a delimiter string (false). */
public void setDelimitAlways(boolean newDelimitAlways) {
  delimitAlways = newDelimitAlways;
} // setDelimitAlways()




/**
This method sets the string which separates the data elements.
Examples: "," comma, "\t" tab, "|" vertical bar */
public void setDelimitField(String newDelimitField) {
  // Also decides delimiting: with delimitAlways false, only values containing this string are
  // wrapped in delimitValue.
  delimitField = newDelimitField;
} // setDelimitField()




/**
This method sets the delimiting string place on each side of each value.
Examples: comma-delimited: "\"" one quote, tab-delimited: "'" one quote, "|" vertical bar */
public void setDelimitValue(String newDelimitValue) {
  // Doubling inside values compares one character at a time, so a multi-character delimitValue
  // wraps values but is not doubled within them.
  delimitValue = newDelimitValue;
} // setDelimitValue()




/**
 * The locator is only printed; no line or column positions are kept for the messages.
 */
public final void setDocumentLocator(Locator locator) {
if (isDEBUGON)
  System.out.println("setDocumentLocator=" + locator.toString());
} // setDocumentLocator()




/**
Set the background color for HTML output. Valid values are description or RGB.
Examples are: "White", "#FFFFFF", or "Black", "#000000".  Empty string is no specified value. */
public void setHtmlBgColor(String newHtmlBgColor) {
  htmlBgColor = newHtmlBgColor;
} // setHtmlBgColor()




/**
Set the character font color for HTML output. Valid values are description or RGB.
Examples are: "White", "#FFFFFF", or "Black", "#000000".  Empty string is no specified value. */
public void setHtmlFontColor(String newHtmlFontColor) {
  htmlFontColor = newHtmlFontColor;
} // setHtmlFontColor()




/**
Set the character font face to use in the HTML output.
Examples are: "Times New Roman", "Arial", "Verdana". Empty string is no specified value.
If you specify a font which is not available on the client the page will default to the client's setting. */
public void setHtmlFontFace(String newHtmlFontFace) {
  htmlFontFace = newHtmlFontFace;
} // setHtmlFontFace()




/**
Set the character font size to use in the HTML output. Valid values are an integer from 1 to 7.
Empty string is no specified value. */
public void setHtmlFontSize(String newHtmlFontSize) {
  htmlFontSize = newHtmlFontSize;
} // setHtmlFontSize()




/**
Set the row color for HTML output. Valid values are description or RGB.
Examples are: "White", "#FFFFFF", or "Black", "#000000".  Empty string is no specified value.
If both htmlRowColor1 and htmlRowColor2 have values then the row colors alternate. */
public void setHtmlRowColor1(String newHtmlRowColor1) {
  htmlRowColor1 = newHtmlRowColor1;
} // setHtmlRowColor1()




/**
Set the alternate row color for HTML output. Valid values are description or RGB.
Examples are: "White", "#FFFFFF", or "Black", "#000000".  Empty string is no specified value.
If both htmlRowColor1 and htmlRowColor2 have values then the row colors alternate. */
public void setHtmlRowColor2(String newHtmlRowColor2) {
  htmlRowColor2 = newHtmlRowColor2;
} // setHtmlRowColor2()




/**
Set the text color for HTML output. Valid values are description or RGB.
Examples are: "White", "#FFFFFF", or "Black", "#000000".  Empty string is no specified value. */
public void setHtmlTextColor(String newHtmlTextColor) {
  htmlTextColor = newHtmlTextColor;
} // setHtmlTextColor()




/**
Set the title to use in the HTML output. The default is an empty string. */
public void setHtmlTitle(String newHtmlTitle) {
  htmlTitle = newHtmlTitle;
} // setHtmlTitle()




/**
This method sets the boolean to include column headings in the output. The default is true. */
public void setIncludeColumnHeadings(boolean newIncludeColumnHeadings) {
  includeColumnHeadings = newIncludeColumnHeadings;
} // setIncludeColumnHeadings()




/**
This method sets the boolean to include row numbers in the output. The default is true. */
public void setIncludeRowNumbers(boolean newIncludeRowNumbers) {
  includeRowNumbers = newIncludeRowNumbers;
} // setIncludeRowNumbers()




/**
This method sets the java.util.Locale to use. The default is Locale.getDefault(). */
public void setLocale(Locale newLocale) {
  // A null locale is accepted; isoReformat then uses the JVM default locale.
  locale = newLocale;
} // setLocale()




/**
This method sets the date/time format to use. The default is DateFormat.SHORT. */
public void setLocaleDateTimeFormat(int newLocaleDateTimeFormat) {
  // Must be a DateFormat style constant (SHORT, MEDIUM, LONG, FULL or DEFAULT); isoReformat passes
  // it to the DateFormat factory methods, which reject other values with IllegalArgumentException.
  localeDateTimeFormat = newLocaleDateTimeFormat;
} // setLocaleDateTimeFormat()




/**
This method sets localeReformat when generating the output. The default is false. */
public void setLocaleReformat(boolean newLocaleReformat) {
  localeReformat = newLocaleReformat;
} // setLocaleReformat()




/**
This method sets the null indicator when generating the output. The default is "null". */
public void setNullValue(String newNullValue) {
  // Also sets a minimum column width in formatted text, since textHeader widens each column to at
  // least this length.
  nullValue = newNullValue;
} // setNullValue()




/**
This method sets the outputFormat when generating the output. The default is OUTPUT_HTML. */
public void setOutputFormat(int newOutputFormat) {
  // Takes one of the OUTPUT_ constants; an unknown value writes nothing at any step but still
  // fills colDef, rowCount and the messages.
  outputFormat = newOutputFormat;
} // setOutputFormat()




/**
This method sets the quickParse when parsing. If true then the parser will stop after the assembly of the fields. */
public void setQuickParse(boolean newQuickParse) {
  // The stop comes when COLDEF ends, or after the first row when the document has no COLDEF, and
  // it is not recorded as an error.
  quickParse = newQuickParse;
} // setQuickParse()




/**
This method sets stopOnError when importing. If true then the parser will stop if an error is generated during importing. */
public void setStopOnError(boolean newStopOnError) {
  // Covers failed statements and failed periodic commits in importData; the stop also skips the
  // final commit in endDocument.
  stopOnError = newStopOnError;
} // setStopOnError()




/**
This method sets the vector of Properties describing the import table columns. */
public void setTableColDef(Vector newTableColDef) {
  // Each entry is read for colmatch (the colDef name supplying the value), name (the target column
  // written into the SQL) and primarykey (YES puts the column in the WHERE clause in update mode);
  // entries without colmatch are skipped.
  tableColDef = newTableColDef;
} // setTableColDef()




/**
This method sets the table name used when importing data. */
public void setTableName(String newTableName) {
  // Written into the SQL text exactly as given, so it must already be in the form the database
  // expects, such as owner.table.
  tableName = newTableName;
} // setTableName()




/**
This method sets the textFormatted variable when generating the output. The default is true. */
public void setTextFormatted(boolean newTextFormatted) {
  // With false, textHeader writes only the heading line, with no dashed underline, and no margins
  // are written anywhere, so columns are padded to width but not separated.
  textFormatted = newTextFormatted;
} // setTextFormatted()




/**
This method sets the trimFields flag. It is stored but not applied by this parser. */
public void setTrimFields(boolean newTrimFields) {
  trimFields = newTrimFields;
} // setTrimFields()




/**
This method sets the updateCount when parsing file data and importing.
The updateCount should be set back to zero at the start of the import. */
public void setUpdateCount(int newUpdateCount) {
  // parseWQML sets updateCount to zero at the start of every parse, so a value set here is
  // replaced before any import runs.
  updateCount = newUpdateCount;
} // setUpdateCount()




/**
This method sets the updateData variable. If true then use SQL Update instead of SQL Insert. */
public void setUpdateData(boolean newUpdateData) {
  // In update mode every tableColDef entry with primarykey YES goes into the WHERE clause; each
  // row then needs at least one such key and one other non-empty column to form a statement.
  updateData = newUpdateData;
} // setUpdateData()




/**
This method sets the uc com.ibm.db2.WebQueryTool.UserConnection which MUST be set for OUTPUT_DB2. */
public void setUserConnection(UserConnection newConnection) {
  // importData and endDocument call getCon() on it for every statement and commit, so it must be
  // set before parsing with OUTPUT_DB2.
  uc = newConnection;
} // setUserConnection()




/**
This method sets the encoding for the XML and XSL outputs. Examples include "UTF-8", "ISO-8859-1". */
public void setXmlEncoding (String newXmlEncoding) {
  // Only written into the declaration; it does not change the encoding the chosen output sink
  // writes with.
  xmlEncoding = newXmlEncoding;
} // setXmlEncoding()




/**
This method sets the version for the XML and XSL outputs. The default is "1.0". */
public void setXmlVersion (String newXmlVersion) {
  xmlVersion = newXmlVersion;
} // setXmlVersion()




/**
This method sets the path string for the XSL style sheet. */
public void setXmlXslPath (String newXmlXslPath) {
  // Read by xmlHeader only; an empty string leaves out the stylesheet processing instruction.
  xmlXslPath = newXmlXslPath;
} // setXmlXslPath()




/**
This method sets the vector of Properties defining the XSL style output. */
public void setXslColDef(Vector newXslColDef) {
  // Entries pair with colDef by position and the Vector needs at least as many entries as colDef.
  // Each entry can hold include (any value shows the column), order (an Integer, 1-based display
  // position), name, filter, sort (a or d) and group; included entries need order, filter and
  // sort.
  xslColDef = newXslColDef;
} // setXslColDef()




/**
This method sets the integer indicating the XSL style output. (0=Table, 1=List, 2=Browse) */
public void setXslType(int newXslType) {
  xslType = newXslType;
} // setXslType()




/**
 * Only HTML output has text to write before the column definitions; every other format writes its
 * start once COLDEF closes.
 */
public final void startDocument() {
if (isDEBUGON)
  System.out.println("startDocument()");
switch (outputFormat) {
  case OUTPUT_HTML:
    htmlBegin();
    break;
} // switch()
} // startDocument()



public final void startElement(String name, AttributeList atts) throws SAXException {
if (isDEBUGON) {
  // Logs each attribute twice: as received, and again after re-decoding its platform-default bytes
  // with the named charsets.
  String l = new String();
  l = "startElement( " + name + ", ";
  for (int i=0; atts != null && i < atts.getLength(); i++) {
    l = l + atts.getName(i) + "=" + atts.getValue(i) + ",";
    try {
      l = l + new String(atts.getName(i).getBytes(), "8859_1") + "=" + new String(atts.getValue(i).getBytes(), "UTF-8") + ",";
    } // try
    catch (UnsupportedEncodingException e) { }
  } // for()
  l = l + ")";
  System.out.println(l);
} // if()

// Every element start, at any level, discards the text gathered so far, so only text inside the
// innermost element reaches endElement.
xmlInsideElement = true;
xmlCurrentData = new StringBuffer();
xmlLevel++;
// The root element's name is never checked, so any root is accepted.
if (xmlLevel == 1) {
  xmlCurrentElement = "";
} // if()
else if (xmlLevel == 2) {
  // Any level-2 name other than COLDEF, SQL or MESSAGE is taken as a row, so row elements may
  // carry any name.
  if (name.equals("COLDEF") || name.equals("SQL") || name.equals("MESSAGE")) {
    if (name.equals("COLDEF"))
      this.xmlHasColDef = true;
    xmlCurrentElement = name;
  } // if()
  else {
    xmlCurrentElement = "ROW";
    xmlCol = 0;
  } // else
} // else if()
else if (xmlLevel == 3) {
  // Inside COLDEF each child element is one column: its element name becomes "name" and its
  // attributes are copied in document order into that column's Properties.
  if (xmlCurrentElement.equals("COLDEF")) {
    Properties cd = new Properties();
    if (name != null)
      cd.put("name", name);
    for (int i=0; atts != null && i < atts.getLength(); i++) {
      // Numeric attributes are stored as Integer, defaulting to 10 when not a number.
      String attrName = atts.getName(i);
      // Example: displaysize="12" is stored as Integer 12 and displaysize="wide" as Integer 10;
      // the text output methods cast displaysize to Integer, so it must not be left a String.
      if (attrName.equals("order") || attrName.equals("precision") ||
          attrName.equals("displaysize") || attrName.equals("scale")) {
        try {
          cd.put(attrName, new Integer(atts.getValue(i)));
        } // try
        catch (Exception ex) {
          cd.put(attrName, new Integer(10));
        } // catch
      } // if()
      else
        cd.put(attrName, atts.getValue(i));
    } // for()
    // colCount and colDef grow together, so colCount equals colDef.size() once parsing is done.
    this.colCount++;
    colDef.addElement(cd);
  } // if()
  else {
    // Inside a row any attribute named null marks the column null whatever its value, so null="0"
    // still counts. The flag is reset at each column start and read when that column ends.
    this.xmlIsNull = false;
    for (int i=0; atts != null && i < atts.getLength(); i++) {
      if (atts.getName(i).equals("null"))
        this.xmlIsNull = true;
    } // for()
  } // else
} // else if()
} // startElement()




/**
 * Pads str with trailing spaces up to length and never shortens it: stringPad("42", 6) gives 42
 * followed by four spaces, and a nine-character str with length 6 comes back unchanged.
 */
private final String stringPad(String str, int length) {
StringBuffer retval = new StringBuffer(length);
retval.append(str);
for (int i=0; i < length - str.length(); i++) {
  retval.append(" ");
} // for
return retval.toString();
} // stringPad()




/**
 * Concatenates str length times: with "-" and 4 it gives ----, and a length of 0 or less gives an
 * empty string.
 */
private final String stringRepeat(String str, int length) {
StringBuffer retval = new StringBuffer(length);
for (int i=0; i < length; i++) {
  retval.append(str);
} // for
return retval.toString();
} // stringRepeat()




/**
 * Writes one row with each value left-aligned and padded to its column's displaysize, after an
 * optional margin and a six-wide row number. Widths grow only when textHeader has run, that is
 * when includeColumnHeadings is true; longer values are not cut, so they push later columns to the
 * right.
 */
private final void textData() {
Properties c = null;
Properties d = null;
String v = null;

// Add the data values.
if (textFormatted)
  output(margin);
if (includeRowNumbers) {
  output(stringPad((rowCount + ""), 6));
  if (textFormatted)
    output(margin);
} // if

for (int i=0; i < rowData.size(); i++) {
  d = (Properties)rowData.elementAt(i);
  // Each colDef entry must hold displaysize as an Integer; a missing attribute makes the unboxing
  // below throw.
  c = (Properties)colDef.elementAt(i);

  if (d.get("null") == null) {

    // Reformat the data.
    if (localeReformat)
      v = stringPad(isoReformat(c, (String)d.get("value"), locale, localeDateTimeFormat), ((Integer)c.get("displaysize")).intValue());
    else
      v = stringPad((String)d.get("value"), ((Integer)c.get("displaysize")).intValue());
  } // if()
  else {
    v = stringPad(nullValue, ((Integer)c.get("displaysize")).intValue());
  } // else

  // Print the data.
  this.output(v);
  if (textFormatted)
    output(margin);
} // for()
output(newln);
} // textData()




/**
 * Writes one delimited line per row: the row number first when includeRowNumbers is set, then
 * every column in order with delimitField between values and none after the last. Null values
 * write nullValue, delimited like any other text.
 */
private final void textDelimData() {
Properties c = null;
Properties d = null;
String v = null;

// Add the data values.
if (includeRowNumbers) {
  v = delimitedValue(delimitAlways, delimitField, delimitValue, rowCount + "").toString();
  output(v);
  output(delimitField);
} // if

for (int i=0; i < rowData.size(); i++) {
  d = (Properties)rowData.elementAt(i);
  c = (Properties)colDef.elementAt(i);

  if (d.get("null") == null) {

    // Reformat the data.
    if (localeReformat)
      v = delimitedValue(delimitAlways, delimitField, delimitValue, isoReformat(c, (String)d.get("value"), locale, localeDateTimeFormat)).toString();
    else
      v = delimitedValue(delimitAlways, delimitField, delimitValue, (String)d.get("value")).toString();
  } // if()
  else {
    v = delimitedValue(delimitAlways, delimitField, delimitValue, nullValue).toString();
  } // else

  // Print the data.
  this.output(v);
  // The separator test uses the size of colDef, so it relies on the row having as many columns as
  // colDef.
  if (i < colDef.size() - 1)
    output(delimitField);
} // for()
output(newln);
} // textDelimData()




/**
 * Writes the heading line in the same layout as textDelimData, so headings and values line up,
 * with a Row heading first when row numbers are on.
 */
private final void textDelimHeader() {
if (includeColumnHeadings) {
  Properties p = null;
  String c = null;
  // Add the column heading for the row count.
  if (includeRowNumbers) {
    c = delimitedValue(delimitAlways, delimitField, delimitValue, "Row").toString();
    output(c);
    output(delimitField);
  } // if()

  for (int i=0; i < colDef.size(); i++) {
    p = (Properties)colDef.elementAt(i);
    // For OUTPUT_EXCEL a first heading of exactly ID is written as " ID" with a leading space; the
    // new name is stored in colDef, so getColDef shows it afterwards. It applies to the first
    // colDef heading even when a Row heading comes before it.
    if (i == 0 && ((String)p.get("name")).equals("ID") && this.outputFormat == OUTPUT_EXCEL)
      p.put("name", " ID");
    c = delimitedValue(delimitAlways, delimitField, delimitValue, (String)p.get("name")).toString();

    output(c);
    if (i < colDef.size() - 1)
      output(delimitField);
  } // for
  output(newln);
} // if
} // textDelimHeader()




/**
 * Writes the heading line and, with textFormatted, a dashed underline of the same widths. It also
 * widens each colDef displaysize to at least the heading length and the nullValue length, widths
 * textData then uses, so it must run before the rows. Example: heading CUSTOMER_NAME, 13
 * characters, with displaysize 10 is widened to 13.
 */
private final void textHeader() {
if (includeColumnHeadings) {
  Properties p = null;
  String c = null;

    if (textFormatted) {
      output(newln);
      output(margin);
    } // if
    // Add the column heading for the row count.
    if (includeRowNumbers) {
      output(stringPad("Row", 6));
      if (textFormatted)
        output(margin);
    } // if

    for (int i=0; i < colDef.size(); i++) {
      p = (Properties)colDef.elementAt(i);

      // Check for the correct length of the column widths.
      if (((String)p.get("name")).length() > ((Integer)p.get("displaysize")).intValue())
        p.put("displaysize", new Integer(((String)p.get("name")).length()));
      if (nullValue.length() > ((Integer)p.get("displaysize")).intValue())
        p.put("displaysize", new Integer(nullValue.length()));

      output(stringPad((String)p.get("name"), ((Integer)p.get("displaysize"))));
      if (i < colDef.size() - 1 && textFormatted)
        output(margin);
    } // for
    output(newln);
    if (textFormatted) {
      // print under the column names.
      output(margin);
      // Add the column heading for the row count.
      if (includeRowNumbers) {
        // Six dashes match the six-wide Row heading and row numbers; the column dashes below use
        // the widths just stored, so the underline matches the padded headings.
        output(stringRepeat("-", 6));
        if (textFormatted)
          output(margin);
      } // if
      for (int i=0; i < colDef.size(); i++) {
        p = (Properties)colDef.elementAt(i);
        output(stringRepeat("-", ((Integer)p.get("displaysize"))));

        if (i < colDef.size() - 1)
          output(margin);
      } // for
      output(newln);
    } // if
} // if
} // textHeader()




/**
 * Makes column names usable in the generated XML and XSL by turning every space and slash into an
 * underscore and keeping all other characters: ORDER DATE becomes ORDER_DATE and A/B becomes A_B.
 */
public final static String xmlColName(String str) {
int pos = 0;

StringBuffer retval = new StringBuffer(str.length());

// Replace blanks and slashes in the name with underscores.
char thisChar = ' ';
for (int i=0; i < str.length(); i++) {
  thisChar = str.charAt(i);
  if (thisChar != ' ' && thisChar != '/')
    retval.append(thisChar);
  else
    retval.append("_");
} // for
return retval.toString();
} // xmlColName()




/**
 * Writes one ROW element numbered with rowCount and one COL element per column, named through
 * xmlColName; a null column gets null="1" and nullValue as its text, the same marking startElement
 * reads back when such output is parsed again.
 */
private final void xmlData() {
Properties c = null;
Properties d = null;

output("\t<ROW num=\"" + rowCount + "\"" + ">" + "\n");

// Loop through each object attribute.
for (int col = 0; col < rowData.size(); col++) {

  d = (Properties)this.rowData.elementAt(col);
  c = (Properties)colDef.elementAt(col);

  // Output the object attribute.
  if (d.get("null") == null) {
    output("\t\t<COL name=\"" + xmlColName((String)c.get("name")) + "\">");
    if (localeReformat)
      output(xmlDereference(isoReformat(c, (String)d.get("value"), locale, localeDateTimeFormat)));
    else
      output(xmlDereference((String)d.get("value")));
    output("</COL>\n");
  } // if()
  else {
    output("\t\t<COL name=\"" + xmlColName((String)c.get("name")) + "\" null=\"1\">");
    output(xmlDereference(nullValue));
    output("</COL>\n");
  } // else
} // for()

output("\t</ROW>\n");
} // xmlData()




/**
 * Escapes the five XML special characters. Example: a&b<"c" becomes a&amp;b&lt;&quot;c&quot;.
 */
public final static String xmlDereference(String str) {
int spos = 0;
String retval = new String(str);
// Replace the characters which are not allowed in XML text.
char thisChar = ' ';
boolean searching = true;
// Replace ampersand before the others because its replacement contains an ampersand to avoid replacing a second time.
// Replace each occurance of the ampersand character.
while (searching) {
  int pos;
  // spos moves past each replaced ampersand, so the & of an inserted &amp; is never found again
  // and the loop ends.
  if ((pos = retval.indexOf("&", spos)) != -1) {
    retval = retval.substring(0, pos) + "&amp;" + retval.substring(pos+1, retval.length());
    spos = pos+1; // Start the next search at the next character.
  } // if
  else
    searching = false;
} // while

searching = true;
while (searching) {
  int pos;
  // Each pass replaces only the first remaining occurrence of one character, checked in the order
  // <, >, ', "; no replacement contains any of them, so the loop ends once all are gone, taking
  // one pass per occurrence.
  if ((pos = retval.indexOf("<")) != -1)
    retval = retval.substring(0, pos) + "&lt;" + retval.substring(pos+1, retval.length());
  else if ((pos = retval.indexOf(">")) != -1)
    retval = retval.substring(0, pos) + "&gt;" + retval.substring(pos+1, retval.length());
  else if ((pos = retval.indexOf("'")) != -1)
    retval = retval.substring(0, pos) + "&apos;" + retval.substring(pos+1, retval.length());
  else if ((pos = retval.indexOf("\"")) != -1)
    retval = retval.substring(0, pos) + "&quot;" + retval.substring(pos+1, retval.length());
  else
    searching = false;
} // while
return retval.toString();
} // xmlDereference()




/**
 * Closes the RESULTS root opened by xmlHeader; only endDocument calls it, so an early stop leaves
 * the root open.
 */
private final void xmlEnd() {
output("</RESULTS>\n");
} // xmlEnd()




/**
 * Writes the XML declaration, an optional stylesheet instruction and the RESULTS start tag once
 * COLDEF ends. An empty xmlVersion falls back to 1.0, and an empty xmlEncoding leaves the encoding
 * attribute out.
 */
private final void xmlHeader() {
Properties p = null;
String c = null;

String encoding = " encoding=\"" + xmlEncoding + "\"";
if (xmlEncoding.equals(""))
  encoding = "";
String version = " version=\"1.0\"";
if (!xmlVersion.equals(""))
  version = " version=\"" + xmlVersion + "\"";
output("<?xml " + version + encoding + " standalone=" + "\"" + "yes" + "\"" + "?>" + "\n" + "\n");
if (!xmlXslPath.equals(""))
  output("\n<?xml-stylesheet type=\"text/xsl\" href=\"" + xmlXslPath + "\"" + " ?>" + "\n" + "\n");
output("<RESULTS>\n");
} // xmlHeader()




/**
 * Writes an HTML page, not a stylesheet, that shows one record at a time: an xml element with id
 * xmldso points at xmlDataSrc, each included column is a span bound to it through datafld, and the
 * generated home, end, next and prev script functions move xmldso.recordset and copy its
 * AbsolutePosition into the row field.
 */
private final void xslBrowse() {
Properties p = null;
String c = null;

output("<html>\n");
output("<head>\n");
output("<script language=\"JavaScript\">\n");

// Home
output("function home()\n");
output("{\n");
output("\txmldso.recordset.moveFirst();\n");
if (includeRowNumbers)
  output("\tdocument.forms[0].row.value = xmldso.recordset.AbsolutePosition;\n");
output("}\n");

// End
output("function end()\n");
output("{\n");
output("\txmldso.recordset.moveLast();\n");
if (includeRowNumbers)
  output("\tdocument.forms[0].row.value = xmldso.recordset.AbsolutePosition;\n");
output("}\n");

// Next
output("function next()\n");
output("{\n");
// next and prev check the position first and show an alert at either end instead of moving past
// it.
output("\tif (xmldso.recordset.AbsolutePosition < xmldso.recordset.RecordCount)\n");
output("\t\txmldso.recordset.moveNext();\n");
output("\telse\n");
output("\t\talert(\"End of records.\");\n");
if (includeRowNumbers)
  output("\tdocument.forms[0].row.value = xmldso.recordset.AbsolutePosition;\n");
output("}\n");

// Prev
output("function prev()\n");
output("{\n");
output("\tif (xmldso.recordset.AbsolutePosition > 1)\n");
output("\t\txmldso.recordset.movePrevious();\n");
output("\telse\n");
output("\t\talert(\"Begining of records.\");\n");
if (includeRowNumbers)
  output("\tdocument.forms[0].row.value = xmldso.recordset.AbsolutePosition;\n");
output("}\n");

output("</script>\n");

output("\t<title>");
output(htmlTitle);
output("</title>");
output(newln);

output("</head>\n");

output("<body");
if (htmlBgColor.length() > 0)
  output(" bgColor=\"" + htmlBgColor + "\"");
if (htmlTextColor.length() > 0)
  output(" text=\"" + htmlTextColor + "\"");
output(">");
output(newln);

// xmlDataSrc is escaped because it is written inside an attribute value; after parse(String) it is
// empty.
output("\t<xml src=\"" + xmlDereference(xmlDataSrc) + "\" id=\"xmldso\"> </xml>\n");

output("<form>\n");

output("<br><br>\n");

output("<table cellspacing=\"1\" cellpadding=\"1\" border=\"1\" align=\"center\" width=\"80%\">\n");


// This order pass, repeated in the other XSL writers, emits included columns by their order value:
// each outer pass searches the first colDef.size() xslColDef entries for the included one whose
// order equals curOrder, then moves curOrder on. Orders must run 1, 2, 3 without gaps: included
// orders 1, 2 and 4 show only the first two, since nothing has order 3 and curOrder stays at 3.
int curOrder = 1;
boolean goodColumn = false;

for (int i=0; i < colDef.size(); i++) {
  goodColumn = false;
  for (int j=0; j < colDef.size(); j++) {
    p = (Properties)xslColDef.elementAt(j);
    if (p.get("include") != null && ((Integer)p.get("order")).intValue() == curOrder) {
      curOrder++;
      goodColumn = true;
      break;
    } // if
  } // for j
  if (goodColumn) {
    output("\t<tr>");
    output("<TD width=\"10\">\n");
    if (includeColumnHeadings) {
      if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
        output("<font");
        if (htmlFontColor.length() > 0)
          output(" color=\"" + htmlFontColor + "\"");
        if (htmlFontSize.length() > 0)
          output(" size=\"" + htmlFontSize + "\"");
        if (htmlFontFace.length() > 0)
          output(" face=\"" + htmlFontFace + "\"");
        output(">");
      } // if()

      output("<b>");
      output((String)p.get("name"));
      output("</b>");

      if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0)
        output("</font>");
    } // if (includeColumnHeadings)
    output("</TD>\n");
    output("<TD width=\"*\">\n");
    // datafld uses the raw column name, not the xmlColName form.
    output("\t<span ID=\"id" + curOrder + "\" " + "datasrc=\"#xmldso\" datafld=\"" + p.get("name") + "\"></span>" + "\n");
    output("</TD>\n");
    output("</tr>\n");

  } // if
} // for i

output("<tr align=left>\n");
output("\t<td width=10>\n");
if (includeRowNumbers) {
  output("<nobr>");

  if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
    output("<font");
    if (htmlFontColor.length() > 0)
      output(" color=\"" + htmlFontColor + "\"");
    if (htmlFontSize.length() > 0)
      output(" size=\"" + htmlFontSize + "\"");
    if (htmlFontFace.length() > 0)
      output(" face=\"" + htmlFontFace + "\"");
    output(">");
  } // if()

  // The field starts at 1 and is rewritten by the script functions after each move.
  output("Row" + ": <INPUT TYPE=text name=row size=4 value=1>\n");

  if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
    output("</font>");
  } // if()
  output("</nobr>");
} // if (includeRowNumbers)
output("\t</td>\n");
output("\t<td width=*>\n");
output("\t\t<a href=\"javascript:home()\">[<<]</a>\n");
output("\t\t<a href=\"javascript:prev()\">[<]</a>\n");
output("\t\t<a href=\"javascript:next()\">[>]</a>\n");
output("\t\t<a href=\"javascript:end()\">[>>]</a>\n");
output("\t</td>\n");
output("</tr>\n");

output("</table>\n");
output("</form>\n");
output("</body>\n");
output("</html>\n");
} // xslBrowse()




/**
This method generates the XSL style sheet filter from the xslColDef columns.
The result is like: [(COL[@name='col1']>='X') and (COL[@name='col2']!='Y' and COL[@name='col2']!='Z') and (COL[@name='col3']='ABC')]
The filter empty is "[.]"
*/
private final String xslGenFilter() {
String filter = new String();

Properties p = null;
filter = filter + "[";


for (int i=0; i < colDef.size(); i++) {
  // Only the first colDef.size() entries of xslColDef are read, in stored order rather than by
  // order value; each included entry needs a filter String, and an empty one adds nothing.
  p = (Properties)xslColDef.elementAt(i);
  if (p.get("include") != null) {

    String f = (String)p.get("filter");
    // Every <, >, = or != in the filter text, including one inside a quoted value, gets the column
    // test COL[@name='name'] written in front of it, and all other characters are copied. Example:
    // name QTY with filter <10 gives (COL[@name='QTY']<10).
    for (int j=0; j < f.length(); j++) {

      // Insert operand open parenthesis.
      if (j == 0)
        filter = filter + "(";


      // !=
      if (f.charAt(j) == '!' && f.charAt(j+1) == '=') {
        filter = filter + "COL[@name='" + p.get("name") + "']" + f.charAt(j) + f.charAt(j+1);
        j++; // Get past the equals sign...
      } // if()

      // >= or <=
      else if ((f.charAt(j) == '>' && f.charAt(j+1) == '=') || (f.charAt(j) == '<' && f.charAt(j+1) == '=')) {
        filter = filter + "COL[@name='" + p.get("name") + "']" + f.charAt(j) + f.charAt(j+1);
        j++; // Get past the equals sign...
      } // if()

      // > or < or =
      else if (f.charAt(j) == '>' || f.charAt(j) == '<' || f.charAt(j) == '=') {
        filter = filter + "COL[@name='" + p.get("name") + "']" + f.charAt(j);
      } // if()

      else {
        filter = filter + f.charAt(j);
      } // else

      // Insert operand close parenthesis and then and.
      if (j == f.length() - 1)
        filter = filter + ") and ";
    } // for j

  } // if

} // for col


// Only the opening bracket means no included column had a filter; [.] is a predicate that is
// always true, so every row stays selected.
if (filter.length() == 1)
  filter = filter + ".";

// remove the last " and " if there is one.
if (filter.endsWith(" and "))
  filter = filter.substring(0, filter.length() - 5);
filter = filter + "]";
return filter;
} // xslGenFilter()




// Generates an xsl:sort element for each included column with a sort of a (ascending) or d (descending), in column order.
private final String xslGenSort() {

// Produces xsl:sort elements, which must come first inside an xsl:for-each; the group writers call
// it right after opening their inner for-each, and the ungrouped writers right after their
// for-each.
String sort = new String();
Properties p = null;

int curOrder = 1;
boolean goodColumn = false;
for (int i=0; i < colDef.size(); i++) {
  goodColumn = false;
  for (int j=0; j < colDef.size(); j++) {
    p = (Properties)xslColDef.elementAt(j);
    if (p.get("include") != null && ((Integer)p.get("order")).intValue() == curOrder) {

      // Apply an ascending sort. a=ascending
      if (((String)p.get("sort")).equals("a")) {
        // Sort keys follow display order, so the included column with order 1 is the primary key.
        // A sort value other than a or d adds no key yet the column still counts for order; a
        // missing sort makes the cast and equals throw.
        sort = sort + "<xsl:sort select=\"COL[@name=\'" + p.get("name") + "\']" + "\"" + " order=" + "\"" + "ascending" + "\"" + "/>" + "\n";
      } // if

      // Apply a descending sort. d=descending
      else if (((String)p.get("sort")).equals("d"))  {
        sort = sort + "<xsl:sort select=\"COL[@name=\'" + p.get("name") + "\']" + "\"" + " order=" + "\"" + "descending" + "\"" + "/>" + "\n";
      } // else if

      curOrder++;
      goodColumn = true;
      break;
    } // if

  } // for j
} // for col

return sort;
} // xslGenSort()




/**
 * Writes a stylesheet that shows each selected row as a list of name: value lines. The declaration
 * and stylesheet root are written here; the chosen helper writes the variables, the template
 * start, the html and table starts and the loops, and this method then closes them in reverse
 * order.
 */
private final void xslList() {
Properties p = null;
String c = null;

String encoding = " encoding=\"" + xmlEncoding + "\"";
if (xmlEncoding.equals(""))
  encoding = "";
String version = "version=\"1.0\"";
if (!xmlVersion.equals(""))
  version = "version=\"" + xmlVersion + "\"";
output("<?xml " + version + encoding + " standalone=" + "\"" + "yes" + "\"" + "?>");
output("\n\n");

output("<xsl:stylesheet " + version + " xmlns:xsl=" + "\"" + "http://www.w3.org/1999/XSL/Transform" + "\"" + ">");
output("\n\n");

// Use the first group column if there is one.
boolean foundGroup = false;
Properties g = null;
// Only the first xslColDef entry with a group key is used; any later group entries are ignored.
for (int i=0; i < xslColDef.size() && foundGroup == false; i++) {
  g = (Properties)xslColDef.elementAt(i);
  if (g.get("group") != null) {
    foundGroup = true;
    break;
  } // if
} // for
if (foundGroup)
  xslListGroup(g);
else
  xslListNotGroup();


output("</table>\n");
output("</body>\n");
output("</html>");
output("\n\n");

output("</xsl:template>");
output("\n\n");

output("</xsl:stylesheet>\n");
} //xslList()




/**
 * Groups rows by one column: an xsl:key indexes every RESULTS/ROW by that column's value, the
 * outer for-each visits only the first row of each value, and the inner for-each walks all rows
 * sharing that value, sorted and filtered, writing each as a list cell.
 */
private final void xslListGroup(Properties groupCol) {
Properties p = null;
String c = null;

output("\t<xsl:variable name=\"colheader\">");
if (includeColumnHeadings)
  output("y");
else
  output("n");
output("</xsl:variable>\n");
output("\n");

// Column name of the group column on which you are applying the list. The list will show supporting columns.
output("<xsl:key name=\""+ groupCol.get("name") + "key\" match=\"/RESULTS/ROW\" use=\"COL[@name=\'" + groupCol.get("name") + "\']\" />");
output("\n");


output("<xsl:template match=\"/\">\n");
output("\n");
output("<html>\n");
output("<head>\n");
output("\t<title>");
output(htmlTitle);
output("</title>");
output(newln);
output("</head>\n");
output("<body");
if (htmlBgColor.length() > 0)
  output(" bgColor=\"" + htmlBgColor + "\"");
if (htmlTextColor.length() > 0)
  output(" text=\"" + htmlTextColor + "\"");
output(">");
output(newln);

// Output table tag.
output("<table width=\"90%\" align=\"center\" border=\"0\" cellspacing=\"1\" cellpadding=\"1\" bgcolor=\"#FFFFFF\">\n");
output("\n");

// Outer loop over the first row of each group.
output("<xsl:for-each select=\"RESULTS/ROW[count(.|key('" + groupCol.get("name") + "key', COL[@name=\'" + groupCol.get("name") + "\'])[1]) = 1]");
output("\">\n");

// Group header
output("<TR bgcolor=\"#FFFF00\">\n");
output("\t<TD");
output(">\n\t");

output("\t" + groupCol.get("name") + ": " + "<xsl:value-of select=\"COL[@name=\'" + groupCol.get("name") + "\']" + "\"" + "/> <br/> " + "\n");
output("\t</TD>\n");
output("</TR>\n");
output("\n");

// Inner loop...
output("<xsl:for-each select=\"key('" + groupCol.get("name") + "key', COL[@name=\'" + groupCol.get("name") + "\'])\">" + "\n");

// Generate the sort.
output(xslGenSort());


// Filter.
output("\n");
String f = xslGenFilter();
// xsl:if takes a test expression, not a predicate, so the brackets are cut from the filter: [.]
// becomes ., which is always true for the current row.
output("<xsl:if test=\"" + f.substring(1, f.length() - 1) + "\"" + ">" + "\n");

//output the record starting with...
output("<TR bgcolor=\"#C0C0C0\">\n");

output("\t\t<TD");
if (htmlRowColor1.length() > 0)
  output(" bgcolor=\"" + htmlRowColor1 + "\"");
output(">\n");

// Insert the column contents.
if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
  output("\t\t<font");
  if (htmlFontColor.length() > 0)
    output(" color=\"" + htmlFontColor + "\"");
  if (htmlFontSize.length() > 0)
    output(" size=\"" + htmlFontSize + "\"");
  if (htmlFontFace.length() > 0)
    output(" face=\"" + htmlFontFace + "\"");
  output(">");
  output("\n");
} // if

int curOrder = 1;
boolean goodColumn = false;
for (int i=0; i < colDef.size(); i++) {
  goodColumn = false;
  for (int j=0; j < colDef.size(); j++) {
    p = (Properties)xslColDef.elementAt(j);
    if (p.get("include") != null && ((Integer)p.get("order")).intValue() == curOrder) {
      curOrder++;
      goodColumn = true;
      break;
    } // if
  } // for j
  if (goodColumn) {
    output("\t\t<xsl:if test=\"$colheader='y'\">\n");
    output("\t\t<b>" + p.get("name") + ":</b>" + "\n");
    output("\t\t</xsl:if>\n");

    // Uses xmlColName because xmlData writes COL names in that form.
    output("\t\t<xsl:value-of select=\"COL[@name=\'" + xmlColName((String)p.get("name")) + "\']\"/>" + "<br/>"  + "\n");
  } // if
} // for i

if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
  output("\t\t</font>");
  output("\n");
} // if()

//output row end
output("\t</TD>\n");
output("</TR>\n");


// end for next...
output("</xsl:if>\n");   // end if record needs to be inlcuded in output.
output("\t\t</xsl:for-each>\n");        // end inner loop
output("\t</xsl:for-each>\n");        // end outer loop
} // xslListGroup()




/**
 * Writes the ungrouped list: a for-each over RESULTS/ROW with the filter as its predicate and the
 * sort keys as its first children, then one table row per selected row with an optional position
 * cell and the included columns as heading: value lines.
 */
private final void xslListNotGroup() {
Properties p = null;
String c = null;

output("<xsl:variable name=\"colheader\">");
if (includeColumnHeadings)
  output("y");
else
  output("n");
output("</xsl:variable>\n");

output("<xsl:variable name=\"rownumber\">");
if (includeRowNumbers)
  output("y");
else
  output("n");
output("</xsl:variable>\n");
output("\n");

output("<xsl:template match=\"/\">\n");
output("\n");
output("<html>\n");
output("<head>\n");
output("\t<title>");
output(htmlTitle);
output("</title>");
output(newln);
output("</head>\n");
output("<body");
if (htmlBgColor.length() > 0)
  output(" bgColor=\"" + htmlBgColor + "\"");
if (htmlTextColor.length() > 0)
  output(" text=\"" + htmlTextColor + "\"");
output(">");
output(newln);

// Output table tag.
output("<table width=\"90%\" align=\"center\" border=\"0\" cellspacing=\"1\" cellpadding=\"1\" bgcolor=\"#FFFFFF\">\n");
output("\n");

// xsl for loop
output("<xsl:for-each select=\"RESULTS/ROW");

// generate the filter for the for-each tag.
output(xslGenFilter());

output("\">\n");

// generate the sort logic
output(xslGenSort());
output("\n");


output("<TR bgcolor=\"#C0C0C0\">\n");

int curOrder = 1;
boolean goodColumn = false;

// Output the row position.
output("\t<xsl:if test=\"$rownumber='y'\">\n");
output("\t<TD valign=\"center\" align=\"center\">\n");
    if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
      output("\t\t<font");
      if (htmlFontColor.length() > 0)
        output(" color=\"" + htmlFontColor + "\"");
      if (htmlFontSize.length() > 0)
        output(" size=\"" + htmlFontSize + "\"");
      if (htmlFontFace.length() > 0)
        output(" face=\"" + htmlFontFace + "\"");
      output(">");
      output("\n");
    } // if()
    // position() counts within the filtered, sorted selection, so numbers run 1, 2, 3 over the
    // rows shown rather than following their place in the document.
    output("\t\t<xsl:value-of select=\"position()\"/>\n");

    if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0)
      output("\t\t</font>\n");
    output("\t</TD>\n");

output("\t</xsl:if>\n");
output("\n");


output("\t<TD");
if (htmlRowColor1.length() > 0)
  output(" bgcolor=\"" + htmlRowColor1 + "\"");
output(">\n\t");


if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
  output("\t\t<font");
  if (htmlFontColor.length() > 0)
    output(" color=\"" + htmlFontColor + "\"");
  if (htmlFontSize.length() > 0)
    output(" size=\"" + htmlFontSize + "\"");
  if (htmlFontFace.length() > 0)
    output(" face=\"" + htmlFontFace + "\"");
  output(">");
  output("\n");
} // if

for (int i=0; i < colDef.size(); i++) {
  goodColumn = false;
  for (int j=0; j < colDef.size(); j++) {
    p = (Properties)xslColDef.elementAt(j);
    if (p.get("include") != null && ((Integer)p.get("order")).intValue() == curOrder) {
      curOrder++;
      goodColumn = true;
      break;
    } // if
  } // for j
  if (goodColumn) {
      output("\t\t<xsl:if test=\"$colheader='y'\">\n");
      output("\t\t<b>" + p.get("name") + ":</b>" + "\n");
      output("\t\t</xsl:if>\n");

      output("\t\t<xsl:value-of select=\"COL[@name=\'" + xmlColName((String)p.get("name")) + "\']\"/>"  + "\n");
      output("<br/>\n");
  } // if
} // for i


if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
  output("</font>");
} // if()
output("\n");

output("\t</TD>\n");
output("</TR>\n");
output("</xsl:for-each>\n");
} // xslListNotGroup()




/**
 * Same frame as xslList, but the helpers write one table column per included column instead of a
 * list of lines.
 */
private final void xslTable() {
Properties p = null;
String c = null;

String encoding = " encoding=\"" + xmlEncoding + "\"";
if (xmlEncoding.equals(""))
  encoding = "";
String version = "version=\"1.0\"";
if (!xmlVersion.equals(""))
  version = "version=\"" + xmlVersion + "\"";
output("<?xml " + version + encoding + " standalone=" + "\"" + "yes" + "\"" + "?>");
output("\n\n");
output("<xsl:stylesheet " + version + " xmlns:xsl=" + "\"" + "http://www.w3.org/1999/XSL/Transform" + "\"" + ">");
output("\n\n");

// A single group column is supported.
// If there is a grouped column then produce a grouped table, otherwise produce a tabular form.
boolean foundGroup = false;
Properties g = null;
for (int i=0; i < xslColDef.size() && foundGroup == false; i++) {
  g = (Properties)xslColDef.elementAt(i);
  if (g.get("group") != null) {
    foundGroup = true;
    break;
  } // if
} // for

if (foundGroup)
  xslTableGroup(g);
else
  xslTableNotGroup();

output("</table>\n");
output("</body>\n");
output("</html>");
output("\n\n");

output("</xsl:template>");
output("\n\n");

output("</xsl:stylesheet>");
} // xslTable()




/**
 * First counts included columns in display order so the group header cell can span the whole table
 * row; then writes the optional heading row and the same key-based grouping as xslListGroup, with
 * one cell per included column.
 */
private final void xslTableGroup(Properties groupCol) {
Properties p = null;
String c = null;

//count the number of columns
int curOrder = 1;
boolean goodColumn = false;
int colspan = 0;

for (int i=0; i < colDef.size(); i++) {
  goodColumn = false;
  for (int j=0; j < colDef.size(); j++) {
    p = (Properties)xslColDef.elementAt(j);
    if (p.get("include") != null && ((Integer)p.get("order")).intValue() == curOrder) {
      curOrder++;
      goodColumn = true;
      break;
    } // if
  } // for j
  // Example: included orders 1, 2 and 3 give colspan 3, while orders 1 and 3 give 1, because the
  // count stops at the first missing order.
  if (goodColumn)
    colspan++;
} // for i




output("<xsl:variable name=\"colheader\">");
if (includeColumnHeadings)
  output("y");
else
  output("n");
output("</xsl:variable>\n");
output("\n");

// Pass the number of columns...
output("<xsl:variable name=\"colspan\">");
output("" + colspan);
output("</xsl:variable>\n");
output("\n");





// Sets "COL/@name" for the grouping criteria.
// single key... only one group is supported
output("<xsl:key name=\""+ groupCol.get("name") + "key\" match=\"/RESULTS/ROW\" use=\"COL[@name=\'" + groupCol.get("name") + "\']\" />");
output("\n\n");


output("<xsl:template match=\"/\">\n\n");

output("\n");
output("<html>\n");
output("<head>\n");
output("\t<title>");
output(htmlTitle);
output("</title>");
output(newln);
output("</head>\n");
output("<body");
if (htmlBgColor.length() > 0)
  output(" bgColor=\"" + htmlBgColor + "\"");
if (htmlTextColor.length() > 0)
  output(" text=\"" + htmlTextColor + "\"");
output(">");
output(newln);



// Output table tag.
output("<table width=\"90%\" align=\"center\" border=\"0\" cellspacing=\"1\" cellpadding=\"1\" bgcolor=\"#FFFFFF\">\n");
output("\n");


// Column header names, only displayed if colheader is set.
output("<xsl:if test=\"$colheader='y'\">\n");

output("<TR");
if (htmlRowColor1.length() > 0)
  output(" bgcolor=\"" + htmlRowColor1 + "\"");
output(">\n");

curOrder = 1;
goodColumn = false;
for (int i=0; i < colDef.size(); i++) {
  goodColumn = false;
  for (int j=0; j < colDef.size(); j++) {
    p = (Properties)xslColDef.elementAt(j);
    if (p.get("include") != null && ((Integer)p.get("order")).intValue() == curOrder) {
      curOrder++;
      goodColumn = true;
      break;
    } // if
  } // for j
  if (goodColumn) {
    output("\t<TD>");
    if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
      output("\t\t<font");
      if (htmlFontColor.length() > 0)
        output(" color=\"" + htmlFontColor + "\"");
      if (htmlFontSize.length() > 0)
        output(" size=\"" + htmlFontSize + "\"");
      if (htmlFontFace.length() > 0)
        output(" face=\"" + htmlFontFace + "\"");
      output(">\n");
    } // if()
    output("\t\t<b>");
    output((String)p.get("name"));
    output("</b>\n");
    if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0)
      output("\t\t</font>\n");
    output("\t</TD>\n");
  } // if
} // for

//header end, close col header if statement.
output("</TR>\n");
output("</xsl:if>");
output("\n\n");



// Outer loop over the first row of each group.
output("<xsl:for-each select=\"RESULTS/ROW[count(.|key('" + groupCol.get("name") + "key', COL[@name=\'" + groupCol.get("name") + "\'])[1]) = 1]");
output("\">\n");



// Group header
output("<TR bgcolor=\"#FFFF00\">\n");
// The group header cell spans colspan columns so it covers the value cells of the rows listed
// under it.
output("\t<TD colspan=\"" + colspan + "\"");
output(">\n\t");

output("\t" + groupCol.get("name") + ": " + "<xsl:value-of select=\"COL[@name=\'" + groupCol.get("name") + "\']" + "\"" + "/> <br/> " + "\n");

output("\t</TD>\n");
output("</TR>\n");
output("\n");
// end group header



// Inner loop...
output("<xsl:for-each select=\"key('" + groupCol.get("name") + "key', COL[@name=\'" + groupCol.get("name") + "\'])\">" + "\n");

// Generate the sort.
output(xslGenSort());


// Filter.
output("\n");
String f = xslGenFilter();
// As in xslListGroup, the brackets are cut so the filter serves as the test of an xsl:if inside
// the inner loop.
output("<xsl:if test=\"" + f.substring(1, f.length() - 1) + "\"" + ">" + "\n");

//output the record starting with...
output("<TR bgcolor=\"#C0C0C0\">\n");

// For each included column, in order, output the column value.
curOrder = 1;
goodColumn = false;
for (int i=0; i < colDef.size(); i++) {
  goodColumn = false;
  for (int j=0; j < colDef.size(); j++) {
    p = (Properties)xslColDef.elementAt(j);
    if (p.get("include") != null && ((Integer)p.get("order")).intValue() == curOrder) {
      curOrder++;
      goodColumn = true;
      break;
    } // if
  } // for j
  if (goodColumn) {
    // if a column is selected generate
    output("\t\t<TD");
    if (htmlRowColor1.length() > 0)
      output(" bgcolor=\"" + htmlRowColor1 + "\"");
    output(">\n");

    if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
      output("\t\t<font");
      if (htmlFontColor.length() > 0)
        output(" color=\"" + htmlFontColor + "\"");
      if (htmlFontSize.length() > 0)
        output(" size=\"" + htmlFontSize + "\"");
      if (htmlFontFace.length() > 0)
        output(" face=\"" + htmlFontFace + "\"");
      output(">\n");
    } // if()


    output("\t\t<xsl:value-of select=\"COL[@name=\'" + xmlColName((String)p.get("name")) + "\']\"/>" + "\n");

    if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0)
      output("\t\t</font>\n");
    output("\t</TD>\n");

  } // if (include the column)

} // end of foreach column


output("</TR>\n");


// end for next...
output("</xsl:if>\n");   // end if record needs to be inlcuded in output.
output("</xsl:for-each>\n");        // end inner loop
output("</xsl:for-each>\n");        // end outer loop
} // xslTableGroup()




/**
 * Writes the ungrouped table: an optional heading row, then one table row per selected row with
 * its position and the included column values in display order.
 */
private final void xslTableNotGroup() {
Properties p = null;
String c = null;

output("<xsl:variable name=\"colheader\">");
if (includeColumnHeadings)
  output("y");
else
  output("n");
output("</xsl:variable>\n");
output("<xsl:variable name=\"rownumber\">");
if (includeRowNumbers)
  output("y");
else
  output("n");
output("</xsl:variable>\n");
output("\n");

output("<xsl:template match=\"/\">\n\n");



output("<html>\n");
output("<head>\n");
output("\t<title>");
output(htmlTitle);
output("</title>");
output(newln);
output("</head>\n");
output("\n\n");


output("<body");
if (htmlBgColor.length() > 0)
  output(" bgColor=\"" + htmlBgColor + "\"");
if (htmlTextColor.length() > 0)
  output(" text=\"" + htmlTextColor + "\"");
output(">");
output(newln);
output("\n\n");

// Output table tag.
output("<table align=\"center\" border=\"0\" cellspacing=\"1\" cellpadding=\"1\" bgcolor=\"#FFFFFF\">\n");


// Column header names, only displayed if colheader is set.
output("<xsl:if test=\"$colheader='y'\">\n");

output("<TR");
if (htmlRowColor1.length() > 0)
  output(" bgcolor=\"" + htmlRowColor1 + "\"");
output(">\n");


int curOrder = 1;
boolean goodColumn = false;
// The Row heading cell here and the position cell further down are wrapped in the same $rownumber
// test, so they appear or disappear together and the columns stay aligned.
output("\t<xsl:if test=\"$rownumber='y'\">\n");
output("\t<TD>\n");

    if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
      output("\t\t<font");
      if (htmlFontColor.length() > 0)
        output(" color=\"" + htmlFontColor + "\"");
      if (htmlFontSize.length() > 0)
        output(" size=\"" + htmlFontSize + "\"");
      if (htmlFontFace.length() > 0)
        output(" face=\"" + htmlFontFace + "\"");
      output(">\n");
    } // if()


    output("\t\t<b>");
    output("Row");
    output("</b>\n");

    if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0)
      output("\t\t</font>\n");
    output("\t</TD>\n");

output("\t</xsl:if>\n");

for (int i=0; i < colDef.size(); i++) {
  goodColumn = false;
  for (int j=0; j < colDef.size(); j++) {
    p = (Properties)xslColDef.elementAt(j);
    if (p.get("include") != null && ((Integer)p.get("order")).intValue() == curOrder) {
      curOrder++;
      goodColumn = true;
      break;
    } // if
  } // for j
  if (goodColumn) {
    // the correct field.
    output("\t<TD>\n");

    if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
      output("\t\t<font");
      if (htmlFontColor.length() > 0)
        output(" color=\"" + htmlFontColor + "\"");
      if (htmlFontSize.length() > 0)
        output(" size=\"" + htmlFontSize + "\"");
      if (htmlFontFace.length() > 0)
        output(" face=\"" + htmlFontFace + "\"");
      output(">\n");
    } // if()


    output("\t\t<b>" + (String)p.get("name") + "</b>" + "\n");

    if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0)
      output("\t\t</font>\n");
    output("\t</TD>\n");
  } // if
} // for i
//close col header if statement.
output("</TR>\n");
output("</xsl:if>\n");
output("\n\n");



// The filter is a predicate on the selected path, so rows are filtered before the sort orders them
// and before position() numbers them.
output("<xsl:for-each select=\"RESULTS/ROW");

output(xslGenFilter());

output("\">\n");

output(xslGenSort());

output("<TR bgcolor=\"#C0C0C0\">\n");

curOrder = 1;
goodColumn = false;


// Output the row position.
output("\t<xsl:if test=\"$rownumber='y'\">\n");
output("\t<TD");
if (htmlRowColor1.length() > 0)
  output(" bgcolor=\"" + htmlRowColor1 + "\"");
output(">\n");

    if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
      output("\t\t<font");
      if (htmlFontColor.length() > 0)
        output(" color=\"" + htmlFontColor + "\"");
      if (htmlFontSize.length() > 0)
        output(" size=\"" + htmlFontSize + "\"");
      if (htmlFontFace.length() > 0)
        output(" face=\"" + htmlFontFace + "\"");
      output(">\n");
    } // if()


    output("\t\t<xsl:value-of select=\"position()\"/>\n");

    if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0)
      output("\t\t</font>\n");
    output("\t</TD>\n");

output("\t</xsl:if>\n");

for (int i=0; i < colDef.size(); i++) {
  goodColumn = false;
  for (int j=0; j < colDef.size(); j++) {
    p = (Properties)xslColDef.elementAt(j);
    if (p.get("include") != null && ((Integer)p.get("order")).intValue() == curOrder) {
      curOrder++;
      goodColumn = true;
      break;
    } // if
  } // for j
  if (goodColumn) {
    // the correct field.
    output("\t<TD");
    if (htmlRowColor1.length() > 0)
      output(" bgcolor=\"" + htmlRowColor1 + "\"");
    output(">\n");

    if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
      output("\t\t<font");
      if (htmlFontColor.length() > 0)
        output(" color=\"" + htmlFontColor + "\"");
      if (htmlFontSize.length() > 0)
        output(" size=\"" + htmlFontSize + "\"");
      if (htmlFontFace.length() > 0)
        output(" face=\"" + htmlFontFace + "\"");
      output(">\n");
    } // if


    // xmlColName to verify a correct name.
    output("\t\t<xsl:value-of select=\"COL[@name=\'" + xmlColName((String)p.get("name")) + "\']" + "\"" + "/>" + "\n");

    if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
      output("\t\t</font>\n");
    } // if()
    output("\t</TD>\n");



  } // if
} // for i
output("</TR>\n");
output("</xsl:for-each>\n");
} // xslTableNotGroup()
} // class
