/*
 * Task that returns every app group from AppGroupRepo as an Iterable, carried by the generic
 * ExecutionResult.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.AppGroupRepo;
import com.weltavia.servermodel.AppGroup;

public class GetAppGroups extends BaseTask {
    @Override
    protected ExecutionResult<Iterable<AppGroup>> executeCommand(TaskParam param) throws Exception {
        ExecutionResult<Iterable<AppGroup>> result = new ExecutionResult<>();
        // FAIL is preset and becomes SUCCESS once the repository returns without throwing.
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");

        AppGroupRepo repo = new AppGroupRepo();
        result.setData(repo.getAppGroups());
        result.setStatus(ExecutionStatus.SUCCESS);
        return result;
    }
}
