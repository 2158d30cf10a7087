/*
 * Fetches a page of file templates for a project from the AnyConnect plugin service and returns
 * them as a task result. The first JSON object of the request supplies the project, sort and
 * paging values. The service callback fills the shared result with the "values" array and
 * "totalCount" and flips it to SUCCESS.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.service.AnyConnectPluginService;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task to get list of File Templates for project
 */

public class GetFileTemplates extends BaseTask {

    @Override
    protected ExecutionResult executeCommand(TaskParam taskParam) throws Exception {
        JSONArray data = taskParam.getData();
        // Declared final so the anonymous callback can write into it. The returned object holds
        // whatever the callback has written by the time executeCommand returns.
        final ExecutionResult result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");

        if(data!=null) {
            JSONObject jsonData = data.getJSONObject(0);
            if (jsonData != null) {
                // All five keys are required. getLong, getString and getInt throw JSONException
                // for a missing key, and the exception propagates out of executeCommand.
                long projectId = jsonData.getLong("projectId");
                String sortDir = jsonData.getString("sortDirection");
                String sortBy = jsonData.getString("sortBy");
                int start = jsonData.getInt("start");
                int limit = jsonData.getInt("limit");
                // itemsSource is 1 unless the request gives a "status".
                int itemsSource = 1;
                if (jsonData.has("status"))
                    itemsSource = jsonData.getInt("status");


                AnyConnectPluginService.getAnyConnectPluginService().getFileTemplates(projectId, sortBy, sortDir, start, limit, itemsSource,
                        new AnyConnectPluginService.AnyConnectPluginCallback<JSONObject>() {
                            @Override
                            public void doClb(PluginResult.Status status, JSONObject obj) {
                                // Any status other than OK leaves the result as FAIL with the
                                // message "Unknown".
                                if (status == PluginResult.Status.OK) {
                                    try {
                                        // If "values" is missing, the result stays FAIL. If only
                                        // "totalCount" is missing, the data is already set but the
                                        // status stays FAIL.
                                        result.setData(obj.getJSONArray("values"));
                                        result.setTotal(obj.getInt("totalCount"));
                                        result.setStatus(ExecutionStatus.SUCCESS);
                                    } catch (JSONException e) {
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
