/*
 * Returns the shift details and member list of one team as a single JSON object with keys "shift"
 * and "members". Both lookups use the teamId read from the first JSON object of the task data,
 * which getLong makes required; a null data array leaves the result FAIL with message "Unknown".
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.WorkFlowRepo;
import com.weltavia.dal.WorkPlannerTeamMembersRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetWorkPlannerTeamMembers extends BaseTask {
    @Override
    protected ExecutionResult<JSONObject> executeCommand(TaskParam param) throws Exception {
        JSONArray data = param.getData();
        ExecutionResult<JSONObject> execResult = new ExecutionResult<>();
        execResult.setStatus(ExecutionStatus.FAIL);
        execResult.setMessage("Unknown");

        if (data != null) {
            JSONObject jsonparams = data.getJSONObject(0);
            if (jsonparams != null) {
                JSONObject res = new JSONObject();
                long teamId = jsonparams.getLong("teamId");
                res.put("shift", new WorkFlowRepo().getShiftDetails(teamId));
                res.put("members", new WorkPlannerTeamMembersRepo().getTeamMeberList(teamId));
                execResult.setData(res);
                execResult.setStatus(ExecutionStatus.SUCCESS);
            }
        }
        return execResult;
    }
}
