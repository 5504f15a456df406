/*
 * Turns a result document into HTML, fixed-width or delimited text, XML, an XSL stylesheet, or
 * INSERT/UPDATE statements against a database table. The parser calls startElement, characters and
 * endElement as it reads. They track nesting depth in xmlLevel, collect column definitions from
 * the COLDEF element into colDef, and collect cell values of each other top-level element into
 * rowData. When COLDEF closes, the header for the chosen outputFormat is written; each closing row
 * is written or imported, then rowData is cleared. Options are set through the setters before a
 * parse overload runs. All text flows through output(), and failures are recorded as Properties in
 * message instead of being thrown.
 */
package com.bramemex.datautil;

import com.ibm.db2.WebQueryTool.UserConnection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.sql.SQLException;
import java.sql.PreparedStatement;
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

/**
 * The WqmlParser class parses a WQML result document and writes the data
 * as HTML, text, delimited text, XML or XSL, or imports it into a database table.
 */

public class WqmlParser implements DocumentHandler {

    /**
     * Static, so it is shared by every instance; each constructor assigns it, so the most recently
     * constructed parser decides whether all instances print debug lines.
     */
    private static boolean isDEBUGON = false;
    /**
     * Holds Properties with a "type" and a "msg" key; failures are recorded with type "1" and
     * completion summaries with type "2". parseWQML replaces the vector at the start of every
     * parse, so it only describes the latest run.
     */
    private Vector message = new Vector();
    /**
     * Number of children seen inside COLDEF; endDocument reports it in the completion message.
     */
    private int colCount;
    /**
     * Incremented before a row is written, so the first row is numbered 1; row numbering, HTML
     * colour alternation and the commit interval all read it.
     */
    private int rowCount;
    /**
     * One Properties per column, in document order, with "name" plus every COLDEF attribute;
     * order, precision, displaysize and scale are stored as Integer. A row's cell at index j is
     * matched to entry j here, and textHeader and textDelimHeader change entries in place.
     */
    private Vector colDef;
    /**
     * Cells of the row being read, each a Properties with "value" and, for a null cell, a "null"
     * key; endElement replaces it with a fresh vector after each row is handled.
     */
    private Vector rowData;
    private boolean includeColumnHeadings;
    private boolean includeRowNumbers;
    private boolean localeReformat;
    private Locale locale;
    /**
     * A DateFormat style constant such as DateFormat.SHORT, passed to isoReformat for both the
     * date and the time part.
     */
    private int localeDateTimeFormat;
    private String htmlTitle;
    private String htmlBgColor;
    private String htmlTextColor;
    private String htmlRowColor1;
    private String htmlRowColor2;
    private String htmlFontColor;
    private String htmlFontSize;
    private String htmlFontFace;
    /**
     * Written in place of null cells in every text format, and placed directly into the SQL text
     * on import, so the default "null" becomes the SQL NULL keyword.
     */
    private String nullValue;
    /**
     * When true, the text format puts the margin string before and between columns and underlines
     * the headings.
     */
    private boolean textFormatted;
    private String xmlVersion;
    private String xmlEncoding;
    private String xmlXslPath;
    // the system id of the document being parsed, the data that a browse page binds to
    private String xmlDataSrc = "";
    /**
     * Per-column options for XSL output with the keys include, order, name, sort, filter and
     * group. The generators read it with the same indexes as colDef, so it needs at least as many
     * entries as there are columns.
     */
    private Vector xslColDef;
    /**
     * Chooses the stylesheet written for OUTPUT_XSL: 0 table, 1 list, 2 browse page; any other
     * value writes nothing but still ends the parse.
     */
    private int xslType;
    private boolean delimitAlways;
    /**
     * Wraps a value that needs quoting. When empty, nothing is wrapped or doubled, even when the
     * value holds the field delimiter.
     */
    private String delimitValue;
    private String delimitField;
    private String tableName;
    /**
     * One Properties per target table column with name, type, colmatch (the matching result column
     * name) and optional primarykey "YES"; columns without colmatch are left out of the statement.
     */
    private Vector tableColDef;
    /**
     * Rows between commits during an import. importData takes rowCount modulo this value, so it
     * has to be nonzero.
     */
    private int commitScope;
    private UserConnection uc;
    /**
     * Lets importData fill a missing date or time part from the current clock instead of dropping
     * the value.
     */
    private boolean assumeTime;
    private static final String quote = "\"";
    private static final String tick = "'";
    private static final String tab = "\t";
    private static final String newln = "\n";
    private static final String margin = "     ";
    /**
     * Output selectors passed to setOutputFormat. OUTPUT_EXCEL uses the delimited text writers and
     * differs only in how a leading ID heading is written. OUTPUT_DB2 imports the rows instead of
     * writing text.
     */
    public static final int OUTPUT_HTML = 0;
    public static final int OUTPUT_TEXTFORMATTED = 1;
    public static final int OUTPUT_TEXTDELIMITED = 2;
    public static final int OUTPUT_EXCEL = 3;
    public static final int OUTPUT_XML = 4;
    public static final int OUTPUT_XSL = 5;
    public static final int OUTPUT_DB2 = 6;
    private int outputFormat;
    /**
     * Set by startElement for the cell being read and copied into that cell's Properties by
     * endElement.
     */
    private boolean xmlIsNull;
    /**
     * Depth of the element being read: 1 for the root, 2 for COLDEF, SQL, MESSAGE and row
     * elements, 3 for their children; deeper content is ignored.
     */
    private int xmlLevel;
    /**
     * Name of the open level-two element, with every element other than COLDEF, SQL and MESSAGE
     * recorded as "ROW". Level-three handling depends on this value.
     */
    private String xmlCurrentElement;
    private boolean xmlHasColDef;
    /**
     * Text of the element being read. It is emptied at every start tag, so only a leaf's own text
     * survives to endElement.
     */
    private StringBuffer xmlCurrentData;
    /**
     * True from a start tag until the next end tag, so text after a closing tag is not added to
     * any cell.
     */
    private boolean xmlInsideElement;
    /**
     * Position of the current child within its parent. It is reset at each row's start and end and
     * is otherwise only counted.
     */
    private int xmlCol;
    /**
     * Stops the parse right after COLDEF closes, or, if reached, after the first row.
     */
    private boolean quickParse;
    /**
     * parse sets exactly one of these two targets; output() writes to outPw when it is set and to
     * outSb otherwise.
     */
    private PrintWriter outPw;
    private StringBuffer outSb;
    /**
     * When true, an import ends at the first failed statement or commit, by throwing the same
     * SAXException that a quick parse uses.
     */
    private boolean stopOnError;
    private boolean trimFields;
    /**
     * Selects UPDATE statements keyed on primarykey columns instead of INSERT statements.
     */
    private boolean updateData;
    /**
     * Both counters are reset by parseWQML; commitCount also counts commits made while the
     * connection is in auto-commit mode.
     */
    private int commitCount;
    private int updateCount;

    /**
     * Defaults: HTML output with headings and row numbers, white background, comma field
     * delimiter, no value delimiter, "null" for null cells, commits every 50 rows, system default
     * locale. It also switches off the shared debug flag for every instance.
     */
    public WqmlParser() {
        colCount = 0;
        rowCount = 0;
        colDef = new Vector();
        rowData = new Vector();
        includeColumnHeadings = true;
        includeRowNumbers = true;
        localeReformat = false;
        locale = Locale.getDefault();
        localeDateTimeFormat = DateFormat.SHORT;
        htmlTitle = new String();
        htmlBgColor = "#FFFFFF";
        htmlTextColor = "#000000";
        htmlRowColor1 = "";
        htmlRowColor2 = "";
        htmlFontColor = "";
        htmlFontSize = "";
        htmlFontFace = "";
        nullValue = "null";
        textFormatted = true;
        xmlVersion = "1.0";
        xmlEncoding = "";
        xmlXslPath = "";
        xslColDef = new Vector();
        xslType = 0;
        delimitAlways = false;
        delimitValue = "";
        delimitField = ",";
        tableName = "";
        tableColDef = new Vector();
        commitScope = 50;
        uc = null;
        assumeTime = false;
        outputFormat = OUTPUT_HTML;
        xmlIsNull = false;
        xmlLevel = 0;
        xmlCurrentElement = new String();
        xmlHasColDef = false;
        xmlCurrentData = new StringBuffer();
        xmlInsideElement = false;
        xmlCol = 0;
        quickParse = false;
        outPw = null;
        outSb = null;
        stopOnError = false;
        trimFields = false;
        updateData = false;
        commitCount = 0;
        updateCount = 0;
        isDEBUGON = false;
        message = new Vector();
    }

    /**
     * Same defaults as the no-argument constructor, except that the debug flag shared by all
     * instances is set from the argument.
     */
    public WqmlParser(boolean debug) {
        colCount = 0;
        rowCount = 0;
        colDef = new Vector();
        rowData = new Vector();
        includeColumnHeadings = true;
        includeRowNumbers = true;
        localeReformat = false;
        locale = Locale.getDefault();
        localeDateTimeFormat = DateFormat.SHORT;
        htmlTitle = new String();
        htmlBgColor = "#FFFFFF";
        htmlTextColor = "#000000";
        htmlRowColor1 = "";
        htmlRowColor2 = "";
        htmlFontColor = "";
        htmlFontSize = "";
        htmlFontFace = "";
        nullValue = "null";
        textFormatted = true;
        xmlVersion = "1.0";
        xmlEncoding = "";
        xmlXslPath = "";
        xslColDef = new Vector();
        xslType = 0;
        delimitAlways = false;
        delimitValue = "";
        delimitField = ",";
        tableName = "";
        tableColDef = new Vector();
        commitScope = 50;
        uc = null;
        assumeTime = false;
        outputFormat = OUTPUT_HTML;
        xmlIsNull = false;
        xmlLevel = 0;
        xmlCurrentElement = new String();
        xmlHasColDef = false;
        xmlCurrentData = new StringBuffer();
        xmlInsideElement = false;
        xmlCol = 0;
        quickParse = false;
        outPw = null;
        outSb = null;
        stopOnError = false;
        trimFields = false;
        updateData = false;
        commitCount = 0;
        updateCount = 0;
        isDEBUGON = debug;
    }

    /**
     * The parser may split one text node across several calls, so the pieces are appended. Text
     * below level three is dropped early because no handler reads it.
     */
    public final void characters(char buf[], int offset, int len)
            throws SAXException {
        if (xmlLevel > 3) {
            return;
        }
        // Built before the xmlInsideElement check because the debug line prints every chunk,
        // including whitespace between elements.
        String datum = new String(buf, offset, len);
        if (xmlInsideElement) {
            xmlCurrentData.append(datum);
        }
        if (isDEBUGON) {
            System.out.println("character is:" + datum);
        }
    }

    /**
     * Quotes one value for delimited output. A value is wrapped when delimitAlways is set or it
     * contains the field delimiter, and delimiter characters inside it are doubled. Example with
     * "," and a double quote: 1,5 gives "1,5" and a"b,c gives "a""b,c". A value without commas is
     * left as is unless delimitAlways is set. An empty field delimiter is found in every string,
     * so every value is then wrapped.
     */
    private final StringBuffer delimitedValue(boolean delimitAlways, String fieldDelimiter, String valDelim, String str) {
        StringBuffer retval;
        retval = new StringBuffer(str.length() + 2);
        boolean useDelim = false;
        //always use delimiters
        if (delimitAlways) {
            useDelim = true;
        }
        //if field delimiter is in string, then wrap with delimiters
        if (str.indexOf(fieldDelimiter) != -1) {
            useDelim = true;
        }
        //begin delimiter
        if (useDelim) {
            retval.append(valDelim);
        }
        //if string contains a delimiter, double it
        if (useDelim && str.indexOf(valDelim) > -1) {
            // Compares one character at a time, so doubling only works with a single-character
            // value delimiter; a longer one never matches and is not doubled.
            for (int i = 0; i < str.length(); i++) {
                if (str.substring(i, i + 1).equals(valDelim)) {
                    retval.append(valDelim);
                }
                retval.append(str.substring(i, i + 1));
            }
        } //else just append string
        else {
            retval.append(str);
        }
        //ending delimiter
        if (useDelim) {
            retval.append(valDelim);
        }
        return retval;
    }

    /**
     * Doubles each occurrence of tickChar so a value can go inside a quoted SQL literal; O'Neil
     * becomes O''Neil and a value without ticks comes back unchanged.
     */
    private final String detick(String tickChar, String str) {
        String thisString = new String();
        for (int i = 0; i < str.length(); i++) {
            if (str.substring(i, i + 1).equals(tickChar)) {
                // if char is found once, output twice
                thisString = thisString + tickChar;
            }
            thisString = thisString + str.substring(i, i + 1);
        }
        return thisString;
    }

    /**
     * Called by the parser only when the document is read to its end. A parse stopped by a thrown
     * SAXException never reaches here, so the HTML and XML trailers and the final import commit
     * are skipped in that case.
     */
    public final void endDocument() {
        Properties p = new Properties();
        p.put("type", "2");
        p.put("msg", "Parser completed finding " + rowCount +
                " rows with " + colCount + " columns of data.");
        message.addElement(p);
        // Text formats need no trailer and OUTPUT_XSL never gets here, so only HTML, XML and
        // import have work left.
        switch (outputFormat) {
            case OUTPUT_HTML:
                htmlEnd();
                break;

            case OUTPUT_XML:
                xmlEnd();
                break;

            case OUTPUT_DB2:
                p = new Properties();
                //commit
                try {
                    // Commits the rows written since the last interval commit in importData; under
                    // auto-commit they are already saved and only the counter moves.
                    if (!uc.getCon().getAutoCommit()) {
                        uc.getCon().commit();
                    }
                    commitCount++;
                } catch (SQLException sqlex) {
                    // A failed rollback is ignored so the original commit error is the one
                    // reported.
                    try {
                        //rollback
                        if (!uc.getCon().getAutoCommit()) {
                            uc.getCon().rollback();
                        }
                    } catch (SQLException sqlerr) {
                    }
                    p.put("type", "1");
                    p.put("msg", "Import failed at its final commit, its last updates were rolled back: " + sqlex.getMessage());
                    message.addElement(p);
                    // Leaves the switch before the completion message, so a failed final commit
                    // leaves only the error entry after the parser summary.
                    break;
                }
                p.put("type", "2");
                p.put("msg", "Import completed with " + updateCount +
                        " updates and " + commitCount +
                        " commits of " + commitScope + " records.");
                message.addElement(p);
                break;
        }
    }

    /**
     * Applies each completed level-two and level-three element and then lowers xmlLevel. SQL and
     * MESSAGE elements and their contents only change the depth.
     */
    public final void endElement(String name) throws SAXException {
        xmlInsideElement = false;
        if (!name.equals("SQL") && !name.equals("MESSAGE")) {
            // Closing COLDEF means every column is known, so the header of the chosen format can
            // be written here. Import has no header, and any rows before COLDEF would have been
            // matched against an empty colDef.
            if (xmlLevel == 2 && xmlCurrentElement.equals("COLDEF")) {
                // A quick parse stops once the columns are known; parseWQML treats the thrown
                // SAXException as a normal end and does not record it.
                if (quickParse) {
                    throw new SAXException("quick");
                }
                switch (outputFormat) {
                    case OUTPUT_HTML: // write the HTML table header
                        htmlHeader();
                        break;

                    case OUTPUT_TEXTFORMATTED: // write the text header
                        textHeader();
                        break;

                    case OUTPUT_TEXTDELIMITED:
                    case OUTPUT_EXCEL:
                        textDelimHeader();
                        break;

                    case OUTPUT_XML:
                        xmlHeader();
                        break;

                    // A stylesheet needs only the column definitions, so XSL output always stops
                    // the parse here without reading any row.
                    case OUTPUT_XSL:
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
                        }
                        throw new SAXException("quick");
                }
            } else if (xmlLevel == 2 && xmlCurrentElement.equals("ROW")) {
                xmlCol = 0;
                rowCount++;
                switch (outputFormat) {
                    case OUTPUT_HTML: // write the HTML table row
                        htmlData();
                        break;

                    case OUTPUT_TEXTFORMATTED: // write the text row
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
                }
                // Starts an empty cell list for the next row; without it cells of successive rows
                // would accumulate and misalign with colDef.
                rowData = new Vector();
                if (quickParse) {
                    throw new SAXException("quick");
                }
            } else if (xmlLevel == 3) {
                if (xmlCurrentElement.equals("ROW")) {
                    Properties cd = new Properties();
                    cd.put("value", xmlCurrentData.toString());
                    if (xmlIsNull) {
                        cd.put("null", "1");
                    }
                    rowData.addElement(cd);
                }
                xmlCol++;
            }
        }
        // Runs for every end tag, SQL and MESSAGE included, so xmlLevel returns to the value it
        // had before the matching start tag.
        xmlLevel--;
    }

    public int getColCount() {
        return colCount;
    }

    /**
     * Returns the vector itself, so entries already changed by textHeader or textDelimHeader are
     * visible to the caller.
     */
    public final Vector getColDef() {
        return colDef;
    }

    int getCommitCount() {
        return commitCount;
    }

    /**
     * Holds the messages of the latest parse only, since parseWQML replaces the vector at its
     * start.
     */
    public Vector getMessage() {
        return message;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    /**
     * Written from startDocument before any column is known, so it opens the page and the table
     * but writes no headings.
     */
    private final void htmlBegin() {
        output("<html>\n");
        output("<head>\n");
        output("\t<title>" + htmlTitle + "</title>" + newln);
        output("</head>\n");
        output("<body");
        if (htmlBgColor.length() > 0) {
            output(" bgColor=" + htmlBgColor);
        }
        if (htmlTextColor.length() > 0) {
            output(" text=" + htmlTextColor);
        }
        output(">\n");
        output("<br><br>\n");
        output("<center><font size=+1 face=" + htmlFontFace + " color=" + htmlFontColor + " >" + htmlTitle + "</font></center>" + newln);
        output("<br><br>\n");
        output("<table cellspacing=\"1\" cellpadding=\"1\" border=\"1\" align=\"center\" width=\"80%\">\n");
    }

    /**
     * Writes one table row. Both row colours set: odd rowCount values use htmlRowColor2 and even
     * ones htmlRowColor1, so rows 1, 2, 3 get colour 2, 1, 2. With only one set, every row gets
     * that one; with neither, no bgcolor is written.
     */
    private final void htmlData() {
        Properties c = null;
        Properties d = null;
        String rowColor = htmlRowColor1;
        if (htmlRowColor1.length() != 0 && htmlRowColor2.length() != 0) {
            if (rowCount % 2 == 1) {
                rowColor = htmlRowColor2;
            }
        } else {
            if (htmlRowColor1.length() == 0) {
                rowColor = htmlRowColor2;
            } else {
                rowColor = htmlRowColor1;
            }
        }
        output("<TR");
        if (rowColor.length() > 0) {
            output(" bgcolor=\"" + rowColor + "\"");
        }
        output(">\n");
        //write out the current row number
        if (includeRowNumbers) {
            output("\t<TD>");
            if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
                output("<font");
                if (htmlFontColor.length() > 0) {
                    output(" color=\"" + htmlFontColor + "\"");
                }
                if (htmlFontSize.length() > 0) {
                    output(" size=\"" + htmlFontSize + "\"");
                }
                if (htmlFontFace.length() > 0) {
                    output(" face=\"" + htmlFontFace + "\"");
                }
                output(">");
            }
            output("<b>");
            output(String.valueOf(rowCount));
            output("</b>");
            if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
                output("</font>");
            }
            output("</TD>\n");
        }
        //write out the data for this row
        for (int col = 0; col < rowData.size(); col++) {
            output("\t<TD>");
            if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
                output("<font");
                if (htmlFontColor.length() > 0) {
                    output(" color=\"" + htmlFontColor + "\"");
                }
                if (htmlFontSize.length() > 0) {
                    output(" size=\"" + htmlFontSize + "\"");
                }
                if (htmlFontFace.length() > 0) {
                    output(" face=\"" + htmlFontFace + "\"");
                }
                output(">");
            }
            d = (Properties) rowData.elementAt(col);
            c = (Properties) colDef.elementAt(col);
            // An empty value is written as &nbsp so the cell still renders. Values are escaped for
            // markup, while nullValue is written as given.
            if (d.get("null") == null) {
                if (((String) d.get("value")).length() == 0) {
                    output("&nbsp");
                } else {
                    if (localeReformat) {
                        output(xmlDereference(isoReformat(c, (String) d.get("value"), locale, localeDateTimeFormat)));
                    } else {
                        output(xmlDereference((String) d.get("value")));
                    }
                }
            } else {
                output(nullValue);
            }
            if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
                output("</font>");
            }
            output("</td>\n");
        }
        output("</TR>\n");
    }

    private final void htmlEnd() {
        output("</table>\n");
        output("</body>\n");
        output("</html>\n");
    }

    /**
     * Heading cells use htmlRowColor1 as their background whatever the row colour pattern, and the
     * Row heading appears only when row numbers are written.
     */
    private final void htmlHeader() {
        if (includeColumnHeadings) {

            Properties p = null;
            output("<tr>\n");
            if (includeRowNumbers) {
                output("\t<TD");
                if (htmlRowColor1.length() > 0) {
                    output(" bgcolor=\"" + htmlRowColor1 + "\"");
                }
                output(">");
                if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
                    output("<font");
                    if (htmlFontColor.length() > 0) {
                        output(" color=\"" + htmlFontColor + "\"");
                    }
                    if (htmlFontSize.length() > 0) {
                        output(" size=\"" + htmlFontSize + "\"");
                    }
                    if (htmlFontFace.length() > 0) {
                        output(" face=\"" + htmlFontFace + "\"");
                    }
                    output(">");
                }
                output("<b>");
                output("Row");
                output("</b>");
                if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
                    output("</font>");
                }
                output("</TD>\n");
            }
            for (int i = 0; i < colDef.size(); i++) {
                p = (Properties) colDef.elementAt(i);
                output("\t<TD");
                if (htmlRowColor1.length() > 0) {
                    output(" bgcolor=\"" + htmlRowColor1 + "\"");
                }
                output(">");
                if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
                    output("<font");
                    if (htmlFontColor.length() > 0) {
                        output(" color=\"" + htmlFontColor + "\"");
                    }
                    if (htmlFontSize.length() > 0) {
                        output(" size=\"" + htmlFontSize + "\"");
                    }
                    if (htmlFontFace.length() > 0) {
                        output(" face=\"" + htmlFontFace + "\"");
                    }
                    output(">");
                }
                output("<b>");
                output((String) p.get("name"));
                output("</b>");
                if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
                    output("</font>");
                }
                output("</TD>\n");
            }
            output("</TR>\n");
        }

    }

    /**
     * Whitespace the parser reports as ignorable is never added to cell values; this only prints
     * it in debug mode.
     */
    public final void ignorableWhitespace(char buf[], int offset, int len) {
        if (isDEBUGON) {
            System.out.println("ignorableWhitespace buf=" + buf + " offset=" + offset + " len=" + len);
        }
    }

    /**
     * Builds one INSERT or UPDATE statement for the current row from tableColDef and runs it on
     * the Connection returned by uc.getCon(). Each table column with a colmatch takes its value
     * from the result column of that name. Date and time values are turned into DATE, TIME or
     * TIMESTAMP literals, character values into quoted literals, and other values into ? markers.
     * Values that cannot be converted are left out of the statement.
     */
    public final void importData() throws SAXException {
        StringBuffer sql = new StringBuffer(300);
        StringBuffer cols = new StringBuffer(300);
        StringBuffer vals = new StringBuffer(300);
        boolean found = false;
        Properties t = new Properties();
        Properties r = new Properties();
        Properties v = new Properties();
        // values bound to the parameter markers of the SET list and of the VALUES or WHERE list
        Vector colParams = new Vector();
        Vector valParams = new Vector();

        //prepare and execute the SQL statement
        for (int i = 0; i < tableColDef.size(); i++) {
            t = (Properties) tableColDef.elementAt(i);
            //find the XML result set column matching table column #i
            if (t.get("colmatch") != null) {
                found = false;
                // Stops at the first result column with the matching name; when none matches, the
                // table column is left out of the statement.
                for (int j = 0; j < colDef.size() && !found; j++) {
                    r = (Properties) colDef.elementAt(j);
                    if (((String) t.get("colmatch")).equals(r.get("name"))) {
                        found = true;
                        v = (Properties) rowData.elementAt(j);
                        //apply correct delimiters to values
                        String convertme = (String) v.get("value");
                        String param = null;
                        // A null cell takes nullValue verbatim and skips every type conversion
                        // below, so nullValue lands unquoted in the SQL; the default "null" gives
                        // SQL NULL.
                        if (v.get("null") != null) // null value
                        {
                            convertme = nullValue;
                        } else if (((String) t.get("type")).equals("DATE")) {
                            // date type
                            Date d = null;
                            // Result dates are read in the yyyy-MM-dd form, times in HH.mm.ss, and
                            // timestamps in yyyy-MM-dd-HH.mm.ss; these are the patterns parsed in
                            // every branch below.
                            if (((String) r.get("type")).equals("DATE")) {
                                // xml=date <--> table=date
                                try {
                                    // A value that does not parse leaves d null, which clears
                                    // convertme and drops the column from the statement.
                                    d = new SimpleDateFormat("yyyy-MM-dd").parse(convertme);
                                } catch (ParseException pex) {}
                            } else if (((String) r.get("type")).equals("TIME")) {
                                // xml=time <--> table=date
                                if (assumeTime) {
                                    // A TIME result has no date part, so it can fill a DATE column
                                    // only when assumeTime is set, and then with the current day.
                                    d = new Date();
                                }
                            } else if (((String) r.get("type")).equals("TIMESTAMP")) {
                                // xml=timestamp <--> table=date
                                try {
                                    // SimpleDateFormat ignores the fractional seconds after the
                                    // pattern, and only the date part is kept below.
                                    d = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss").parse(convertme);
                                } catch (ParseException pex) {}
                            }
                            // The literal is written into the SQL text, for example
                            // DATE('yyyy-MM-dd') with the parsed year, month and day.
                            if (d != null) {
                                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                                convertme = "DATE('" + df.format(d) + "'" + ")";
                            } else {
                                convertme = "";
                            }
                        } else if (((String) t.get("type")).equals("TIME")) {
                            // time type
                            Date d = null;
                            if (((String) r.get("type")).equals("DATE")) {
                                // xml=date <--> table=time
                                if (assumeTime) {
                                    // Mirrors the DATE case: a date result can fill a TIME column
                                    // only when assumeTime is set, and then with the current time
                                    // of day.
                                    d = new Date();
                                }
                            } else if (((String) r.get("type")).equals("TIME")) {
                                // xml=time <--> table=time
                                try {
                                    d = new SimpleDateFormat("HH.mm.ss").parse(convertme);
                                } catch (ParseException pex) {}
                            } else if (((String) r.get("type")).equals("TIMESTAMP")) {
                                // xml=timestamp <--> table=time
                                try {
                                    d = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss").parse(convertme);
                                } catch (ParseException pex) {}
                            }
                            if (d != null) {
                                // The input uses dots between hours, minutes and seconds; the TIME
                                // literal is written with colons.
                                SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                                convertme = "TIME('" + df.format(d) + "'" + ")";
                            } else {
                                convertme = "";
                            }
                        } else if (((String) t.get("type")).equals("TIMESTAMP")) {
                            // timestamp
                            Date d = null;
                            if (((String) r.get("type")).equals("DATE")) {
                                // xml=date <--> table=timestamp
                                if (assumeTime) {
                                    // The parsed date keeps its day but takes the current hour,
                                    // minute, second and millisecond from c1, so the TIMESTAMP
                                    // holds today's clock time on the given day.
                                    try {
                                        d = new SimpleDateFormat("yyyy-MM-dd").parse(convertme);
                                    } catch (ParseException pex) {}
                                    if (d != null) {
                                        Calendar c1 = Calendar.getInstance();
                                        Calendar c2 = Calendar.getInstance();
                                        c2.setTime(d);
                                        c2.set(Calendar.HOUR_OF_DAY, c1.get(Calendar.HOUR_OF_DAY));
                                        c2.set(Calendar.MINUTE, c1.get(Calendar.MINUTE));
                                        c2.set(Calendar.SECOND, c1.get(Calendar.SECOND));
                                        c2.set(Calendar.MILLISECOND, c1.get(Calendar.MILLISECOND));
                                        d = c2.getTime();
                                    }
                                }
                            } else if (((String) r.get("type")).equals("TIME")) {
                                // xml=time <--> table=timestamp
                                if (assumeTime) {
                                    // The parsed time keeps its clock part and takes the current
                                    // year, month and day, so it becomes a timestamp on the day of
                                    // the import.
                                    try {
                                        d = new SimpleDateFormat("HH.mm.ss").parse(convertme);
                                    } catch (ParseException pex) {}
                                    if (d != null) {
                                        Calendar c1 = Calendar.getInstance();
                                        Calendar c2 = Calendar.getInstance();
                                        c2.setTime(d);
                                        c2.set(Calendar.MONTH, c1.get(Calendar.MONTH));
                                        c2.set(Calendar.DAY_OF_MONTH, c1.get(Calendar.DAY_OF_MONTH));
                                        c2.set(Calendar.YEAR, c1.get(Calendar.YEAR));
                                        d = c2.getTime();
                                    }
                                }
                            } else if (((String) r.get("type")).equals("TIMESTAMP")) {
                                // xml=timestamp <--> table=timestamp
                                try {
                                    // Timestamp.valueOf needs a space between date and time and
                                    // colons in the time. The regex rewrites the first "-hh.mm."
                                    // into " hh:mm:", so yyyy-mm-dd-hh.mm.ss.ffffff becomes
                                    // yyyy-mm-dd hh:mm:ss.ffffff and keeps its fractional seconds.
                                    // A value in any other form throws IllegalArgumentException
                                    // and is dropped.
                                    d = java.sql.Timestamp.valueOf(convertme.replaceFirst("-(\\d\\d)\\.(\\d\\d)\\.", " $1:$2:"));
                                } catch (IllegalArgumentException iaex) {}
                            }
                            if (d != null) {
                                // A value parsed by Timestamp.valueOf is used as is; other dates
                                // are wrapped in a Timestamp. Either way the literal gets the
                                // yyyy-mm-dd hh:mm:ss.f text form of Timestamp.toString.
                                convertme = "TIMESTAMP('" + (d instanceof java.sql.Timestamp ? d : new java.sql.Timestamp(d.getTime())) + "'" + ")";
                            } else {
                                convertme = "";
                            }
                        } else if (!((String) t.get("type")).equals("BLOB") && !((String) t.get("type")).equals("CLOB")) {
                            // standard type; values without a literal form are bound as statement parameters
                            Properties dt = uc.getDataType().get(t.get("type"));
                            if (dt.get("LITERAL_PREFIX") != null || ((String) dt.get("TYPE_NAME")).indexOf("CHAR") != -1) {
                                convertme = "'" + detick("'", convertme) + "'";
                            } else if (convertme.length() > 0) {
                                param = convertme;
                                convertme = "?";
                            }
                        } else if (convertme.length() > 0) {
                            // BLOB and CLOB values are bound unchanged as statement parameters
                            param = convertme;
                            convertme = "?";
                        }
                        // In update mode primarykey columns build the WHERE clause joined by AND,
                        // and a null key is matched with IS NULL because = never matches NULL. In
                        // insert mode primarykey is ignored.
                        if (updateData && t.get("primarykey") != null && ((String) t.get("primarykey")).equals("YES")) {
                            if (v.get("null") != null) // value is currently null
                            {
                                vals.append(t.get("name") + " is NULL AND ");
                            } else {
                                vals.append(t.get("name") + "=" + convertme + " AND ");
                                if (param != null) {
                                    valParams.addElement(param);
                                }
                            }
                        } else if (convertme.length() > 0) {
                            if (updateData) {
                                // create SET assignments for update
                                cols.append(t.get("name") + "=" + convertme + ", ");
                                if (param != null) {
                                    colParams.addElement(param);
                                }
                            } else {
                                // create cols and vals for insert
                                cols.append(t.get("name") + ", ");
                                vals.append(convertme + ", ");
                                if (param != null) {
                                    valParams.addElement(param);
                                }
                            }
                        }
                    }
                }
            }
        }

        //remove the trailing separators
        if (updateData) {
            // Drops the trailing ", " of the SET list and the trailing " AND " of the WHERE list;
            // Math.max keeps an empty list at length zero. For example SET A='x', B=? WHERE K=?
            // becomes UPDATE T SET A='x', B=? WHERE K=?.
            cols.setLength(Math.max(cols.length() - 2, 0));
            vals.setLength(Math.max(vals.length() - 5, 0));
            sql.append("UPDATE " + tableName + " SET " + cols + " WHERE " + vals);
        } else {
            // For insert both lists end in ", ", giving for example INSERT INTO T (A, B) VALUES
            // ('x', ?).
            cols.setLength(Math.max(cols.length() - 2, 0));
            vals.setLength(Math.max(vals.length() - 2, 0));
            sql.append("INSERT INTO " + tableName + " (" + cols + ") VALUES (" + vals + ")");
        }

        if (isDEBUGON) {
            System.out.println(sql);
        }

        //send SQL to UserConnection
        PreparedStatement stmt = null;
        boolean retval = true;
        try {
            stmt = uc.getCon().prepareStatement(sql.toString());
            // SET parameters are bound before WHERE parameters, matching their order in an UPDATE.
            // Insert leaves colParams empty, so VALUES parameters start at index 1. Every
            // parameter is bound as a string.
            int paramIndex = 1;
            for (int k = 0; k < colParams.size(); k++) {
                stmt.setString(paramIndex++, (String) colParams.elementAt(k));
            }
            for (int k = 0; k < valParams.size(); k++) {
                stmt.setString(paramIndex++, (String) valParams.elementAt(k));
            }
            // Only statements that changed at least one row are counted; an UPDATE whose key
            // matches nothing is not an error and is not counted.
            int rowseffected = stmt.executeUpdate();
            if (rowseffected > 0) {
                updateCount++;
            }
            if (stmt != null) {
                stmt.close();
                stmt = null;
            }
        } catch (SQLException ex) {
            Properties m = new Properties();
            m.put("type", "1");
            m.put("msg", "SQLException at row " + rowCount + " with message " + ex.getMessage());
            message.addElement(m);
            retval = false;
        } finally {
            try {
                //clean up resources
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (SQLException ex) {
            }
        }

        //cancel import if failed record
        if (stopOnError && !retval) {
            // Stops the parse; parseWQML records this as a SAXException message, and endDocument
            // is not reached, so no final commit follows.
            throw new SAXException("quick");
        }

        //commit
        if ((rowCount % commitScope) == 0) {
            try {
                if (!uc.getCon().getAutoCommit()) {
                    uc.getCon().commit();
                }
                commitCount++;
                retval = true;
            } catch (SQLException sqlex) {
                // A failed commit rolls back every row since the previous interval commit, and
                // those rows stay counted in updateCount.
                try {
                    //rollback
                    if (!uc.getCon().getAutoCommit()) {
                        uc.getCon().rollback();
                    }
                } catch (SQLException sqlerr) {
                }
                Properties m = new Properties();
                m.put("type", "1");
                m.put("msg", "Commit failed at row " + rowCount + ", its updates were rolled back: " + sqlex.getMessage());
                message.addElement(m);
                retval = false;
            }
            if (stopOnError && !retval) {
                throw new SAXException("quick");
            }
        }
    }

    // returns reformatted date/time/number
    private final String isoReformat(Properties colDef, String value, Locale locale, int dateTimeFormat) {
        String dataT = (String) colDef.get("type");
        try {
            if (dataT.equals("DATE")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date d = sdf.parse(value);
                DateFormat df = null;
                // A null locale falls back to the JVM default through the overloads without a
                // Locale argument.
                if (locale == null) {
                    df = DateFormat.getDateInstance(dateTimeFormat);
                } else {
                    df = DateFormat.getDateInstance(dateTimeFormat, locale);
                }
                return df.format(d);
            } else if (dataT.equals("TIME")) {
                SimpleDateFormat sdf = new SimpleDateFormat("HH.mm.ss");
                Date d = sdf.parse(value);
                DateFormat df = null;
                if (locale == null) {
                    df = DateFormat.getTimeInstance(dateTimeFormat);
                } else {
                    df = DateFormat.getTimeInstance(dateTimeFormat, locale);
                }
                return df.format(d);
            } else if (dataT.equals("TIMESTAMP")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
                Date d = sdf.parse(value);
                DateFormat df = null;
                if (locale == null) {
                    df = DateFormat.getDateTimeInstance(dateTimeFormat, dateTimeFormat);
                } else {
                    df = DateFormat.getDateTimeInstance(dateTimeFormat, dateTimeFormat, locale);
                }
                return df.format(d);
            } else if (dataT.equals("INTEGER") || dataT.equals("SMALLINT") || dataT.equals("BIGINT") || dataT.equals("REAL") || dataT.equals("FLOAT") || dataT.equals("DOUBLE") || dataT.equals("DECIMAL") || dataT.equals("NUMERIC")) {
                NumberFormat nf = null;
                if (locale == null) {
                    nf = NumberFormat.getInstance();
                } else {
                    nf = NumberFormat.getInstance(locale);
                }
                // NumberFormat.getInstance keeps at most three fraction digits by default, so
                // 1.23456 is written as 1.235.
                return nf.format((new Double(value)).doubleValue());
            }
        } catch (ParseException pex) {
            System.out.println("ParseException " + dataT + " " + pex.getMessage());
        } catch (NumberFormatException nex) {
            System.out.println("NumberFormatException: " + dataT + " " + nex.getMessage());
        }
        return value;
    }

    /**
     * Sends text to the PrintWriter when one was passed to parse, and otherwise to the
     * StringBuffer that parse created and returns.
     */
    private final void output(String value) {
        if (outPw == null) {
            outSb.append(value);
        } else {
            outPw.print(value);
        }
    }

    /**
     * Collects output in a new buffer and returns it; failures appear only in getMessage. The
     * reader uses the platform default charset. Only the file name, not its path, becomes the
     * system id that a browse stylesheet links to.
     */
    public final StringBuffer parse(File file) {
        outSb = new StringBuffer(10000);
        outPw = null;
        try {
            InputSource input = new InputSource(new FileReader(file));
            input.setSystemId(file.getName());
            parseWQML(input);
        } catch (FileNotFoundException fex) {
            Properties m = new Properties();
            m.put("type", "1");
            m.put("msg", "parse: FileNotFoundException: " + fex.getMessage());
            message.addElement(m);
        }
        return outSb;
    }

    /**
     * Streams output to the caller's writer; the method does not flush or close it.
     */
    public final void parse(File file, PrintWriter out) {
        outPw = out;
        outSb = null;
        try {
            InputSource input = new InputSource(new FileReader(file));
            input.setSystemId(file.getName());
            parseWQML(input);
        } catch (FileNotFoundException fex) {
            Properties m = new Properties();
            m.put("type", "1");
            m.put("msg", "parse: FileNotFoundException: " + fex.getMessage());
            message.addElement(m);
        }
    }

    /**
     * A string source has no system id, so a browse page generated from it gets an empty src
     * attribute.
     */
    public final StringBuffer parse(String strWQML) {
        outSb = new StringBuffer(10000);
        outPw = null;
        StringReader strReader = new StringReader(strWQML);
        InputSource input = new InputSource(strReader);
        parseWQML(input);
        return outSb;
    }

    public final void parse(String strWQML, PrintWriter out) {
        outPw = out;
        outSb = null;
        StringReader strReader = new StringReader(strWQML);
        InputSource input = new InputSource(strReader);
        parseWQML(input);
    }

    /**
     * The caller's InputSource is used as given, including any system id it carries.
     */
    public final StringBuffer parse(InputSource input) {
        outSb = new StringBuffer(10000);
        outPw = null;
        parseWQML(input);
        return outSb;
    }

    public final void parse(InputSource input, PrintWriter out) {
        outPw = out;
        outSb = null;
        parseWQML(input);
    }

    /**
     * Starts every per-document counter and list anew so one instance can parse several documents,
     * then runs the parser with this object as the handler. Options set through the setters are
     * kept between runs. Every exception is turned into a message entry.
     */
    private final void parseWQML(InputSource input) {
        message = new Vector();
        // start the counts and the column definitions anew for this document
        colDef = new Vector();
        rowData = new Vector();
        colCount = 0;
        rowCount = 0;
        xmlLevel = 0;
        xmlHasColDef = false;
        commitCount = 0;
        updateCount = 0;
        xmlDataSrc = input.getSystemId() == null ? "" : input.getSystemId();
        try {
            // A new factory is built for each parse, and the entity and DTD features are set on
            // the factory before the parser is created, so they apply to it.
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // do not resolve external entities or DTDs
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            SAXParser sp = spf.newSAXParser();
            // getParser returns the SAX1 Parser interface, which is needed because this class
            // implements the SAX1 DocumentHandler.
            Parser parser = sp.getParser();
            parser.setDocumentHandler(this);
            parser.parse(input);
        } catch (ParserConfigurationException pcex) {
            Properties p = new Properties();
            p.put("type", "1");
            p.put("msg", "parseWQML: ParserConfigurationException: " + pcex.getMessage());
            message.addElement(p);
        } catch (SAXParseException err) {
            Properties p = new Properties();
            p.put("type", "1");
            p.put("msg", "parseWQML: SAXParseException - " + err.getMessage());
            message.addElement(p);
        } catch (SAXException e) {
            // a quick parse and the XSL output end by throwing a SAXException on purpose
            if (quickParse || outputFormat == OUTPUT_XSL) {
                return;
            } else {
                Properties p = new Properties();
                p.put("type", "1");
                p.put("msg", "parseWQML: SAXException - " + e.getMessage());
                message.addElement(p);
            }
        } catch (IOException ie) {
            Properties p = new Properties();
            p.put("type", "1");
            p.put("msg", "parseWQML: IOException: " + ie.getMessage());
            message.addElement(p);
        }
    }

    public final void processingInstruction(String target, String data) {
        if (isDEBUGON) {
            System.out.println("processingInstruction target=" + target + " data=" + data);
        }
    }

    /**
     * When false, a value missing its date or time part cannot be converted and is left out of the
     * imported row.
     */
    public void setAssumeTime(boolean newAssumeTime) {
        assumeTime = newAssumeTime;
    }

    /**
     * Must be nonzero, because importData takes rowCount modulo this value on every row.
     */
    public void setCommitScope(int newCommitScope) {
        commitScope = newCommitScope;
    }

    /**
     * When true, every delimited value is wrapped in the value delimiter, not only those that
     * contain the field delimiter.
     */
    public void setDelimitAlways(boolean newDelimitAlways) {
        delimitAlways = newDelimitAlways;
    }

    public void setDelimitField(String newDelimitField) {
        delimitField = newDelimitField;
    }

    /**
     * Empty by default, which leaves values unwrapped even when they contain the field delimiter.
     */
    public void setDelimitValue(String newDelimitValue) {
        delimitValue = newDelimitValue;
    }

    /**
     * Called once by the parser before the document is read; the locator is printed in debug mode
     * and not kept.
     */
    public final void setDocumentLocator(Locator locator) {
        if (isDEBUGON) {
            System.out.println("setDocumentLocator=" + locator.toString());
        }
    }

    public void setHtmlBgColor(String newHtmlBgColor) {
        htmlBgColor = newHtmlBgColor;
    }

    public void setHtmlFontColor(String newHtmlFontColor) {
        htmlFontColor = newHtmlFontColor;
    }

    public void setHtmlFontFace(String newHtmlFontFace) {
        htmlFontFace = newHtmlFontFace;
    }

    public void setHtmlFontSize(String newHtmlFontSize) {
        htmlFontSize = newHtmlFontSize;
    }

    /**
     * Also used as the background of heading cells, and as the first of the two alternating row
     * colours in HTML output.
     */
    public void setHtmlRowColor1(String newHtmlRowColor1) {
        htmlRowColor1 = newHtmlRowColor1;
    }

    public void setHtmlRowColor2(String newHtmlRowColor2) {
        htmlRowColor2 = newHtmlRowColor2;
    }

    public void setHtmlTextColor(String newHtmlTextColor) {
        htmlTextColor = newHtmlTextColor;
    }

    public void setHtmlTitle(String newHtmlTitle) {
        htmlTitle = newHtmlTitle;
    }

    public void setIncludeColumnHeadings(boolean newIncludeColumnHeadings) {
        includeColumnHeadings = newIncludeColumnHeadings;
    }

    public void setIncludeRowNumbers(boolean newIncludeRowNumbers) {
        includeRowNumbers = newIncludeRowNumbers;
    }

    /**
     * A null locale makes isoReformat use the JVM default.
     */
    public void setLocale(Locale newLocale) {
        locale = newLocale;
    }

    /**
     * Expects a DateFormat style constant such as DateFormat.SHORT or DateFormat.LONG.
     */
    public void setLocaleDateTimeFormat(int newLocaleDateTimeFormat) {
        localeDateTimeFormat = newLocaleDateTimeFormat;
    }

    /**
     * When true, dates, times, timestamps and numbers are rewritten by isoReformat in every
     * text-producing format.
     */
    public void setLocaleReformat(boolean newLocaleReformat) {
        localeReformat = newLocaleReformat;
    }

    /**
     * Used in text output and also placed directly into import SQL, so on import it has to be
     * valid SQL text.
     */
    public void setNullValue(String newNullValue) {
        nullValue = newNullValue;
    }

    /**
     * Takes one of the OUTPUT_ constants; it is read during the parse, so it must be set before
     * parse is called.
     */
    public void setOutputFormat(int newOutputFormat) {
        outputFormat = newOutputFormat;
    }

    /**
     * Also ends the parse for import after the first row, and HTML and XML output are then left
     * without their trailers.
     */
    public void setQuickParse(boolean newQuickParse) {
        quickParse = newQuickParse;
    }

    public void setStopOnError(boolean newStopOnError) {
        stopOnError = newStopOnError;
    }

    /**
     * Entries need name and type; colmatch names the result column to read, and primarykey "YES"
     * marks WHERE columns in update mode.
     */
    public void setTableColDef(Vector newTableColDef) {
        tableColDef = newTableColDef;
    }

    public void setTableName(String newTableName) {
        tableName = newTableName;
    }

    public void setTextFormatted(boolean newTextFormatted) {
        textFormatted = newTextFormatted;
    }

    public void setTrimFields(boolean newTrimFields) {
        trimFields = newTrimFields;
    }

    /**
     * parseWQML resets the count to zero at the start of each parse, so a value set beforehand
     * does not carry into the next run.
     */
    public void setUpdateCount(int newUpdateCount) {
        updateCount = newUpdateCount;
    }

    public void setUpdateData(boolean newUpdateData) {
        updateData = newUpdateData;
    }

    /**
     * Must be set before an import, since importData and endDocument call uc.getCon() and
     * importData calls uc.getDataType().
     */
    public void setUserConnection(UserConnection newConnection) {
        uc = newConnection;
    }

    public void setXmlEncoding(String newXmlEncoding) {
        xmlEncoding = newXmlEncoding;
    }

    public void setXmlVersion(String newXmlVersion) {
        xmlVersion = newXmlVersion;
    }

    /**
     * A non-empty path adds an xml-stylesheet instruction to XML output.
     */
    public void setXmlXslPath(String newXmlXslPath) {
        xmlXslPath = newXmlXslPath;
    }

    /**
     * The vector is indexed with the same positions as colDef, so its entries must follow the
     * column order of the document.
     */
    public void setXslColDef(Vector newXslColDef) {
        xslColDef = newXslColDef;
    }

    /**
     * 0 writes a table stylesheet, 1 a list stylesheet and 2 a browse page.
     */
    public void setXslType(int newXslType) {
        xslType = newXslType;
    }

    /**
     * Only HTML writes a prologue here. The XML prologue waits for the end of COLDEF, and
     * stylesheets are written whole at that point.
     */
    public final void startDocument() {
        if (isDEBUGON) {
            System.out.println("startDocument");
        }
        switch (outputFormat) {
            case OUTPUT_HTML:
                htmlBegin();
                break;

            default:
                break;
        }
    }

    /**
     * Raises xmlLevel and starts an empty text buffer for every element. At level two it notes
     * which section is open; at level three it records a column definition or the null flag of a
     * cell. Cell values themselves are stored by endElement.
     */
    public final void startElement(String name, AttributeList atts)
            throws SAXException {
        xmlInsideElement = true;
        xmlCurrentData = new StringBuffer();
        xmlLevel++;
        if (xmlLevel == 1) {
            xmlCurrentElement = "";
        } else if (xmlLevel == 2) // an XML Top level element
        {
            // Any level-two name other than COLDEF, SQL and MESSAGE is taken as a row, so the row
            // element's own name is never checked.
            if (name.equals("COLDEF") || name.equals("SQL") || name.equals("MESSAGE")) {
                if (name.equals("COLDEF")) {
                    xmlHasColDef = true;
                }
                xmlCurrentElement = name;
            } else {
                xmlCurrentElement = "ROW";
                xmlCol = 0;
            }
        } else if (xmlLevel == 3) // a child element
        {
            if (xmlCurrentElement.equals("COLDEF")) {
                Properties cd = new Properties(); // column def
                // The child element's name becomes the column name, so the document's column names
                // are limited to XML element names.
                cd.put("name", name);
                for (int i = 0; atts != null && i < atts.getLength(); i++) {
                    if (atts.getName(i).equals("order") || atts.getName(i).equals("precision") || atts.getName(i).equals("displaysize") || atts.getName(i).equals("scale")) {
                        // A numeric attribute that does not parse becomes 10; displaysize="wide"
                        // gives a width of 10. A missing displaysize stays absent, and text output
                        // needs it for every column.
                        try {
                            cd.put(atts.getName(i), new Integer(atts.getValue(i)));
                        } catch (Exception e) {
                            cd.put(atts.getName(i), new Integer(10));
                        }
                    } else // all other attributes are Strings
                    {
                        cd.put(atts.getName(i), atts.getValue(i));
                    }
                }
                colCount++;
                colDef.addElement(cd);
            } else // ROW
            {
                // Any attribute named null marks the cell null whatever its value, so null="0"
                // still counts as null. Children of SQL and MESSAGE also pass through here but are
                // never stored.
                xmlIsNull = false;
                for (int i = 0; atts != null && i < atts.getLength(); i++) {
                    if (atts.getName(i).equals("null")) {
                        xmlIsNull = true;
                    }
                }
            }
        }
    }

    /**
     * Pads with spaces up to length and never truncates: "abc" with 6 becomes "abc   ", while a
     * 10-character string comes back unchanged. Callers pass displaysize as an Integer, which is
     * unboxed.
     */
    private final String stringPad(String str, int length) {
        StringBuffer retval = new StringBuffer(length);
        retval.append(str);
        for (int i = 0; i < length - str.length(); i++) {
            retval.append(" ");
        }
        return retval.toString();
    }

    /**
     * Repeats str length times; a length of zero or less gives an empty string.
     */
    private final String stringRepeat(String str, int length) {
        StringBuffer retval = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            retval.append(str);
        }
        return retval.toString();
    }

    /**
     * Writes one fixed-width line. Each value is padded to its column's displaysize, which
     * textHeader may have widened. A value longer than that width is not cut, so it pushes the
     * later columns of that line to the right.
     */
    private final void textData() {
        Properties c = null;
        Properties d = null;
        String v = null;
        //begin margin
        if (textFormatted) {
            output(margin);
        }
        //row number
        if (includeRowNumbers) {
            // The row number gets the same width of 6 as the Row heading, so the columns line up
            // with the headings.
            output(stringPad(String.valueOf(rowCount), 6));
            if (textFormatted) {
                output(margin);
            }
        }
        for (int i = 0; i < rowData.size(); i++) {
            d = (Properties) rowData.elementAt(i);
            c = (Properties) colDef.elementAt(i);
            //for each field, place the value in a string padded to the defined display size
            if (d.get("null") == null) {
                if (localeReformat) {
                    v = stringPad(isoReformat(c, (String) d.get("value"), locale, localeDateTimeFormat), (Integer) c.get("displaysize"));
                } else {
                    v = stringPad((String) d.get("value"), (Integer) c.get("displaysize"));
                }
            } else {
                v = stringPad(nullValue, (Integer) c.get("displaysize"));
            }
            output(v);
            if (textFormatted) {
                output(margin);
            }
        }
        output(newln);
    }

    /**
     * Writes one delimited line with the field delimiter only between columns, plus one after the
     * row number when it is included; null cells are quoted like any other value.
     */
    private final void textDelimData() {
        Properties c = null;
        Properties d = null;
        String v = null;
        //row number
        if (includeRowNumbers) {
            v = delimitedValue(delimitAlways, delimitField, delimitValue, String.valueOf(rowCount)).toString();
            output(v);
            output(delimitField);
        }
        for (int i = 0; i < rowData.size(); i++) {
            d = (Properties) rowData.elementAt(i);
            c = (Properties) colDef.elementAt(i);
            if (d.get("null") == null) {
                if (localeReformat) {
                    v = delimitedValue(delimitAlways, delimitField, delimitValue, isoReformat(c, (String) d.get("value"), locale, localeDateTimeFormat)).toString();
                } else {
                    v = delimitedValue(delimitAlways, delimitField, delimitValue, (String) d.get("value")).toString();
                }
            } else {
                v = delimitedValue(delimitAlways, delimitField, delimitValue, nullValue).toString();
            }
            output(v);
            if (i < colDef.size() - 1) {
                output(delimitField);
            }
        }
        output(newln);
    }

    /**
     * Writes the heading line with the same quoting rules as the data lines, so the column count
     * of the heading and the rows match.
     */
    private final void textDelimHeader() {
        if (includeColumnHeadings) {
            Properties p = null;
            //row number
            String c = null;
            if (includeRowNumbers) {
                c = delimitedValue(delimitAlways, delimitField, delimitValue, "Row").toString();
                output(c);
                output(delimitField);
            }
            for (int i = 0; i < colDef.size(); i++) {
                p = (Properties) colDef.elementAt(i);
                //special case for Excel: a leading "ID" column heading is prefixed with a space
                if (i == 0 && ((String) p.get("name")).equals("ID") && outputFormat == OUTPUT_EXCEL) {
                    p.put("name", " ID");
                }
                c = delimitedValue(delimitAlways, delimitField, delimitValue, (String) p.get("name")).toString();
                output(c);
                if (i < colDef.size() - 1) {
                    output(delimitField);
                }
            }
            output(newln);
        }
    }

    /**
     * Widens each column's displaysize to fit its name and nullValue before writing, so later rows
     * line up. A column named CUSTOMER_NAME with displaysize 8 grows to 13. The widening happens
     * only when headings are included.
     */
    private final void textHeader() {
        if (includeColumnHeadings) {
            Properties p = null;
            //begin margin
            if (textFormatted) {
                output(newln);
                output(margin);
            }
            if (includeRowNumbers) {
                output(stringPad("Row", 6));
                if (textFormatted) {
                    output(margin);
                }
            }
            for (int i = 0; i < colDef.size(); i++) {
                p = (Properties) colDef.elementAt(i);
                //if name is larger than size, extend size
                if (((String) p.get("name")).length() > ((Integer) p.get("displaysize")).intValue()) {
                    p.put("displaysize", new Integer(((String) p.get("name")).length()));
                }
                //if null is larger than size, extend size
                if (nullValue.length() > ((Integer) p.get("displaysize")).intValue()) {
                    p.put("displaysize", new Integer(nullValue.length()));
                }
                output(stringPad((String) p.get("name"), (Integer) p.get("displaysize")));
                // No margin after the last heading, so a line ends with the last name's padding.
                if (i < colDef.size() - 1 && textFormatted) {
                    output(margin);
                }
            }
            output(newln);
            //underline the column headings
            if (textFormatted) {
                output(margin);
                if (includeRowNumbers) {
                    output(stringRepeat("-", 6));
                    if (textFormatted) {
                        output(margin);
                    }
                }
                for (int i = 0; i < colDef.size(); i++) {
                    p = (Properties) colDef.elementAt(i);
                    output(stringRepeat("-", (Integer) p.get("displaysize")));
                    if (i < colDef.size() - 1) {
                        output(margin);
                    }
                }
                output(newln);
            }
        }
    }

    /**
     * Only spaces and slashes become underscores, so UNIT PRICE becomes UNIT_PRICE and A/B becomes
     * A_B. The XML writer and the stylesheets both use it, so element names and XPath selects
     * match.
     */
    public static final String xmlColName(String str) {
        //convert characters that are invalid in XML element names
        //  -- used when converting db2 column names to xml
        StringBuffer retval = new StringBuffer(str.length());
        char thisChar = ' ';
        for (int i = 0; i < str.length(); i++) {
            thisChar = str.charAt(i);
            if (thisChar == ' ' || thisChar == '/') {
                retval.append("_");
            } else {
                retval.append(thisChar);
            }
        }
        return retval.toString();
    }

    /**
     * Writes one ROW element whose num attribute is the 1-based row number, with one child per
     * column named through xmlColName. A null cell holds escaped nullValue, and the XML carries no
     * null marker.
     */
    private final void xmlData() {
        Properties c = null;
        Properties d = null;
        output("\t<ROW num=" + quote + rowCount + quote + ">" + newln);
        for (int col = 0; col < rowData.size(); col++) {
            d = (Properties) rowData.elementAt(col);
            c = (Properties) colDef.elementAt(col);
            output("\t\t<" + xmlColName((String) c.get("name")) + ">");
            if (d.get("null") == null) {
                if (localeReformat) {
                    output(xmlDereference(isoReformat(c, (String) d.get("value"), locale, localeDateTimeFormat)));
                } else {
                    output(xmlDereference((String) d.get("value")));
                }
            } else {
                output(xmlDereference(nullValue));
            }
            output("</" + xmlColName((String) c.get("name")) + ">" + newln);
        }
        output(tab + "</ROW>\n");
    }

    //convert &, >, <, ' and " to XML entities
    public static final String xmlDereference(String str) {
        int spos = 0;
        int pos = 0;
        String retval = new String(str);
        // first convert ampersands
        boolean searching = true;
        while (searching) {
            pos = retval.indexOf("&", spos);
            if (pos != -1) {
                retval = retval.substring(0, pos) + "&amp;" + retval.substring(pos + 1, retval.length());
                // Searching resumes after the replaced ampersand, so the new "&amp;" is not
                // matched again.
                spos = pos + 1;
            } else {
                searching = false;
            }
        }
        // then convert greater/less than signs, single and double quotes
        searching = true;
        // Each pass rescans from the start and replaces one character; the inserted entities
        // contain none of these four characters, so the loop ends.
        while (searching) {
            pos = retval.indexOf("<");
            if (pos != -1) {
                retval = retval.substring(0, pos) + "&lt;" + retval.substring(pos + 1, retval.length());
            } else if ((pos = retval.indexOf(">")) != -1) {
                retval = retval.substring(0, pos) + "&gt;" + retval.substring(pos + 1, retval.length());
            } else if ((pos = retval.indexOf("'")) != -1) {
                retval = retval.substring(0, pos) + "&apos;" + retval.substring(pos + 1, retval.length());
            } else if ((pos = retval.indexOf("\"")) != -1) {
                retval = retval.substring(0, pos) + "&quot;" + retval.substring(pos + 1, retval.length());
            } else {
                searching = false;
            }
        }
        return retval.toString();
    }

    /**
     * Closes the root that xmlHeader opened, so a parse ended before COLDEF closes writes a
     * closing tag without an opening one.
     */
    private final void xmlEnd() {
        output("</RESULTS>\n");
    }

    /**
     * An empty xmlVersion falls back to version 1.0, and an empty xmlEncoding leaves the encoding
     * attribute out.
     */
    private final void xmlHeader() {
        String encoding = " encoding=" + quote + xmlEncoding + quote;
        if (xmlEncoding.equals("")) {
            encoding = "";
        }
        String version = " version=\"1.0\"";
        if (!xmlVersion.equals("")) {
            version = " version=" + quote + xmlVersion + quote;
        }

        output("<?xml " + version + encoding + " standalone=" + quote + "yes" + quote + "?>" + newln + newln);
        if (!xmlXslPath.equals("")) {
            output(newln + "<?xml-stylesheet type=" + quote + "text/xsl" + quote + " href=" + quote + xmlXslPath + quote + " ?>" + newln + newln);
        }
        output("<RESULTS>\n");
    }

    /**
     * Writes an HTML page that loads the document named by xmlDataSrc as a data island with id
     * xmldso and binds one span per selected column to it. The script functions move through the
     * recordset and copy the position into the Row box when row numbers are shown.
     */
    private final void xslBrowse() {
        Properties p = null;
        output("<html>\n");
        output("<head>\n");
        output("<script language=\"JavaScript\">\n");
        output("function home()\n");
        output("{\n");
        output("\txmldso.recordset.moveFirst();\n");
        if (includeRowNumbers) {
            output("\tdocument.forms[0].row.value = xmldso.recordset.AbsolutePosition;\n");
        }
        output("}\n");
        output("function end()\n");
        output("{\n");
        output("\txmldso.recordset.moveLast();\n");
        if (includeRowNumbers) {
            output("\tdocument.forms[0].row.value = xmldso.recordset.AbsolutePosition;\n");
        }
        output("}\n");
        output("function next()\n");
        output("{\n");
        output("\tif (xmldso.recordset.AbsolutePosition < xmldso.recordset.RecordCount)\n");
        output("\t\txmldso.recordset.moveNext();\n");
        output("\telse\n");
        output("\t\talert(\"End of records.\");\n");
        if (includeRowNumbers) {
            output("\tdocument.forms[0].row.value = xmldso.recordset.AbsolutePosition;\n");
        }
        output("}\n");
        output("function prev()\n");
        output("{\n");
        output("\tif (xmldso.recordset.AbsolutePosition > 1)\n");
        output("\t\txmldso.recordset.movePrevious();\n");
        output("\telse\n");
        output("\t\talert(\"Begining of records.\");\n");
        if (includeRowNumbers) {
            output("\tdocument.forms[0].row.value = xmldso.recordset.AbsolutePosition;\n");
        }
        output("}\n");
        output("</script>\n");

        output("\t<title>" + htmlTitle + "</title>" + newln);
        output("</head>\n");
        output("<body");
        if (htmlBgColor.length() > 0) {
            output(" bgColor=" + quote + htmlBgColor + quote);
        }
        if (htmlTextColor.length() > 0) {
            output(" text=" + quote + htmlTextColor + quote);
        }
        output(">\n");
        output("\t<xml src=" + quote + xmlDereference(xmlDataSrc) + quote + " id=\"xmldso\"> </xml>\n");
        output("<form>\n");
        output("<br><br>\n");
        output("<table cellspacing=\"1\" cellpadding=\"1\" border=\"1\" align=\"center\" width=\"80%\">\n");

        //generate field boxes for selected fields
        int curOrder = 1;
        boolean goodColumn = false;
        for (int i = 0; i < colDef.size(); i++) {
            goodColumn = false;
            for (int j = 0; j < colDef.size(); j++) {
                p = (Properties) xslColDef.elementAt(j);
                if (p.get("include") != null && ((Integer) p.get("order")).intValue() == curOrder) {
                    curOrder++;
                    goodColumn = true;
                    break;
                }
            }
            if (goodColumn) {
                output("\t<tr>");
                output("<TD width=\"10\">\n");
                if (includeColumnHeadings) {

                    if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
                        output("<font");
                        if (htmlFontColor.length() > 0) {
                            output(" color=" + quote + htmlFontColor + quote);
                        }
                        if (htmlFontSize.length() > 0) {
                            output(" size=" + quote + htmlFontSize + quote);
                        }
                        if (htmlFontFace.length() > 0) {
                            output(" face=" + quote + htmlFontFace + quote);
                        }
                        output(">");
                    }
                    output("<b>");
                    output((String) p.get("name"));
                    output("</b>");
                    if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
                        output("</font>");
                    }
                }
                output("</TD>\n");
                output("<TD width=\"*\">\n");
                // curOrder has already moved past the matched column, so the column with order 1
                // gets the span id id2.
                output("\t<span ID=" + quote + "id" + curOrder + quote + " datasrc=" + quote + "#xmldso" + quote + " datafld=" + quote + p.get("name") + quote + "></span>" + newln);
                output("</TD>\n");
                output("</tr>\n");
            }
        }

        output("<tr align=left>\n");
        output("\t<td width=10>\n");
        //row number
        if (includeRowNumbers) {
            output("<nobr>");
            if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
                output("<font");
                if (htmlFontColor.length() > 0) {
                    output(" color=" + quote + htmlFontColor + quote);
                }
                if (htmlFontSize.length() > 0) {
                    output(" size=" + quote + htmlFontSize + quote);
                }
                if (htmlFontFace.length() > 0) {
                    output(" face=" + quote + htmlFontFace + quote);
                }
                output(">");
            }
            output("Row: <INPUT TYPE=text name=row size=4 value=1>\n");
            if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
                output("</font>");
            }
            output("</nobr>");
        }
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
    }

    /**
     * Builds an XPath predicate from the filters of included columns. Each comparison operator
     * gets the column name in front, and each column's part is wrapped in parentheses and joined
     * with " and ". PRICE with ">10" gives [(PRICE>10)]; with ">=5 and <=9" it gives [(PRICE>=5
     * and PRICE<=9)]. With no filter the result is [.], which keeps every row.
     */
    private final String xslGenFilter() {
        String filter = new String();
        Properties p = null;
        filter += "[";
        for (int i = 0; i < colDef.size(); i++) {
            p = (Properties) xslColDef.elementAt(i);
            if (p.get("include") != null) {
                String f = (String) p.get("filter");
                // An empty filter string adds nothing for that column; an included column needs a
                // non-null filter, since its length is read.
                for (int j = 0; j < f.length(); j++) {
                    if (j == 0) {
                        filter += "(";
                    }
                    // Two-character operators are copied together and j skips the second
                    // character, so >= does not also match the single > case below.
                    if ((f.charAt(j) == '!' && f.charAt(j + 1) == '=') || (f.charAt(j) == '>' && f.charAt(j + 1) == '=') || (f.charAt(j) == '<' && f.charAt(j + 1) == '=')) {
                        filter += "" + p.get("name") + f.charAt(j) + f.charAt(j + 1);
                        j++;
                    } else if (f.charAt(j) == '>' || f.charAt(j) == '<' || f.charAt(j) == '=') {
                        filter += "" + p.get("name") + f.charAt(j);
                    } else {
                        filter += f.charAt(j);
                    }
                    if (j == f.length() - 1) {
                        filter += ") and ";
                    }
                }
            }
        }
        //if filter is empty, add "."
        if (filter.length() == 1) {
            filter += ".";
        }
        //clean up trailing "and"
        if (filter.endsWith(" and ")) {
            filter = filter.substring(0, filter.length() - 5);
        }
        filter += "]";
        return filter;
    }

    /**
     * Writes one xsl:sort per included column in ascending order value. "a" sorts ascending and
     * "d" descending; any other value writes no sort but still moves on. As in the browse page, a
     * gap in the order numbers ends the list.
     */
    private final String xslGenSort() {
        String sort = new String();
        Properties p = null;
        int curOrder = 1;
        for (int i = 0; i < colDef.size(); i++) {
            for (int j = 0; j < colDef.size(); j++) {
                p = (Properties) xslColDef.elementAt(j);
                if (p.get("include") != null && ((Integer) p.get("order")).intValue() == curOrder) {
                    if (((String) p.get("sort")).equals("a")) {
                        sort += "<xsl:sort select=" + quote + p.get("name") + quote + " order=" + quote + "ascending" + quote + "/>" + newln;
                    } else if (((String) p.get("sort")).equals("d")) {
                        sort += "<xsl:sort select=" + quote + p.get("name") + quote + " order=" + quote + "descending" + quote + "/>" + newln;
                    }
                    curOrder++;
                    break;
                }
            }
        }
        return sort;
    }

    /**
     * Writes a stylesheet that lists each row as name: value lines. A stylesheet prologue is
     * written first, then the body from the grouped or ungrouped writer, and the closing tags
     * every variant shares are written here last.
     */
    private final void xslList() {
        String encoding = " encoding=" + quote + xmlEncoding + quote;
        if (xmlEncoding.equals("")) {
            encoding = "";
        }
        String version = "version=\"1.0\"";
        if (!xmlVersion.equals("")) {
            version = "version=" + quote + xmlVersion + quote;
        }

        output("<?xml " + version + encoding + " standalone=" + quote + "yes" + quote + "?>" + newln);
        output(newln);
        output("<xsl:stylesheet " + version + " xmlns:xsl=" + quote + "http://www.w3.org/1999/XSL/Transform" + quote + ">" + newln);
        output(newln);
        Properties g = null;

        //look for groups
        boolean foundGroup = false;
        // Only the first column with a group key is used, so at most one grouping level exists.
        for (int i = 0; i < xslColDef.size() && !foundGroup; i++) {
            g = (Properties) xslColDef.elementAt(i);
            if (g.get("group") != null) {
                foundGroup = true;
                break;
            }
        }

        if (foundGroup) {
            xslListGroup(g);
        } else {
            xslListNotGroup();
        }

        output("</table>\n");
        output("</body>\n");
        output("</html>\n");
        output("</xsl:template>\n");
        output("</xsl:stylesheet>\n");
    }

    /**
     * Groups rows by one column: an xsl:key indexes rows by that column's value. The outer loop
     * visits the first row of each distinct value and writes a group line; the inner loop visits
     * every row with that value, sorted and filtered.
     */
    private final void xslListGroup(Properties groupCol) {
        Properties p = null;

        //headers
        output("\t<xsl:variable name=\"colheader\">");
        if (includeColumnHeadings) {
            output("y");
        } else {
            output("n");
        }
        output("</xsl:variable>\n");
        output(newln);
        output("\t<xsl:key name=" + quote + groupCol.get("name") + "key" + quote + " match=\"/RESULTS/ROW\" use=" + quote + groupCol.get("name") + quote + " />");
        output(newln);
        output("\t<xsl:template match=\"/\">\n");
        output(newln);

        output("<html>\n");
        output("<head>\n");
        output("\t<title>" + htmlTitle + "</title>" + newln);
        output("</head>\n");
        output("<body");
        if (htmlBgColor.length() > 0) {
            output(" bgColor=" + quote + htmlBgColor + quote);
        }
        if (htmlTextColor.length() > 0) {
            output(" text=" + quote + htmlTextColor + quote);
        }
        output(">\n");
        output("<table width=\"90%\" align=\"center\" border=\"0\" cellspacing=\"1\" cellpadding=\"1\" bgcolor=\"#FFFFFF\">\n");
        output(newln);

        // count(.|key(...)[1]) = 1 is true only for the first row with its key value, so each
        // group heading is written once.
        output("\t\t<xsl:for-each select=" + quote + "RESULTS/ROW[count(.|key('" + groupCol.get("name") + "key', " + groupCol.get("name") + ")[1]) = 1]");
        output(quote + ">\n");
        output("<TR bgcolor=\"#FFFF00\">\n");
        output("\t<TD");
        output(">\n\t");
        output("\t" + groupCol.get("name") + ": <xsl:value-of select=" + quote + groupCol.get("name") + quote + "/> <br/> " + newln);
        output("\t</TD>\n");
        output("</TR>\n");
        output(newln);

        output("<xsl:for-each select=" + quote + "key('" + groupCol.get("name") + "key', " + groupCol.get("name") + ")" + quote + ">" + newln);
        output(xslGenSort());
        output(newln);

        //write when true filter
        String f = xslGenFilter();
        // The brackets are cut from the predicate so it can serve as an xsl:if test: [(PRICE>10)]
        // becomes (PRICE>10), and an empty filter becomes ".", which is always true.
        output("<xsl:if test=" + quote + f.substring(1, f.length() - 1) + quote + ">" + newln);

        output("<TR bgcolor=\"#C0C0C0\">\n");
        output("\t<TD");
        if (htmlRowColor1.length() > 0) {
            output(" bgcolor=" + quote + htmlRowColor1 + quote);
        }
        output(">\n");
        if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
            output("\t\t<font");
            if (htmlFontColor.length() > 0) {
                output(" color=" + quote + htmlFontColor + quote);
            }
            if (htmlFontSize.length() > 0) {
                output(" size=" + quote + htmlFontSize + quote);
            }
            if (htmlFontFace.length() > 0) {
                output(" face=" + quote + htmlFontFace + quote);
            }
            output(">");
            output(newln);
        }
        int curOrder = 1;
        boolean goodColumn = false;
        for (int i = 0; i < colDef.size(); i++) {
            goodColumn = false;
            for (int j = 0; j < colDef.size(); j++) {
                p = (Properties) xslColDef.elementAt(j);
                if (p.get("include") != null && ((Integer) p.get("order")).intValue() == curOrder) {
                    curOrder++;
                    goodColumn = true;
                    break;
                }
            }
            if (goodColumn) {
                // The colheader variable holds y or n, so column labels are switched on or off by
                // the stylesheet itself at transform time.
                output("\t\t\t<xsl:if test=\"$colheader='y'\">");
                output("<b>" + p.get("name") + ":</b>");
                output("</xsl:if>\n");
                output("\t\t\t<xsl:value-of select=" + quote + xmlColName((String) p.get("name")) + quote + "/>" + "<br/>" + newln + newln);
            }
        }
        if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
            output("\t\t</font>\n");
        }
        output("\t</TD>\n");
        output("</TR>\n");
        output("</xsl:if>\n");
        output("\t\t</xsl:for-each>\n");
        output("\t</xsl:for-each>\n");
    }

    /**
     * Writes the ungrouped list: the filter predicate is attached to the row selection and the
     * sorts follow it, so position() numbers the rows that remain, in sorted order.
     */
    private final void xslListNotGroup() {
        Properties p = null;
        output("<xsl:variable name=\"colheader\">");
        if (includeColumnHeadings) {
            output("y");
        } else {
            output("n");
        }
        output("</xsl:variable>\n");

        output("<xsl:variable name=\"rownumber\">");
        if (includeRowNumbers) {
            output("y");
        } else {
            output("n");
        }
        output("</xsl:variable>\n");
        output(newln);

        output("<xsl:template match=" + quote + "/" + quote + ">" + newln + newln);
        output("<html>\n");
        output("<head>\n");
        output("\t<title>" + htmlTitle + "</title>" + newln);
        output("</head>\n");
        output("<body");
        if (htmlBgColor.length() > 0) {
            output(" bgColor=" + quote + htmlBgColor + quote);
        }
        if (htmlTextColor.length() > 0) {
            output(" text=" + quote + htmlTextColor + quote);
        }
        output(">\n");
        output("<table width=\"90%\" align=\"center\" border=\"0\" cellspacing=\"1\" cellpadding=\"1\" bgcolor=\"#FFFFFF\">\n");
        output(newln);
        output("<xsl:for-each select=" + quote + "RESULTS/ROW");
        output(xslGenFilter());
        output(quote + ">\n");
        output(xslGenSort());
        output(newln);
        output("<TR bgcolor=\"#C0C0C0\">\n");
        output("<xsl:if test=\"$rownumber='y'\">\n");
        output("\t<TD valign=\"center\" align=\"center\">\n\t");
        if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
            output("<font");
            if (htmlFontColor.length() > 0) {
                output(" color=" + quote + htmlFontColor + quote);
            }
            if (htmlFontSize.length() > 0) {
                output(" size=" + quote + htmlFontSize + quote);
            }
            if (htmlFontFace.length() > 0) {
                output(" face=" + quote + htmlFontFace + quote);
            }
            output(">");
        }
        output("<xsl:value-of select=\"position()\"/>");
        if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
            output("</font>");
        }
        output("\t</TD>\n");
        output("</xsl:if>\n");
        output("\t<TD");
        if (htmlRowColor1.length() > 0) {
            output(" bgcolor=" + quote + htmlRowColor1 + quote);
        }
        output(">\n\t");
        if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
            output("<font");
            if (htmlFontColor.length() > 0) {
                output(" color=" + quote + htmlFontColor + quote);
            }
            if (htmlFontSize.length() > 0) {
                output(" size=" + quote + htmlFontSize + quote);
            }
            if (htmlFontFace.length() > 0) {
                output(" face=" + quote + htmlFontFace + quote);
            }
            output(">");
        }
        int curOrder = 1;
        boolean goodColumn = false;
        for (int i = 0; i < colDef.size(); i++) {
            goodColumn = false;
            for (int j = 0; j < colDef.size(); j++) {
                p = (Properties) xslColDef.elementAt(j);
                if (p.get("include") != null && ((Integer) p.get("order")).intValue() == curOrder) {
                    curOrder++;
                    goodColumn = true;
                    break;
                }
            }
            if (goodColumn) {
                output("\t<xsl:if test=\"$colheader='y'\">");
                output("<b>" + p.get("name") + ":</b> ");
                output("</xsl:if>\n ");
                output("<xsl:value-of select=" + quote + xmlColName((String) p.get("name")) + quote + "/>");
                output("<br/>\n");
            }
        }
        if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
            output("</font>");
        }
        output("\n");
        output("\t</TD>\n");
        output("</TR>\n");
        output("</xsl:for-each>\n");
    }

    /**
     * Same layout as xslList, but the body comes from the table writers and shows one table row
     * per data row.
     */
    private final void xslTable() {
        String encoding = " encoding=" + quote + xmlEncoding + quote;
        if (xmlEncoding.equals("")) {
            encoding = "";
        }

        String version = "version=\"1.0\"";
        if (!xmlVersion.equals("")) {
            version = "version=" + quote + xmlVersion + quote;
        }

        output("<?xml " + version + encoding + " standalone=" + quote + "yes" + quote + "?>" + newln);
        output(newln);

        output("<xsl:stylesheet \n\t" + version + "\n\t" + "xmlns:xsl=" + quote + "http://www.w3.org/1999/XSL/Transform" + quote + ">" + newln);
        output(newln);
        Properties g = null;

        //look for groups
        boolean foundGroup = false;
        for (int i = 0; i < xslColDef.size() && !foundGroup; i++) {
            g = (Properties) xslColDef.elementAt(i);
            if (g.get("group") != null) {
                foundGroup = true;
                break;
            }
        }

        if (foundGroup) {
            xslTableGroup(g);
        } else {
            xslTableNotGroup();
        }

        output("</table>\n");
        output("</body>\n");
        output("</html>\n");
        output("</xsl:template>\n");
        output("</xsl:stylesheet>\n");
    }

    /**
     * Writes a grouped table. The included columns are counted first so the yellow group line can
     * span the whole table width. Headings, grouping, sorting and filtering then follow the same
     * steps as the grouped list.
     */
    private final void xslTableGroup(Properties groupCol) {
        Properties p = null;

        // figure out number of used columns for table colspan property
        int curOrder = 1;
        boolean goodColumn = false;
        int colspan = 0;
        for (int i = 0; i < colDef.size(); i++) {
            goodColumn = false;
            for (int j = 0; j < colDef.size(); j++) {
                p = (Properties) xslColDef.elementAt(j);
                if (p.get("include") != null && ((Integer) p.get("order")).intValue() == curOrder) {
                    curOrder++;
                    goodColumn = true;
                    break;
                }
            }
            if (goodColumn) {
                colspan++;
            }
        }

        output("<xsl:variable name=\"colheader\">");
        if (includeColumnHeadings) {
            output("y");
        } else {
            output("n");
        }
        output("</xsl:variable>\n");
        output(newln);
        output("<xsl:variable name=\"colspan\">");
        output(String.valueOf(colspan));
        output("</xsl:variable>\n");
        output(newln);
        output("<xsl:key name=" + quote + groupCol.get("name") + "key" + quote + " match=\"/RESULTS/ROW\" use=" + quote + groupCol.get("name") + quote + " />");
        output(newln);
        output("<xsl:template match=" + quote + "/" + quote + ">" + newln + newln);
        output(newln);
        output("<html>\n");
        output("<head>\n");
        output("\t<title>" + htmlTitle + "</title>" + newln);
        output("</head>\n");
        output("<body");
        if (htmlBgColor.length() > 0) {
            output(" bgColor=" + quote + htmlBgColor + quote);
        }
        if (htmlTextColor.length() > 0) {
            output(" text=" + quote + htmlTextColor + quote);
        }
        output(">\n");
        output("<table width=\"90%\" align=\"center\" border=\"0\" cellspacing=\"1\" cellpadding=\"1\" bgcolor=\"#FFFFFF\">\n");
        output(newln);

        // The heading row is wrapped in a test of the colheader variable, so the choice made by
        // includeColumnHeadings is kept inside the stylesheet.
        output("<xsl:if test=\"$colheader='y'\">\n");
        output("<TR");
        if (htmlRowColor1.length() > 0) {
            output(" bgcolor=" + quote + htmlRowColor1 + quote);
        }
        output(">\n");
        curOrder = 1;
        goodColumn = false;
        for (int i = 0; i < colDef.size(); i++) {
            goodColumn = false;
            for (int j = 0; j < colDef.size(); j++) {
                p = (Properties) xslColDef.elementAt(j);
                if (p.get("include") != null && ((Integer) p.get("order")).intValue() == curOrder) {
                    curOrder++;
                    goodColumn = true;
                    break;
                }
            }
            if (goodColumn) {
                output("\t<TD>");
                if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
                    output("<font");
                    if (htmlFontColor.length() > 0) {
                        output(" color=" + quote + htmlFontColor + quote);
                    }
                    if (htmlFontSize.length() > 0) {
                        output(" size=" + quote + htmlFontSize + quote);
                    }
                    if (htmlFontFace.length() > 0) {
                        output(" face=" + quote + htmlFontFace + quote);
                    }
                    output(">");
                }
                output("<b>");
                output((String) p.get("name"));
                output("</b>");
                if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
                    output("</font>");
                }
                output("</TD>\n");
            }

        }
        output("</TR>\n");
        output("</xsl:if>\n");

        output("\t\t<xsl:for-each select=" + quote + "RESULTS/ROW[count(.|key('" + groupCol.get("name") + "key', " + groupCol.get("name") + ")[1]) = 1]");
        output(quote + ">\n");
        output("<TR bgcolor=\"#FFFF00\">\n");
        output("\t<TD colspan=" + quote + colspan + quote);
        output(">\n\t");
        output("\t" + groupCol.get("name") + ": <xsl:value-of select=" + quote + groupCol.get("name") + quote + "/> <br/> " + newln);
        output("\t</TD>\n");
        output("</TR>\n");
        output(newln);

        output("<xsl:for-each select=" + quote + "key('" + groupCol.get("name") + "key', " + groupCol.get("name") + ")" + quote + ">" + newln);
        output(xslGenSort());
        output(newln);

        //write when true filter
        String f = xslGenFilter();
        output("<xsl:if test=" + quote + f.substring(1, f.length() - 1) + quote + ">" + newln);

        output("<TR bgcolor=\"#C0C0C0\">\n");
        curOrder = 1;
        goodColumn = false;
        for (int i = 0; i < colDef.size(); i++) {
            goodColumn = false;
            for (int j = 0; j < colDef.size(); j++) {
                p = (Properties) xslColDef.elementAt(j);
                if (p.get("include") != null && ((Integer) p.get("order")).intValue() == curOrder) {
                    curOrder++;
                    goodColumn = true;
                    break;
                }
            }
            if (goodColumn) {
                output("\t<TD");
                if (htmlRowColor1.length() > 0) {
                    output(" bgcolor=" + quote + htmlRowColor1 + quote);
                }
                output(">");
                if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
                    output("<font");
                    if (htmlFontColor.length() > 0) {
                        output(" color=" + quote + htmlFontColor + quote);
                    }
                    if (htmlFontSize.length() > 0) {
                        output(" size=" + quote + htmlFontSize + quote);
                    }
                    if (htmlFontFace.length() > 0) {
                        output(" face=" + quote + htmlFontFace + quote);
                    }
                    output(">");
                }
                output("<xsl:value-of select=" + quote + xmlColName((String) p.get("name")) + quote + "/>");

                if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
                    output("</font>");
                }
                output("</TD>\n");
            }

        }
        output("</TR>\n");
        output("</xsl:if>\n");
        output("</xsl:for-each>\n");
        output("</xsl:for-each>\n");
    }

    /**
     * Writes an ungrouped table: an optional heading row, then one row per filtered and sorted
     * data row. The row-number cell and its heading are switched by the rownumber variable, and
     * position() gives the number after sorting and filtering.
     */
    private final void xslTableNotGroup() {
        Properties p = null;
        output("<xsl:variable name=\"colheader\">");
        if (includeColumnHeadings) {
            output("y");
        } else {
            output("n");
        }
        output("</xsl:variable>\n");
        output("<xsl:variable name=\"rownumber\">");
        if (includeRowNumbers) {
            output("y");
        } else {
            output("n");
        }
        output("</xsl:variable>\n");
        output(newln);
        output("<xsl:template match=" + quote + "/" + quote + ">" + newln + newln);
        output("<html>\n");
        output("<head>\n");
        output("\t<title>" + htmlTitle + "</title>" + newln);
        output("</head>\n");
        output("<body");
        if (htmlBgColor.length() > 0) {
            output(" bgColor=" + quote + htmlBgColor + quote);
        }
        if (htmlTextColor.length() > 0) {
            output(" text=" + quote + htmlTextColor + quote);
        }
        output(">\n");
        output("<table align=\"center\" border=\"0\" cellspacing=\"1\" cellpadding=\"1\" bgcolor=\"#FFFFFF\">\n");
        output("<xsl:if test=\"$colheader='y'\">\n");
        output("<TR");
        if (htmlRowColor1.length() > 0) {
            output(" bgcolor=" + quote + htmlRowColor1 + quote);
        }
        output(">\n");
        int curOrder = 1;
        boolean goodColumn = false;

        output("<xsl:if test=\"$rownumber='y'\">\n");
        output("\t<TD>");
        if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
            output("<font");
            if (htmlFontColor.length() > 0) {
                output(" color=" + quote + htmlFontColor + quote);
            }
            if (htmlFontSize.length() > 0) {
                output(" size=" + quote + htmlFontSize + quote);
            }
            if (htmlFontFace.length() > 0) {
                output(" face=" + quote + htmlFontFace + quote);
            }
            output(">");
        }
        output("<b>");
        output("Row");
        output("</b>");
        if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
            output("</font>");
        }
        output("</TD>\n");
        output("</xsl:if>\n");

        for (int i = 0; i < colDef.size(); i++) {
            goodColumn = false;
            for (int j = 0; j < colDef.size(); j++) {
                p = (Properties) xslColDef.elementAt(j);
                if (p.get("include") != null && ((Integer) p.get("order")).intValue() == curOrder) {
                    curOrder++;
                    goodColumn = true;
                    break;
                }
            }
            if (goodColumn) {
                output("\t<TD>");
                if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
                    output("<font");
                    if (htmlFontColor.length() > 0) {
                        output(" color=" + quote + htmlFontColor + quote);
                    }
                    if (htmlFontSize.length() > 0) {
                        output(" size=" + quote + htmlFontSize + quote);
                    }
                    if (htmlFontFace.length() > 0) {
                        output(" face=" + quote + htmlFontFace + quote);
                    }
                    output(">");
                }
                output("<b>");
                output((String) p.get("name"));
                output("</b>");
                if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
                    output("</font>");
                }
                output("</TD>\n");
            }
        }
        output("</TR>\n");
        output("</xsl:if>\n");

        output("<xsl:for-each select=" + quote + "RESULTS/ROW");
        output(xslGenFilter());
        output(quote + ">\n");
        output(xslGenSort());
        output("<TR bgcolor=\"#C0C0C0\">\n");
        // curOrder restarts at 1 because the heading loop above has moved it past every included
        // column.
        curOrder = 1;
        goodColumn = false;
        output("<xsl:if test=\"$rownumber='y'\">\n");
        output("\t<TD");
        if (htmlRowColor1.length() > 0) {
            output(" bgcolor=" + quote + htmlRowColor1 + quote);
        }
        output(">");
        if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
            output("<font");
            if (htmlFontColor.length() > 0) {
                output(" color=" + quote + htmlFontColor + quote);
            }
            if (htmlFontSize.length() > 0) {
                output(" size=" + quote + htmlFontSize + quote);
            }
            if (htmlFontFace.length() > 0) {
                output(" face=" + quote + htmlFontFace + quote);
            }
            output(">");
        }
        output("<xsl:value-of select=\"position()\"/>\n");
        if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
            output("</font>");
        }

        output("</TD>\n");
        output("</xsl:if>\n");

        for (int i = 0; i < colDef.size(); i++) {
            goodColumn = false;
            for (int j = 0; j < colDef.size(); j++) {
                p = (Properties) xslColDef.elementAt(j);
                if (p.get("include") != null && ((Integer) p.get("order")).intValue() == curOrder) {
                    curOrder++;
                    goodColumn = true;
                    break;
                }
            }
            if (goodColumn) {
                output("\t<TD");
                if (htmlRowColor1.length() > 0) {
                    output(" bgcolor=" + quote + htmlRowColor1 + quote);
                }
                output(">");
                if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
                    output("<font");
                    if (htmlFontColor.length() > 0) {
                        output(" color=" + quote + htmlFontColor + quote);
                    }
                    if (htmlFontSize.length() > 0) {
                        output(" size=" + quote + htmlFontSize + quote);
                    }
                    if (htmlFontFace.length() > 0) {
                        output(" face=" + quote + htmlFontFace + quote);
                    }
                    output(">");
                }
                output("<xsl:value-of select =" + quote + xmlColName((String) p.get("name")) + quote + "/>");

                if (htmlFontColor.length() > 0 || htmlFontSize.length() > 0 || htmlFontFace.length() > 0) {
                    output("</font>");
                }
                output("</TD>\n");
            }
        }
        output("</TR>\n");
        output("</xsl:for-each>\n");
    }

}
