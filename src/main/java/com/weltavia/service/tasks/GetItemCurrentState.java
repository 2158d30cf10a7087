/*
 * Answers a permission check for an item and returns {"result": true or false}. The first JSON
 * object of the request selects one of three FolderRepo checks: access to an existing item,
 * creating a sub item under an instance, or creating a new item.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.FolderRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetItemCurrentState extends BaseTask {

	@Override
	protected ExecutionResult executeCommand(TaskParam taskParam) throws Exception {
		ExecutionResult result = new ExecutionResult();
		result.setStatus(ExecutionStatus.FAIL);
		result.setMessage("Unknown");
		JSONArray data = taskParam.getData();
		if (data!=null) {
			JSONObject jsonData = data.getJSONObject(0);
			if (jsonData != null) {
				// Stays 0, which means false, when the middle branch finds no smartAppInstanceId.
				int canGetItemData = 0;
				FolderRepo folderRepo = new FolderRepo();
				// The order of checks matters, and smartItemId takes priority. Without instanceId,
				// and without both smartAppId and projectId, a smartAppInstanceId selects the
				// sub-item check. Any other request goes to canCreateItem with the whole object,
				// for example one that has both smartAppId and projectId.
				if (jsonData.has("smartItemId")) {
					canGetItemData = folderRepo.canAccessItem(jsonData.getString("smartItemId"));
				} else if (!jsonData.has("instanceId") && (!jsonData.has("smartAppId") || !jsonData.has("projectId"))) {
					if (jsonData.has("smartAppInstanceId")) {
						canGetItemData = folderRepo.canCreateSubItem(jsonData.getLong("smartAppInstanceId"));
					}
				} else {
					canGetItemData = folderRepo.canCreateItem(jsonData);
				}
				JSONObject response = new JSONObject();
				// Only a repository value of exactly 1 maps to true.
				response.put("result",(canGetItemData==1 ? true : false));
				result.setData(response);
				result.setStatus(ExecutionStatus.SUCCESS);
			}
		}

		return result;
	}
}
