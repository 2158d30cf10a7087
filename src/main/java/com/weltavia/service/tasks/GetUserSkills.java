/*
 * Reads paging, search and sort options from the first JSON object of the task data and returns
 * the user skills that UserSkillsRepo finds for them. The result starts as FAIL with message
 * "Unknown" and becomes SUCCESS only after the repository call returns, so a null data array
 * leaves it failed.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.UserSkillsRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUserSkills extends BaseTask {

    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {
        ExecutionResult execResult = new ExecutionResult();
        execResult.setStatus(ExecutionStatus.FAIL);
        execResult.setMessage("Unknown");

        JSONArray data = param.getData();
        if (data != null) {
            JSONObject jsonparams = data.getJSONObject(0);
            if (jsonparams != null) {
                // getLong throws if projectId is missing or not numeric, so the task stops before
                // any query; the opt reads fall back to an empty string or zero.
                long projectId = jsonparams.getLong("projectId");
                String searchText = jsonparams.optString("searchText");
                String sortBy = jsonparams.optString("sortBy");
                String sortDirection = jsonparams.optString("sortDirection");
                int startIndex = jsonparams.optInt("start");
                int offset = jsonparams.optInt("offset");
                int limit = jsonparams.optInt("limit");
                UserSkillsRepo userSkillsRepo = new UserSkillsRepo();
                execResult.setData(userSkillsRepo.getUserSkills(null, searchText, sortBy, sortDirection, limit, offset)
                );
                execResult.setStatus(ExecutionStatus.SUCCESS);
            }
        }

        return execResult;
    }
}
