/*
 * Returns one page of the user's recent sketch items, using the required "start" and "limit"
 * integers from the first data element. Unlike GetUserSketchWorkspaces, start is passed as given
 * with no offset, and a missing key throws from getInt.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.SketchWorkSpaceRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUserSketchRecentItems extends BaseTask {

	@Override
	protected ExecutionResult executeCommand(TaskParam taskParam)
			throws Exception {
		
		JSONArray data = taskParam.getData();
		
		ExecutionResult executionResult = new ExecutionResult();
		executionResult.setStatus(ExecutionStatus.FAIL);
		executionResult.setMessage("Unknown");
		
		if(data != null){
			JSONObject param = data.getJSONObject(0);
			if(param != null){
				int start = param.getInt("start");
				int limit = param.getInt("limit");
				
				SketchWorkSpaceRepo sketchWsRepo = new SketchWorkSpaceRepo();
				executionResult.setData(sketchWsRepo.getSketchRecentItemsList(start, limit));
				executionResult.setStatus(ExecutionStatus.SUCCESS);
				
			}
			
		}
		return executionResult;
	}

}
