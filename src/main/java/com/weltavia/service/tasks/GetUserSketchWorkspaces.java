/*
 * Lists the user's sketch workspaces that match optional search text, one page at a time. Before
 * the list call it sets the ownership filter from "isOwner" on SketchWorkSpaceRepo.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.SketchWorkSpaceRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUserSketchWorkspaces extends BaseTask {

	@Override
	protected ExecutionResult executeCommand(TaskParam taskParam) throws Exception {
		JSONArray data = taskParam.getData();
			
		ExecutionResult executionResult  = new ExecutionResult();
		executionResult.setStatus(ExecutionStatus.FAIL);
		executionResult.setMessage("Unknown");
		if(data != null){
			
			JSONObject param = data.getJSONObject(0);
			if(param != null){
				// The request's start is shifted down by one, so start 1 becomes 0. With no
				// "start" key, optInt gives 0 and the repository receives -1.
				int start = param.optInt("start") -1;
				int limit = param.optInt("limit");
				
				String searchText = param.optString("searchText");
				String filter = param.optString("isOwner");
				
				SketchWorkSpaceRepo sketchRepo = new SketchWorkSpaceRepo();
				if(filter!= null){
					// setWorkspaceFilter is static, so the filter is held by the class rather than
					// by sketchRepo, and it is set before the list call below.
					SketchWorkSpaceRepo.setWorkspaceFilter(filter);
				}
				executionResult.setData(sketchRepo.getUserWorkSpaceList(searchText, start, limit));
				executionResult.setStatus(ExecutionStatus.SUCCESS);
				
			}
			
		}
		return executionResult;

	}

}
