/*
 * Task that always succeeds and ignores its parameter, returning a fixed flavor name in a JSON
 * object under the key flavor.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;

import org.json.JSONObject;

public class GetApplicationFlavor extends BaseTask{
    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {
        ExecutionResult result = new ExecutionResult();
        JSONObject flavor = new JSONObject();
        flavor.put("flavor", "conedsmartapp");
        result.setData(flavor);
        // The message stays "Unknown" even though the status is SUCCESS.
        result.setMessage("Unknown");
        result.setStatus(ExecutionStatus.SUCCESS);
        return result;
    }
}
