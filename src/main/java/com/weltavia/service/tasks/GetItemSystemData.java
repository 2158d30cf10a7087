/*
 * Returns a SUCCESS result with the message "Unknown" and no data, without reading the request.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;

import org.json.JSONArray;

public class GetItemSystemData extends BaseTask {
    @Override
    protected ExecutionResult<JSONArray> executeCommand(TaskParam taskParam) throws Exception {
        final ExecutionResult<JSONArray> result = new ExecutionResult();
        result.setMessage("Unknown");
        result.setStatus(ExecutionStatus.SUCCESS);

        return result;
    }
}
