/*
 * Holds a geometric markup record and serializes it to JSON. The unique id is upper-cased whenever
 * it is stored, read or written out, so callers see one consistent case whatever case they pass
 * in.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

public class ClientGeometricMarkup implements IResult {
	protected String uniqueId;
	protected String parentId;
	protected String markupJson;
	/**
	 * The version, type and viewer type are shorts and are written to JSON as plain numbers.
	 */
	protected short version;
	protected short type;
	protected short viewerType;

	public String getUniqueId() {
		// Upper-cases again on read, because subclasses can assign the protected field directly
		// without going through the setter. A null id throws NullPointerException here.
		return uniqueId.toUpperCase();
	}

	public void setUniqueId(String uniqueId) {
		// Normalizes the id on write; passing null throws NullPointerException.
		this.uniqueId = uniqueId.toUpperCase();
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getMarkupJson() {
		return markupJson;
	}

	public void setMarkupJson(String markupJson) {
		this.markupJson = markupJson;
	}

	public short getVersion() {
		return version;
	}

	public void setVersion(short version) {
		this.version = version;
	}

	public short getType() {
		return type;
	}

	public void setType(short type) {
		this.type = type;
	}

	public short getViewerType() {
		return viewerType;
	}

	public void setViewerType(short viewerType) {
		this.viewerType = viewerType;
	}

	@Override
	public JSONObject toJson() throws Exception {
		JSONObject json = new JSONObject();
		// The unique id goes out under the key "id", not "uniqueId", and a null id makes toJson
		// throw NullPointerException.
		json.put("id", uniqueId.toUpperCase());
		json.put("parentId", parentId);
		json.put("markupJson", markupJson);
		json.put("version", version);
		json.put("type", type);
		json.put("viewerType", viewerType);
		return json;
	}
}
