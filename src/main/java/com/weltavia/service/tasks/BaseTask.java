/*
 * Runs one plugin command off the UI thread and answers its Cordova callback. doInBackground
 * stores the TaskParam, calls the subclass's executeCommand, and sends the result's JSON as OK on
 * SUCCESS or as ERROR otherwise. A thrown exception becomes an ERROR that carries the IO_EXCEPTION
 * code and the exception message. The fail and success overloads without a context depend on
 * _param, so they reach the caller only after doInBackground has set it.
 */
package com.weltavia.service.tasks;

import android.os.AsyncTask;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseTask extends AsyncTask<TaskParam, Void, Boolean> {
    public static final String TAG = "BaseTask";

    /**
     * Set at the start of doInBackground and read by the one-argument fail and success. While it
     * is null, those calls do nothing.
     */
    public TaskParam _param;

    protected BaseTask() {}

    @Override
    protected Boolean doInBackground(TaskParam... params) {
        _param = params[0];

        ExecutionResult<?> result;
        try {
            result = executeCommand(params[0]);
            if (result.getStatus() == ExecutionStatus.SUCCESS) {
                success(result.toJson());
            } else {
                fail(result.toJson());
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            try {
                JSONObject obj = new JSONObject();
                obj.put("code", PluginResult.Status.IO_EXCEPTION);
                obj.put("message", e.getMessage());
                fail(obj);
            } catch (JSONException e2) {
                Log.e(TAG, "JSONException", e2);
                fail(new JSONObject());
            }
        }

        // Always true whatever the outcome, because the real result travels through the callback
        // rather than the AsyncTask result.
        return true;
    }

    protected abstract ExecutionResult executeCommand(TaskParam param) throws Exception;

    public void fail(JSONObject jsonResult) {
        if (_param != null)
            fail(jsonResult, _param.getCallbackContext());
    }

    public void success(JSONObject jsonResult) {
        if (_param != null)
            success(jsonResult, _param.getCallbackContext());
    }

    public void fail(JSONObject jsonResult, CallbackContext callbackContext) {
        if (callbackContext != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, jsonResult);
            // keepCallback false closes the callback, so the JavaScript side receives nothing
            // further after this result.
            pluginResult.setKeepCallback(false);
            callbackContext.sendPluginResult(pluginResult);
        }
    }

    public void success(JSONObject jsonResult, CallbackContext callbackContext) {
        if (callbackContext != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonResult);
            pluginResult.setKeepCallback(false);
            callbackContext.sendPluginResult(pluginResult);
        }
    }

    /**
     * Unlike success, passing true here keeps the callback open so later progress results can
     * still be sent.
     */
    public void sendUpdate(final JSONObject jsonResult, CallbackContext callbackContext, boolean keepCallback) {
        if (callbackContext != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonResult);
            pluginResult.setKeepCallback(keepCallback);
            callbackContext.sendPluginResult(pluginResult);
        }
    }

    public void sendUpdate(final JSONObject jsonResult, CallbackContext callbackContext) {
        if (callbackContext != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonResult);
            pluginResult.setKeepCallback(false);
            callbackContext.sendPluginResult(pluginResult);
        }
    }
}
