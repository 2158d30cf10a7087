/*
 * Returns the details of one map cache entry from MapCacheManager as a JSON string, looked up by
 * the numeric "Id" in the first object of the request.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.MapCacheManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMapCacheItemDetails extends BaseTask {

    @Override
    protected ExecutionResult executeCommand(TaskParam taskParam) throws Exception {
        JSONArray data = taskParam.getData();
        final ExecutionResult result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");

        if(data!=null) {
                JSONObject jsonData = data.getJSONObject(0);
                // The key is case-sensitive: without "Id", the result stays FAIL with the message
                // "Unknown" and nothing is thrown. A value that is not a number throws at getLong.
                if (jsonData != null && jsonData.has("Id")) {
                    long cacheId = jsonData.getLong("Id");

                    MapCacheManager cacheManager = new MapCacheManager();
                    // toString serialises the manager's answer, so the client receives text.
                    String jsonString = cacheManager.getMapCacheItemDetails(cacheId).toString();
                    result.setData(jsonString);
                    result.setStatus(ExecutionStatus.SUCCESS);
                }
            }
        return result;
    }
}
