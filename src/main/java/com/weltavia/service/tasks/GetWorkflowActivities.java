/*
 * Returns all workflow activities of one smart item, whose id is read from "smartItemId" in the
 * first entry of the task data. The inner guard requires a non-empty array whose first entry is
 * not JSON null, so an empty array gives FAIL with message "Unknown" instead of an exception. A
 * missing smartItemId still throws from getString.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.clientmodel.WorkFlowActivities;
import com.weltavia.dal.WorkFlowRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetWorkflowActivities extends BaseTask {

    @Override
    protected ExecutionResult<WorkFlowActivities> executeCommand(TaskParam param) throws Exception {
        JSONArray data = param.getData();
        ExecutionResult<WorkFlowActivities> execResult = new ExecutionResult<>();
        execResult.setStatus(ExecutionStatus.FAIL);
        execResult.setMessage("Unknown");

        if (data != null) {
            if (data != null && data.length() > 0 && !data.isNull(0)) {
                JSONObject jsonparams = data.getJSONObject(0);
                if (jsonparams != null) {
                    String id = jsonparams.getString("smartItemId");
                    WorkFlowRepo workFlowRepo = new WorkFlowRepo();
                    execResult.setData(workFlowRepo.getAllWorkFlow(id));
                    execResult.setStatus(ExecutionStatus.SUCCESS);
                }
            }
        }
        return execResult;
    }
}
