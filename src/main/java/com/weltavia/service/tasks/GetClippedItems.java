/*
 * Returns the clipped item data for the smartItemId in the first element of the task's JSON array.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.PinneditemsRepo;
import com.weltavia.iqmobile.IQUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetClippedItems extends BaseTask {
	
	@Override
	protected ExecutionResult executeCommand(TaskParam taskParam) throws Exception {
		ExecutionResult result = new ExecutionResult();
		result.setStatus(ExecutionStatus.FAIL);
		result.setMessage("Unknown");
		
		JSONArray data = taskParam.getData();
		if (data != null) {
			JSONObject jsonObject = data.getJSONObject(0);
			if (jsonObject != null) {
				String strSmartItemId = jsonObject.getString("smartItemId");
				// If IQUtils.empty reports the id as empty, no lookup runs and the result stays
				// FAIL with "Unknown". A missing key makes getString throw before this check.
				if(!IQUtils.empty(strSmartItemId)) {
					result.setData(new PinneditemsRepo().getClippedItemData(strSmartItemId));
					result.setStatus(ExecutionStatus.SUCCESS);
				}
			}
		}
		return result;
	}

}
