/*
 * Stores the first argument as the session id in the public static IQUtils.SESSIONID and returns
 * SUCCESS.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iqmobile.IQUtils;

import org.json.JSONArray;

public class SetSession extends BaseTask
{
	@Override
	protected ExecutionResult executeCommand(TaskParam param) throws Exception
	{
	
		JSONArray sessionId = param.getData();

		ExecutionResult result = new ExecutionResult();
		result.setStatus(ExecutionStatus.FAIL);
		result.setMessage("Unknown");

		// On failure, SESSIONID keeps whatever value it held before.
		if (null == sessionId || null == sessionId || (0 >= sessionId.length()) || sessionId.isNull(0))
		{
			result.setStatus(ExecutionStatus.FAIL);
		}
		else
		{
			IQUtils.SESSIONID = sessionId.getString(0);
			result.setStatus(ExecutionStatus.SUCCESS);
		}

		return result;
	}
}
