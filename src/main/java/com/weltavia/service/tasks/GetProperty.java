package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ClientProperties;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.PropertiesRepo;

import org.json.JSONArray;

/**
 * Answers the stored property named by the request's "name". Without a stored one it answers FAIL
 * with a property named lastZoneData whose value is an empty JSON object.
 */
public class GetProperty extends BaseTask {

	@Override
	protected ExecutionResult<ClientProperties> executeCommand(TaskParam param)
			throws Exception {
		JSONArray args = param.getData();
		ExecutionResult<ClientProperties> result = new ExecutionResult<ClientProperties>();
		result.setStatus(ExecutionStatus.FAIL);
		ClientProperties props = new ClientProperties();
		props.setName("lastZoneData");
		props.setValue("{}");
		if (args != null && args.length() > 0 && !args.isNull(0)) {
			ClientProperties stored = new PropertiesRepo().getProperties(args.getJSONObject(0).getString("name"));
			if (stored != null) {
				props = stored;
				result.setStatus(ExecutionStatus.SUCCESS);
			}
		}
		result.setData(props);
		
		result.setMessage("Unknown");
		
		return result;
	}

}
