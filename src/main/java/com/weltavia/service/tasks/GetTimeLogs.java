/*
 * Fetches a sorted, filtered and paged list of time logs for one item id or several, plus a record
 * total for the same ids. "itemUniqueId" may be a single string or an array of strings, and each
 * id is lower-cased before use. If it is neither, the id list stays empty and the result stays
 * FAIL. Sorting, search, paging and filters are all optional.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.TimeLogRepo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetTimeLogs extends BaseTask {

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
				List<String> childIds = new ArrayList<String>();
				// get throws when "itemUniqueId" is missing, so an absent key ends in an exception
				// rather than in an empty id list.
				if (param.get("itemUniqueId") instanceof String)
				{
					childIds.add(param.getString("itemUniqueId").toLowerCase());
				}
				else if (param.get("itemUniqueId") instanceof JSONArray)
				{	
					JSONArray subItemIds;
					subItemIds = param.getJSONArray("itemUniqueId");

					for (int index = 0; index < subItemIds.length(); index++) {
						 
						    childIds.add(subItemIds.getString(index).toLowerCase());
					}
				}
				
				String searchText = param.optString("SearchText");
				String sortBy = null;
				if (param.has("sortBy"))
					sortBy = param.getString("sortBy");
				String sortByDirection = null;
				if (param.has("sortByDirection"))
					sortByDirection = param.getString("sortByDirection");
				// optInt gives 0 for a missing key, so start 0 and limit 0 are passed when the
				// request has no paging.
				int start = param.optInt("start");
				int limit = param.optInt("limit");
				
				JSONArray filterData = param.optJSONArray("filters");
				
				if(childIds.size()>0){
				TimeLogRepo timeLogRepo = new TimeLogRepo();
				executionResult.setData(timeLogRepo.geTimeLogs(childIds, filterData,
						searchText, sortBy, sortByDirection, start, limit));

				// The total is counted from the ids alone, without the filters or search text used
				// for the page.
				executionResult
						.setTotal(timeLogRepo.totalTimeLogRecords(childIds));
				executionResult.setStatus(ExecutionStatus.SUCCESS);
				}
			}

		}

		return executionResult;
	}

}
