/*
 * Returns the checklist templates for a smart app id and an app instance id, both read from the
 * first element of the task's JSON array.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.CheckListTemplateRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetChecklistTemplates extends BaseTask {
	
	@Override
	protected ExecutionResult executeCommand(TaskParam taskParam) throws Exception {
		JSONArray data = taskParam.getData();
		ExecutionResult result = new ExecutionResult();
		result.setStatus(ExecutionStatus.FAIL);
		result.setMessage("Unknown");
		if (data != null) {
			JSONObject jsonObject = data.getJSONObject(0);
			if (jsonObject != null) {
				String strSmartAppId = jsonObject.getString("smartAppId");
				// getLong throws when smartAppInstanceId is absent or not numeric, so both keys
				// are required before the repository is queried.
				long appInstanceId = jsonObject.getLong("smartAppInstanceId");
				result.setData(new CheckListTemplateRepo().getChecklistTemplates(strSmartAppId,appInstanceId));
				result.setStatus(ExecutionStatus.SUCCESS);
			}
		}
		return result;
	}
}
