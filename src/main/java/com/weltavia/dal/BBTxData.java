/*
 * Carries a transaction id, an optional record id, its JSON data and an integer status; the record
 * id can be replaced after construction.
 */
package com.weltavia.dal;

import org.json.JSONObject;

public class BBTxData {
	private String _transactionId;
	private String _id;
	private JSONObject _data;
	private Integer _status;

	public BBTxData(String transactionId, String id, JSONObject data, Integer status) {
		_transactionId = transactionId;
		_id = id;
		_data = data;
		_status = status;
	}

	public String getId() {
		return _id;
	}

	public void setId(String id) {
		_id = id;
	}

	public JSONObject getData() {
		return _data;
	}

	/**
	 * A null status given to the constructor makes this call throw NullPointerException on
	 * unboxing.
	 */
	public int getStatus() {
		return _status;
	}

	public boolean isSameIdOrNull(String id) {
		// A null own id matches any id; otherwise the ids must be equal.
		return _id != null ? _id.equals(id) : true;
	}
}
