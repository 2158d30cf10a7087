/*
 * Task that returns the transmitters list for a sketch from TransmittersRepo, paged by start and
 * limit.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.TransmittersRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetAnchorList extends BaseTask {
    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {
        JSONArray data = param.getData();
        ExecutionResult result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");

        if (data == null){
            return result;
        }

        JSONObject jsData = data.getJSONObject(0);
        if (jsData == null){
            return result;
        }

        // sketchId is required, while projectId, start and limit default to 0 when absent. For
        // example, an object holding only sketchId queries project 0 from offset 0 with limit 0.
        String sketchId = jsData.getString("sketchId");
        long projectId = jsData.optLong("projectId");
        int start = jsData.optInt("start");
        int limit = jsData.optInt("limit");

        TransmittersRepo repo = new TransmittersRepo();
        result.setData(repo.getTransmittersList(sketchId, projectId, start, limit));
        result.setStatus(ExecutionStatus.SUCCESS);
        return result;
    }
}
