/*
 * Looks up waypoint details for one attachment id taken from the first JSON object of the task
 * data and returns them as the result data. The id is read with getString, so a missing
 * attachmentId throws instead of returning a failed result; a null data array leaves the result
 * FAIL with message "Unknown".
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.WayPointRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetWaypointAndHistory extends BaseTask {
    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {
        JSONArray data = param.getData();
        ExecutionResult execResult = new ExecutionResult();
        execResult.setStatus(ExecutionStatus.FAIL);
        execResult.setMessage("Unknown");

        if (data != null) {
            JSONObject jsonparams = data.getJSONObject(0);
            if (jsonparams != null) {
                String attachmentId = jsonparams.getString("attachmentId");
                WayPointRepo wayPointRepo = new WayPointRepo();
                execResult.setData(wayPointRepo.getWayPointDetails(attachmentId));
                execResult.setStatus(ExecutionStatus.SUCCESS);
            }
        }
        return execResult;
    }
}
