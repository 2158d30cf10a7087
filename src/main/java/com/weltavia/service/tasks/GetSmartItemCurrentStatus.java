/*
 * Looks up one smart item's current status by the "SmartItemId" key of the first data element and
 * returns it with SUCCESS; with no data array the result stays FAIL with "Unknown".
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.SmartItemRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSmartItemCurrentStatus extends BaseTask {

	@Override
	protected ExecutionResult executeCommand(TaskParam taskParam) throws Exception {
		JSONArray data = taskParam.getData();
		ExecutionResult executionResult = new ExecutionResult();
		executionResult.setStatus(ExecutionStatus.FAIL);
		executionResult.setMessage("Unknown");
		if (data != null) {
			JSONObject param = data.getJSONObject(0);
			if (param != null) {
				// The key is capitalized here, unlike the "smartItemId" read by
				// GetSmartItemDetails; getString throws if it is missing.
				String smartItemId = param.getString("SmartItemId");
				SmartItemRepo smartItemRepo = new SmartItemRepo();
				executionResult
						.setData(smartItemRepo.getSmartItemCurrentStatus(smartItemId));
				executionResult.setStatus(ExecutionStatus.SUCCESS);
			}
		}
		return executionResult;
	}

}
