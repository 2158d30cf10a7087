/*
 * Returns the "key" string from the first argument object as the result data, and succeeds only
 * when that object exists.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivateDevice extends BaseTask {
    @Override
    protected ExecutionResult<String> executeCommand(TaskParam param) throws Exception {
        JSONArray args = param.getData();
        String key = null;
        ExecutionResult<String> result = new ExecutionResult<String>();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");

        if (args != null) {
            // An empty array or a null first element keeps the preset FAIL result. A missing "key"
            // makes getString throw, and doInBackground then reports that as an error.
            if (args.length() > 0 && !args.isNull(0)) {
                JSONObject json = args.getJSONObject(0);
                key = json.getString("key");
                result.setData(key);
                result.setStatus(ExecutionStatus.SUCCESS);
            }
        }


        return result;
    }
}
