/*
 * Stores project details for a project type the code calls MTA: it passes the "details" object of
 * the first data element to MTAProjectRepo.addDetails and returns that call's boolean as the data.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.MTAProjectRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaveMTAProjectDetails extends BaseTask {
    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {
        JSONArray data = param.getData();
        ExecutionResult result = new ExecutionResult<JSONObject>();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        // An empty array keeps the FAIL result with message "Unknown".
        if (data != null && data.length() > 0) {
            JSONObject mItemJson = data.getJSONObject(0);
            if (mItemJson != null) {
                // A missing "details" key makes getJSONObject throw JSONException out of the
                // method instead of returning a FAIL result.
                JSONObject dataNode = mItemJson.getJSONObject("details");
                if(dataNode != null) {
                    MTAProjectRepo mtaProjRepo = new MTAProjectRepo();
                    boolean detailResponse = mtaProjRepo.addDetails(dataNode);
                    // SUCCESS is set whatever boolean the repo returns; the boolean is left for
                    // the caller to check.
                    result.setData(detailResponse);
                    result.setStatus(ExecutionStatus.SUCCESS);
                }
            }
        }
        return result;
    }
}
