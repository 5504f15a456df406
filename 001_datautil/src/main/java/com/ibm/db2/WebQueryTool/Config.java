/*
 * Keeps the install root given at construction; WQUtil.trace writes its log file under such a
 * root.
 */
package com.ibm.db2.WebQueryTool;

/**
 * The settings of an installation.
 */
public class Config {

	private String installRoot;

	public Config(String installRoot) {
		this.installRoot = installRoot;
	}

	public final String getInstallRoot() {
		return installRoot;
	}
}
