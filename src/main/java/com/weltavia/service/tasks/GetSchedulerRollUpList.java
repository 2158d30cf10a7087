/*
 * Returns a page of schedule roll-ups from ScheduleRollUpRepo, filtered by search text and sorted
 * by sortBy, with the filtered total. Its keys use the spellings sortBy and searchTxt.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.ScheduleRollUpRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSchedulerRollUpList extends BaseTask {

	@Override
	protected ExecutionResult executeCommand(TaskParam param) throws Exception {

		JSONArray reqdata = param.getData();
		ExecutionResult result = new ExecutionResult();
		result.setStatus(ExecutionStatus.FAIL);
		result.setMessage("Unknown");

		if (reqdata != null) {
			JSONObject obj = reqdata.getJSONObject(0);
			if (obj != null) {

				// Absent keys become an empty string or 0 through the opt getters.
				String sortBy = obj.optString("sortBy");
				String searchTxt = obj.optString("searchTxt");
				int start = obj.optInt("start");
				int limit = obj.optInt("limit");

				ScheduleRollUpRepo scheduleRollUpRepo = new ScheduleRollUpRepo();
				result.setData(scheduleRollUpRepo.getScheduleRollUpList(searchTxt, sortBy, start, limit));
				// The total depends on the search text only, not on start, limit or sort order.
				result.setTotal(scheduleRollUpRepo.getTotalRollUps(searchTxt));
				result.setStatus(ExecutionStatus.SUCCESS);
			}
		}

		return result;
	}

}
