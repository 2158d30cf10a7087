/*
 * One element of the update-scripts response: the build it belongs to and its JSON array of SQL
 * command strings, which are run in array order.
 */
package com.weltavia.UpdateScripts.ViewModel;

import org.json.JSONArray;

public class SQLScripts {
	private JSONArray mScriptsesList;
	String build;
	public JSONArray getmScriptsesList() {
		return mScriptsesList;
	}
	public  void setmScriptsesList(JSONArray mScriptsesList) {
		this.mScriptsesList = mScriptsesList;
	}

	public String getBuild() {
		return build;
	}

	public void setBuild(String build) {
		this.build = build;
	}
}
