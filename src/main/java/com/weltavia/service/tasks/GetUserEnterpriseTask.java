/*
 * Hands the "tasks" array from the first data element to UserEnterpriseTaskRepo for validation and
 * returns the resulting task details under SUCCESS. A missing or non-array "tasks" value throws
 * from getJSONArray.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.UserEnterpriseTaskRepo;
import com.weltavia.servermodel.UserEnterpriseTaskDetails;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUserEnterpriseTask extends BaseTask {

	@Override
	protected ExecutionResult<Iterable<UserEnterpriseTaskDetails>> executeCommand(
			TaskParam taskParam) throws Exception {
		JSONArray data = taskParam.getData();
		
		
		ExecutionResult<Iterable<UserEnterpriseTaskDetails>> executionResult =  new ExecutionResult<Iterable<UserEnterpriseTaskDetails>>();
		executionResult.setStatus(ExecutionStatus.FAIL);
		executionResult.setMessage("Unknown");
		
		if(data != null){
			
			JSONObject param = data.getJSONObject(0);
			if(param != null){
				
				// The array goes to the repository unchanged, and no element is inspected here.
				JSONArray taskDetails = param.getJSONArray("tasks");
				
				UserEnterpriseTaskRepo repo = new UserEnterpriseTaskRepo();
				executionResult.setData(repo.getTaskValidationList(taskDetails));
				executionResult.setStatus(ExecutionStatus.SUCCESS);
				
			}
			
			
		}
		
		return executionResult;
	}

}
