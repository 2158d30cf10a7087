/*
 * Answers a page of recent items. The page comes from SmartItemRepo, and the total comes from
 * RecentItemRepo's count. Both start and limit must be present and non-null, otherwise FAIL with
 * message Unknown is returned.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.clientmodel.SmartItemSummary;
import com.weltavia.dal.RecentItemRepo;
import com.weltavia.dal.SmartItemRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetRecentItemsList extends BaseTask {

	@Override
	protected ExecutionResult<Iterable<SmartItemSummary>> executeCommand(
			TaskParam param) throws Exception {
		JSONArray reqdata = param.getData();
		ExecutionResult<Iterable<SmartItemSummary>> result = new ExecutionResult<Iterable<SmartItemSummary>>();
		result.setStatus(ExecutionStatus.FAIL);
		
		result.setMessage("Unknown");
		// An empty array, or a JSON null first element, skips the lookup and leaves FAIL.
		if(reqdata != null && reqdata !=null && reqdata.length() >0 && !reqdata.isNull(0))
		{
			JSONObject obj = reqdata.getJSONObject(0);
			// isNull is true for absent or null keys, so either case for start or limit leaves
			// FAIL.
			if(obj != null && !obj.isNull("start") && !obj.isNull("limit"))			{
					int start = obj.getInt("start");
					int limit = obj.getInt("limit");
	
				SmartItemRepo smartItemRepo=new SmartItemRepo();
				result.setData(smartItemRepo.getRecentItems(start, limit));
				result.setStatus(ExecutionStatus.SUCCESS);
				// The total comes from a different repository than the page data, and it ignores
				// start and limit.
				result.setTotal(new RecentItemRepo().getRecentCount());
				
			}
		}
		
		return result;
	}

}
