/*
 * Looks up the values of a List Manager list for a project in ListManagerListValuesRepo and
 * returns them as a JSON array.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.ListManagerListValuesRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetListManagerListValues extends BaseTask {

    @Override
    protected ExecutionResult<JSONArray> executeCommand(TaskParam taskParam) throws Exception {
        JSONArray data = taskParam.getData();
        ExecutionResult<JSONArray> result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");

        if(data!=null){
            JSONObject contextJson = data.getJSONObject(0);
            if(contextJson!=null){
                // projectId is required and throws if missing. listName falls back to an empty
                // string and keyValues to null, and both are passed to the repository as they are.
                long projectId = contextJson.getLong("projectId");
                String listName = contextJson.optString("listName");
                JSONArray keyValues = contextJson.optJSONArray("keyValues");

                result.setData(new ListManagerListValuesRepo().getListManagerListValues(projectId, listName, keyValues));
                // SUCCESS follows any normal return from the repository, whatever it returns.
                result.setStatus(ExecutionStatus.SUCCESS);

            }
        }
        return result;
    }
}
