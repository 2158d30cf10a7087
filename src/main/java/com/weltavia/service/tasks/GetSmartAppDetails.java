/*
 * Returns smart-app main details for the given string id, always with the item type fixed to app.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.clientmodel.SmartAppDetails;
import com.weltavia.dal.SmartAppRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSmartAppDetails extends BaseTask {
	

	@Override
	protected ExecutionResult<SmartAppDetails> executeCommand(TaskParam param) throws Exception {

		JSONArray reqdata = param.getData();
		ExecutionResult result = new ExecutionResult();
		result.setStatus(ExecutionStatus.FAIL);
		result.setMessage("Unknown");

		if (reqdata != null) {
			JSONObject obj = reqdata.getJSONObject(0);
			if (obj != null) {

				// getString throws when id is absent.
				String smartAppId = obj.getString("id");
				SmartAppRepo  smartAppRepo=new SmartAppRepo();
				// This matches GetSmartAppMainDetails with no type given.
				result.setData(smartAppRepo.getSmartAppMainDetails(smartAppId,"app"));
				result.setStatus(ExecutionStatus.SUCCESS);
			}
		}

		return result;
	}

}
