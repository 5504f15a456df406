/*
 * Holds static helpers: splitting text on delimiter characters, and appending a timestamped line
 * to a trace file.
 */
package com.ibm.db2.WebQueryTool.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Utilities shared by the tool's classes.
 */
public class WQUtil {

	/** The tokens of text between any of the delimiter characters; empty tokens are skipped. */
	public static final String[] split(String text, String delimiters) {
		// StringTokenizer drops empty tokens: split("A..B", ".") gives {"A", "B"}, and an empty
		// text gives an empty array.
		StringTokenizer st = new StringTokenizer(text, delimiters);
		String[] retval = new String[st.countTokens()];
		for (int i = 0; i < retval.length; i++)
			retval[i] = st.nextToken();
		return retval;
	}

	/** Appends a line to the trace file wqtrace.log under the install root. */
	public static final void trace(String installRoot, String where, String message) {
		// The file is opened in append mode and closed by try-with-resources on every call, so
		// each line is written at once. An IOException is printed, not thrown.
		try (FileWriter fw = new FileWriter(new File(installRoot, "wqtrace.log"), true)) {
			fw.write(new Date() + " " + where + " " + message + "\n");
		} catch (IOException e) {
			System.out.println("WQUtil.trace: IOException " + e.getMessage());
		}
	}
}
