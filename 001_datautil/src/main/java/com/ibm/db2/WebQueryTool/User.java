/*
 * Carries only the message Vector. It is handed out by reference, so callers append to it
 * directly, and the tests read the type and msg keys of each entry.
 */
package com.ibm.db2.WebQueryTool;

import java.util.Vector;

/**
 * The user of a session. Its message Vector collects the Properties
 * (type 1 error, 2 information; msg text) that the classes it uses report.
 */
public class User {

	private Vector msg = new Vector();

	public User() {
	}

	public final Vector getMsg() {
		return msg;
	}
}
