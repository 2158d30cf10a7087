/*
 * Returns summaries of the smart items that belong to one app, narrowed by project when one is
 * given. The app id comes from "smartAppId", which getInt requires. The result becomes SUCCESS
 * once the repository list is set.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.clientmodel.SmartItemSummary;
import com.weltavia.dal.SmartItemRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSmartItemsList extends BaseTask {

	@Override
	protected ExecutionResult<Iterable<SmartItemSummary>> executeCommand(
			TaskParam taskParam) throws Exception {

		JSONArray data = taskParam.getData();

		ExecutionResult<Iterable<SmartItemSummary>> executionResult = new ExecutionResult<Iterable<SmartItemSummary>>();
		executionResult.setStatus(ExecutionStatus.FAIL);
		executionResult.setMessage("Unknown");
		if (data != null) {
			JSONObject param = data.getJSONObject(0);
			if(param !=null){

				int smartAppId = param.getInt("smartAppId");
				int projectId = -1;
				// Only has() is checked, so a key present with a JSON null still reaches getInt
				// and throws, while a missing key leaves projectId at -1.
				if(param.has("projectId")){
					projectId = param.getInt("projectId");
				}
				int start = 0;
				int maxRows = 0;
				if(param!=null && !param.isNull("start") && !param.isNull("maxrows")){
					start = param.getInt("start");
					maxRows = param.getInt("maxrows");
				}

				SmartItemRepo smartItemRepo = new SmartItemRepo();
				executionResult.setData(smartItemRepo.getSmartItemsSummaryForSmartApp(smartAppId, projectId));
				executionResult.setStatus(ExecutionStatus.SUCCESS);

			}

		}
		return executionResult;

	}

}
