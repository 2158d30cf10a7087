/*
 * Returns a project's files from ProjectRepo, optionally narrowed by a search text. The required
 * "ProjectId" is read as a string and passed on unchanged.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.clientmodel.ProjectFiles;
import com.weltavia.dal.ProjectRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetProjectFiles extends BaseTask {


    @Override
    protected ExecutionResult<Iterable<ProjectFiles>> executeCommand(TaskParam param) throws Exception {
        JSONArray jsonArray = param.getData();
        ExecutionResult<Iterable<ProjectFiles>> result = new ExecutionResult<>();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        if (jsonArray != null) {
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            if (jsonObject != null) {
                String projectId = jsonObject.getString("ProjectId");
                // This stays null when "SearchText" is absent, unlike optString, which would give
                // "". The repo therefore receives null rather than an empty filter.
                String searchText = null;
                if (jsonObject.has("SearchText")) {
                    searchText = jsonObject.getString("SearchText");
                }
                ProjectRepo projectRepo = new ProjectRepo();
                result.setData(projectRepo.getProjectFiles(projectId, searchText));
                result.setStatus(ExecutionStatus.SUCCESS);
            }
        }
        return result;
    }
}
