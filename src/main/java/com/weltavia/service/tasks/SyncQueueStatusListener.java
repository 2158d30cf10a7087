/*
 * Records whether the sync-status listener is on by storing a timestamp. The current UTC time is
 * stored when "listenSyncStatus" is true, and 0 when it is false or missing.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.Configuration;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncQueueStatusListener extends BaseTask {
    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {
        JSONArray data = param.getData();
        ExecutionResult result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        if (data != null) {
            JSONObject jsonObject = data.getJSONObject(0);
            if (jsonObject != null) {
               // optBoolean returns false for a missing key, so a request without the flag turns
               // listening off.
               if(jsonObject.optBoolean("listenSyncStatus")){
                   Configuration.setNotifySyncStatus(IQUtils.getCurrentUTCLong());
               }else {
                   Configuration.setNotifySyncStatus(0L);
               }
                result.setStatus(ExecutionStatus.SUCCESS);
            }
        }
        return result;
    }
}
