/*
 * Returns, from PinneditemsRepo, the pinned item data whose parent is the given smartItemId.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.PinneditemsRepo;
import com.weltavia.iqmobile.IQUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetPinnedItems extends BaseTask{

	@Override
	protected ExecutionResult<?> executeCommand(TaskParam param)
			throws Exception {
		ExecutionResult result = new ExecutionResult();
		result.setStatus(ExecutionStatus.FAIL);
		result.setMessage("Unknown");
		JSONArray jsonArray = param.getData();
		if(jsonArray!= null){
			JSONObject obj = jsonArray.getJSONObject(0);
			if(obj!= null){
				// getString throws when the key is missing, so the check below only filters a
				// value that is present but rejected by IQUtils.empty.
				String smartItemId = obj.getString("smartItemId");
				if(!IQUtils.empty(smartItemId)){
					PinneditemsRepo pinneditemsRepo= new PinneditemsRepo();
					result.setData(pinneditemsRepo.getPinnedItemDataForParentId(smartItemId));
					result.setStatus(ExecutionStatus.SUCCESS);
				}				
			}
		}
		return result;
	}

}
