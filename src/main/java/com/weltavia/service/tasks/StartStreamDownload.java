/*
 * Starts the stream download through the default sync service, using the application context, when
 * the first request object has "startDownload" set to true.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.service.SyncService;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartStreamDownload extends BaseTask {
    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {
        JSONArray messageItems = param.getData();
        ExecutionResult result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        if (messageItems != null) {
            JSONObject messageData = messageItems.getJSONObject(0);
            // getBoolean throws when "startDownload" is missing or is not a boolean. A value of
            // false leaves the result at FAIL.
            if (messageData != null && messageData.getBoolean("startDownload")){
                new SyncService.DefaultSyncService().startStreamDownload(IQMobile.appMobile.getApplicationContext());
                result.setStatus(ExecutionStatus.SUCCESS);
            }

        }
        return result;
    }
}
