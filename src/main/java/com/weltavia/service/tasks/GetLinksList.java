/*
 * Returns the links of one smart item from LinksRepo, keyed by the "smartItemId" string in the
 * first JSON object of the request.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ClientLinksDetails;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.LinksRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetLinksList extends BaseTask {


    @Override
    protected ExecutionResult<Iterable<ClientLinksDetails>> executeCommand(TaskParam taskParam) throws Exception {
        JSONArray data = taskParam.getData();
        ExecutionResult<Iterable<ClientLinksDetails>> result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");

        if(data!=null){
            JSONObject contextJson = data.getJSONObject(0);
            if(contextJson!=null){
                // The key is required: if smartItemId is missing, JSONException propagates out of
                // executeCommand and no FAIL result is returned.
                String smartItemUId = contextJson.getString("smartItemId");

                LinksRepo linksRepo = new LinksRepo();
                result.setData(linksRepo.getLinksList(smartItemUId));

                // SUCCESS is set even when the repository finds no links.
                result.setStatus(ExecutionStatus.SUCCESS);
            }
        }
        return result;
    }
}
