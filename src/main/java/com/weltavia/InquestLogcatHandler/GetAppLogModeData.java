/*
 * Reports whether user file logging is on, as a JSON object whose "logMode" is 1 when
 * Log.mIsUserLogcatAppender is set and 0 otherwise.
 */
package com.weltavia.InquestLogcatHandler;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.service.tasks.BaseTask;
import com.weltavia.service.tasks.TaskParam;

import org.json.JSONObject;

public class GetAppLogModeData extends BaseTask {

    /**
     * Executes the task.
     */
    @Override
    protected ExecutionResult executeCommand(TaskParam params) throws Exception {

        ExecutionResult<JSONObject> executionResult = new ExecutionResult<>();
        JSONObject jsonObject = new JSONObject();
        // Reads the flag in its current state in memory, without checking saved preferences or
        // whether any log file exists.
        jsonObject.put("logMode", Log.mIsUserLogcatAppender ? 1 : 0);
        executionResult.setData(jsonObject);
        executionResult.setStatus(ExecutionStatus.SUCCESS);
        return executionResult;
    }

}
