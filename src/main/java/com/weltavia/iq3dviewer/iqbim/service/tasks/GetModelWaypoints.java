/*
 * Fetches the waypoints of one attachment version through IQBIMManager and returns them as the
 * task result. executeCommand reads api, attachmentId and version from the first data entry and
 * gives the manager a DataHandler. onSuccess sets SUCCESS and stores the data converted by the
 * inherited buildResultData. onFailed stores an empty JSONArray and leaves the status at FAIL.
 */
package com.weltavia.iq3dviewer.iqbim.service.tasks;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iq3dviewer.IQ3DViewerCallback;
import com.weltavia.iq3dviewer.IQ3DViewerExecutionResult;
import com.weltavia.iq3dviewer.IQ3dViewerBaseTask;
import com.weltavia.iq3dviewer.iqbim.service.IQBIMManager;
import com.weltavia.service.tasks.TaskParam;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetModelWaypoints extends IQ3dViewerBaseTask {
    private static final String TAG = GetModelWaypoints.class.getSimpleName();

    @Override
    protected IQ3DViewerExecutionResult<Object> executeCommand(final TaskParam taskParam) throws Exception {
        JSONArray data=taskParam.getData();
        IQ3DViewerExecutionResult<Object> result = new IQ3DViewerExecutionResult<Object>();

        result.setStatus(ExecutionStatus.FAIL);
        // These defaults reach the caller when data or its first entry is null, or when only
        // onFailed runs.
        result.setMessage("Unknown");
        if (data != null) {
            JSONObject jobj = data.getJSONObject(0);
            if (jobj != null ) {
                result.api=jobj.getString("api");
                JSONObject jsonObject = jobj.getJSONObject("eventData");
                String attachmentId = jsonObject.getString("attachmentId");
                // Both keys are read with throwing getters, so a missing attachmentId or version
                // ends the method with a JSONException.
                int currentVersion = jsonObject.getInt("version");
                IQ3DViewerCallback.DataHandler dataHandler=new IQ3DViewerCallback.DataHandler() {
                    @Override
                    public void onSuccess(Object data) {
                        result.setStatus(ExecutionStatus.SUCCESS);
                        try {
                            // A conversion error is only logged under TAG, leaving the status
                            // SUCCESS with no data set.
                            result.setData(buildResultData(data));
                        } catch (JSONException e) {
                            Log.e(TAG,e.getMessage());
                        }
                    }

                    @Override
                    public void onFailed(Object data) {
                        result.setData(new JSONArray());
                    }
                };
                IQBIMManager bimManager= new IQBIMManager();
                bimManager.getModelWayPoints(attachmentId,currentVersion, dataHandler);
            }
        }
        return result;
    }
}
