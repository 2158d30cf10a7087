/*
 * Passes the first request object to a new LocationTrackingHandler to start location tracking, and
 * reports SUCCESS when that call returns without throwing.
 */
package com.weltavia.service.tasks;

import com.weltavia.IQLocationManger.LocationTrackingHandler;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartLocationTracking extends BaseTask {
    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {
        JSONArray data = param.getData();
        ExecutionResult result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        // Requires a non-empty array whose first element is not JSON null. getJSONObject still
        // throws if that element is not an object.
        if (data != null && data != null && data.length() > 0 && !data.isNull(0)) {
            JSONObject jsonObject = data.getJSONObject(0);
            if (jsonObject != null) {
                LocationTrackingHandler locationTrackingHandler = new LocationTrackingHandler();
                locationTrackingHandler.handleStartLocationTrackingEvent(jsonObject);
                result.setStatus(ExecutionStatus.SUCCESS);
            }
        }
        return result;
    }
}
