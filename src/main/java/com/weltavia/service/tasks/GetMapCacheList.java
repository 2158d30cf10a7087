/*
 * Returns the full list of map cache entries from MapCacheManager as a JSON string.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.MapCacheManager;

/**
 * Task to get list of map cache items for app
 */
public class GetMapCacheList extends BaseTask {


    @Override
    protected ExecutionResult executeCommand(TaskParam taskParam) throws Exception {
        final ExecutionResult result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");

        // The only precondition is a non-null taskParam. Its data is not read, so every request
        // gets the same list.
        if (taskParam != null) {
                MapCacheManager cacheManager = new MapCacheManager();
                String jsonString = cacheManager.getMapCacheList().toString();
                result.setData(jsonString);
                result.setStatus(ExecutionStatus.SUCCESS);
            }
        return result;

    }
}
