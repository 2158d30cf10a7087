/*
 * Looks up the details of one map info bubble. The "Id" from the first data element goes to a new
 * MapCacheManager, and the JSON it returns becomes the result data. The result stays FAIL with
 * message "Unknown" when the data array is null, the key is absent or the lookup returns null.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.MapCacheManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMapInfoBubbleDetails extends BaseTask {

    @Override
    protected ExecutionResult<?> executeCommand(TaskParam param) throws Exception {
        JSONArray jsonArray = param.getData();
        ExecutionResult result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        if (jsonArray != null) {
            JSONObject obj = jsonArray.getJSONObject(0);
            if (obj != null) {
                // The has check means a request without "Id" gives a FAIL result instead of an
                // exception from getString.
                if (obj.has("Id")) {
                    String Id = obj.getString("Id");
                    MapCacheManager mapCacheManager = new MapCacheManager();
                    JSONObject infoDetails = mapCacheManager.getInfoBubbleDetails(Id);
                    if (infoDetails != null) {
                        result.setData(infoDetails);
                        result.setStatus(ExecutionStatus.SUCCESS);
                    }
                }
            }
        }
        return result;
    }
}
