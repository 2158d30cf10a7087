/*
 * Task that ignores its parameter and returns the active time logs from TimeLogRepo as the result
 * data.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.TimeLogRepo;

public class GetActiveTimeLogDetails extends BaseTask {
    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {
        ExecutionResult result = new ExecutionResult();
        // FAIL and "Unknown" are preset defaults. SUCCESS replaces the status once the repository
        // returns, but the message stays "Unknown".
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        TimeLogRepo repo = new TimeLogRepo();
        result.setData(repo.getActiveTimeLogs());
        result.setStatus(ExecutionStatus.SUCCESS);
        return result;
    }
}
