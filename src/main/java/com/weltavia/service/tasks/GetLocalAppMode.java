/*
 * Reports whether the hosting IQMobile activity flagged local loading, as the string "true" or
 * "false".
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iqmobile.IQMobile;

public class GetLocalAppMode  extends BaseTask {
    @Override
    protected ExecutionResult<String> executeCommand(TaskParam taskParam) throws Exception {
        ExecutionResult<String> result = new ExecutionResult<String>();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        // The answer is a string, not a boolean. The casts below need the plugin's activity to be
        // an IQMobile, or they throw ClassCastException.
        String str = "false";
        // The flag is consumed: it is reset after being read once
        if (((IQMobile) taskParam.getPlugin().cordova.getActivity()).IsLoadLocalFromApp) {
            ((IQMobile) taskParam.getPlugin().cordova.getActivity()).IsLoadLocalFromApp = false;
            str = "true";
        }
        // After a "true" answer the flag is cleared, so an immediate second call gets "false".
        result.setData(str);
        result.setStatus(ExecutionStatus.SUCCESS);
        return result;
    }
}
