/*
 * Returns the favourite app shortcuts stored in SmartAppRepo as a task result, whatever the
 * request contains.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.AppShortcut;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.SmartAppRepo;

public class GetFavouritesListData extends BaseTask {


    @Override
    protected ExecutionResult<Iterable<AppShortcut>> executeCommand(TaskParam taskParam) throws Exception {
        taskParam.getData();
        ExecutionResult<Iterable<AppShortcut>> result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");

        Iterable<AppShortcut> models = new SmartAppRepo().getFavouriteAppShortcuts();
        // Once the repository returns, the status becomes SUCCESS while the message stays
        // "Unknown". An exception from the repository propagates out of executeCommand.
        result.setData(models);
        result.setStatus(ExecutionStatus.SUCCESS);

        return result;
    }
}
