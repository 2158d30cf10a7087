/*
 * Returns a project's details from ProjectRepo for the projectId in the first data element.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ClientProject;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.ProjectRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetProjectDetails extends BaseTask {

    @Override
    protected ExecutionResult<Iterable<ClientProject>> executeCommand(TaskParam param) throws Exception {
        JSONArray jsonArray = param.getData();
        ExecutionResult<Iterable<ClientProject>> result = new ExecutionResult<>();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        // The guard covers a null array, an empty one and a JSON null first element; each of these
        // leaves the result FAIL instead of throwing.
        if (jsonArray != null && jsonArray != null && jsonArray.length() > 0 && !jsonArray.isNull(0)) {
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            if (jsonObject != null) {
                // The id is read as an int and then widened to long.
                long projectId = jsonObject.getInt("projectId");
                ProjectRepo projectRepo = new ProjectRepo();
                result.setData(projectRepo.getProjectDetails(projectId));
                result.setStatus(ExecutionStatus.SUCCESS);
            }
        }
        return result;
    }
}
