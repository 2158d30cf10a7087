/*
 * Returns a page of RTLS user data for one project through RTLSUserDataRepo. Absent keys become 0
 * or an empty string, and no total is set.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.RTLSUserDataRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetRTLSUserData extends BaseTask {
	
	@Override
	protected ExecutionResult executeCommand(TaskParam param) throws Exception {

		JSONArray reqdata = param.getData();
		ExecutionResult result = new ExecutionResult();
		result.setStatus(ExecutionStatus.FAIL);
		result.setMessage("Unknown");

		if (reqdata != null) {
			// Only null is checked here, so an empty array makes getJSONObject throw.
			JSONObject obj = reqdata.getJSONObject(0);
			if (obj != null) {

				// optLong and optInt give 0 for absent keys, and optString gives an empty string.
				long groupId = obj.optLong("projectId");
				int start = obj.optInt("start");
				int limit = obj.optInt("limit");
				String searchTxt = obj.optString("SearchText");

				RTLSUserDataRepo repo = new RTLSUserDataRepo();
				result.setData(repo.getRTLSUserData(groupId, searchTxt, start, limit));
				result.setStatus(ExecutionStatus.SUCCESS);
			}
		}

		return result;
	}
	

}
