/*
 * Lists STA categories from WorkFlowRepo using offset and limit values from the first request
 * element. Absent values default to 0.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.WorkFlowRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSTACategoryList extends BaseTask {

	@Override
	protected ExecutionResult executeCommand(TaskParam param) throws Exception {

		JSONArray reqdata = param.getData();
		ExecutionResult result = new ExecutionResult();
		result.setStatus(ExecutionStatus.FAIL);
		result.setMessage("Unknown");

		if (reqdata != null) {
			JSONObject obj = reqdata.getJSONObject(0);
			if (obj != null) {

				// The request's offset key supplies the start value.
				int start = obj.optInt("offset");
				int limit = obj.optInt("limit");
								
				WorkFlowRepo workFlowRepo = new WorkFlowRepo();
				// The arguments go in the order limit, then start, which is the reverse of the
				// local declarations.
				result.setData(workFlowRepo.getSTACategoryArr(limit, start));
				result.setStatus(ExecutionStatus.SUCCESS);
			}
		}

		return result;
	}
	

}
