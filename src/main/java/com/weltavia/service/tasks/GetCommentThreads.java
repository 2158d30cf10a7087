/*
 * Returns the comment threads for the smartItemId given in the first element of the task's JSON
 * array.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ClientCommentThreads;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.CommentThreadsRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCommentThreads extends BaseTask {
	
	@Override
	protected ExecutionResult<Iterable<ClientCommentThreads>> executeCommand(TaskParam taskParam) throws Exception {
		JSONArray data = taskParam.getData();
		ExecutionResult<Iterable<ClientCommentThreads>> result = new ExecutionResult<Iterable<ClientCommentThreads>>();
		result.setStatus(ExecutionStatus.FAIL);
		result.setMessage("Unknown");
		
		// A null array leaves the result at FAIL with "Unknown". An empty array makes
		// getJSONObject throw JSONException.
		if (data != null) {
			JSONObject jsonObject = data.getJSONObject(0);
			if (jsonObject != null) {
				
				// start, limit and smartItemId must all be present, with start and limit numeric,
				// or getInt or getString throws before the lookup.
				int start = jsonObject.getInt("start");
				int limit  = jsonObject.getInt("limit");
				String strSmartItemId = jsonObject.getString("smartItemId");
				result.setData(new CommentThreadsRepo().getCommentThreadsList(strSmartItemId ));
				result.setStatus(ExecutionStatus.SUCCESS);
			}
		}
		return result;
	}

}
