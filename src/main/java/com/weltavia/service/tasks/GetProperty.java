package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ClientProperties;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;

/**
 * Builds a fixed property named lastZoneData whose value is an empty JSON object; the request data
 * is not inspected.
 */
public class GetProperty extends BaseTask {

	@Override
	protected ExecutionResult<ClientProperties> executeCommand(TaskParam param)
			throws Exception {
		param.getData();
		ExecutionResult<ClientProperties> result = new ExecutionResult<ClientProperties>();
		result.setStatus(ExecutionStatus.FAIL);
		ClientProperties props = new ClientProperties();
		props.setName("lastZoneData");
		props.setValue("{}");
		result.setData(props);
		
		result.setMessage("Unknown");
		
		return result;
	}

}
