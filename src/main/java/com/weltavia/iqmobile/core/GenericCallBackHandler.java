/*
 * Callback pair for JSON results: onSuccess gets a JSONObject and onFailed gets the error.
 */
package com.weltavia.iqmobile.core;

import org.json.JSONObject;

public abstract class GenericCallBackHandler {
    public abstract void onSuccess(JSONObject message);

    public abstract void onFailed(Throwable error);
}
