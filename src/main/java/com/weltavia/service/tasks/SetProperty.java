/*
 * Saves one name and value pair from the first argument as a Properties record through
 * PropertiesRepo.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.PropertiesRepo;
import com.weltavia.servermodel.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetProperty extends BaseTask {

	@Override
	protected ExecutionResult<String> executeCommand(TaskParam param) throws Exception {
	
		JSONArray args = param.getData();
		ExecutionResult<String> result = new ExecutionResult<String>();
		result.setStatus(ExecutionStatus.FAIL);
		result.setMessage("Unknown");

		// A missing, empty or null first argument returns FAIL with message Unknown and writes
		// nothing.
		if (null == args || (0 >= args.length()) || args.isNull(0)) {
			return result;
		}

		JSONObject propertyDetails = args.getJSONObject(0);
		if (null == propertyDetails) {
			return result;
		}

		// Both keys are required: getString throws on a missing key, so no record is added. For
		// {"name":"theme","value":"dark"}, a record named theme with value dark is added.
		String propertyName = propertyDetails.getString("name");
		String value = propertyDetails.getString("value");

		Properties properties = new Properties();
		properties.setValue(value);
		properties.setName(propertyName);

		PropertiesRepo propertiesRepo = new PropertiesRepo();
		propertiesRepo.addProperties(properties);

		result.setStatus(ExecutionStatus.SUCCESS);

		return result;
	}
}
