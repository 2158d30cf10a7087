/*
 * Returns a page of members for a company, using the current user's company when the request names
 * none.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.CompanyRepo;
import com.weltavia.servermodel.AppUser;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCompanyMembers extends BaseTask {
	
	@Override
	protected ExecutionResult executeCommand(TaskParam taskParam) throws Exception {
		JSONArray data = taskParam.getData();
		ExecutionResult result = new ExecutionResult();
		result.setStatus(ExecutionStatus.FAIL);
		result.setMessage("Unknown");
		
		if (data != null) {
			JSONObject jsonObject = data.getJSONObject(0);
			if (jsonObject != null) {			
				// optInt and optLong return 0 for missing keys. So an absent companyId, or any
				// value below 1, triggers the lookup below, and limit and offset also default to
				// 0.
				int start = jsonObject.optInt("offset");
				int limit  = jsonObject.optInt("limit");
				long nCompanyId = jsonObject.optLong("companyId");
				CompanyRepo companyRepo = new CompanyRepo();
				// fall back to the current user's company when none is given
				if(nCompanyId < 1){
					nCompanyId = companyRepo.getCompanyDetails(AppUser.getCurrentUser().getUserId()).getId();
				}
				// The repository takes the limit before the offset.
				result.setData(companyRepo.getCompanyMembers(nCompanyId, limit, start));
				result.setStatus(ExecutionStatus.SUCCESS);
			}
		}
		return result;
	}

}
