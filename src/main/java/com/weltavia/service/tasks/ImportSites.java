/*
 * Walks every entry of the task data array and reads each one as a JSON object; the result becomes
 * SUCCESS once at least one entry is read. An empty array or null data leaves the result FAIL with
 * message "Unknown", and an entry that is not an object makes getJSONObject throw.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImportSites extends BaseTask {
    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {

        JSONArray data = param.getData();
        ExecutionResult execResult = new ExecutionResult();
        execResult.setStatus(ExecutionStatus.FAIL);
        execResult.setMessage("Unknown");

        if (data != null) {
            int numElements = data.length();
            for (int index = 0; index < numElements; index++) {
                JSONObject site = data.getJSONObject(index);
               //TODO Persist the sites accordingly
                execResult.setStatus(ExecutionStatus.SUCCESS);
            }
        }
        return execResult;
    }
}
