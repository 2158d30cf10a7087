/*
 * Returns a page of a project's team members from ProjectTeamMembersRepo. projectId is required.
 * start, limit and SearchText are optional and default to 0, 0 and "", and they are passed with
 * the search text ahead of the paging values.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ClientTeamMemberDetails;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.ProjectTeamMembersRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetProjectTeamMembers extends BaseTask {


    @Override
    protected ExecutionResult<Iterable<ClientTeamMemberDetails>> executeCommand(TaskParam param) throws Exception {
        JSONArray jsonArray = param.getData();
        ExecutionResult<Iterable<ClientTeamMemberDetails>> result = new ExecutionResult<>();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        if (jsonArray != null) {
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            if (jsonObject != null) {
                // getLong throws when "projectId" is missing, and that exception leaves
                // executeCommand instead of producing a FAIL result.
                long projectId = jsonObject.getLong("projectId");
                int start = jsonObject.optInt("start");
                int limit = jsonObject.optInt("limit");
                String searchText = jsonObject.optString("SearchText");
                ProjectTeamMembersRepo projectTeamMembersRepo = new ProjectTeamMembersRepo();
                result.setData(projectTeamMembersRepo.getProjectTeamMembers(projectId, searchText, start, limit));
                result.setStatus(ExecutionStatus.SUCCESS);
            }
        }
        return result;
    }
}
