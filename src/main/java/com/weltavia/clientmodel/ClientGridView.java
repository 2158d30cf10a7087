/*
 * Wraps a grid-view definition that is already JSON text and returns it parsed as a JSON object.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

public class ClientGridView implements IResult {

	private String gridViewData;

	public String getGridViewData() {
		return gridViewData;
	}

	public void setGridViewData(String gridViewData) {
		this.gridViewData = gridViewData;
	}

	@Override
	public JSONObject toJson() throws Exception {
		// Parses the stored text again on every call, so text that is not a valid JSON object
		// makes toJson throw a JSONException.
		return new JSONObject(gridViewData);
	}

}
