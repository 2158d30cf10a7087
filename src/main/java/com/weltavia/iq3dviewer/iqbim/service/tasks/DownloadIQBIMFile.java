/*
 * Fetches either the geometry file or the properties file of the model named by "id" and reports
 * where it is stored locally as a small JSON descriptor. The "api" value decides which file is
 * meant and which path is used. executeCommand reads the first data entry, stores the chosen path
 * in the streamPath field and passes IQBIMManager a callback. The callback's handlers fill the
 * returned result through buildResultData. The result starts as FAIL with message "Unknown", and
 * only the callback changes that status.
 */
package com.weltavia.iq3dviewer.iqbim.service.tasks;

import com.weltavia.clientmodel.Constants;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iq3dviewer.IQ3DViewerCallback;
import com.weltavia.iq3dviewer.IQ3DViewerExecutionResult;
import com.weltavia.iq3dviewer.IQ3dViewerBaseTask;
import com.weltavia.iq3dviewer.iqbim.service.IQBIMManager;
import com.weltavia.service.Configuration;
import com.weltavia.service.tasks.TaskParam;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadIQBIMFile extends IQ3dViewerBaseTask   {

    /**
     * Set by executeCommand before the download is requested and read later by the success
     * callback; it stays at its previous value when api matches neither name.
     */
    String streamPath = null;
    @Override
    protected IQ3DViewerExecutionResult<JSONObject> executeCommand(TaskParam taskParam) throws Exception {
        JSONArray data=taskParam.getData();
        IQ3DViewerExecutionResult<JSONObject> result = new IQ3DViewerExecutionResult<JSONObject>();

        // These defaults are what the caller gets when data is null or its first entry is null.
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        if (data != null) {
            JSONObject jobj = data.getJSONObject(0);
            if (jobj != null ) {
                String api = jobj.getString("api");
                result.api = api;
                JSONObject jsonObject = jobj.getJSONObject("eventData");
                String id = jsonObject.getString("id");
                // The names are compared ignoring case, so "DOWNLOADIQBIMFILE" also selects the
                // geometry path.
                if(api.equalsIgnoreCase("downloadIQBIMFile")){
                    streamPath =  Configuration.getCurrentZoneBIMGeometryFilePath(id);
                }
                else if(api.equalsIgnoreCase("downloadIQBIMProperties")){
                    streamPath = Configuration.getCurrentZoneBIMPropertiesFilePath(id);
                }
                IQBIMManager bimManager= new IQBIMManager();
                // Both id and api go to the manager, and the callback writes into the same result
                // object this method returns.
                bimManager.downloadIQBIMFile(id,api, new IQ3DViewerCallback.GenericCallBackHandler() {
                    @Override
                    public void onSuccess(String data) {
                        result.setStatus(ExecutionStatus.SUCCESS);
                        result.setData(buildResultData(streamPath, Constants.FileErrorStatus.UNKNOWN));
                    }

                    @Override
                    public void onFailed(String data) {
                        result.setStatus(ExecutionStatus.SUCCESS);
                        result.setData(buildResultData(null, Constants.FileErrorStatus.FILE_NOT_FOUND));
                    }

                });
            }
        }
        return result;
    }


    public JSONObject buildResultData(String streamPath, Constants.FileErrorStatus fileErrorStatus)  {
        JSONObject jsonObject=new JSONObject();
        String url=null;
        if(streamPath!=null)
            url= String.format("file://%s", streamPath);

        try {
            // The number depends on the declaration order of FileErrorStatus, so reordering its
            // constants changes what the viewer receives.
            jsonObject.put("FileErrorStatus",fileErrorStatus.ordinal());
            jsonObject.put("HasLocalStream",streamPath!=null);
            jsonObject.put("FileUrl",url);
        } catch (JSONException e) {
            e.getMessage();
        }
        return jsonObject;
    }

}
