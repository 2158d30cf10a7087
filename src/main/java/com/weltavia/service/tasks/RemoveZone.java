/*
 * Deletes a zone: the first object of the task data supplies an "id" string that goes to
 * ZoneRepo.deleteZone. The result starts as FAIL and turns to SUCCESS only after that call returns
 * without throwing.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.ZoneRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoveZone extends BaseTask {

    @Override
    protected ExecutionResult<String> executeCommand(TaskParam param) throws Exception {
        JSONArray taskData = param.getData();
        ExecutionResult<String> result = new ExecutionResult<String>();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");

        if (taskData != null && taskData != null && taskData.length() > 0 && !taskData.isNull(0)) {
            JSONObject options = taskData.getJSONObject(0);
            if (options != null) {
                // getString throws when "id" is absent, so that case escapes as an exception
                // instead of returning FAIL.
                String zoneId = options.getString("id");
                ZoneRepo repo = new ZoneRepo();
                repo.deleteZone(zoneId);
                result.setStatus(ExecutionStatus.SUCCESS);
            }
        }
        return result;
    }
}
