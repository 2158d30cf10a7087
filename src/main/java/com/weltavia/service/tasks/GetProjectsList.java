/*
 * Serves one page of projects. It reads start, limit and SearchText from the first element of the
 * request array and asks ProjectRepo for that page and for the project count. It then answers
 * SUCCESS. When the request array or its required keys are missing, the preset FAIL status and the
 * message Unknown are returned unchanged.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ClientProject;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.ProjectRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetProjectsList extends BaseTask {

	@Override
	protected ExecutionResult<Iterable<ClientProject>> executeCommand(
			TaskParam param) throws Exception {
		JSONArray reqdata = param.getData();
		ExecutionResult<Iterable<ClientProject>> result = new ExecutionResult<Iterable<ClientProject>>();
		result.setStatus(ExecutionStatus.FAIL);
		result.setMessage("Unknown");
		
		// An empty array, or a JSON null first element, skips the lookup and leaves FAIL.
		if(reqdata != null && reqdata.length() >0 && !reqdata.isNull(0))
		{
			JSONObject obj = reqdata.getJSONObject(0);
			// isNull is true for an absent key and for an explicit null, so either case for start
			// or limit leaves FAIL.
			if(obj != null && !obj.isNull("start") && !obj.isNull("limit"))
			{
				int start = obj.getInt("start");
				int limit = obj.getInt("limit");
				// getString throws when SearchText is absent, and the exception leaves
				// executeCommand.
				String search = obj.getString("SearchText");

				ProjectRepo projectRepo = new ProjectRepo();
				result.setData(projectRepo.getProjectList(start,limit,search));
				// The count is taken without the search text.
				result.setTotal(projectRepo.getProjectsCount());
				result.setStatus(ExecutionStatus.SUCCESS);
			}
		}
		return result;
	}

}
