/*
 * Wraps the text that Manager.getObject finds; the constructor is package-private, so only catalog
 * classes create one.
 */
package com.ibm.db2.WebQueryTool.catalog;

/**
 * An object saved in the catalog: its text, "" when there is none.
 */
public class CatObject {

	private String obj;

	CatObject(String obj) {
		this.obj = obj;
	}

	public final String getObj() {
		return obj;
	}
}
