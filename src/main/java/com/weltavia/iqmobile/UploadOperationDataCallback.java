/*
 * Callback contract with a failure hook and a success hook that receives a JSON array and may
 * throw.
 */
package com.weltavia.iqmobile;

import org.json.JSONArray;

public abstract class UploadOperationDataCallback {
    public abstract void onFailed(Throwable t);

    public abstract void onSuccess(JSONArray array) throws Exception;
}
