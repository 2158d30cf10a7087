/*
 * Base for background 3D-viewer tasks. doInBackground stores the first parameter, runs the
 * subclass's executeCommand and passes the serialized result to success or fail according to its
 * status. Any exception becomes a failure object carrying IO_EXCEPTION and the message, and the
 * method returns true in every case. buildResultData reduces content to a list: a JSON string
 * gives its "Data" array, an Iterable passes through, and anything else gives an empty JSONArray.
 */
package com.weltavia.iq3dviewer;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.service.tasks.BaseTask;
import com.weltavia.service.tasks.TaskParam;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class IQ3dViewerBaseTask extends BaseTask {

    public final static String TAG = "IQ3dViewerBaseTask";

    protected IQ3dViewerBaseTask()
    {
        super();
    }

    @Override
    protected Boolean doInBackground(TaskParam... params)
    {
        // Only the first parameter is used; it is kept in _param before the command runs.
        _param = params[0];
        try
        {
            IQ3DViewerExecutionResult executionResult = executeCommand(params[0]);
            if (executionResult.getStatus() == ExecutionStatus.SUCCESS) {
                success(executionResult.toJson());
            } else {
                // A non-success status still produces the full serialized result, sent through
                // fail instead of success.
                fail(executionResult.toJson());
            }

        }
        catch(Exception e)
        {
            Log.e(TAG, "Exception", e);
            JSONObject failData;
            try {
                failData = new JSONObject();
                // The PluginResult.Status enum constant itself is put as the code.
                failData.put("code", PluginResult.Status.IO_EXCEPTION);
                failData.put("message", e.getMessage());
                fail(failData);
            } catch (JSONException jsonException) {
                Log.e(TAG, "JSONException", jsonException);
                // If building the error object fails, an empty object is sent so the caller still
                // gets a failure.
                failData = new JSONObject();
                fail(failData);
            }
        }
        return true;
    }

    public Object buildResultData(Object content) throws JSONException
    {
        if(content != null) {
            if(content instanceof String) {
                // The string must parse as a JSON object with a "Data" array, otherwise
                // JSONException reaches the caller.
                JSONObject obj = new JSONObject((String)content);
                return obj.getJSONArray("Data");
            }
            if(content instanceof Iterable) {
                return content;
            }
        }

        return new JSONArray();
    }

    @Override
    protected abstract IQ3DViewerExecutionResult executeCommand(TaskParam param) throws Exception;

}
