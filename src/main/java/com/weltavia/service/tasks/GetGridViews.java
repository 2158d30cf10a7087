/*
 * Loads grid views from GridViewRepo, using the whole first JSON object of the request as the
 * query context.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ClientGridView;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.GridViewRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetGridViews extends BaseTask {

    @Override
    protected ExecutionResult<Iterable<ClientGridView>> executeCommand(TaskParam taskParam) throws Exception {
        JSONArray data = taskParam.getData();
        final ExecutionResult<Iterable<ClientGridView>> result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");

        if(data!=null){
            JSONObject contextJson = data.getJSONObject(0);
            if(contextJson!=null){
                if(contextJson.has("smartAppId")) {
                    contextJson.getString("smartAppId");
                }
                if(contextJson.has("userId")) {
                    contextJson.getString("userId");
                }

                GridViewRepo repo = new GridViewRepo();
                // The repository gets the entire request object, so any keys the client sends
                // reach it unchanged.
                result.setData(repo.getGridViews(contextJson));

                // SUCCESS is set whenever the repository returns normally, even if it finds no
                // views.
                result.setStatus(ExecutionStatus.SUCCESS);
            }
        }
        return result;
    }
}
