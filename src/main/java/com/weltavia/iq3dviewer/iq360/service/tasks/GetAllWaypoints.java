/*
 * Loads every waypoint under a parent item via IQ360Manager.getAllWaypoints and returns them as
 * JSON. The parent id comes from eventData.parentid of the first request entry. The DataHandler
 * stores the outcome in the result object that executeCommand returns.
 */
package com.weltavia.iq3dviewer.iq360.service.tasks;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iq3dviewer.IQ3DViewerCallback;
import com.weltavia.iq3dviewer.IQ3DViewerExecutionResult;
import com.weltavia.iq3dviewer.IQ3dViewerBaseTask;
import com.weltavia.iq3dviewer.iq360.service.IQ360Manager;
import com.weltavia.service.tasks.TaskParam;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAllWaypoints extends IQ3dViewerBaseTask {

    /**
     * Log tag for conversion errors in onSuccess.
     */
    private static final String TAG = "GetAllWaypoints";

    @Override
    protected IQ3DViewerExecutionResult<Object> executeCommand(TaskParam commandParam) throws Exception {

        JSONArray data  = commandParam.getData();
        IQ3DViewerExecutionResult<Object> result = new IQ3DViewerExecutionResult<>();
        // FAIL with message Unknown is the outcome for a null data array, and it remains unless
        // onSuccess runs.
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");

        if (data != null) {

            JSONObject param = data.getJSONObject(0);

            if (param != null) {

                JSONObject eventData = param.getJSONObject("eventData");

                // getString throws if parentid is missing, and the exception leaves
                // executeCommand.
                String attachmentId = eventData.getString("parentid");
                result.api = param.getString("api");

                IQ3DViewerCallback.DataHandler handler =  new IQ3DViewerCallback.DataHandler() {
                    @Override
                    public void onSuccess(Object data) {

                        // SUCCESS is set first, so a failed conversion still reports success, with
                        // the error only logged.
                        result.setStatus(ExecutionStatus.SUCCESS);
                        try {
                            result.setData(buildResultData(data));
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }

                    @Override
                    public void onFailed(Object err) {
                        // Status stays FAIL; callers get an empty array instead of no data.
                        result.setData(new JSONArray());
                    }
                };

                // get all waypoints
                new IQ360Manager().getAllWaypoints(attachmentId, handler);
            }
        }

        return  result;
    }
}
