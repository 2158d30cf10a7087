/*
 * Returns the total time logged for one item, narrowed by optional filters and search text. The
 * item id is required and is lower-cased before the lookup, as GetTimeLogs also does.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.TimeLogRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetTotalTimeLogged extends BaseTask {

	@Override
	protected ExecutionResult executeCommand(TaskParam taskParam)
			throws Exception {
		JSONArray data = taskParam.getData();

		ExecutionResult executionResult = new ExecutionResult();
		executionResult.setStatus(ExecutionStatus.FAIL);
		executionResult.setMessage("Unknown");

		if (data != null) {
			JSONObject param = data.getJSONObject(0);
			if (param != null) {

				String itemUniqueId = param.getString("itemUniqueId").toLowerCase();
				// optJSONArray gives null when "filters" is absent or is not an array, and that
				// null is passed to the repository; optString keeps search text optional.
				JSONArray filterData = param.optJSONArray("filters");
				String searchText = param.optString("SearchText");
				if (itemUniqueId != null) {

					TimeLogRepo timeLogRepo = new TimeLogRepo();

					executionResult.setData(timeLogRepo
								.getTotalTimeLogged(itemUniqueId, filterData, searchText));
					executionResult.setStatus(ExecutionStatus.SUCCESS);

				}
			}
		}

		return executionResult;
	}

}
