/*
 * Reads the first argument as a site id string and returns SUCCESS. A missing, empty or null
 * argument list gives FAIL with message Unknown.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;

import org.json.JSONArray;

public class SetSavedSite extends BaseTask
{
	@Override
	protected ExecutionResult<String> executeCommand(TaskParam param) throws Exception
	{
	
		JSONArray args = param.getData();
		ExecutionResult<String> result = new ExecutionResult<String>();
		result.setStatus(ExecutionStatus.FAIL);
		result.setMessage("Unknown");

		if (null == args || (0 >= args.length()) || args.isNull(0))
		{
			return result;
		}

		String siteId = args.getString(0);

		result.setStatus(ExecutionStatus.SUCCESS);

		return result;
	}
}
