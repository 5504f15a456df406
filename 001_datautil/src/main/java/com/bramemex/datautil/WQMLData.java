/*
 * Holds one rowset while it is imported, reformatted or exported. Column definitions are appended
 * first. Each row is then built value by value in curRow and moved into rows by addRow. A value is
 * a Properties whose "value" key holds the text and whose "null" key is "1" for a null. Rows keep
 * the order they were added in, and nothing here checks that a row has as many values as there are
 * columns.
 */
package com.bramemex.datautil;

import java.util.Properties;
import java.util.Vector;

/**
 *  A rowset in the WQML model: the column definitions, one Properties per column,
 *  and the rows, each a Vector of value Properties ("value", and "null" set for a null).
 *
 *  @see		com.bramemex.datautil.WQML
 */
public class WQMLData {

	/**
	 * One Properties per column, in column order; getColumnDef(i) is 0-based while the order key
	 * is 1-based.
	 */
	private Vector colDef;
	private Vector rows = new Vector();
	private Vector curRow = new Vector();
	private String sql = "";
	private String message = "";
	private Vector problemRow = new Vector();


	public WQMLData() {
		colDef = new Vector();
	}


	/**
	 *  @param columns	The number of columns expected.
	 */
	public WQMLData(int columns) {
		colDef = new Vector(columns);
	}


	/**
	 *  A column definition with the defaults of the column about to be added as number n.
	 */
	public final Properties newColDef() {
		// Numbering is 1-based: with two columns already defined, the defaults are COLUMN_3 with
		// order 3. The definition is not added here; the caller fills it in and passes it to
		// addColDef.
		int n = colDef.size() + 1;
		Properties cd = new Properties();
		cd.put("name", "COLUMN_" + n);
		cd.put("order", new Integer(n));
		cd.put("type", "VARCHAR");
		cd.put("precision", new Integer(0));
		cd.put("scale", new Integer(0));
		cd.put("displaysize", new Integer(0));
		cd.put("include", "1");
		cd.put("nullable", "1");
		return cd;
	}

	public final void addColDef(Properties cd) {
		colDef.addElement(cd);
	}

	public final int getColumnCount() {
		return colDef.size();
	}

	public final Properties getColumnDef(int i) {
		return (Properties) colDef.elementAt(i);
	}


	/** Adds a value to the row being built. */
	public final void addRowData(Properties value) {
		curRow.addElement(value);
	}

	public final int getCurRowSize() {
		return curRow.size();
	}

	/** Drops the values of the row being built. */
	public final void resetRow() {
		curRow = new Vector();
	}

	/** Keeps the row being built and starts the next. */
	public final void addRow() {
		// The finished row is kept by reference and a fresh Vector takes its place, so later
		// addRowData calls cannot change a stored row.
		rows.addElement(curRow);
		curRow = new Vector();
	}

	public final int getRowCount() {
		return rows.size();
	}

	public final Vector getRow(int i) {
		return (Vector) rows.elementAt(i);
	}


	public final String getSql() {
		return sql;
	}

	public final void setSql(String sql) {
		this.sql = sql;
	}

	public final String getMessage() {
		return message;
	}

	public final void setMessage(String message) {
		this.message = message;
	}

	/** The rows that reformat found problems in: Properties with "row" and the "cols" Vector. */
	public final void setProblemRow(Vector problemRow) {
		this.problemRow = problemRow;
	}
}
