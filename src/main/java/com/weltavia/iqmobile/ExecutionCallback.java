package com.weltavia.iqmobile;

import org.json.JSONObject;

public abstract class ExecutionCallback {

	/**
	 * onSuccess-This method will run after success JS function execution.
	 */
	public abstract void onSuccess(JSONObject data);

	/**
	 * onFailed-This method will run after failure JS function execution.
	 */
	public abstract void onFailed(JSONObject error, Throwable error1);
	
}
