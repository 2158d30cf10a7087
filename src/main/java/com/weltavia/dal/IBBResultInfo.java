package com.weltavia.dal;

import com.weltavia.service.JsonHelper;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of one blackbox call. prepare runs once before getOut is read.
 */
public interface IBBResultInfo {
	/*
	 * Get the outItems for this blackbox call
	 */
	public Collection<JSONObject> getOut(JsonHelper helper)
			throws JSONException;

	public JSONObject getPagingInfo();

	/*
	 * prepare for getOut: Do whatever is necessary (one time operation) to
	 * return result of getOut
	 */
	public void prepare(JsonHelper helper) throws JSONException;

	public long getTotalCount();
}
