/*
 * Takes the first string of the task data as the session id and stores it in the static
 * IQUtils.SESSIONID, then reports SUCCESS.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iqmobile.IQUtils;

import org.json.JSONArray;

public class LoadServer extends BaseTask {

    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {
        JSONArray data = param.getData();
        ExecutionResult execResult = new ExecutionResult();
        execResult.setStatus(ExecutionStatus.FAIL);
        execResult.setMessage("Unknown");

        if (data != null) {
            // The data must hold four string entries, since getString throws for any missing index
            // up to 3; this guard checks only that the first one exists and is not JSON null.
            if (data != null && data.length() > 0 && !data.isNull(0)) {
                String sessionID = data.getString(0);
                String inquestSessionID = data.getString(1);
                String inquestCookieOptions = data.getString(2);
                String inqCRFSToken = data.getString(3);
                IQUtils.SESSIONID = sessionID;
                execResult.setStatus(ExecutionStatus.SUCCESS);
            }
        }
        return execResult;
    }

}
