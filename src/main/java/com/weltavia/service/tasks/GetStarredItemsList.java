/*
 * Returns one page of starred smart items together with the number of starred items. Both "start"
 * and "limit" must be present and non-null; otherwise nothing is fetched and the result stays FAIL
 * with "Unknown". The page comes from SmartItemRepo and the total comes from StarredRepo.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.clientmodel.SmartItemSummary;
import com.weltavia.dal.SmartItemRepo;
import com.weltavia.dal.StarredRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetStarredItemsList extends BaseTask {

	@Override
	protected ExecutionResult<Iterable<SmartItemSummary>> executeCommand(
			TaskParam taskParam) throws Exception {

		JSONArray data = taskParam.getData();
		ExecutionResult<Iterable<SmartItemSummary>> executionResult = new ExecutionResult<Iterable<SmartItemSummary>>();
		executionResult.setStatus(ExecutionStatus.FAIL);
		executionResult.setMessage("Unknown");
		int start = 0, limit = 0;
		// The length and isNull checks send an empty array or a null first element to FAIL instead
		// of letting getJSONObject throw.
		if (data != null && data != null && data.length() > 0 && !data.isNull(0)) {
			JSONObject param = data.getJSONObject(0);
			if (param != null && !param.isNull("start") && !param.isNull("limit")) {
				start = param.getInt("start");
				limit = param.getInt("limit");
				SmartItemRepo smartItemRepo = new SmartItemRepo();
				StarredRepo starredRepo = new StarredRepo();
				executionResult.setData(smartItemRepo.getStarredItems(start,
						limit));
				// getStarredCount takes no paging arguments, so the total is independent of start
				// and limit.
				executionResult.setTotal(starredRepo.getStarredCount());
				executionResult.setStatus(ExecutionStatus.SUCCESS);
			}
		}

		return executionResult;
	}

}
