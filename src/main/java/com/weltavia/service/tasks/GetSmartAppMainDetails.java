/*
 * Returns smart-app main details for an id and an item type, where the type defaults to app.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.clientmodel.SmartAppMainDetails;
import com.weltavia.dal.SmartAppRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSmartAppMainDetails extends BaseTask {
	

	@Override
	protected ExecutionResult<SmartAppMainDetails> executeCommand(TaskParam param) throws Exception {

		JSONArray reqdata = param.getData();
		ExecutionResult<SmartAppMainDetails> result = new ExecutionResult<>();
		result.setStatus(ExecutionStatus.FAIL);
		// This task spells the message UnKnown with a capital K.
		result.setMessage("UnKnown");

		if (reqdata != null) {
			JSONObject obj = reqdata.getJSONObject(0);
			if (obj != null) {
				// getString throws when id is absent.
				String instanceId = obj.getString("id");
				// isNull is true for both an absent type and an explicit null, and either case
				// gives app.
				String itemtype = (!obj.isNull("type")?obj.getString("type"):"app");
				SmartAppRepo smartAppRepo = new SmartAppRepo();
				result.setData(smartAppRepo.getSmartAppMainDetails(instanceId, itemtype));
				result.setStatus(ExecutionStatus.SUCCESS);
			}
		}

		return result;
	}

}
