package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.SmartItemRepo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Task that answers one page of an item's sub-items and their total. It reads paging, search text
 * and item id from the first data element; getInt and getString throw if any of the four keys is
 * missing.
 */
public class GetSubItemGridData extends BaseTask {

	@Override
	protected ExecutionResult executeCommand(TaskParam taskParam)
			throws Exception {
		ExecutionResult executionResult = new ExecutionResult();
		executionResult.setStatus(ExecutionStatus.FAIL);
		executionResult.setMessage("Unknown");
		JSONArray data = taskParam.getData();
		if (data != null) {
			JSONObject param = data.getJSONObject(0);
			if (param != null) {
				int start = param.getInt("start");
				int limit = param.getInt("limit");
				String searchText = param.getString("searchText");
				String smartItemId = param.getString("smartItemId");

				SmartItemRepo smartItemRepo = new SmartItemRepo();
				executionResult.setData(smartItemRepo.getSubItems(smartItemId, searchText, start, limit));
				executionResult.setTotal(smartItemRepo.getSubItemsCount(smartItemId, searchText));
				executionResult.setStatus(ExecutionStatus.SUCCESS);
			}
		}
		return executionResult;
	}

}
