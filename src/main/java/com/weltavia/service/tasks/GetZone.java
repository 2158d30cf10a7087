/*
 * Returns the zones that ZoneRepo.getAllZone yields once the task data holds a non-null first JSON
 * object. The "id" in that object is required by getString, so its absence throws. The zone query
 * takes no arguments, so the list does not depend on the request beyond these checks.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.ZoneRepo;
import com.weltavia.servermodel.Zone;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetZone extends BaseTask {
    @Override
    protected ExecutionResult<Iterable<Zone>> executeCommand(TaskParam param) throws Exception {
        JSONArray data = param.getData();
        ExecutionResult<Iterable<Zone>> execResult = new ExecutionResult<>();
        execResult.setStatus(ExecutionStatus.FAIL);
        execResult.setMessage("Unknown");

        if (data != null) {
            if (data != null && data.length() > 0 && !data.isNull(0)) {
                JSONObject jsonparams = data.getJSONObject(0);
                if (jsonparams != null) {
                    String id = jsonparams.getString("id");
                    ZoneRepo zoneRepo = new ZoneRepo();
                    execResult.setData(zoneRepo.getAllZone());
                    execResult.setStatus(ExecutionStatus.SUCCESS);
                }
            }
        }

        return execResult;
    }
}
