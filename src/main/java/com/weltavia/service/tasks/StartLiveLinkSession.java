/*
 * Starts a chat or real-time session through IQMobile.livelinkInstance for the participants in the
 * first request object. A "type" of 1 starts a chat, and any other value starts an RTC session.
 * Group details are taken from the first participant. The result is FAIL unless the handler's
 * onSuccess has already run when executeCommand returns.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iqmobile.IQLiveLinkMessageHandler;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.livelink.utils.LiveLinkCallBackHandler;
import com.weltavia.service.Configuration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartLiveLinkSession extends BaseTask {
    /**
     * Returns FAIL when there are no participants or no live link instance. Otherwise the status
     * depends on when the callback handler runs relative to the return.
     */
    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {
        JSONArray data = param.getData();
        ExecutionResult result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        if (data != null) {
            JSONObject messageData = data.getJSONObject(0);
            if (messageData != null) {
                // Both "participants" and "type" are required: getJSONArray and getInt throw when
                // the key is missing.
                JSONArray participants = messageData.getJSONArray("participants");
                int livelinkMessageEventType = messageData.getInt("type");
                if (participants != null && participants.length() > 0) {
                    if(IQMobile.livelinkInstance != null) {
                            // May be null when the first participant has no groupId. It is passed
                            // to the start call as it is.
                            JSONObject groupInfo = createGroupInfoObject(participants);
                        IQLiveLinkMessageHandler messageHandler = new IQLiveLinkMessageHandler();
                        // The handler writes into the same result object that is returned, so its
                        // outcome is visible only if it runs before the return.
                        LiveLinkCallBackHandler callBackHandler = new LiveLinkCallBackHandler() {
                                @Override
                                public void onSuccess(JSONObject data) {
                                    result.setData(true);
                                    result.setStatus(ExecutionStatus.SUCCESS);
                                }

                                @Override
                                public void onFailed(String error) {
                                    result.setData(false);
                                    result.setStatus(ExecutionStatus.FAIL);
                                    // A failed start also sends the "LiveLinkSessionTerminated"
                                    // action through a new message handler, with null data.
                                    messageHandler.handleAction("LiveLinkSessionTerminated",null);
                                }
                            };
                            if (livelinkMessageEventType == 1) {
                                IQMobile.livelinkInstance.startChatSession(participants, groupInfo, Configuration.getCurrentZoneUrl(),callBackHandler);
                            } else {
                                IQMobile.livelinkInstance.startRTCSession(participants, groupInfo, Configuration.getCurrentZoneUrl(),callBackHandler);
                            }

                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns null unless participant 0 has a non-null "groupId". When it does, groupId,
     * displayName (as groupName) and groupCreatedBy are copied, and getString throws if either of
     * the last two is missing.
     */
    private JSONObject  createGroupInfoObject(JSONArray participants ) throws JSONException {
        JSONObject participent=participants.getJSONObject(0);
        JSONObject groupInfo =null;
        if(!(participent.has("groupId") && !participent.isNull("groupId"))){
            return groupInfo;
        }
        groupInfo = new JSONObject();
        groupInfo.put("groupId", participent.getString("groupId"));
        groupInfo.put("groupName", participent.getString("displayName"));
        groupInfo.put("groupCreatedBy", participent.getString("groupCreatedBy"));
        return groupInfo;
    }
}
