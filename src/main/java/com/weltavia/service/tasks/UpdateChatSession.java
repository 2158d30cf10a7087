/*
 * Updates a live link session for the participants in the first request object. A "type" of 0
 * joins the RTC session. A "status" equal to Removed removes those participants from the chat
 * session. Any other request updates the chat session. The result is SUCCESS whenever the
 * participant list is non-empty, even if there is no live link instance.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.livelink.LiveLinkConstants;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateChatSession extends BaseTask {
    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {
        JSONArray data = param.getData();
        ExecutionResult result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        if (data != null) {
            JSONObject messageData = data.getJSONObject(0);
            if (messageData != null) {
                JSONArray participants = messageData.getJSONArray("participants");

                String uniqueId = messageData.has("uniqueId") ? messageData.getString("uniqueId") : null ;
                // The result is a boxed Integer, so a missing "type" stays null and is not
                // unboxed.
                Integer liveLinkTypes = messageData.has("type") ? messageData.getInt("type") : null ;

                if (participants != null && participants.length() > 0) {

                    if(IQMobile.livelinkInstance != null){

                        // A null type counts as not joining, and so leads to the remove or update
                        // path.
                        Boolean isJoining =  liveLinkTypes != null && liveLinkTypes == 0;
                        if(isJoining ){
                            IQMobile.livelinkInstance.joinRTCSession(uniqueId,participants);

                        } else {
                            //if the participant status is Removed then remove participant from chat session
                            if(messageData.has("status") && !messageData.isNull("status") && messageData.getInt("status") == LiveLinkConstants.UserStatus.Removed.getValue()){
                                IQMobile.livelinkInstance.removeParticipantFromChatSession(uniqueId,participants);
                            }else {
                                IQMobile.livelinkInstance.updateChatSession(uniqueId,participants);
                            }
                        }
                    }
                    // Reached even when livelinkInstance is null, so SUCCESS does not mean any
                    // session call was made.
                    result.setStatus(ExecutionStatus.SUCCESS);

                }
            }
        }
        return result;
    }
}
