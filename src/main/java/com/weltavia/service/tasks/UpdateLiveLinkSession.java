/*
 * Joins the RTC session named by "sessionId" with the users in "updatedUsersInfo", taken from the
 * first request object. The result is SUCCESS when a session id is present, even if there is no
 * live link instance.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iqmobile.IQMobile;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateLiveLinkSession extends BaseTask {
    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {
        JSONArray data = param.getData();
        ExecutionResult result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        if (data != null) {
            JSONObject actualData = data.getJSONObject(0);
            if (actualData != null) {
                // getJSONArray throws when the key is missing. An empty array passes the check
                // below, because its length is never tested.
                JSONArray updatedUsersInfo = actualData.getJSONArray("updatedUsersInfo");
                // A missing "sessionId" becomes null, which leaves the result at FAIL.
                String sessionId = actualData.has("sessionId") ? actualData.getString("sessionId") : null;
                if (updatedUsersInfo != null && sessionId != null) {
                    if (IQMobile.livelinkInstance != null) {
                        IQMobile.livelinkInstance.joinRTCSession(sessionId, updatedUsersInfo);
                    }
                    result.setStatus(ExecutionStatus.SUCCESS);
                }
            }
        }
        return result;
    }
}
