/*
 * Always succeeds with the literal text "[]" as its data, whatever the request holds.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;

public class GetCurrentSite extends BaseTask {
    @Override
    protected ExecutionResult<String> executeCommand(TaskParam taskParam) throws Exception {
        taskParam.getData();
        final ExecutionResult<String> executionResult = new ExecutionResult<>();
        executionResult.setStatus(ExecutionStatus.FAIL);
        executionResult.setMessage("Unknown");
        // The data is JSON text for an empty array, passed as a String rather than as a JSONArray
        // object.
        executionResult.setData("[]");
        executionResult.setStatus(ExecutionStatus.SUCCESS);
        return executionResult;
    }
}
