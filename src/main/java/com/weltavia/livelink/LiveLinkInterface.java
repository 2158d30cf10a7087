package com.weltavia.livelink;

import android.content.Context;

import com.weltavia.livelink.notifications.LiveLinkSessionInfo;
import com.weltavia.livelink.utils.LiveLinkCallBackHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Operations for chat and RTC sessions, signalling between participants, and related UI prompts.
 */
public interface LiveLinkInterface {
    public void handleNotification(JSONObject data, Context context);

    public void startChatSession(JSONArray participants, JSONObject session, String msgContent, LiveLinkCallBackHandler callBack) throws JSONException;
    public void startRTCSession(JSONArray participants, JSONObject session, String msgContent, LiveLinkCallBackHandler callBack) throws JSONException;
    public void startRTCSession(String sessionId, JSONArray filteredParticipants, int callType,
                                int mediaType, LiveLinkSessionInfo sessionInfo) throws JSONException;

    public void showSessionMessages(String sessionId, String sessionName, JSONArray messages, JSONObject dsp, String eventType, int readStatus, boolean skipReadStatus) throws JSONException;
    public void endRTCSession();

    public void sendSignalForEvent(String event, JSONObject data);
    public void sendEventForCapturingScreen();
    public JSONObject getBoltMessageData() throws JSONException;
    public void toggleMenu();
    public void updateChatSession(String sessionID, JSONArray participants) throws JSONException;
    public void removeParticipantFromChatSession(String sessionID, JSONArray participants) throws JSONException;
    public void showAlertDialog(String title, String message, LiveLink.GenericCallBackListener buttontapcallback);
    public void joinRTCSession(String sessionId, JSONArray participantDetails) throws JSONException;
}
