/*
 * Fetches the markups attached to a waypoint item through IQ360Manager.getWaypointMarkups and
 * returns them as JSON. executeCommand reads the parent id, version and geometry type from the
 * first request entry's eventData and passes them with a DataHandler. The handler writes its
 * outcome into the returned result object.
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

public class GetWaypointMarkups extends IQ3dViewerBaseTask {

    /**
     * Log tag for conversion errors in onSuccess.
     */
    private static final String TAG = "GetWaypointMarkups";

    @Override
    protected IQ3DViewerExecutionResult executeCommand(TaskParam commandParam) throws Exception {

        JSONArray data  = commandParam.getData();
        IQ3DViewerExecutionResult result = new IQ3DViewerExecutionResult<>();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");

        if (data != null) {

            JSONObject param = data.getJSONObject(0);

            if (param != null) {

                JSONObject eventData = param.getJSONObject("eventData");
                // getString throws if parentId is missing; the key is case-sensitive.
                String itemId = eventData.getString("parentId");
                // A missing version defaults to 1. The short cast truncates out-of-range values,
                // e.g. 70000 becomes 4464.
                short version = (short) eventData.optInt("version", 1);
                // A missing type defaults to -1, passed on unchanged as the geometry type.
                short geometryType = (short) eventData.optInt("type", -1);
                result.api = param.getString("api");

                IQ3DViewerCallback.DataHandler handler =  new IQ3DViewerCallback.DataHandler() {

                    @Override
                    public void onSuccess(Object data) {

                        // SUCCESS is set before conversion, so a JSONException is only logged and
                        // the status stays SUCCESS.
                        result.setStatus(ExecutionStatus.SUCCESS);
                        try {
                            result.setData(buildResultData(data));
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }

                    @Override
                    public void onFailed(Object error) {
                        // Status stays FAIL; data becomes an empty array.
                        result.setData(new JSONArray());
                    }
                };

                // get waypoint markups
                IQ360Manager manager  = new IQ360Manager();
                // The third argument is always (short) 0, not taken from the request.
                manager.getWaypointMarkups(itemId, version, (short) 0, geometryType, handler);
            }
        }

        return  result;
    }
}
