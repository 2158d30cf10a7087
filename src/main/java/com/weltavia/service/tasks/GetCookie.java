/*
 * Hands back the session id held in IQUtils.SESSIONID as the result data, always with SUCCESS,
 * without reading any input.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iqmobile.IQUtils;

public class GetCookie extends BaseTask {
    @Override
    protected ExecutionResult<String> executeCommand(TaskParam taskParam) throws Exception {

        final ExecutionResult<String> executionResult = new ExecutionResult<>();
        executionResult.setStatus(ExecutionStatus.FAIL);
        executionResult.setMessage("Unknown");
        // The value is read at call time, so it reflects whatever session id is stored at that
        // moment.
        executionResult.setData(IQUtils.SESSIONID);
        executionResult.setStatus(ExecutionStatus.SUCCESS);
        return executionResult;
    }
}
