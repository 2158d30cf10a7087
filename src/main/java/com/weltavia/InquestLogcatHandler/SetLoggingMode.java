/*
 * Handles a request to turn user file logging on or off, taken from the "logMode" field of the
 * first JSON object in the task data. "1" creates the log file and saves logging as on. Any other
 * value saves it as off and deletes the whole log directory. The result reports SUCCESS once this
 * is done.
 */
package com.weltavia.InquestLogcatHandler;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.service.Configuration;
import com.weltavia.service.tasks.BaseTask;
import com.weltavia.service.tasks.TaskParam;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetLoggingMode extends BaseTask {

    /**
     * Executes the task.
     */
    @Override
    protected ExecutionResult executeCommand(TaskParam params) throws Exception {
        JSONArray jsonArray = params.getData();
        ExecutionResult  executionResult = new ExecutionResult();
        // Returned unchanged as FAIL with "Unknown" when the data array or its first object is
        // null.
        executionResult.setStatus(ExecutionStatus.FAIL);
        executionResult.setMessage("Unknown");
        if (jsonArray != null) {
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            if (jsonObject != null) {
                boolean pLogmode = false;
                // getString throws if "logMode" is absent, and that exception propagates out of
                // the task.
                String logMode = jsonObject.getString("logMode");
                if (logMode.equals("1")) {
                    pLogmode = true;
                    // Creating the file turns the flag on; SaveLogModeZoneWise then saves that
                    // state for the user.
                    Log.createLoggerFile();
                }
                Log.SaveLogModeZoneWise(pLogmode);
                if (!pLogmode) {
                    File dir = new File(Configuration.getAppLogFileDirPath());
                    // Removing the log files means SetZoneLoggerModeOnOrOff will later find none
                    // and keep logging off.
                    Configuration.deleteDirectory(dir);
                }
                executionResult.setStatus(ExecutionStatus.SUCCESS);
                executionResult.setMessage("success");
            }
        }
        return executionResult;
    }


}
