/*
 * Returns workflow data for one item and activity type, reading itemId, a numeric type and an
 * optional activityId from the first JSON object of the task data. Constants.ActivityType.fromInt
 * turns the numeric type into its string form before WorkFlowRepo is queried.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.Constants;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.WorkFlowRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetWorkFlowDataForType extends BaseTask {

    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {
        ExecutionResult execResult = new ExecutionResult();
        execResult.setStatus(ExecutionStatus.FAIL);
        execResult.setMessage("Unknown");

        JSONArray data = param.getData();
        if (data != null) {
            JSONObject jsonparams = data.getJSONObject(0);
            if (jsonparams != null) {
                String itemId = jsonparams.getString("itemId");
                String type = Constants.ActivityType.fromInt(jsonparams.getInt("type"));
                // An absent activityId is read as 0 by optLong.
                long activityId = jsonparams.optLong("activityId");
                WorkFlowRepo workFlowRepo = new WorkFlowRepo();
                execResult.setData(workFlowRepo.getWorkFlowDataForAction(type, itemId, activityId));
                execResult.setStatus(ExecutionStatus.SUCCESS);

            }
        }
        return execResult;
    }
}
