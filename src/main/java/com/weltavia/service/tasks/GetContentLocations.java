/*
 * Returns SUCCESS with no data when the task's JSON array has an object as its first element, and
 * FAIL with "Unknown" when the array is null.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetContentLocations extends BaseTask {	
	
	@Override
	protected ExecutionResult executeCommand(TaskParam objTaskParam) throws Exception {
		JSONArray params = objTaskParam.getData();
		ExecutionResult objResult = new ExecutionResult();
		objResult.setStatus(ExecutionStatus.FAIL);
		objResult.setMessage("Unknown");
		
		if(params !=null ) {
			// An empty array makes getJSONObject throw instead of returning FAIL.
			JSONObject jsonObject = params.getJSONObject(0);
			if(jsonObject != null) {		
				objResult.setStatus(ExecutionStatus.SUCCESS);
			}
		}
		
		return objResult;
	}
}
