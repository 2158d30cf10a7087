/*
 * Starts the upload of the log file through PushService and reports success. The task data is read
 * but not used.
 */
package com.weltavia.InquestLogcatHandler;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.core.PushService;
import com.weltavia.service.tasks.BaseTask;
import com.weltavia.service.tasks.TaskParam;

public class UploadAppZoneLog extends BaseTask {
    @Override
    protected ExecutionResult executeCommand(TaskParam params) throws Exception {
        params.getData();
        ExecutionResult executionResult = new ExecutionResult();
        executionResult.setStatus(ExecutionStatus.FAIL);
        PushService.startUploadingLogFile(IQMobile.appMobile.getApplicationContext());
        // SUCCESS is set only if startUploadingLogFile returns; an exception leaves the task by
        // propagating instead.
        executionResult.setStatus(ExecutionStatus.SUCCESS);
        executionResult.setMessage("success");
        return executionResult;
    }
}
