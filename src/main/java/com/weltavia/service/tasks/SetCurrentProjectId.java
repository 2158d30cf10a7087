/*
 * Stores the first argument's projectId object in the session configuration and returns SUCCESS
 * only when that key is present and non-null.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.service.Configuration;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetCurrentProjectId extends BaseTask {

	@Override
	protected ExecutionResult executeCommand(TaskParam param) throws Exception {

		JSONArray projectConfig = param.getData();

		ExecutionResult result = new ExecutionResult();
		result.setStatus(ExecutionStatus.FAIL);
		result.setMessage("Unknown");

		if (null == projectConfig) {
			result.setStatus(ExecutionStatus.FAIL);
		} else {
			JSONObject jsonHash = projectConfig.getJSONObject(0);
			if (null == jsonHash || jsonHash.isNull("projectId") ) {
				result.setStatus(ExecutionStatus.FAIL);
			} else {
				// projectId must be a JSON object, since getJSONObject throws otherwise. For
				// {"projectId":{"id":5}}, updateSessionConfig receives the text {"id":5}.
				Configuration.updateSessionConfig(jsonHash.getJSONObject("projectId").toString());
				result.setStatus(ExecutionStatus.SUCCESS);
			}
		}

		return result;
	}
}
