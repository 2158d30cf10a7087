/*
 * Loads the details of one MTA project from MTAProjectRepo, by numeric id or by UID, and returns
 * them serialised as a JSON string.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.MTAProjectRepo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Task to get MTA Project Details Data
 */
public class GetMTAProjectDetails extends BaseTask {

    @Override
    protected ExecutionResult executeCommand(TaskParam taskParam) throws Exception {
        JSONArray data = taskParam.getData();
        ExecutionResult result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");

        // An empty array is rejected here, before index 0 is read.
        if(data!=null && data.length()>0){
            JSONObject context = data.getJSONObject(0);

            if(context!=null){
                long projectId = context.optLong("projectId");
                String projectUId = context.optString("projectUId");

                if((projectId>0 || projectUId!=null)) {
                    // The repository result is converted with toJson and then to a String, so the
                    // client receives text and not a JSON object.
                    String projectData = new MTAProjectRepo().getDetails(projectId,projectUId).toJson().toString();
                    result.setData(projectData);
                    result.setStatus(ExecutionStatus.SUCCESS);
                }
            }
        }
        return result;
    }
}
