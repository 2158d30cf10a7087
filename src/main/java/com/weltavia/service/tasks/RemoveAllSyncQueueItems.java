/*
 * Clears the sync queue through SyncQueueRepo; the status becomes SUCCESS with message "Success"
 * only when removeAllSyncQueueItems returns true, and otherwise FAIL with "Unknown" is returned.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.SyncQueueRepo;

public class RemoveAllSyncQueueItems extends BaseTask {
    @Override
    protected ExecutionResult<String> executeCommand(TaskParam param) throws Exception {
        ExecutionResult<String> executionResult = new ExecutionResult<>();

        executionResult.setStatus(ExecutionStatus.FAIL);
        executionResult.setMessage("Unknown");

        SyncQueueRepo repo = new SyncQueueRepo();

        if(repo.removeAllSyncQueueItems()) {
            executionResult.setStatus(ExecutionStatus.SUCCESS);
            executionResult.setMessage("Success");
        }

        return executionResult;
    }
}
