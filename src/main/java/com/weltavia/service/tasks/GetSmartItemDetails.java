/*
 * Fetches the details of one smart item named by "smartItemId" in the first data element. The
 * result is preset to FAIL with "Unknown" and becomes SUCCESS only after the repository call
 * returns.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.clientmodel.SmartItemDetails;
import com.weltavia.dal.SmartItemRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSmartItemDetails extends BaseTask {

	@Override
	protected ExecutionResult<SmartItemDetails> executeCommand(
			TaskParam taskParam) throws Exception {

		JSONArray data = taskParam.getData();

		ExecutionResult<SmartItemDetails> executionResult = new ExecutionResult<SmartItemDetails>();
		executionResult.setStatus(ExecutionStatus.FAIL);
		executionResult.setMessage("Unknown");
		if (data != null) {
			// getJSONObject(0) throws on an empty array, so an empty request ends in an exception
			// rather than reaching the null check.
			JSONObject param = data.getJSONObject(0);
			if(param !=null){

				String smartItemId = param
						.getString("smartItemId");

				SmartItemRepo smartItemRepo = new SmartItemRepo();
				executionResult.setData(smartItemRepo.getSmartItemDetails(smartItemId));
				executionResult.setStatus(ExecutionStatus.SUCCESS);

			}

		}
		return executionResult;

	}

}
