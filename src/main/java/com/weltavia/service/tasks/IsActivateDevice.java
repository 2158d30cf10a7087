/*
 * Reports whether the device is activated by checking the license file through the plugin's
 * Cordova activity. The result is SUCCESS only when IQUtils.checkLicenseFile returns true. A false
 * return or any exception gives FAIL with message "Unknown", and an exception is logged under the
 * tag "IsActivateDevice".
 */
package com.weltavia.service.tasks;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iqmobile.IQUtils;

public class IsActivateDevice extends BaseTask {

    @Override
    protected ExecutionResult<String> executeCommand(TaskParam param) throws Exception {
        ExecutionResult<String> execResult = new ExecutionResult<>();
        execResult.setStatus(ExecutionStatus.FAIL);
        execResult.setMessage("Unknown");

        try {
            boolean isInitialized = IQUtils.checkLicenseFile(param.getPlugin().cordova.getActivity());
            if (isInitialized) {
                execResult.setStatus(ExecutionStatus.SUCCESS);
            } else {
                execResult.setStatus(ExecutionStatus.FAIL);
            }
        } catch (Exception ex) {
            Log.e("IsActivateDevice", "Exception", ex);
            execResult.setStatus(ExecutionStatus.FAIL);
        }
        return execResult;
    }
}
