/*
 * Lists the organizations of a project from CompanyRepo. projectId and a types array are required.
 * companyFilter, searchText, the sort fields, offset and limit are optional and passed through
 * unchanged, with the repo taking limit before offset.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.CompanyRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetOrganizations extends BaseTask {


    @Override
    protected ExecutionResult<?> executeCommand(TaskParam param) throws Exception {
        ExecutionResult result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        JSONArray jsonArray = param.getData();
        if (jsonArray != null) {
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            if (jsonObject != null) {
                long projectId = jsonObject.getLong("projectId");
                JSONArray types = jsonObject.getJSONArray("types");
                // optJSONObject yields null when "companyFilter" is missing or not an object;
                // absent strings become "" and absent ints become 0.
                JSONObject companyFilter = jsonObject.optJSONObject("companyFilter");
                String searchText = jsonObject.optString("searchText");
                String sortBy = jsonObject.optString("sortBy");
                String sortDirection = jsonObject.optString("sortDirection");
                int offset = jsonObject.optInt("offset");
                int limit = jsonObject.optInt("limit");
                // A projectId of 0 or below, or an empty types array, leaves the result FAIL
                // without any query.
                if (projectId > 0 && types.length() > 0) {
                    CompanyRepo companyRepo = new CompanyRepo();
                    result.setData(companyRepo.getOrganizationList(projectId, types, companyFilter, searchText, sortBy, sortDirection, limit, offset));
                    result.setStatus(ExecutionStatus.SUCCESS);
                }
            }
        }
        return result;
    }
}
