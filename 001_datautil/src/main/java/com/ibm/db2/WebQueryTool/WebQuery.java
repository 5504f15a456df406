/*
 * Bundles the installation settings given at construction with one catalog Manager created per
 * instance; both are handed out through getters.
 */
package com.ibm.db2.WebQueryTool;

import com.ibm.db2.WebQueryTool.catalog.Manager;

/**
 * The running tool: its settings and its catalog of saved objects.
 */
public class WebQuery {

	private Config cfg;
	private Manager cm = new Manager();

	public WebQuery(Config cfg) {
		this.cfg = cfg;
	}

	public final Config getCfg() {
		return cfg;
	}

	public final Manager getCm() {
		return cm;
	}
}
