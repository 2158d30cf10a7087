/*
 * Requests the folders or shortcuts shown in Files mode for a project from the AnyConnect plugin
 * service. Options come from the first JSON object of the request; only projectId is required,
 * while the parent UID, filters, sort and folder type are optional. The service callback copies
 * "values" and "totalCount" into the shared result and marks it SUCCESS only on an OK status.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.Constants;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.service.AnyConnectPluginService;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task to get Folders/Shortcuts to be displayed in Files mode
 */

public class GetFilesModeFolders extends BaseTask{
    @Override
    protected ExecutionResult executeCommand(TaskParam taskParam) throws Exception {
        JSONArray data = taskParam.getData();
        final ExecutionResult result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");

        if(data!=null) {
            JSONObject jsonData = data.getJSONObject(0);
            if (jsonData != null) {
                // parentUId stays null when the key is absent or holds only whitespace. For
                // example, "  " gives null, while " abc" is passed on untrimmed.
                String parentUId = null;
                if(jsonData.has("parentUId")){
                    String puid = jsonData.getString("parentUId");
                    if(puid!=null && puid.trim().length()>0)
                        parentUId = jsonData.getString("parentUId");
                }
                // projectId is the only required key; if it is missing, getLong throws out of
                // executeCommand.
                long projectId = jsonData.getLong("projectId");
                // optString returns an empty string for a missing key, so the service receives ""
                // and not null for an absent sort direction or field.
                String sortDir = jsonData.optString("sortDirection");
                String sortBy = jsonData.optString("sortBy");
                // An absent "filters" becomes an empty object, but a present value that is not an
                // object throws.
                JSONObject filters = jsonData.has("filters") ? jsonData.getJSONObject("filters") : new JSONObject();
                // A missing folderType is read as 0 and passed to the enum lookup as such. A
                // missing allFolders reads as false.
                Constants.FilesModeFolderType folderType = Constants.FilesModeFolderType.getFileModeFrolderType(jsonData.optInt("folderType"));
                boolean allFolders=jsonData.optBoolean("allFolders");
                AnyConnectPluginService.getAnyConnectPluginService().getFilesModeFolders(parentUId, projectId, folderType, filters, sortDir, sortBy, allFolders,
                        new AnyConnectPluginService.AnyConnectPluginCallback<JSONObject>() {
                            @Override
                            public void doClb(PluginResult.Status status, JSONObject obj) {
                                // Replies other than OK leave FAIL with "Unknown". If only
                                // "totalCount" is missing, "values" is already set but the status
                                // stays FAIL.
                                if (status == PluginResult.Status.OK) {
                                    try {
                                        result.setData(obj.getJSONArray("values"));
                                        result.setTotal(obj.getInt("totalCount"));
                                        result.setStatus(ExecutionStatus.SUCCESS);
                                    }  catch (JSONException e) {
                                        //Do nothing
                                    }
                                }
                            }
                        });

            }
        }
        return result;
    }
}
