/*
 * Returns the sync history list from DataSyncManager. The first data element must exist, but none
 * of its keys are read, and the list is assigned directly to the result's data field.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.service.DataSyncManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSyncHistory extends BaseTask {

	@Override
	protected ExecutionResult executeCommand(TaskParam taskParam) throws Exception {
		JSONArray data = taskParam.getData();
		ExecutionResult executionResult  = new ExecutionResult();
		executionResult.setStatus(ExecutionStatus.FAIL);
		executionResult.setMessage("Unknown");
		if(data != null){
			JSONObject param = data.getJSONObject(0);
			if(param != null){
				
				DataSyncManager syncManager = new DataSyncManager();
				executionResult.data = syncManager.getSyncHistoryList();
				executionResult.setStatus(ExecutionStatus.SUCCESS);
			}
		}
		return executionResult;
	}

}
