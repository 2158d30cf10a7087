/*
 * Returns a slice of the drive file list from DataSyncManager for the drive type, start offset and
 * limit given in the first argument, with SUCCESS.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.service.DataSyncManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDriveFiles extends BaseTask {
    @Override
    protected ExecutionResult executeCommand(TaskParam taskParam) throws Exception {
        JSONArray arguments = taskParam.getData();
        final ExecutionResult executionResult = new ExecutionResult();
        executionResult.setStatus(ExecutionStatus.FAIL);
        executionResult.setMessage("Unknown");
        if (arguments != null) {
            JSONObject obj = arguments.getJSONObject(0);
            if (obj != null) {
                // optInt yields 0 for each absent field, so an empty object asks for drive type 0
                // from offset 0 with limit 0.
                int fileSystemType = obj.optInt("driveType");
                int start = obj.optInt("start");
                int limit = obj.optInt("limit");
                DataSyncManager dataSyncManager = new DataSyncManager();
                // Sets the data field directly rather than through setData, unlike the other
                // tasks.
                executionResult.data = dataSyncManager.getDriveFilesList(fileSystemType, start, limit);
                executionResult.setStatus(ExecutionStatus.SUCCESS);
            }
        }
        return executionResult;
    }
}
