/*
 * Sets the static IQUtils.notificationData field to null and reports success.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iqmobile.IQUtils;

/*
    Clear any notification data that might be present
 */
public class ClearNotificationData extends BaseTask {
    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {
        ExecutionResult result = new ExecutionResult<String>();
        // Status starts as SUCCESS because nothing here can fail except by throwing.
        result.setStatus(ExecutionStatus.SUCCESS);
        result.setMessage("Unknown");

        IQUtils.notificationData = null;

        return result;
    }
}
