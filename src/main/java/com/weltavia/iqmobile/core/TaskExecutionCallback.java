/*
 * One completion hook carrying success flag, synced object, progress and error.
 */
package com.weltavia.iqmobile.core;

import org.json.JSONObject;

public abstract class TaskExecutionCallback {

    public abstract void onCompleted(boolean success, JSONObject syncObject, int progressIndicator, Throwable error);
}
