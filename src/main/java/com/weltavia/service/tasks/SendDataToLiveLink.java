/*
 * Forwards the first data object to the shared live link instance as a signal named by its
 * "action" value. The result is SUCCESS once the signal has been handed over.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iqmobile.IQMobile;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendDataToLiveLink extends BaseTask {
    @Override
    protected ExecutionResult<Boolean> executeCommand(TaskParam param) throws Exception {
        JSONArray data = param.getData();
        ExecutionResult<Boolean> result = new ExecutionResult<Boolean>();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        if (data != null) {
            JSONObject dataNode = data.getJSONObject(0);
            // "action" is required; without it getString throws before any signal is sent.
            String eventname = dataNode.getString("action");
            if (dataNode != null) {
                // The whole object, action key included, is sent as the event payload.
                IQMobile.livelinkInstance.sendSignalForEvent(eventname, dataNode);

                result.setStatus(ExecutionStatus.SUCCESS);
            }
        }

        return result;
    }

}
