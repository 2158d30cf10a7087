/*
 * Returns the sub-item details of one smart-app instance from SmartAppRepo, looked up by integer
 * id.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.clientmodel.SmartAppSubDetails;
import com.weltavia.dal.SmartAppRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSmartAppSubitemDetails extends BaseTask {
	

	@Override
	protected ExecutionResult<SmartAppSubDetails> executeCommand(TaskParam param) throws Exception {

		JSONArray reqdata = param.getData();
		ExecutionResult<SmartAppSubDetails> result = new ExecutionResult<>();
		result.setStatus(ExecutionStatus.FAIL);
		result.setMessage("Unknown");

		if (reqdata != null) {
			JSONObject obj = reqdata.getJSONObject(0);
			if (obj != null) {
				// getInt throws when id is absent or not numeric.
				int instanceId = obj.getInt("id");
				SmartAppRepo  smartAppRepo=new SmartAppRepo();
				result.setData(smartAppRepo.getSmartAppSubDetails(instanceId));
				// The status is SUCCESS whatever the repository returned, null included.
				result.setStatus(ExecutionStatus.SUCCESS);
			}
		}

		return result;
	}

}
