/*
 * Fetches badge counts for one smart app as a JSON object and returns them under SUCCESS. The app
 * id is read with optString, so a missing "smartAppId" does not throw and the repository receives
 * optString's default instead.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.SmartAppRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSmartappBadgeCount extends BaseTask {

	@Override
	protected ExecutionResult executeCommand(TaskParam taskParam) throws Exception {
		JSONArray data = taskParam.getData();
		
		ExecutionResult<Long> executionResult = new ExecutionResult<Long>();
		executionResult.setStatus(ExecutionStatus.FAIL);
		executionResult.setMessage("Unknown");
		
		JSONObject param = null;
		if(data != null){
			param = data.getJSONObject(0);
			if(param != null){
				String strSmartAppId = param.optString("smartAppId");
				SmartAppRepo repo = new SmartAppRepo();
				JSONObject badgeCount = repo.getSmartAppBadgeCount(strSmartAppId);
				executionResult.setData(badgeCount);
				executionResult.setStatus(ExecutionStatus.SUCCESS);
			}
			
			
		}
		
		return executionResult;
	}

}
