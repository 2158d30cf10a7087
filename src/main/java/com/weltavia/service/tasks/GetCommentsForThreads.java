/*
 * Returns the comments of one comment thread, identified by commentsThreadId in the first element
 * of the task's JSON array.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ClientCommentsForThreads;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.CommentsRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCommentsForThreads extends BaseTask {
	
	
	@Override
	protected ExecutionResult<Iterable<ClientCommentsForThreads>> executeCommand(TaskParam taskParam) throws Exception {
		JSONArray data = taskParam.getData();
		ExecutionResult<Iterable<ClientCommentsForThreads>> result = new ExecutionResult<Iterable<ClientCommentsForThreads>>();
		result.setStatus(ExecutionStatus.FAIL);
		result.setMessage("Unknown");
		
		// A null array leaves the result at FAIL with "Unknown". An empty array makes
		// getJSONObject throw.
		if (data != null) {
			JSONObject jsonObject = data.getJSONObject(0);
			if (jsonObject != null) {
				
				// start, limit and searchText are read before the thread id. A request missing any
				// of them throws JSONException, and no lookup runs.
				int start = jsonObject.getInt("start");
				int limit  = jsonObject.getInt("limit");
				String strSearchText = jsonObject.getString("searchText");
				String strCommentsThreadId = jsonObject.getString("commentsThreadId");
				
				result.setData(new CommentsRepo().getComments(strCommentsThreadId));
				result.setStatus(ExecutionStatus.SUCCESS);
			}
		}
		return result;
	}

}
