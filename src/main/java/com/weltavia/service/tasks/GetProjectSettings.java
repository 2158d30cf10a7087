/*
 * Returns a project's settings from ProjectRepo for the projectId in the first data element.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.ProjectRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetProjectSettings extends BaseTask {

	@Override
	protected ExecutionResult<?> executeCommand(TaskParam param)
			throws Exception {
		JSONArray jsonArray = param.getData();
		ExecutionResult result = new ExecutionResult<>();
		result.setStatus(ExecutionStatus.FAIL);
		result.setMessage("Unknown");
		if(jsonArray!= null){
			// The length check stops getJSONObject(0) from throwing on an empty array; a missing
			// "projectId" still throws from getLong.
			if (jsonArray != null && jsonArray.length() > 0) {
				JSONObject jsonObject = jsonArray.getJSONObject(0);
				if (jsonObject != null) {
					long projectId = jsonObject.getLong("projectId");
					ProjectRepo projectRepo = new ProjectRepo(); 
					result.setData(projectRepo.getProjectSettings(projectId));
					result.setStatus(ExecutionStatus.SUCCESS);
				}
			}
		}
		
		return result;
	}

}
