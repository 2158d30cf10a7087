/*
 * Returns the bolt message data held by the app-wide livelink instance, or FAIL when that instance
 * is null.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iqmobile.IQMobile;

import org.json.JSONObject;

public class GetLiveLinkBoltData extends BaseTask {
    @Override
    protected ExecutionResult<JSONObject> executeCommand(final TaskParam taskParam) throws Exception {
        ExecutionResult<JSONObject> result = new ExecutionResult<JSONObject>();
        if(IQMobile.livelinkInstance != null) {
            // The request is not read; the data comes only from the static
            // IQMobile.livelinkInstance. The FAIL branch sets no message.
            result.setData(IQMobile.livelinkInstance.getBoltMessageData());
            result.setStatus(ExecutionStatus.SUCCESS);
        }else {
            result.setStatus(ExecutionStatus.FAIL);
        }
        return result;
    }
}
