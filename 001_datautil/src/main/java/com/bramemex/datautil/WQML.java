/*
 * Converts tabular rowsets held in a WQMLData object between several forms. It builds them from a
 * JDBC ResultSet, from delimited text, or from WQML XML through the SAX DocumentHandler callbacks,
 * and writes them out as delimited text, a padded text report, HTML, XML, an XSL sheet or a WQML
 * file. The import methods and the SAX callbacks all fill the shared `data` field, and the xml*
 * fields track where the parser is in the document. Status text piles up in the `message` Vector
 * across calls. The delimited and text exports first run callFormat, which stores tempValue and
 * tempDispSize back into the rowset they were given.
 */
package com.bramemex.datautil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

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
 *  This class is used to parse and generate Web Query Markup Language (WQML) data.
 *  WQML is an XML dialect used to describe the structure and content of rows of data.
 *  The export methods of this class are used to generate text delimited formats, as well
 *  as report type formats including XML and XSL files.
 *
 *  @see		com.bramemex.datautil.WQMLData
 */
public class WQML implements DocumentHandler {


	// Private Static Variables
	private static final String quote = "\"";
	private static final String tick = "'";
	private static final String tab = "\t";
	private static final String newln = "\n";

	// Instance Variables
	private boolean isDEBUGON = false;
	/**
	 * Rowset filled by the import methods and the SAX callbacks. Every import replaces it with a
	 * new object first, so an instance holds only the result of its latest import.
	 */
	private WQMLData data = new WQMLData();
	/**
	 * Set by startElement when a column element inside a row carries a null attribute, and read by
	 * endElement when that column closes.
	 */
	private boolean xmlIsNull = false;
	/**
	 * Current element depth. The root is 1; COLDEF, SQL, MESSAGE and row elements are 2; column
	 * elements are 3. startElement raises it and endElement lowers it.
	 */
	private int xmlLevel = 0;
	/**
	 * Empty at the root. At depth 2 it holds COLDEF, SQL or MESSAGE, or "ROW" for any other
	 * element, so depth-3 handling knows whether it is reading a definition or a cell.
	 */
	private String xmlCurrentElement = new String();
	/**
	 * True once a COLDEF element has been seen in the current document. Only then are row columns
	 * matched against declared definitions instead of creating new ones.
	 */
	private boolean xmlHasColDef = false;
	/**
	 * Text of the element being read. startElement replaces it with a new buffer, so it holds only
	 * the text gathered since the most recent start tag.
	 */
	private StringBuffer xmlCurrentData = new StringBuffer();
	/**
	 * Set by startElement and cleared by endElement. This keeps whitespace between a closing tag
	 * and the next opening tag out of the text.
	 */
	private boolean xmlInsideElement = false;
	/**
	 * Zero-based index of the next column within the current row. It is reset at each row start
	 * and row end and advanced at every depth-3 end tag.
	 */
	private int xmlCol = 0;
	/**
	 * When true, endElement throws a SAXException to end the parse early. Set by importXMLColDef
	 * and cleared by parseXML when the parse returns.
	 */
	private boolean xmlQuick = false;

	// Processing messages and error flag
	private Vector message = new Vector();
	/**
	 * Only setError sets it to true, and nothing in this class clears it, so one failed reformat
	 * leaves it true for the life of the instance.
	 */
	public boolean error = false;


	/**
	 *  WQML instance constructor.
	 *
	 *  @param debug	Debug mode flag.  Pass in true to log output to a file.
	 */
	public WQML(boolean debug) {
		isDEBUGON = debug;
	}


	/*
	 * Internal method to reformat date, time and numeric data for all <code>rows/columns</code>
	 * for the given <code>WQMLData</code> object based on the given <code>locale</code>.
	 *
	 * @param  eData		The rowset of data to be reformated.
	 * @param  locale		The locale (country/language) to use when formating data.
	 * @param  dateTimeFormat	Flag identifying the type of date/time formating: FULL=0, LONG=1, MEDIUM=2, SHORT=3.
	 * @param  nullValue		String to use to represent database <code>NULL</code> values.
	 *
	 * @return WQMLData   	The reformated rowset of data.
	 */
	private final WQMLData callFormat(WQMLData eData, Locale locale, int dateTimeFormat, String nullValue) {

		/* Variables */
		Vector rowV = new Vector();
		// Rows are Vectors of Properties, one per cell, with the keys "value", an optional "null"
		// marker and, after this method, "tempValue".
		Properties rowprop = new Properties();
		Properties cd = new Properties();

		/* Determine largest column size for all rows of data */
		for(int i = 0; i < eData.getColumnCount(); i++) {
			// First pass: widen each column definition's displaysize to fit its name and the
			// nullValue string, and seed tempDispSize, the width used for formatted values.
			// Example: name "AMOUNT" (6) with displaysize 4 and nullValue "-" gives displaysize 6
			// and tempDispSize 6. The definitions are changed in place, so calling again never
			// shrinks a width.
			cd = eData.getColumnDef(i);

			// Each definition must hold a String name and an Integer displaysize; otherwise the
			// cast or the length call fails.
			if(((String)cd.get("name")).length() > ((Integer)cd.get("displaysize")).intValue()) {
				cd.put("displaysize", new Integer(((String)cd.get("name")).length()));
				cd.put("tempDispSize", new Integer(((String)cd.get("name")).length()));
			} else {
				cd.put("tempDispSize", cd.get("displaysize"));
			}
			// This runs after the name check, so the wider of name and null string wins. Example:
			// name "ID", displaysize 10, nullValue "(null)" leaves both widths at 10.
			if(nullValue.length() > ((Integer)cd.get("displaysize")).intValue()) {
				cd.put("displaysize", new Integer(nullValue.length()));
				cd.put("tempDispSize", new Integer(nullValue.length()));
			}
		}

		/* Check each row of data for column data size */
		for(int row=0;row < eData.getRowCount();row++) {
			// Second pass: every non-null cell gets a formatted tempValue, and tempDispSize grows
			// to the longest one. Cell positions must line up with the column definition order.
			rowV = eData.getRow(row);
			for(int col=0;col < rowV.size();col++) {
				rowprop = (Properties)rowV.elementAt(col);
				cd = eData.getColumnDef(col);

				// Null cells are marked by the presence of a "null" key, whatever its value; their
				// raw "value" is not formatted.
				if(rowprop.get("null") == null) {
					/* Format the actual export data based on the column type */
					rowprop.put("tempValue", exportFormatData(cd, (String)rowprop.get("value"), locale, dateTimeFormat));
					// Example: a DATE column with tempDispSize 10 whose formatted value is
					// "January 5, 2000" (15 chars) grows to 15.
					if(((String)rowprop.get("tempValue")).length() > ((Integer)cd.get("tempDispSize")).intValue()) {
						cd.put("tempDispSize", new Integer(((String)rowprop.get("tempValue")).length()));
					}
				} else {
					/* Use the null value string for a <code>null</code> column value */
					rowprop.put("tempValue", nullValue);
				}
			}
		}

		// Returns the same object it received, now changed; the export methods ignore the return
		// value and read the changes from their own reference.
		return(eData);
	}


	/**
	 * SAX may deliver one element's text in several chunks, so each chunk is appended rather than
	 * assigned.
	 */
	public final void characters(char[] buf, int offset, int len) throws SAXException {

		/* Variables */
		String datum;

		/* Check to see if we are inside nested COL elements */
		if(xmlLevel > 3) {
			// Elements nested inside a column (depth 4 or more) have their text dropped, so only
			// the direct text of a column element is kept.
			return;
		}

		datum = new String(buf, offset, len);
		// Text after an end tag and before the next start tag is not added to the previous
		// element's value.
		if(xmlInsideElement == true) {
			xmlCurrentData.append(datum);
		}
		if(isDEBUGON) {
			System.out.println("character is:"+datum);
		}
	}


	/**
	 * Returns true if the string holds any of the five XML special characters. The loop keeps
	 * scanning after the first hit, which does not change the result.
	 */
	private final boolean checkChar(String str) {

		/* Variables */
		boolean invalid = false;

		/* Go thru string to check to see if it contains any word that we are looking for */
		for(int sp=0; sp < str.length();sp++) {
			if(str.charAt(sp) == '"' || str.charAt(sp) == '&' || str.charAt(sp) == '\'' || str.charAt(sp) == '<' || str.charAt(sp) == '>' ) {
				invalid=true;
			}
		}

		return(invalid);
	}


	/**
	 * Internal method to check to see if a string is all spaces.
	 *
	 * @param str	String to check.
	 *
	 * @return boolean  True - The string is empty or contains only spaces.
	 *					False - The string contains characters besides the space character.
	 */
	private final boolean checkEmpty(String str) {

		/* Variables */
		boolean empty=false;
		// Tabs, carriage returns and newlines count along with spaces. An empty string gives 0 ==
		// 0 and so is reported empty. Example: " \t\n" has 3 of 3 and returns true.
		int spaces=0;

		/* Count spaces */
		for(int sp=0; sp < str.length();sp++) {
			if(str.charAt(sp) == ' ' || str.charAt(sp) == '\n' || str.charAt(sp) == '\r' || str.charAt(sp) == '\t') {
				spaces=spaces+1;
			}
		}

		/* Check to see if the number of spaces is equal to the length of the string */
		if(spaces == str.length()) {
			empty=true;
		}

		return(empty);
	}


	/**
	 * Walks the string for '&', takes the text up to the next ';', lowercases it, looks it up and
	 * splices the result back over the whole span.
	 */
	private final String convertHtmlEntities(String str) {

		/* Variables */
		int pos = 0;
		String ent = new String();

		for(int i=0; i < str.length(); i++) {
			if(str.charAt(i) == '&'){
				// An '&' with no later ';' is left as it is.
				if ((pos = str.indexOf(";",i))!=-1) {
					// Because the text is lowercased and the else-if chain stops at the first
					// equal string, each entity name maps to the first branch that lists it.
					ent = str.substring(i,pos+1).toLowerCase();
					// When the character after '&' is 'x' nothing is decoded; the span is still
					// written back, lowercased.
					if(!ent.substring(1,2).toLowerCase().equals("x")) {
						if(ent.substring(1,2).toLowerCase().equals("#")) {
							// Decimal character reference: "&#65;" parses 65 and becomes "A".
							ent = String.valueOf((char)Integer.parseInt(ent.substring(2,ent.length()-1)));
						} else if(ent.equals("&amp;")) {
							ent = "&";
						} else if(ent.equals("&lt;")) {
							ent = "<";
						} else if(ent.equals("&gt;")) {
							ent = ">";
						} else if(ent.equals("&quot;")) {
							ent = "\"";
						} else if(ent.equals("&eth")) {
							ent = "Ð";
						} else if(ent.equals("&iexcl")) {
							ent = "¡";
						} else if(ent.equals("&ntilde")) {
							ent = "Ñ";
						} else if(ent.equals("&cent")) {
							ent = "¢";
						} else if(ent.equals("&ograve")) {
							ent = "Ò";
						} else if(ent.equals("&pound")) {
							ent = "£";
						} else if(ent.equals("&oacute")) {
							ent = "Ó";
						} else if(ent.equals("&curren")) {
							ent = "¤";
						} else if(ent.equals("&ocirc")) {
							ent = "Ô";
						} else if(ent.equals("&yen")) {
							ent = "¥";
						} else if(ent.equals("&otilde")) {
							ent = "Õ";
						} else if(ent.equals("&brvbar")) {
							ent = "¦";
						} else if(ent.equals("&ouml")) {
							ent = "Ö";
						} else if(ent.equals("&sect")) {
							ent = "§";
						} else if(ent.equals("&times")) {
							ent = "×";
						} else if(ent.equals("&uml")) {
							ent = "¨";
						} else if(ent.equals("&oslash")) {
							ent = "Ø";
						} else if(ent.equals("&copy")) {
							ent = "©";
						} else if(ent.equals("&ugrave")) {
							ent = "Ù";
						} else if(ent.equals("&ordf")) {
							ent = "ª";
						} else if(ent.equals("&uacute")) {
							ent = "Ú";
						} else if(ent.equals("&laquo")) {
							ent = "«";
						} else if(ent.equals("&ucirc")) {
							ent = "Û";
						} else if(ent.equals("&not")) {
							ent = "¬";
						} else if(ent.equals("&uuml")) {
							ent = "Ü";
						} else if(ent.equals("&shy")) {
							ent = "\u00ad";
						} else if(ent.equals("&yacute")) {
							ent = "Ý";
						} else if(ent.equals("&reg")) {
							ent = "®";
						} else if(ent.equals("&thorn")) {
							ent = "Þ";
						} else if(ent.equals("&macr")) {
							ent = "¯";
						} else if(ent.equals("&szlig")) {
							ent = "ß";
						} else if(ent.equals("&deg")) {
							ent = "°";
						} else if(ent.equals("&agrave")) {
							ent = "à";
						} else if(ent.equals("&plusmn")) {
							ent = "±";
						} else if(ent.equals("&aacute")) {
							ent = "á";
						} else if(ent.equals("&sup2")) {
							ent = "²";
						} else if(ent.equals("&acirc")) {
							ent = "â";
						} else if(ent.equals("&sup3")) {
							ent = "³";
						} else if(ent.equals("&atilde")) {
							ent = "ã";
						} else if(ent.equals("&acute")) {
							ent = "´";
						} else if(ent.equals("&auml")) {
							ent = "ä";
						} else if(ent.equals("&micro;")) {
							ent = "µ";
						} else if(ent.equals("&aring;")) {
							ent = "å";
						} else if(ent.equals("&para;")) {
							ent = "¶";
						} else if(ent.equals("&aelig;")) {
							ent = "æ";
						} else if(ent.equals("&middot;")) {
							ent = "·";
						} else if(ent.equals("&ccedil;")) {
							ent = "ç";
						} else if(ent.equals("&cedil;")) {
							ent = "¸";
						} else if(ent.equals("&egrave;")) {
							ent = "è";
						} else if(ent.equals("&sup1;")) {
							ent = "¹";
						} else if(ent.equals("&eacute;")) {
							ent = "é";
						} else if(ent.equals("&ordm;")) {
							ent = "º";
						} else if(ent.equals("&ecirc;")) {
							ent = "ê";
						} else if(ent.equals("&raquo;")) {
							ent = "»";
						} else if(ent.equals("&euml;")) {
							ent = "ë";
						} else if(ent.equals("&frac14;")) {
							ent = "¼";
						} else if(ent.equals("&igrave;")) {
							ent = "ì";
						} else if(ent.equals("&frac12;")) {
							ent = "½";
						} else if(ent.equals("&iacute;")) {
							ent = "í";
						} else if(ent.equals("&frac34;")) {
							ent = "¾";
						} else if(ent.equals("&icirc;")) {
							ent = "î";
						} else if(ent.equals("&iquest;")) {
							ent = "¿";
						} else if(ent.equals("&iuml;")) {
							ent = "ï";
						} else if(ent.equals("&agrave;")) {
							ent = "À";
						} else if(ent.equals("&eth;")) {
							ent = "ð";
						} else if(ent.equals("&aacute;")) {
							ent = "Á";
						} else if(ent.equals("&ntilde;")) {
							ent = "ñ";
						} else if(ent.equals("&acirc;")) {
							ent = "Â";
						} else if(ent.equals("&ograve;")) {
							ent = "ò";
						} else if(ent.equals("&atilde;")) {
							ent = "Ã";
						} else if(ent.equals("&oacute;")) {
							ent = "ó";
						} else if(ent.equals("&auml;")) {
							ent = "Ä";
						} else if(ent.equals("&ocirc;")) {
							ent = "ô";
						} else if(ent.equals("&aring;")) {
							ent = "Å";
						} else if(ent.equals("&otilde;")) {
							ent = "õ";
						} else if(ent.equals("&aelig;")) {
							ent = "Æ";
						} else if(ent.equals("&ouml;")) {
							ent = "ö";
						} else if(ent.equals("&ccedil;")) {
							ent = "Ç";
						} else if(ent.equals("&divide;")) {
							ent = "÷";
						} else if(ent.equals("&egrave;")) {
							ent = "È";
						} else if(ent.equals("&oslash;")) {
							ent = "ø";
						} else if(ent.equals("&eacute;")) {
							ent = "É";
						} else if(ent.equals("&ugrave;")) {
							ent = "ù";
						} else if(ent.equals("&ecirc;")) {
							ent = "Ê";
						} else if(ent.equals("&uacute;")) {
							ent = "ú";
						} else if(ent.equals("&euml;")) {
							ent = "Ë";
						} else if(ent.equals("&ucirc;")) {
							ent = "û";
						} else if(ent.equals("&igrave;")) {
							ent = "Ì";
						} else if(ent.equals("&uuml;")) {
							ent = "ü";
						} else if(ent.equals("&iacute;")) {
							ent = "Í";
						} else if(ent.equals("&yacute;")) {
							ent = "ý";
						} else if(ent.equals("&icirc;")) {
							ent = "Î";
						} else if(ent.equals("&thorn;")) {
							ent = "þ";
						} else if(ent.equals("&iuml;")) {
							ent = "Ï";
						} else if(ent.equals("&yuml;")) {
							ent = "ÿ";
						}
					}
					// The loop then moves to i+1 on the rebuilt string, so the decoded character
					// is not scanned again. Example: "&amp;lt;" becomes "&lt;" and stays that way.
					// Names not in the chain, such as "&foo;", are written back lowercased.
					str = str.substring(0, i) + ent + str.substring(pos+1,str.length());
				}
			}
		}

		return(str);
	}


	/**
	 *  Static method to dereference text delimited values.  This method is called to skip
	 *  double valueDelimiters and return field values without escaped characters.
	 *
	 * @return StringBuffer		StringBuffer containing the dereferenced data value.
	 */
	public static final StringBuffer delimDereference(String str, char valueDelimiter) {

		/* Variables */
		int pos = 0;
		// Each value delimiter makes the loop skip the next character, so a doubled delimiter
		// becomes one. Example with '"': a""b gives a"b. The input is expected to have every inner
		// delimiter doubled, as generateDelimitedValue writes them.
		StringBuffer retval = new StringBuffer();
		char thisChar = ' ';

		/* Search the string for each occurrence of the delimiter and skip it */
		for(int i=0;i < str.length();i++) {
			thisChar = str.charAt(i);
			if(thisChar == valueDelimiter) {
				i++;
			}
			retval.append(thisChar);
		}

		return(retval);
	}


	///////////////////////////////////////
	// SAX Parser functions
	///////////////////////////////////////

	/**
	 * Internal method used by the SAX XML parser (DocumentHandler).  Only needed to satisfy the interface
	 * requirement, do not call or reference.
	 */
	public final void endDocument() throws SAXException {

		/* Variables */
		Properties p = new Properties();

		/* Format message data */
		p.put("type", "2");
		// Type "2" marks a general message. In quick mode the parse stops by exception before the
		// document ends, so this summary is not added.
		p.put("msg", "Parser completed finding "+data.getRowCount()+" rows with "+data.getColumnCount()+" columns of data.");

		message.addElement(p);
	}


	/**
	 * Internal method used by the SAX XML parser (DocumentHandler).  Only needed to satisfy the interface
	 * requirement, do not call or reference.
	 */
	public final void endElement(String name) throws SAXException {

		/* Variables */
		Properties cd = new Properties();	// Column definition property

		/* Set the flag so characters() method knows that it is outside an element definitions */
		xmlInsideElement = false;

		/* Check for the end of the SQL element */
		if (name.equals("SQL")) {
			// The SQL and MESSAGE texts are stored when their end tags arrive, taken from the text
			// gathered since their start tags.
			data.setSql(xmlCurrentData.toString());
		}
		/* Check for the end of the MESSAGE element */
		else if (name.equals("MESSAGE")) {
			data.setMessage(xmlCurrentData.toString());
		}
		/* Check for the end of the COLDEF element and quick mode */
		else if (xmlLevel == 2 && xmlCurrentElement.equals("COLDEF")) {
			// xmlLevel is lowered only at the end of this method, so the tests here see the depth
			// of the closing element itself. In quick mode the thrown exception ends the parse
			// right after the column definitions, and parseXML records no error for it because
			// xmlQuick is still set.
			if(xmlQuick) {
				throw new SAXException("quick");
			}
		}
		/* Check for the end of the ROW element */
		else if (xmlLevel == 2 && xmlCurrentElement.equals("ROW")) {
			// addRow commits the cells gathered through addRowData since resetRow ran in
			// startElement. In quick mode without a COLDEF, the parse stops after this first row.
			data.addRow();
			xmlCol = 0;
			/* Check for quick mode */
			if(xmlQuick) {
				throw new SAXException("quick");
			}
		}
		/* Check for ending a column tag */
		else if (xmlLevel == 3) {
			// Only column ends inside a row store a value. Column definition ends under COLDEF
			// just advance xmlCol, which is reset at the next row.
			if(xmlCurrentElement.equals("ROW")) {
				/* Save this column value */
				cd = new Properties();

				/* Save the value for this column */
				cd.put("value", xmlCurrentData.toString());
				/* Add the column element to the current row */
				if(xmlIsNull) {
					cd.put("null", "1");
				}
				// The cell is stored before the width check, so it is kept even when no column
				// definition exists for its position.
				data.addRowData(cd);
				/* Check to see if this is a dynamic rowset and the column was not defined */
				if(xmlCol <= data.getColumnCount() - 1) {
					/* Determine the max column data size */
					cd = data.getColumnDef(xmlCol);
					// A declared column widens its displaysize to the longest raw text seen.
					// Example: displaysize 5 and value "Springfield" (11) makes it 11.
					if(xmlCurrentData.toString().length() > ((Integer)cd.get("displaysize")).intValue()) {
						cd.put("displaysize", new Integer(xmlCurrentData.toString().length()));
					}
				} else if(!xmlHasColDef) {
					/* No Column definition data, treat as dynamic columns */
					cd = data.newColDef();
					// With no COLDEF in the document, the first row defines the columns: each
					// column beyond the known count adds a definition named after its element.
					// Later rows of the same width only widen them.
					cd.put("name", name);
					data.addColDef(cd);
				}
			}
			// Advanced on every depth-3 end tag, so it counts columns in document order.
			xmlCol++;
		}

		// Lowered last, so every branch above sees the depth of the element that is closing.
		xmlLevel--;
	}


	///////////////////////////////////////
	// Export functions
	///////////////////////////////////////

	/**
	 * Internal method to export a WQMLData object into a WQML formatted text delimited
	 *
	 * @param  eData		The formatted rowset of data to place into the delimited format.
	 * @param  fieldDelim	Field delimiter.
	 * @param  valueDelim	Value delimiter.
	 * @param  nullValue	String to use to represent database <code>NULL</code> values.
	 * @param  delimitAlways	If the value is <code>true</code> then all values will be surrounded with the value delimiter,
	 *						if the value is <code>false</code> then only values containing embeded field delimiters will
	 *						be surrounded witht he value delimiter.
	 * @param  includeHeaders	Generate the column headers of the output delimited data.
	 * @param  doFormat		Flag used to turn the data reformatting on or off.
	 * @param  locale		Contains the locale (country/language) to use when formating data.
	 * @param  dateTimeFormat	Flag identifying the type of date/time formating: FULL=0, LONG=1, MEDIUM=2, SHORT=3
	 *
	 * @return StringBuffer		StringBuffer containing the formated data.
	 */
	public final StringBuffer exportDelimited(WQMLData eData, Locale locale, int dateTimeFormat, String fieldDelim, String valueDelim, String nullValue, boolean delimitAlways, boolean includeHeaders, boolean doFormat) {

		/* Variables */
		StringBuffer retval = new StringBuffer(10000);	// The formated data to return
		// callFormat runs even when doFormat is false, so the column definitions gain tempDispSize
		// and the cells gain tempValue either way, and displaysize may widen to fit nullValue.
		Properties p = new Properties();
		Properties coldefprop = new Properties();

		/* Format date and numeric data as needed */
		this.callFormat(eData, locale, dateTimeFormat, nullValue);

		/* Generate the column header, if requested */
		if(includeHeaders) {
			/* Output the column names */
			for(int i = 0; i < eData.getColumnCount(); i++) {
				// Column names follow the same quoting rule as values, so a name containing the
				// field delimiter is wrapped in the value delimiter.
				p = eData.getColumnDef(i);
				/* Check to see if the delimiters are needed */
				retval.append(this.generateDelimitedValue(delimitAlways, fieldDelim, valueDelim, (String)p.get("name")));
				/* Append the field delimiter is the character is not the last column name */
				if(i < eData.getColumnCount()-1) {
					retval.append(fieldDelim);
				}
			}
			retval.append(newln);
		}

		/* Output each row of data */
		for(int row=0;row < eData.getRowCount();row++) {

			Vector rowV = eData.getRow(row);
			/* Output the column data values for each record and column */
			for(int col=0;col < rowV.size();col++) {
				p = (Properties)rowV.elementAt(col);
				coldefprop = eData.getColumnDef(col);

				// Null cells write nullValue as it is, without quoting, even if it contains the
				// field delimiter.
				if(p.get("null") == null) {
					if(doFormat) {
						/* Check to see if the delimiters are needed */
						retval.append(this.generateDelimitedValue(delimitAlways, fieldDelim, valueDelim, (String)p.get("tempValue")));
					} else {
						/* Plain text value without any formatting */
						retval.append(this.generateDelimitedValue(delimitAlways, fieldDelim, valueDelim, (String)p.get("value")));
					}
				} else {
					/* Null value string */
					retval.append(nullValue);
				}
				// The last cell ends the line. A row with no cells writes nothing, not even a
				// newline. Example: cells "a", "b,c" and null with ",", "\"", nullValue "" and
				// delimitAlways false give a,"b,c", followed by a newline.
				if(col ==  rowV.size() - 1) {
					retval.append(newln);
				} else {
					retval.append(fieldDelim);
				}
			}
		}

		return(retval);
	}


	/**
	 * Internal method used to format individual data values into locale specific strings based
	 * on the orginal column type.
	 *
	 * @return String	The formated data request as a string.  If an invalid number or date, the original value will be returned.
	 */
	private final String exportFormatData(Properties coldef, String value, Locale locale, int dateTimeFormat) {

		/* Variables */
		String dataT = (String)coldef.get("type"); // Data type

		// The patterns match the stored forms that importResultSet and reformat produce. A
		// TIMESTAMP is parsed only up to the seconds; DateFormat.parse ignores the trailing
		// fraction, so the fraction is not shown.
		try {
			if(dataT.equals("DATE")) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				Date d = sdf.parse(value);
				DateFormat df = null;
				if(locale == null) {
					// dateTimeFormat is passed as a DateFormat style, 0 to 3. Any other value
					// makes DateFormat throw IllegalArgumentException, which is not caught here. A
					// null locale uses the JVM default.
					df = DateFormat.getDateInstance(dateTimeFormat);
				} else {
					df = DateFormat.getDateInstance(dateTimeFormat, locale);
				}
				return(df.format(d));
			} else if(dataT.equals("TIME")) {
				SimpleDateFormat sdf = new SimpleDateFormat("HH.mm.ss");
				Date d = sdf.parse(value);
				DateFormat df = null;
				if(locale == null) {
					df = DateFormat.getTimeInstance(dateTimeFormat);
				} else {
					df = DateFormat.getTimeInstance(dateTimeFormat, locale);
				}
				return(df.format(d));
			} else if(dataT.equals("TIMESTAMP")) {
				// Example: "2001-03-04-13.05.09.123456" with SHORT and an English locale formats
				// the date and time to the minute, without the fraction.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss");
				Date d = sdf.parse(value);
				DateFormat df = null;
				if(locale == null) {
					df = DateFormat.getDateTimeInstance(dateTimeFormat, dateTimeFormat);
				} else {
					df = DateFormat.getDateTimeInstance(dateTimeFormat, dateTimeFormat, locale);
				}
				return(df.format(d));
			} else if(dataT.equals("INTEGER") || dataT.equals("SMALLINT") || dataT.equals("BIGINT") || dataT.equals("REAL") || dataT.equals("FLOAT") || dataT.equals("DOUBLE") || dataT.equals("DECIMAL") || dataT.equals("NUMERIC")) {
				NumberFormat nf = null;
				if(locale == null) {
					nf = NumberFormat.getInstance();
				} else {
					nf = NumberFormat.getInstance(locale);
				}
				// Every numeric type goes through a double and the locale's grouping. Example:
				// 1234567 gives "1,234,567" in an English locale, and the default NumberFormat
				// keeps at most three fraction digits, so 2.34567 gives "2.346".
				return(nf.format(new Double(value).doubleValue()));
			}
		} catch (ParseException pex)	{
			// A value that does not parse is logged to standard output and returned unchanged.
			// Types not listed above also fall through to return the raw value. The column type
			// must not be null.
			System.out.println("ParseException "+dataT+" "+pex.getMessage());
		} catch(NumberFormatException nex) {
			System.out.println("NumberFormatException: "+dataT+" "+nex.getMessage());
		}

		return(value);
	}


	/**
	 * Internal method to export a WQMLData object into a WQML formatted HTML document.
	 *
	 * @param  eData		The formatted rowset of data to place into the HTML format.
	 * @param  title		HTML title tag.
	 * @param  body		HTML body tag.
	 * @param  rowColor1	Row background color.
	 * @param  rowColor2	Alternate row background color.
	 * @param  fontSize		Font size for output generated data (column description and row values).
	 * @param  fontColor	Font color for output generated data (column description and row values).
	 * @param  fontFace	Font type for output generated data (column description and row values).
	 * @param  includeHeadings	Flag to turn the display of column headings of and off.
	 * @param  nullValue	String to use to represent <code>null</code> values.
	 * @param  doFormat		Flag used to turn the data reformatting on or off.
	 * @param  locale		Contains the locale (country/language) to use when formating data.
	 * @param  dateTimeFormat	Flag identifying the type of date/time formating: FULL=0, LONG=1, MEDIUM=2, SHORT=3
	 *
	 * @return StringBuffer		StringBuffer containing the formated data.
	 */
	public final StringBuffer exportHTML(WQMLData eData, Locale locale, int dateTimeFormat, String title, String body, boolean includeHeadings, String nullValue, String rowColor1, String rowColor2, String fontColor, String fontSize, String fontFace, boolean doFormat) {

		/* Variables */
		StringBuffer retval = new StringBuffer(10000);	// The formated data to return
		Properties p = new Properties();
		Properties coldefprop = new Properties();

		/* Output HTML opening tag elements */
		retval.append("<html>").append(newln);
		retval.append("<head>").append(newln);
		// title and body go in unescaped; body is placed inside the opening body tag, so it must
		// be attribute text or empty.
		retval.append(tab).append("<title>").append(title).append("</title>").append(newln);
		retval.append("</head>").append(newln);
		retval.append("<body ").append(body).append(">").append(newln);
		retval.append("<br><br>").append(newln);
		retval.append("<br><br>").append(newln);
		retval.append("<table cellspacing=\"1\" cellpadding=\"1\" border=\"1\" align=\"center\" width=\"80%\">").append(newln);

		/* Generate the column header, if requested */
		if(includeHeadings) {
			/* Output the column names */
			retval.append("<tr>").append(newln);
			for(int i = 0; i < eData.getColumnCount(); i++) {
				p = eData.getColumnDef(i);
				// Column names are escaped with xmlDereference; String.valueOf turns a missing
				// name into the text "null".
				retval.append(tab).append("<TD bgcolor=\"#003366\">");
				/* Output the column name and close tags */
				retval.append("<font color=\"#FFFFFF\" face=sans-serif>" + xmlDereference(String.valueOf(p.get("name"))) + "</font>");
				retval.append("</TD>").append(newln);
			}
			retval.append("</TR>").append(newln);
		}
		/* Output each row of data */
		String rowColor = "";
		// rowColor starts as "", so the first row gets rowColor1 and later rows alternate. If
		// rowColor1 is "", the first row gets rowColor2. If both colors are equal, every row gets
		// the same one.
		for(int row=0;row < eData.getRowCount();row++) {

			p = new Properties();
			Vector rowV = eData.getRow(row);
			/* Set the row color */
			if(rowColor.equals(rowColor1)) {
				rowColor = rowColor2;
			} else {
				rowColor = rowColor1;
			}
			/* Generate the HTML row opening element */
			retval.append("<TR bgcolor=\"" + rowColor + "\"" + ">" + newln);
			/* Output the column data values for each record and column */
			for(int col=0;col < rowV.size();col++) {
				retval.append(tab).append("<TD>");
				/* Create the font element code using the passed in font parameters */
				retval.append("<font color=\"" + fontColor + "\"" + " size=" + "\"" + fontSize + "\"" + " face=" + "\"" + fontFace + "\"" + ">");
				p = (Properties)rowV.elementAt(col);
				coldefprop = eData.getColumnDef(col);
				/* Check to see if the value is empty or a null data value */
				if(p.get("null") == null) {
					// An empty value writes a non-breaking space entity so the cell is not empty.
					// With doFormat, each value is formatted here by exportFormatData, not through
					// callFormat, and then escaped.
					if(((String)p.get("value")).length() == 0) {
						retval.append("&nbsp");
					} else if(doFormat) {
						/* Format the actual export data based on the column type */
						retval.append(xmlDereference(this.exportFormatData(coldefprop, (String)p.get("value"), locale, dateTimeFormat)));
					} else {
						/* Plain text value without any formatting */
						retval.append(xmlDereference((String)p.get("value")));
					}
				} else {
					// Null cells write nullValue unescaped, so markup in it reaches the page as
					// markup.
					retval.append(nullValue);
				}
				retval.append("</font></td>").append(newln);
			}
			retval.append("</TR>").append(newln);
		}
		retval.append("</table>").append(newln);

		/* Output the closing tag elements */
		retval.append("</body>").append(newln);
		retval.append("</html>").append(newln);

		return(retval);
	}


	/**
	 * Internal method to export a WQMLData object into a WQML formatted text report.
	 *
	 * @param  eData		The formatted rowset of data to place into the report format.
	 * @param  columnHeaders	Flag to turn the display of column headings of and off.
	 * @param  useFormatting	Flag to turn the reformatting of values including padding and margins.
	 * @param  nullValue	String to use to represent <code>null</code> values.
	 * @param  doFormat		Flag used to turn the data reformatting on or off.
	 * @param  locale		Contains the locale (country/language) to use when formating data.
	 * @param  dateTimeFormat	Flag identifying the type of date/time formating: FULL=0, LONG=1, MEDIUM=2, SHORT=3
	 *
	 * @return StringBuffer		StringBuffer containing the formated data.
	 */
	public final StringBuffer exportText(WQMLData eData, Locale locale, int dateTimeFormat, boolean columnHeaders, boolean useFormatting, String nullValue, boolean doFormat) {

		/* Variables */
		StringBuffer retval = new StringBuffer(10000);	// The formated data to return
		// The five-space margin, the leading blank line and the dash separator are written only
		// when useFormatting is false; when it is true the columns touch at their padded widths.
		String margin = "     ";
		Properties p = new Properties();
		Properties coldefprop = new Properties();
		int padValue = 0;
		int lineCounter = 0;

		/* Format date and numeric data as needed */
		this.callFormat(eData, locale, dateTimeFormat, nullValue);

		/* Generate the column header, if requested */
		if(columnHeaders) {
			// lineCounter is still 0 here, so headers are always written when columnHeaders is
			// true.
			if(lineCounter == 0) {
				if(!useFormatting) {
					retval.append(newln);
					retval.append(margin);
				}
				/* Output the column names */
				for(int i = 0; i < eData.getColumnCount(); i++) {
					p = eData.getColumnDef(i);
					if(doFormat) {
						// The width is tempDispSize when formatting and displaysize otherwise;
						// callFormat has already widened both to fit the name and the null string.
						padValue = ((Integer)p.get("tempDispSize")).intValue();
					} else {
						padValue = ((Integer)p.get("displaysize")).intValue();
					}
					// stringPad never truncates, so a name longer than the width pushes the later
					// columns right. Example: "ID" at width 5 gives "ID   ".
					retval.append(stringPad((String)p.get("name"), padValue));
					if(i < eData.getColumnCount() - 1 && !useFormatting) {
						retval.append(margin);
					}
				}
				retval.append(newln);
				/* Line seperator */
				if(!useFormatting) {
					retval.append(margin);
					for(int i = 0; i < eData.getColumnCount(); i++) {
						p = eData.getColumnDef(i);
						if(doFormat) {
							padValue = ((Integer)p.get("tempDispSize")).intValue();
						} else {
							padValue = ((Integer)p.get("displaysize")).intValue();
						}
						// One dash per width position under each column, separated by the same
						// margin as the names.
						retval.append(this.stringRepeat("-", padValue));
						if(i < eData.getColumnCount() - 1) {
							retval.append(margin);
						}
					}
					retval.append(newln);
				}
			}
		}

		/* Output each row of data */
		for(int row=0;row < eData.getRowCount();row++) {

			lineCounter++;
			Vector rowV = eData.getRow(row);
			// Each row starts with a margin, and a margin follows every cell, including the last.
			if(!useFormatting) {
				retval.append(margin);
			}
			/* Output the column data values for each record and column */
			for(int col=0;col < rowV.size();col++) {
				p = (Properties)rowV.elementAt(col);
				coldefprop = eData.getColumnDef(col);
				// Formatted values come from tempValue, which callFormat has just computed for
				// every non-null cell.
				if (p.get("null") == null) {
					if(doFormat) {
						padValue = ((Integer)coldefprop.get("tempDispSize")).intValue();
						retval.append(stringPad((String)p.get("tempValue"), padValue));
					} else {
						padValue = ((Integer)coldefprop.get("displaysize")).intValue();
						retval.append(stringPad((String)p.get("value"), padValue));
					}
				} else {
					if(doFormat) {
						padValue = ((Integer)coldefprop.get("tempDispSize")).intValue();
					} else {
						padValue = ((Integer)coldefprop.get("displaysize")).intValue();
					}
					// Null cells are padded to the same width as the values, so the columns stay
					// aligned.
					retval.append(this.stringPad(nullValue, padValue));
				}
				if(!useFormatting) {
					retval.append(margin);
				}
			}
			retval.append(newln);
		}

		return(retval);
	}


	/**
	 * Internal method to export a WQMLData object into a WQML formated XML file.
	 *
	 * @param  eData		The rowset of data to export.
	 * @param  xmlVersion	XML header version.
	 * @param  xmlEncode	XML header encoding.
	 * @param  xslPath		Optional path and file name used to link to an external XSL style sheet.
	 * @param  nullValue	String to use to represent database <code>null</code> values.
	 * @param  doFormat		Flag used to turn the data reformatting on or off.
	 * @param  locale		Contains the locale (country/language) to use when formating data.
	 * @param  dateTimeFormat	Flag identifying the type of date/time formating: FULL=0, LONG=1, MEDIUM=2, SHORT=3
	 *
	 * @return  StringBuffer		Contains the WQML document.
	 */
	public final StringBuffer exportXML(WQMLData eData, Locale locale, int dateTimeFormat, String xmlEncode, String xmlVersion, String xslPath, String nullValue, boolean doFormat) {

		/* Variables */
		StringBuffer retval = new StringBuffer(10000);
		Properties p = new Properties();
		Properties r = new Properties();
		String encoding = "";
		// Used when xmlVersion is null or empty.
		String version = " version=\"1.0\"";

		/* Set the version number if one was specified */
		if((xmlVersion != null) && !xmlVersion.equals("") ) {
			version = " version=\"" + xmlVersion + "\"";
		}
		/* Set the encoding type if one was specified */
		encoding = " encoding=\"" + xmlEncode + "\"";
		// xmlEncode must not be null, since equals is called on it; an empty string leaves out the
		// encoding attribute.
		if(xmlEncode.equals("")) {
			encoding = "";
		}
		// Example: version "1.0" and encoding "UTF-8" give <?xml version="1.0" encoding="UTF-8"
		// standalone="yes" ?>.
		retval.append("<?xml" + version + encoding + " standalone=" + "\"" + "yes" + "\"" + " ?>" + newln);

		// The stylesheet instruction is added only when a path is given; the path is inserted
		// unescaped.
		if((xslPath != null) && !xslPath.equals("") ) {
			retval.append(newln + "<?xml-stylesheet type=\"text/xsl\" href=\"" + xslPath + "\"" + "?>" + newln + newln);
		}

		retval.append("<RESULTS>").append(newln);
		retval.append(tab).append("<COLDEF>").append(newln);
		/* Column definition tags */
		for(int i = 0; i < eData.getColumnCount(); i++) {
			p = eData.getColumnDef(i);
			/* Column name */
			retval.append(tab + tab + "<" + this.xmlColName((String)p.get("name")) + " ");
			// Every key other than "name" becomes an attribute, in Properties enumeration order,
			// which is hash order and not insertion order. If callFormat ran earlier on this
			// rowset, tempDispSize is written as an attribute too.
			Enumeration e = p.keys();
			/* Write the remaining column properties as attributes */
			while(e.hasMoreElements()) {
				String k = (String)e.nextElement();
				if(!k.equals("name")) {
					// String.valueOf lets Integer values such as displaysize and order be written
					// as text.
					retval.append(k + "=" + "\"" + this.xmlDereference(String.valueOf(p.get(k))) + "\" ");
				}
			}
			retval.append("></" + this.xmlColName((String)p.get("name")) + ">" + newln);
		}
		retval.append(tab).append("</COLDEF>").append(newln);
		/* Write the data values from the passed in data object */
		for(int row=0;row < eData.getRowCount();row++) {
			Vector rowV = eData.getRow(row);
			// num is zero-based here, while writeWQML numbers rows from 1.
			retval.append(tab + "<ROW num=\"" + row + "\"" + ">" + newln);
			for(int col=0;col < rowV.size();col++) {
				r = (Properties)rowV.elementAt(col);
				p = eData.getColumnDef(col);
				/* Column name */
				retval.append(tab + tab + "<COL name=\"" + this.xmlDereference((String)p.get("name")) + "\">");
				// Nulls are written as the nullValue text with no null attribute, so importXML
				// reads them back as ordinary values.
				if (r.get("null") == null) {
					if(doFormat) {
						/* Check if known value and reformat the date/time or numeric value */
						retval.append(this.xmlDereference(this.exportFormatData(p, (String)r.get("value"), locale, dateTimeFormat)));
					} else {
						/* Plain value without any formatting */
						retval.append(this.xmlDereference((String)r.get("value")));
					}
				} else {
					// nullValue is written unescaped, so it must already be valid XML text.
					retval.append(nullValue);
				}
				retval.append("</COL>").append(newln);
			}
			retval.append(tab).append("</ROW>");
			retval.append(newln);
		}
		retval.append("</RESULTS>").append(newln);

		return(retval);
	}


	/**
	 *  Export the given <code>WQMLData</code> object as an XSLT stylesheet.
	 *
	 *  @param eData			The rowset to export.
	 *  @param xmlEncode		The character encoding used in the generated XML file.
	 *  @param xmlVersion		The XML version number used in the generated XML file.
	 *
	 *  @return StringBuffer   	Contains the XSL document.
	 */
	public final StringBuffer exportXSL(WQMLData eData, String xmlEncode, String xmlVersion) {
		// Variables
		StringBuffer retval = new StringBuffer(5000);
		String encoding = "";
		String version = " version=\"1.0\"";

		// Set the encoding type if one was specified
		encoding = " encoding=\"" + xmlEncode + "\"";
		// xmlEncode must not be null; an empty string leaves out the encoding attribute.
		if(xmlEncode.equals("")) {
			encoding = "";
		}

		// Set the version number if one was specified
		if((xmlVersion != null) && !xmlVersion.equals("") ) {
			version = " version=\"" + xmlVersion + "\"";
		}

		// Generate the XSL document
		retval.append("<?xml " + version + encoding + " standalone=" + "\"" + "yes" + "\"" + "?>" + newln + newln);
		// The stylesheet is a fixed HTML table: a header row of column names, then one table row
		// per RESULTS/ROW element in the data.
		retval.append("<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/TR/WD-xsl\">").append(newln).append(newln);
		retval.append("<xsl:template match=\"/\">").append(newln).append(newln);
		retval.append("<html>").append(newln);
		retval.append("<body>").append(newln).append(newln);
		retval.append("<table align=\"center\" border=\"0\" cellspacing=\"1\" cellpadding=\"1\" bgcolor=\"#FFFFFF\">").append(newln);
		retval.append("<tr>").append(newln);
		Properties p = new Properties();
		for(int i=0;i < eData.getColumnCount(); i++) {
			p = eData.getColumnDef(i);
			retval.append(tab).append("<td bgcolor=\"#336699\">").append(newln);
			// Column names are inserted without escaping.
			retval.append(tab + tab + "<font size=\"-1\" color=\"#FFFFFF\" face=\"sans-serif\"><b>" + p.get("name") + "</b></font>" + newln);
			retval.append(tab).append("</td>").append(newln);
		}
		retval.append("</tr>").append(newln).append(newln);
		retval.append("<xsl:for-each select=\"RESULTS/ROW\">").append(newln).append("<tr bgcolor=\"#C0C0C0\">").append(newln);
		for(int i=0; i < eData.getColumnCount(); i++) {
			p = eData.getColumnDef(i);
			// Each cell selects the child element whose name equals the column name, used as it
			// stands.
			retval.append(tab + "<td>" + newln + tab + tab + "<font size=\"-1\" face=\"sans-serif\">" + newln + tab + tab + "<xsl:value-of select =" + quote + p.get("name") + quote + "/>" + newln + tab + tab + "</font>" + newln + tab + "</td>" + newln);
		}
		retval.append("</tr>").append(newln);
		retval.append("</xsl:for-each>").append(newln);
		retval.append("</table>").append(newln).append("</body>").append(newln);
		retval.append("</html>").append(newln);
		retval.append("</xsl:template>").append(newln);
		retval.append("</xsl:stylesheet>").append(newln);

		return(retval);
	}


	/**
	 * Internal method to check a single delimited value to see if the value needs to be delimited.
	 */
	private final StringBuffer generateDelimitedValue(boolean delimitAlways, String fieldDelimiter, String valueDelimiter, String value) {

		StringBuffer retval = new StringBuffer();
		boolean useDelim = false;
		/* Check to see if delimiter is needed for this value or not */
		if(delimitAlways || value.indexOf(fieldDelimiter) != -1) {
			// Quoting is used when delimitAlways is set or the value contains the field delimiter.
			// A value holding only the value delimiter and no field delimiter is written unquoted
			// and undoubled.
			useDelim = true;
		}
		if(useDelim) {
			retval.append(valueDelimiter);
		}
		/* If the value contains the value delimiter then double it so it is added to the output correctly */
		if(useDelim && value.indexOf(valueDelimiter) >-1 ) {
			// Doubles every value delimiter inside a quoted value. Example with "," and "\"": say
			// "hi", ok becomes "say ""hi"", ok".
			for(int i=0; i < value.length(); i++) {
				// Compares one character at a time, so doubling applies to single-character value
				// delimiters.
				if(value.substring(i, i+1).equals(valueDelimiter)) {
					retval.append(valueDelimiter);
				}
				retval.append(value.substring(i, i+1));
			}
		} else {
			retval.append(value);
		}
		if(useDelim) {
			retval.append(valueDelimiter);
		}

		return(retval);
	}


	///////////////////////////////////////
	// Import functions
	///////////////////////////////////////

	/**
	 * Method to retrieve the processing message vector.  Elements are either message
	 * strings or properties holding a type (1 indicates an error or results message,
	 * 2 a general processing message) and a msg value.
	 *
	 * @return Vector	The processing message vector.
	 */
	public final Vector getMessage() {
		// Returns the Vector itself, so later imports and exports keep adding to what the caller
		// holds.
		return(message);
	}


	/**
	* Internal method used by the SAX XML parser (DocumentHandler).  Only needed to satisfy the interface
	* requirement, do not call or reference.
	 */
	public final void ignorableWhitespace(char[] buf, int offset, int len) throws SAXException {
	}


	/**
	 * Method for WQML Class which initializes the WQML Class with data and column meta data
	 * from a JDBC result set.
	 *
	 * @param sql				The sql select statement assoicated with this data.
	 * @param rs				The JDBC result set to be imported into a WQML class object.
	 * @param timeout			Maximum seconds allowed for processing the JDBC result set.
	 * @param logDir			Directory <code>String</code> used for debug file logging.
	 * @return					WQMLData object containing relational data from the given JDBC resultset.
	 */
	public final WQMLData importResultSet(String sql, ResultSet rs, int timeout, String logDir) {

		/* Variables */
		StringBuffer colVal = new StringBuffer();
		Properties colProp = null;
		boolean isNullValue = false;
		BufferedWriter bw = null;
		boolean writeLog = true;
		long coltime = 0;
		long rowtime = 0;
		long now = 0;
		int col = 0;
		int row = 0;
		int i = 0;

		// The log path is logDir + "wqcmd.log" joined as is, so logDir needs a trailing separator
		// or must be empty.
		if(isDEBUGON) {
			/* Open the wqcmd.log file */
			try {
				bw = new BufferedWriter(new FileWriter(logDir + "wqcmd.log"));
			} catch (IOException iex) {
				message.addElement("Can not write to wqcmd.log file "+System.getProperty("user.dir")+System.getProperty("file.separator")+"wqcmd.log");
				// Clearing writeLog keeps every later log write and the close from touching the
				// null writer.
				writeLog = false;
			}
		}

		try {
			/* Determine the column count for the RS and initialize to the data object */
			ResultSetMetaData rsmd = rs.getMetaData();
			col = rsmd.getColumnCount();
			// Replaces any earlier rowset. On a SQLException before this point, the previous data
			// is returned.
			data = new WQMLData(col);
			/* Save the current sql statement into the WQML data object */
			data.setSql(sql);

			/* Retrieve the current system time in milliseconds */
			now = System.currentTimeMillis();

			/* Pre-process each columns metadata */
			for(i=1;i <= col;i++) {
				// JDBC column indexes start at 1, while the column definitions are zero-based,
				// hence i-1 below.
				colProp = data.newColDef();
				/* Use the field name supplied by the JDBC driver if it exists */
				if (!rsmd.getColumnName(i).equals("")) {
					// When the driver gives an empty name, the definition keeps whatever newColDef
					// supplies.
					colProp.put("name", rsmd.getColumnName(i));
					/* Prefix purely numeric column names with COL */
					try {
						// Purely numeric names get the COL prefix, e.g. "1" becomes "COL1",
						// because XML element names cannot start with a digit and the XML writers
						// use the names as element names.
						Integer.parseInt((String)colProp.get("name"));
						colProp.put("name", "COL" + colProp.get("name"));
					} catch (NumberFormatException n) {
						// Not a number, this is fine
					}
				}
				// Uppercased because the type branches below and the export formatters compare
				// against uppercase names.
				colProp.put("type", rsmd.getColumnTypeName(i).toUpperCase());
				colProp.put("typeint", new Integer(rsmd.getColumnType(i)));
				colProp.put("precision", new Integer(rsmd.getPrecision(i)));
				colProp.put("scale", new Integer(rsmd.getScale(i)));
				// The driver's display size is the starting width for padding; later reads only
				// widen it.
				colProp.put("displaysize", new Integer(rsmd.getColumnDisplaySize(i)));
				data.addColDef(colProp);
			}

			/* Process each row of data saving the column values */
			rowtime = System.currentTimeMillis();
			// Each row is read column by column into cells and committed with addRow.
			while (rs.next()){
				if(writeLog && isDEBUGON) {
					try {
						// Debug output: one tab-separated timing per step and one line per row,
						// all in milliseconds.
						bw.write((System.currentTimeMillis() - rowtime) + "\t");
					} catch (IOException e) {}
				}
				isNullValue = false;
				row++;

				/* Check for timeout */
				if(timeout > 0 ) {
					// The timeout is in seconds, measured from before the metadata loop. Example:
					// a timeout of 30 stops once more than 30000 ms have passed. The row just
					// fetched is not stored, and 0 or less means no limit.
					if(System.currentTimeMillis() > (now + (timeout * 1000))) {
						message.addElement("The maximum query processing time has been reached and not all rows have been returned. "+data.getRowCount() +" records read.");
						break;
					}
				}

				/* Save the current column values and append to the object */
				for(i=1; i <= col; i++) {
					if(writeLog && isDEBUGON) {
						coltime = System.currentTimeMillis();
					}
					/* Retrieve the column type from the column definition */
					String colType = (String)data.getColumnDef(i-1).get("type");
					// Per-column timing starts here when debugging.
					if(writeLog && isDEBUGON) {
						try {
							bw.write((System.currentTimeMillis() - coltime) + "\t");
						} catch (IOException e) {}
						coltime = System.currentTimeMillis();
					}
					/* Process depending on data type, saving the value as a string */
					if (colType.equals("TIME")) {
						// Stored as HH.mm.ss, the same pattern that exportFormatData parses and
						// reformat writes.
						Time t = rs.getTime(i);
						if(writeLog && isDEBUGON) {
							try {
								bw.write((System.currentTimeMillis() - coltime) + "\t");
							} catch (IOException e) {}
						}
						if (rs.wasNull()) {
							isNullValue = true;
						} else {
							// Format: HH.mm.ss
							colVal = new StringBuffer(8);
							// The pattern uses the default time zone, as the later parse does, so
							// the text round-trips.
							colVal.append(new SimpleDateFormat("HH.mm.ss").format(t));
						}
					/* DATE column */
					} else if (colType.equals("DATE")) {
						java.sql.Date d = rs.getDate(i);
						if(writeLog && isDEBUGON) {
							try {
								bw.write((System.currentTimeMillis() - coltime) + "\t");
							} catch (IOException e) {}
						}
						if (rs.wasNull()) {
							isNullValue = true;
						} else {
							// Format: yyyy-MM-dd
							colVal = new StringBuffer(10);
							colVal.append(new SimpleDateFormat("yyyy-MM-dd").format(d));
						}
					} else if (colType.equals("TIMESTAMP")) {
						Timestamp ts = rs.getTimestamp(i);
						if(writeLog && isDEBUGON) {
							try {
								bw.write((System.currentTimeMillis() - coltime) + "\t");
							} catch (IOException e) {}
						}
						// wasNull is checked after the get, as JDBC requires; the same holds in
						// every branch.
						if (! rs.wasNull()) {
							colVal = new StringBuffer(26);
							// Nanoseconds are zero-padded to nine digits and the first six kept.
							// Example: 5000 ns gives "000005000", then "000005"; 123456789 gives
							// "123456".
							String n = String.format("%09d", ts.getNanos()).substring(0, 6);
							// Format: yyyy-MM-dd-HH.mm.ss.SSSSSS
							colVal.append(new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss.").format(ts) + n);
						} else {
							isNullValue = true;
						}
					} else if (colType.equals("BLOB") || colType.equals("CLOB")) {
						// The stream is fetched only so that wasNull reports on this column; the
						// LOB content is never read.
						rs.getBinaryStream(i);
						if(writeLog && isDEBUGON) {
							try {
								bw.write((System.currentTimeMillis() - coltime) + "\t");
							} catch (IOException e) {}
						}
						if (rs.wasNull()) {
							isNullValue = true;
						} else {
							// The placeholder text is 18 characters long, the same amount
							// writeWQML reserves per LOB column.
							colVal = new StringBuffer(18);
							colVal.append("LOB - Data omitted");
						}
					} else {
						// Create a buffer that grows to the size of the value
						colVal = new StringBuffer();
						// For a SQL NULL, getString returns null and the buffer holds the text
						// "null", but wasNull then marks the cell as null and its value is stored
						// as "".
						colVal.append(rs.getString(i));
						if(writeLog && isDEBUGON) {
							try {
								bw.write((System.currentTimeMillis() - coltime) + "\t");
							} catch (IOException e) {}
						}
						// Null cells keep value "" plus the "null" marker, so code that reads only
						// "value" sees an empty string.
						if (rs.wasNull()) {
							isNullValue = true;
						}
					}
					if(writeLog && isDEBUGON) {
						coltime = System.currentTimeMillis();
					}
					/* Save the column as a string in the WQML data object */
					colProp = new Properties();
					if(isNullValue) {
						colProp.put("null", "1");
						colProp.put("value", "");
					} else{
						// trim drops leading and trailing blanks, e.g. the padding of fixed-width
						// character columns.
						colProp.put("value", colVal.toString().trim());
					}
					if(writeLog && isDEBUGON) {
						try {
							bw.write((System.currentTimeMillis() - coltime) + "\t");
						} catch (IOException e) {}
						coltime = System.currentTimeMillis();
					}
					// The cell joins the current row; addRow below commits the row once all
					// columns are added.
					data.addRowData(colProp);
					if(writeLog && isDEBUGON) {
						try {
							bw.write((System.currentTimeMillis() - coltime) + "\t");
						} catch (IOException e) {}
					}
					/* Initialize the nullValue flag */
					isNullValue = false;
				}
				if(writeLog && isDEBUGON) {
					coltime = System.currentTimeMillis();
				}
				/* Add the row of data to the data object */
				data.addRow();
				if(writeLog && isDEBUGON) {
					try {
						bw.write((System.currentTimeMillis() - coltime) + "\t");
					} catch (IOException e) {}
				}
				if(writeLog && isDEBUGON) {
					try {
						bw.write((System.currentTimeMillis() - rowtime) + "\n");
					} catch (IOException e) {}
					rowtime = System.currentTimeMillis();
				}
			}	/* End of while rs.next() loop */

		} catch (OutOfMemoryError oex) {
			// Returns whatever rows were committed before memory ran out; the message gives the
			// row count and the column index reached.
			message.addElement("Outofmemory @ "+row+","+i);
			return(data);
		} catch (SQLException ex) {
			// A SQLException returns the partial rowset without the usual summary message; the log
			// file is closed first.
			message.addElement("A SQLException was thrown with message: "+ex.getMessage());
			if(writeLog && isDEBUGON) {
				try {
					bw.close();
				} catch (IOException e) {}
			}
			return(data);
		}

		/* Close the wqcmd.log file */
		if(writeLog && isDEBUGON) {
			try {
				bw.close();
			} catch (IOException e) {}
		}

		// A plain String message, unlike the typed Properties that parseXML adds.
		message.addElement(data.getRowCount() + " rows retrieved in " + data.getColumnCount() + " columns. ");

		return(data);
	}


	/**
	 * This method is used to processes a text file containing field values, with or
	 * without a column header row, using a specified field delimiter and value delimiter.
	 * WQML Data is returned in a WQMLData data object, any errors or important result
	 * values are returned in the WQML message Vector.
	 *
	 * @return WQMLData
	 *
	 * @param  importData	A String that contains the data that is to be imported.
	 * @param  quick		Not used.
	 * @param  fieldDelim	Field Delimiter typically a ",", "|", <TAB> or CTRL-A.
	 * @param  valueDelim	Value Delimiter typically a double quote.
	 * @param  includeHeader	Flag to notify this method if the input data contains non-data values like column descriptions.
	 * @param  startRow		Starting row to process (not used).
	 * @param  endRow		Ending row to process (not used).
	 *
	 */
	public final WQMLData importTextDelimited(String importData, boolean quick, String fieldDelim, String valueDelim, boolean includeHeader, int startRow, int endRow) {

		/* Variables */
		data = new WQMLData();	// The data object

		// quick, startRow and endRow are not read. Each line is scanned character by character: j
		// is the read position, startPos the start of the current value, and beginValue marks that
		// the next character opens a value.
		try {

			StringReader sreader = new StringReader(importData);
			BufferedReader breader = new BufferedReader(sreader);
			String curLine = new String();
			Properties cd = new Properties();	// Column definition property

			int startPos = 0;
			int rowlen = 0;
			int length = 0;
			int rowCounter = 0;
			int colCounter = 0;
			int valCounter = 0;
			// Only the first character of each delimiter string is used; fieldDelim must not be
			// empty.
			char fieldD = (fieldDelim.toCharArray())[0];
			boolean delimiter = true;
			char valueD = ' ';
			// An empty valueDelim turns quoting off, so every value ends at the next field
			// delimiter.
			if(valueDelim.equals("")) {
				delimiter = false;
			} else {
				valueD = (valueDelim.toCharArray())[0];
			}
			boolean eof = false;
			// These flags are declared outside the line loop, so their state carries from one line
			// to the next.
			boolean beginValue = true;
			boolean valueDelimited = true;
			// readLine strips the line terminator, so the last character of curLine is the last
			// character of data.
			while(eof == false && (curLine = breader.readLine()) != null) {
				rowCounter++;
				valCounter = 0;

				/* Remember the length of the first line */
				if(rowCounter == 1) {
					rowlen = curLine.length();
				}
				// Loop through the string looking for field delimiters
				int j=0;
				while(j< curLine.length()) {
					// At the start of each value, a leading value delimiter marks it as quoted and
					// is skipped.
					if(beginValue) {
						startPos=j;
						valueDelimited = false;
						if(delimiter && curLine.charAt(j) == valueD) {
							startPos = startPos+1;
							j=j+1;
							valueDelimited = true;
						}
						beginValue = false;
					}
					// Inside a quoted value, a delimiter character is either doubled (kept, both
					// skipped), followed by something other than the field delimiter (invalid
					// row), or followed by the field delimiter or the end of the line (closes the
					// value).
					if(valueDelimited && curLine.charAt(j) == valueD) {
						if(j + 1 < curLine.length() && curLine.charAt(j + 1) == valueD) {
							j=j+2;
						} else if(j + 1 < curLine.length() && curLine.charAt(j + 1) != fieldD) {
							// The message's position is the zero-based index in the line.
							message.addElement("Invalid value on row "+rowCounter+" position "+j+". The row has been skipped.");
							beginValue = true;
							// Drops the cells already added for this line; the row-add step below
							// then finds nothing and adds no row.
							data.resetRow();
							/* Stop processing the rest of this line */
							break;
						} else {
							// Quoted header names are undoubled just like values.
							if(includeHeader && rowCounter == 1 ) {
								cd = data.newColDef();
								cd.put("name", delimDereference(curLine.substring(startPos, j), valueD).toString() );
								data.addColDef(cd);
							} else {
								cd = new Properties();
								cd.put("value", delimDereference(curLine.substring(startPos, j), valueD).toString());
								data.addRowData(cd);
								valCounter++;
								// Only cells within the known columns widen a displaysize; extra
								// cells are handled when the row is committed.
								if ((data.getCurRowSize() - 1) < data.getColumnCount()) {
									Properties prop = data.getColumnDef(data.getCurRowSize() - 1);
									if(((String)cd.get("value")).length() > ((Integer)prop.get("displaysize")).intValue()) {
										prop.put("displaysize", new Integer(((String)cd.get("value")).length()));
									}
								}
							}
							beginValue = true;
							// Two steps: past the closing delimiter and past the field delimiter
							// after it.
							j++;
							j++;
						}
					} else if(!valueDelimited && (curLine.charAt(j) == fieldD || j == curLine.length() - 1)) {
						// At the last character, j moves past it so the substring includes it.
						// Example: "a,b" gives "a" at j=1 and "b" after j becomes 3. A trailing
						// delimiter, as in "a,", yields no empty last field; the padding below
						// fills it in.
						if (j == curLine.length() - 1 && curLine.charAt(j) != fieldD) {
							j++;
						}
						if(includeHeader && rowCounter == 1 ) {
							cd = data.newColDef();
							cd.put("name", curLine.substring(startPos, j) );
							data.addColDef(cd);
						} else {
							// Without a header, the first line creates one definition per value,
							// with no name set here.
							if(!includeHeader && rowCounter == 1 ) {
								cd = data.newColDef();
								data.addColDef(cd);
							}
							cd = new Properties();
							cd.put("value", curLine.substring(startPos, j));
							data.addRowData(cd);
							valCounter++;
							// Determine the column max length
							if((data.getCurRowSize() - 1) < data.getColumnCount()) {
								Properties prop = data.getColumnDef(data.getCurRowSize() - 1);
								if(((String)cd.get("value")).length() > ((Integer)prop.get("displaysize")).intValue()) {
									prop.put("displaysize", new Integer(((String)cd.get("value")).length()));
								}
							}
						}
						beginValue = true;
						j++;
					} else {
						j++;
					}
				}

				// The first line fixes the expected column count, whether it was a header or data.
				if(rowCounter == 1) {
					colCounter = data.getColumnCount();
				}

				/* Add the row of data to the data object */
				if(includeHeader && rowCounter > 1 || !includeHeader) {
					if(data.getCurRowSize() > 0) {
						// A row with the expected number of cells is committed as it is.
						if(data.getCurRowSize() == colCounter) {
							data.addRow();

						} else if(data.getCurRowSize() < colCounter) {
							/* Fill in with empty values */
							int missing = colCounter - data.getCurRowSize();
							// Short rows are padded with empty values. Example: 3 columns and the
							// line "x,y" store "x", "y", "".
							int f = 0;
							for(f=0;f < missing;f++) {
								cd = new Properties();
								cd.put("value", "");
								data.addRowData(cd);
							}
							data.addRow();
						} else if(data.getCurRowSize() > colCounter) {
							/* Create a new column definition using a default column name */
							for(int f=1;f <= data.getCurRowSize() - colCounter;f++) {
								// Long rows add COLUMN_n definitions for the extra cells. Example:
								// 3 columns and 5 values add COLUMN_4 and COLUMN_5, each with
								// displaysize 8, the length of its name, and the count becomes 5.
								// Rows committed earlier keep their fewer cells.
								cd = data.newColDef();
								cd.put("name", "COLUMN_" + (colCounter + f));
								cd.put("displaysize", new Integer(((String)cd.get("name")).length()));
								cd.put("order", new Integer(colCounter + f));
								data.addColDef(cd);
							}
							// Later rows are measured against the wider count.
							colCounter = data.getCurRowSize();
							data.addRow();
						}
					}
				}
			}
			// Close the file
			sreader.close();
		} catch (FileNotFoundException fnfex) {
			// This handler and the IOException handler below add their message, and the summary
			// still follows.
			message.addElement("A FileNotFoundException was thrown with message: "+fnfex.getMessage());
		} catch (IOException iex) {
			message.addElement("An IOException was thrown with message: "+iex.getMessage());
		}
		// The summary is added on success and on failure alike.
		message.addElement("Found " + data.getColumnCount() + " columns of " + data.getRowCount() + " rows of data.");

		return(data);
	}


	/**
	 * Method for WQML Class which initializes the WQML Class with data and column metadata
	 * from a file containing WQML XML data that was previously saved or created following
	 * the WQML standard.
	 *
	 * @param fileWQML	A <code>File</code> object that contains the data that is to be imported.
	 * @return WQMLData
	 */
	public final WQMLData importXML(File fileWQML) {

		/* Variables */
		data = new WQMLData();	// The data object

		// parseXML catches every parse failure itself, so only a failure to open the file reaches
		// the catch below. That case is printed to standard output, not added to the message
		// Vector, and an empty rowset is returned.
		try (FileReader fileReader = new FileReader(fileWQML)) {
			InputSource input = new InputSource(fileReader);
			this.parseXML(input);

		} catch(Exception e) {
			System.out.println("importXML: Exception = "+e.getMessage());
		}

		return(data);
	}


	/**
	 * Method for WQML class object which initializes the WQML class with data and column metadata
	 * from a string containing WQML XML data that was previously saved or created following
	 * the WQML standard.
	 *
	 * @param strWQML		A <code>String</code> containing the data to be imported.
	 * @return WQMLData
	 */
	public final WQMLData importXML(String strWQML) {

		/* Variables */
		data = new WQMLData();	// The data object

		StringReader strReader = new StringReader(strWQML);
		InputSource input = new InputSource(strReader);
		// Parse problems land in the message Vector as type "1" entries; the rowset holds whatever
		// was read before the failure.
		this.parseXML(input);

		return(data);
	}


	/**
	 * Method for WQML class object which initializes the WQML class with data and column metadata
	 * from the given XML input source.
	 *
	 * @param  input	XML input source to process for valid WQML.
	 * @return WQMLData
	 */
	public final WQMLData importXML(InputSource input) {

		/* Variables */
		data = new WQMLData();	// The data object

		// The caller owns the InputSource; this method does not close its stream.
		this.parseXML(input);

		return(data);
	}


	/**
	 * Method for WQML Class which initializes the WQML Class with column metadata
	 * from a file containing WQML XML data that was previously saved or created following
	 * the WQML standard.
	 *
	 * @param fileWQML	<code>File</code> object which contains the data that is to be imported.
	 * @return WQMLData
	 */
	public final WQMLData importXMLColDef(File fileWQML) {

		/* Variables */
		data = new WQMLData();	// The data object

		try (FileReader fileReader = new FileReader(fileWQML)) {
			InputSource input = new InputSource(fileReader);
			// Set before parsing. With a COLDEF the parse stops once it closes; without one it
			// stops after the first row, so the result holds that row and the definitions made
			// from it.
			xmlQuick = true;
			this.parseXML(input);

		} catch(Exception e) {
			System.out.println("importXMLColDef: Exception = "+e.getMessage());
		}

		return(data);
	}


	/**
	 * Method for WQML Class which initializes the WQML Class with column metadata
	 * from a string containing WQML XML data that was previously saved or created following
	 * the WQML standard.
	 *
	 * @param strWQML	A <code>String</code> object which contains the data that is to be imported.
	 * @return WQMLData
	 */
	public final WQMLData importXMLColDef(String strWQML) {

		/* Variables */
		data = new WQMLData();	// The data object

		StringReader strReader = new StringReader(strWQML);
		InputSource input = new InputSource(strReader);
		// Same early stop as the File variant; parseXML clears xmlQuick when it returns.
		xmlQuick = true;
		this.parseXML(input);

		return(data);
	}


	/**
	 * Method for WQML Class which initializes the WQML Class with column metadata
	 * from a WQML XML data contained in the InputSource that was previously saved
	 * or created there in following the WQML standard.
	 *
	 * @param  input - XML input source to process for valid WQML.
	 * @return WQMLData
	 */
	public final WQMLData importXMLColDef(InputSource input) {

		/* Variables */
		data = new WQMLData();	// The data object

		// Same early stop as the other column-definition imports.
		xmlQuick = true;
		this.parseXML(input);

		return(data);
	}


	///////////////////////////////////////
	// Error methods
	///////////////////////////////////////
	/**
	  * Method isError checks to see if there was an error processing the imported data.
	  * The message Vector will contain a detail error message.
	  *
	  * @return boolean, true indicating there was error importing the data.*/
	public final boolean isError() {
		// Reflects only reformat failures reported through setError.
		return(error);
	}


	/**
	 * Internal method to build the six digit fractional seconds of a date.
	 *
	 * @param  d			Date to format.
	 * @return String
	 */
	private final String fractionalSeconds(Date d) {

		// The Timestamp is built from milliseconds, so its nanoseconds are whole milliseconds and
		// the last three of the six digits are always zero. Example: 250 ms gives "250000".
		Timestamp t = new Timestamp(d.getTime());
		return(String.format("%09d", t.getNanos()).substring(0, 6));
	}


	/**
	 * Returns a fixed message text.
	 */
	private final String msgImportAborted() {
		return("Invalid file structure. Import was aborted.");
	}


	private final String msgInvalidDelimitedFields(boolean notHeader, int rowCounter, int lineCounter) {
		// Uses the header wording only for the first row of a file that is not marked as
		// header-less; all other cases name the line.
		if(rowCounter == 0 && !notHeader  ) {
			return("Invalid file structure: Improperly delimited fields in header row. The row was not imported.");
		}
		return("Invalid file structure: Improperly delimited fields in line " + lineCounter + ". The row was not imported.");
	}


	/**
	 * Same rule as the field message, for value delimiter problems.
	 */
	private final String msgInvalidDelimitedValues(boolean notHeader, int rowCounter, int lineCounter) {
		if(rowCounter == 0 && !notHeader  ) {
			return("Invalid file structure: Improperly delimited values in header row. The row was not imported.");
		}
		return("Invalid file structure: Improperly delimited values in line " + lineCounter + ". The row was not imported.");
	}


	/**
	 * Internal method to manage the SAX parser.
	 *
	 * @param input
	 */
	private final void parseXML(InputSource input) {

		/* Variables */
		Properties p = new Properties();

		/* Each document starts at its top, with no column definitions seen */
		xmlLevel = 0;
		// Resets the per-document state so a second parse on the same instance starts fresh.
		// xmlCol and xmlIsNull are reset as rows and columns begin.
		xmlHasColDef = false;

		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			/* Do not resolve external entities */
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser sp = spf.newSAXParser();
			// A SAX1 Parser is taken from the JAXP parser because this class implements the SAX1
			// DocumentHandler.
			Parser parser = sp.getParser();

			// This instance is the handler, so the callbacks fill the `data` field and share the
			// xml* fields; two parses must not run on one instance at the same time.
			parser.setDocumentHandler(this);
			parser.parse(input);

		} catch (SAXParseException err){
			// Caught before SAXException because it is a subclass; type "1" marks an error.
			p = new Properties();
			p.put("type", "1");
			p.put("msg", "parseXML: SAXParseException - "+err.getMessage());
			message.addElement(p);
		} catch(SAXException e){
			/* Check to see that the SAXException was thrown by quick mode and not an error */
			if(!xmlQuick) {
				// Outside quick mode every SAXException is recorded; in quick mode only
				// SAXParseExceptions are.
				p = new Properties();
				p.put("type", "1");
				p.put("msg", "parseXML: SAXException - "+e.getMessage());
				message.addElement(p);
			}
		} catch(Exception ex){
			// Other exceptions, such as a parser configuration failure, are recorded the same way.
			p = new Properties();
			p.put("type", "1");
			p.put("msg", "parseXML: Exception - "+ex.getMessage());
			message.addElement(p);
		} catch(Throwable t){
			p = new Properties();
			p.put("type", "1");
			p.put("msg", "parseXML: Throwable - "+t.getMessage());
			message.addElement(p);
		}
		/* Quick mode holds for one document only */
		xmlQuick = false;
	}


	/* SAX DocumentHandler callback */
	public final void processingInstruction(String target, String data)	throws SAXException {
		// There is no need to respond to processing instructions
	}


	/**
	 * Internal method to scan data and check for invalid values based on column types.
	 * Valid values are converted to the internal date, time, timestamp and numeric formats;
	 * invalid values are reported in the WQML's message object and the data's problem rows.
	 *
	 * @param data Data object to check.
	 * @param nullValue String used to represent nulls in the data object.
	 * @param locale Locale for the format data.
	 */
	public final void reformat(WQMLData data, String nullValue, Locale locale ) {

		/* Variables */
		Properties errorInRow = new Properties();
		// Converts user-entered text to the stored forms the exports expect, column by column, and
		// collects the rows that fail to convert.
		Properties prop;
		Properties coldefprop;
		Vector cols = new Vector();
		Vector problemInRow = new Vector();
		Date d;	// Temporary date
		DecimalFormat df;
		String type = new String();
		String format = new String();
		NumberFormat nf;
		int rows = 0;
		int col = 0;

		/* Verify that imported data matches format values */
		data.setProblemRow(new Vector());
		for(rows=0;rows < data.getRowCount();rows++) {
			// errorInRow gets the zero-based row index up front but is added to the problem list
			// only if a column fails.
			Vector aRow = data.getRow(rows);
			/* Check to see if there is a format error and create errorInRow vector and return to calling method */
			errorInRow.put("row", new Integer(rows));
			for(col=0;col < data.getColumnCount();col++) {

				// Loops over getColumnCount, so every row must hold at least that many cells.
				prop = (Properties)aRow.elementAt(col);
				coldefprop = data.getColumnDef(col);
				// Lowercased here, so "DATE" and "date" both match; every column definition must
				// have a type.
				type = ((String)coldefprop.get("type")).toLowerCase();
				// An optional pattern; when absent, the locale's SHORT style is used.
				format = (String)coldefprop.get("format");

				// A cell is converted once and only when its column carries an "include" key.
				try {
					/* Reformat this data position if it has not already been done and column has not been excluded from the data object */
					if(prop.get("reformated") == null && coldefprop.get("include") != null) {
						/* Check to see if this is a null value */
						if ( ((String)prop.get("value")).equals(nullValue) ) {
							// A value equal to nullValue gets the null marker; its text is left as
							// it is.
							prop.put("null", "1");
						} else if(type.equals("date")) {
							// Example: format "dd/MM/yyyy" reads "05/01/2000" and stores
							// "2000-01-05".
							if(format != null) {
								SimpleDateFormat sdf = new SimpleDateFormat(format);
								d = sdf.parse((String)prop.get("value"));
							} else {
								DateFormat df1 = DateFormat.getDateInstance(DateFormat.SHORT, locale);
								d =  df1.parse( (String)prop.get("value") );
							}
							// Writes the same stored form that importResultSet produces.
							prop.put("value", new SimpleDateFormat("yyyy-MM-dd").format(d)) ;
							// The flag keeps a later call from parsing an already converted value
							// with the user's pattern.
							prop.put("reformated", "true");
						} else if(type.equals("time")) {
							if(format != null) {
								SimpleDateFormat sdf = new SimpleDateFormat(format);
								d = sdf.parse((String)prop.get("value"));
							} else {
								DateFormat df1 = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
								d = df1.parse((String)prop.get("value"));
							}
							prop.put("value", new SimpleDateFormat("HH.mm.ss").format(d)) ;
							prop.put("reformated", "true");
						} else if (type.equals("timestamp")) {
							if(format != null) {
								SimpleDateFormat sdf = new SimpleDateFormat(format);
								d = sdf.parse((String)prop.get("value"));
							} else {
								DateFormat df1 = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
								d = df1.parse((String)prop.get("value"));
							}
							// The fraction comes from the parsed milliseconds, so it ends in three
							// zeros.
							prop.put("value", new SimpleDateFormat("yyyy-MM-dd-HH.mm.ss.").format(d) + this.fractionalSeconds(d)) ;
							prop.put("reformated", "true");
						} else if(type.equals("integer") || type.equals("smallint") || type.equals("bigint") || type.equals("real") || type.equals("float") || type.equals("double") || type.equals("decimal") || type.equals("numeric")) {
							if(format != null) {
								df = new DecimalFormat(format);
								// DecimalFormat.parse returns a Long for whole numbers and a
								// Double otherwise. Example: "#,##0.00" reads "1,234.50" as
								// 1234.5, stored as "1234.5", and "1,200" as 1200, stored as
								// "1200".
								prop.put("value", String.valueOf(df.parse((String)prop.get("value")))) ;
								prop.put("reformated", "true");
							} else {
								nf = NumberFormat.getInstance(locale);
								prop.put("value", String.valueOf(nf.parse((String)prop.get("value")))) ;
								prop.put("reformated", "true");
							}
						}
					}
				} catch(ParseException ex) {
					// Row and column are one-based in the message but zero-based in the problem
					// list.
					message.addElement("A ParseException occured: "+ex.getMessage()+" at the position: row = "+(rows+1)+" column = "+(col+1));
					cols.addElement(new Integer(col));
					this.setError();
				} catch(IllegalArgumentException iaex) {
					// Raised by an invalid pattern in the column's format.
					message.addElement("Invalid format specified for column "+(col+1)+ " "+iaex.getMessage());
					cols.addElement(new Integer(col));
					this.setError();
				}
			}
			/* Check to see if there was any errors in this row */
			if(cols.size() > 0) {
				// Each problem entry is a Properties with "row", a zero-based Integer, and "cols",
				// a Vector of zero-based column indexes.
				errorInRow.put("cols", cols);
				problemInRow.addElement(errorInRow);
			}
			/* Reinitialize the error data objects for the next row */
			cols = new Vector();
			// Fresh objects, because the old ones now belong to problemInRow.
			errorInRow = new Properties();
		}
		data.setProblemRow(problemInRow);
	}


	private final String removeSpace(String str) {

		/* Variables */
		StringBuffer sb = new StringBuffer(str.length());
		// Drops CR, LF and tab outright and shortens each run of spaces to one. Example: "a  \t b"
		// becomes "a b", because the tab does not reset the run.
		int addSpace = 0;

		/* Go thru string looking for spaces and removing it if needed */
		for(int sp=0; sp < str.length();sp++) {
			/* Skip <CR><LF> and <TAB> */
			if(str.charAt(sp) != '\n' && str.charAt(sp) != '\r' && str.charAt(sp) != '\t') {
				if(str.charAt(sp) == ' ') {
					addSpace =addSpace + 1;
				} else {
					addSpace = 0;
				}
				/* Check to see if we should allow the space to be added to the new string */
				if(addSpace < 2) {
					// addSpace is 1 for the first space of a run, so only that one is kept.
					sb.append(str.charAt(sp));
				}
			}
		}

		return(sb.toString());
	}


	private final String removeValDel(String str, char vdel) {

		/* Variables */
		int startPos = 0;

		/* Look for value delimiter at first position */
		if(str.charAt(startPos) == vdel) {
			// Strips at most one value delimiter from each end. Example: "abc" in quotes gives
			// abc, and abc followed by a quote gives abc. str must not be empty.
			startPos++;
		}
		/* Look for value delimiter at last position */
		int endPos= str.length() - 1;
		if(str.charAt(endPos) == vdel) {
			endPos--;
		}

		/* Return string value without the value delimiters */
		return(str.substring(startPos, endPos+1));
	}


	private final String replaceChar(String str) {

		/* Variables */
		StringBuffer cleanString = new StringBuffer(str.length());

		/* Go thru string looking for invalid characters removing and replacing as needed */
		for(int sp=0; sp < str.length();sp++) {
			// One pass over the characters, so escapes written into the buffer are never escaped
			// again. Example: a<"b" becomes a&lt;&quot;b&quot;.
			if(str.charAt(sp) == '"') {
				cleanString.append("&quot;");
			} else if(str.charAt(sp) == '&') {
				cleanString.append("&amp;");
			} else if(str.charAt(sp) == '\'') {
				cleanString.append("&apos;");
			} else if(str.charAt(sp) == '<') {
				cleanString.append("&lt;");
			} else if(str.charAt(sp) == '>') {
				cleanString.append("&gt;");
			} else {
				cleanString.append(str.charAt(sp));
			}
		}

		return(cleanString.toString());
	}


	/**
	 * Method to set the data property.  Used to import a WQML class object into this object instance.
	 *
	 * @param d		WQMLData class object data to fill this WQML instance.
	 */
	public void setData(WQMLData d) {
		// Replaces the rowset the SAX callbacks fill; the export methods take their rowset as a
		// parameter instead.
		data = d;
	}

	/**
	 * No document position is kept; parse errors report only the parser's own message.
	 */
	public final void setDocumentLocator(Locator locator) {
	}


	/**
	 * Method to set the internal error flag to indicate that there was an
	 * error importing the data (text delimte or XML).
	 */
	public final void setError() {
		// Read back through isError; nothing in this class clears it.
		error = true;
	}


	/**
	 * Method used to set the WQML message Vector which is used to return information about the import
	 * and status of the data.
	 *
	 * @param newMessage	New message Vector object.
	 */
	public final void setMessage(Vector newMessage) {
		// Later messages go into the caller's Vector, and the old one is no longer updated.
		message = newMessage;
	}


	/**
	 * Debug output only; per-document state is reset in parseXML.
	 */
	public final void startDocument() throws SAXException {
		if(isDEBUGON) {
			System.out.println("WQML.StartDocument()");
		}
	}


	/**
	 * Internal method used by the SAX XML parser (DocumentHandler).  Only needed to satisfy the interface
	 * requirement, do not call or reference.
	 */
	public final void startElement(String name, AttributeList atts) throws SAXException {

		/* Variables */
		Properties cd = new Properties();	// Column definition property

		// Any text gathered for a parent before this child began is discarded when the buffer is
		// replaced.
		xmlInsideElement = true;	// Set the flag so CHARACTERS knows that it is inside an element definition
		xmlCurrentData = new StringBuffer();

		// Raised first, so the branches below test the depth of the element that is starting.
		xmlLevel++;
		if (xmlLevel == 1) {
			// The root element's name is not checked.
			xmlCurrentElement = "";
		} else if (xmlLevel == 2) {
			/* Check that if the element is not part of a structural element like COLDEF, SQL or MESSAGE, it is a data containing element */
			if(name.equals("COLDEF") || name.equals("SQL") || name.equals("MESSAGE")) {
				/* Check for the start of the COLDEF element and set flag to know */
				if (name.equals("COLDEF")) {
					xmlHasColDef = true;
				}
				xmlCurrentElement = name;
			} else {
				/* This element is part of the data portion of the WQML document also known as a row of data */
				xmlCurrentElement = "ROW";
				/* Initialize for the beginning of a data row */
				data.resetRow(); 	// Reset the row object to receive column data
				// Any depth-2 element other than COLDEF, SQL or MESSAGE is a row, whatever its tag
				// name.
				xmlCol = 0;
			}
		/* Check for the start of a COLDEF column definition, or beginning of a regular data element */
		} else if (xmlLevel == 3) {
			// Under COLDEF, the child element's own name becomes the column name and its
			// attributes become the definition keys.
			if (xmlCurrentElement.equals("COLDEF")) {
				cd = data.newColDef();
				cd.put("name", name);
				/* Look at additional column defintion data passed in as attributes */
				for(int i=0; atts != null && i < atts.getLength();i++) {
					/* Check and see if this numeric data is valid */
					if(atts.getName(i).equals("order") || atts.getName(i).equals("precision") || atts.getName(i).equals("displaysize") || atts.getName(i).equals("scale")) {
						try {
							// Numeric attributes are stored as Integers so exports and padding can
							// read them.
							cd.put(atts.getName(i), new Integer(atts.getValue(i)));
						} catch (Exception n) {
							// A value that is not a number is stored as 10.
							cd.put(atts.getName(i), (new Integer(10)));
						}
					} else {
						// Other attributes, such as type or include, stay Strings; an attribute
						// called name replaces the element name.
						cd.put(atts.getName(i), atts.getValue(i));
					}
				}
				data.addColDef(cd);
			} else {
				/* Check to see if the element has a null attribute */
				xmlIsNull = false;
				// A null attribute with any value marks the cell null. Example: <COL
				// null="1"></COL>. endElement still stores the empty text as its value.
				for(int i=0; atts != null && i < atts.getLength();i++) {
					if(atts.getName(i).equals("null")) {
						xmlIsNull = true;
					}
				}
			}
		}
	}


	/**
	 * Internal method to pad strings to the number of positions specified by the length parameter.
	 */
	private final String stringPad(String str, int length ) {

		/* Variables */
		StringBuffer retval = new StringBuffer(length);

		// Never truncates: a length less than or equal to the string's adds nothing. Example: "ab"
		// at 5 gives "ab   ".
		retval.append(str);
		for(int i=0;i < length - str.length();i++) {
			retval.append(" ");
		}

		return(retval.toString());
	}


	/**
	 * Internal method to generate a <code>String</code> of a particular <code>String</code> repeated a given number of times.
	 */
	private final String stringRepeat(String str, int length ) {

		/* Variables */
		StringBuffer retval = new StringBuffer(length);

		// Example: "-" with 3 gives "---"; 0 or a negative length gives "".
		for(int i=0;i < length;i++) {
			retval.append(str);
		}

		return(retval.toString());
	}


	/**
	 * Internal method to trim column values of blanks, carriage returns, new lines and tabs.
	 */
	private final String trimField(String str) {

		/* Variables */
		int startPos = 0;

		/* Go thru string strip from character position to start of acceptable character */
		while (str.charAt(startPos) == ' ' || str.charAt(startPos) == '\n' || str.charAt(startPos) == '\r' || str.charAt(startPos) == '\t') {
			// str must contain a character other than space, CR, LF and tab, or the scans run past
			// its ends. Example: "  a b\t" gives "a b".
			startPos++;
		}

		/* Go thru string strip from character position to end of acceptable character */
		int endPos= str.length() - 1;
		while (str.charAt(endPos) == ' ' || str.charAt(endPos) == '\n' || str.charAt(endPos) == '\r' || str.charAt(endPos) == '\t') {
			endPos--;
		}

		/* Return a new string containing the field values */
		return(str.substring(startPos, endPos+1));
	}


	/**
	 * Method for <code>WQML</code> instance which saves a <code>WQML</code> instance to the file system as a
	 * WQML XML file with the given <code>startRow</code> and <code>endRow</code> row positions, inclusive.
	 *
	 * @param data				<code>WQMLData</code> object containing relational data and column attributes.
	 * @param filename			<code>String</code> full file path and name of the WQML file.
	 * @param startRow			Row number to start saving row data (first row is row 1).
	 * @param endRow				Row number to stop saving row data (final row of data is getRowCount).
	 */
	public final StringBuffer writeWQML(WQMLData data, String filename, int startRow, int endRow) {

		/* Variables */
		StringBuffer retval = null;	// Processing messages
		// Stays null on every path, so the result is always null and success or failure shows only
		// in the message Vector.
		Properties prop = new Properties(); 			// Data values
		BufferedWriter bw = null;					// Buffer for writing to file

		try {
			/* Open the filename */
			bw = new BufferedWriter(new FileWriter(filename));
			// A fixed XML declaration and comment block come before the root element; the SAX1
			// handler receives no comments, so importXML ignores them.
			bw.write("<?xml version=\"1.0\"?>\n");
			bw.write("<!-- IBM DB2 WebQuery Tool \n");
			bw.write("     Web Query Markup Language (WQML) \n");
			bw.write("     Copyright 1999-2001, All Rights Reserved. \n");
			bw.write("-->\n");

			/* Write the opening tags */
			bw.write("<RESULTS>\n");
			// The rowset's message and SQL must not be null; both are escaped.
			bw.write("\t<MESSAGE>" + this.xmlDereference(data.getMessage()) + "</MESSAGE>");
			bw.write("\t<SQL>" + this.xmlDereference(data.getSql()) + "</SQL>");

			/* Write the column descriptions */
			/* Determine any BLOB data and add additional size */
			int capacity = 0;
			// capacity sums displaysize per column, plus 18 per LOB column to fit the placeholder
			// text; it only sizes each row buffer. Example: widths 10 and 5 plus a CLOB give 33.
			bw.write("\t<COLDEF>\n");
			for(int i = 0; i < data.getColumnCount(); i++) {
				prop = data.getColumnDef(i);
				// Every column definition must have a type, and non-LOB columns an Integer
				// displaysize.
				if(((String)prop.get("type")).equals("BLOB") || ((String)prop.get("type")).equals("CLOB")) {
					capacity += 18;
				} else {
					capacity += ((Integer)prop.get("displaysize")).intValue();
				}
				// Only columns carrying an "include" key are written, in both COLDEF and the rows.
				if(prop.get("include") != null) {
					/* Write the XML for the column properies */
					bw.write("\t\t<" + this.xmlColName((String)prop.get("name")) + " type=\"" + prop.get("type") + "\"" + " order=\"" + prop.get("order") + "\"" + " scale=\"" + prop.get("scale") + "\"" + " displaysize=\"" + prop.get("displaysize") + "\"" + " precision=\"" + prop.get("precision") + "\"" + ">" + "</" + this.xmlColName((String)prop.get("name")) + ">" + "\n");
				}
			}
			bw.write("\t</COLDEF>\n");

			/* Buffer holding the data of the current row */
			StringBuffer rowData = new StringBuffer();
			boolean matched=true;

			/* Adjust startRow and endRow to parameter for loop */
			startRow--;
			// Both limits become zero-based. Passing -1 for both (so -2 here) writes every row.
			// Example: startRow 2 and endRow 3 write indexes 1 and 2, with num "2" and "3".
			endRow--;

			/* Write each row of data */
			int row=0;
			while(row < data.getRowCount()) {
				// The range is inclusive at both ends.
				if((startRow == -2 && endRow == -2) || (row >= startRow && row <= endRow)) {
					Vector aRow = data.getRow(row);
					rowData = new StringBuffer(capacity);
					rowData.append("\t<ROW num=\"" + (row+1) + "\">" + newln);
					matched=true;
					// Checking stops at the first failed match; the partial row buffer is then
					// thrown away.
					for(int col = 0; col < data.getColumnCount() && matched; col++) {

						prop = (Properties)aRow.elementAt(col);
						Properties coldef = data.getColumnDef(col);
						/* Do a match by column */
						if( coldef.get("match") != null ) {
							// Compares the raw stored text exactly; a null cell has whatever
							// "value" it was given, which is "" from importResultSet.
							if(!((String)coldef.get("match")).equals(prop.get("value"))) {
								matched=false;
							}
						}
						if( coldef.get("include") != null ) {
							// Null cells are written with the null attribute that startElement
							// recognizes on import.
							if(prop.get("null") != null) {
								rowData.append("\t\t<COL null=\"1\">");
							} else {
								rowData.append("\t\t<COL>");
								/* Save the column value */
								rowData.append(this.xmlDereference((String)prop.get("value")));
							}
							rowData.append("</COL>").append(newln);
						}
					}
					rowData.append("\t</ROW>" + newln);
					// Only rows passing every match column are written; their num still reflects
					// their position in the rowset.
					if(matched) {
						bw.write(rowData.toString());
					}
					matched=true;
				}
				row++;
			}

			/* Write the ending tag */
			bw.write("</RESULTS>\n");

			bw.close();
		}
		catch (IOException ex) {
			// The writer is closed in the handler too, so an IOException does not leave the file
			// open.
			message.addElement("An IOException was thrown with message: "+ex.getMessage());
			try {
				if(bw != null) {
					bw.close();
				}
			} catch (IOException e) {}
			return(retval);
		}

		return(retval);
	}


	/**
	 * Method used to clean column name aliases to work in an XML element name.
	 */
	public static final String xmlColName (String str) {

		/* Variables */
		int pos = 0;
		// Replaces space, slash, double quote and single quote with '_' and copies all other
		// characters. Example: "Order Date/Time" gives "Order_Date_Time".
		StringBuffer retval = new StringBuffer(str.length());
		char thisChar = ' ';

		/* Search the string for each occurrence of an invalid character and replace it */
		for(int i=0;i < str.length();i++) {
			thisChar = str.charAt(i);
			if(thisChar == ' ' || thisChar == '/' || thisChar == '"' || thisChar == '\'') {
				retval.append("_");
			} else {
				retval.append(thisChar);
			}
		}

		return(retval.toString());
	}


	/**
	 * Method used to replace special characters in XML column data with XML references.
	 */
	public static final String xmlDereference(String str) {

		/* Variables */
		int pos = 0;
		// Two phases: ampersands first, then the other four characters. Doing & first means the
		// entities added later are not escaped again. Example: a<b&c gives a&lt;b&amp;c.
		int spos = 0;
		String retval = new String(str);
		char thisChar = ' ';
		boolean searching = true;

		/* Search the string for each occurrence of an invalid character and replace it */
		while(searching) {
			// Resumes just past each replaced '&', so the '&' of an inserted "&amp;" is not found
			// again.
			if((pos = retval.indexOf( "&", spos)) != -1) {
				retval = retval.substring(0, pos) + "&amp;" + retval.substring(pos + 1,retval.length());
				spos = pos+1;
			} else {
				searching = false;
			}
		}
		searching = true;
		// Each round replaces the first remaining special character and rescans from the start;
		// none of the inserted entities contains these characters, so the loop ends.
		while(searching) {
			if((pos = retval.indexOf("<")) != -1) {
				retval = retval.substring(0, pos) + "&lt;" + retval.substring(pos + 1, retval.length());
			} else if((pos = retval.indexOf(">")) != -1) {
				retval = retval.substring(0, pos) + "&gt;" + retval.substring(pos + 1, retval.length());
			} else if((pos = retval.indexOf("'")) != -1) {
				retval = retval.substring(0, pos) + "&apos;" + retval.substring(pos + 1, retval.length());
			}else if((pos = retval.indexOf("\"")) != -1) {
				retval = retval.substring(0, pos) + "&quot;" + retval.substring(pos + 1, retval.length());
			} else {
				searching=false;
			}
		}

		return(retval.toString());
	}
}
