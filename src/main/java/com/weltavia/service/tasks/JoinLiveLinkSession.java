/*
 * Joins a live link call for the participants and optional unique id given in the first JSON
 * object of the task data. The session is started only when IQMobile.livelinkInstance exists. The
 * call passes the current app state, the join-call mode and session info holding the current zone
 * URL.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.livelink.LiveLinkConstants;
import com.weltavia.livelink.notifications.LiveLinkSessionInfo;
import com.weltavia.service.Configuration;

import org.json.JSONArray;
import org.json.JSONObject;

public class JoinLiveLinkSession extends BaseTask {
    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {
        JSONArray data = param.getData();
        ExecutionResult<JSONObject> execResult = new ExecutionResult<>();
        execResult.setStatus(ExecutionStatus.FAIL);
        execResult.setMessage("Unknown");

        if (data != null) {
            JSONObject request = data.getJSONObject(0);
            if (request != null) {
                // getJSONArray makes participants required; a missing key throws rather than
                // returning FAIL, and a missing uniqueId passes null as the session id.
                JSONArray participantsArr = request.getJSONArray("participants");
                String liveLinkId = request.has("uniqueId") ? request.getString("uniqueId") : null;
                if(participantsArr != null && participantsArr.length() > 0) {
                    if (IQMobile.livelinkInstance != null) {
                        LiveLinkSessionInfo info = new LiveLinkSessionInfo();
                        info.setZoneUrl(Configuration.getCurrentZoneUrl());
                        IQMobile.livelinkInstance.startRTCSession(liveLinkId, participantsArr, SetAppState.APP_STATE,LiveLinkConstants.JOIN_CALL, info);
                    }
                    // SUCCESS is set whenever participants is non-empty, including when no live
                    // link instance exists and no session is started.
                    execResult.setStatus(ExecutionStatus.SUCCESS);
                }
            }
        }
        return execResult;
    }
}
