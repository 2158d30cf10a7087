/*
 * Reports network connectivity to the caller: the data is the string "True" when NetworkUtils
 * reports a connection and "False" otherwise, and the status is SUCCESS in both cases, so the
 * initial FAIL is never returned.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iqmobile.core.NetworkUtils;

public class NotifyOfflineStatus extends BaseTask {
    @Override
    protected ExecutionResult<String> executeCommand(TaskParam param) throws Exception {
        ExecutionResult<String> executionResult = new ExecutionResult<>();
        executionResult.setStatus(ExecutionStatus.FAIL);
        executionResult.setMessage("Unknown");

        if(NetworkUtils.isConnected()){
            executionResult.setData("True");
            executionResult.setStatus(ExecutionStatus.SUCCESS);
        }else{
            executionResult.setData("False");
            executionResult.setStatus(ExecutionStatus.SUCCESS);
        }

        return executionResult;
    }
}
