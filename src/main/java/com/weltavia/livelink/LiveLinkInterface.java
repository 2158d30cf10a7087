/*
 * Declares the operations the LiveLink module offers its host: handling a pushed notification,
 * starting, joining, updating and ending chat and real-time call sessions, sending signals and
 * events, and showing menus and alerts. Participants, group data and payloads travel as org.json
 * objects and arrays, so most methods declare JSONException and pass parse errors to their
 * callers.
 */
package com.weltavia.livelink;

import android.content.Context;

import com.weltavia.livelink.notifications.LiveLinkSessionInfo;
import com.weltavia.livelink.utils.LiveLinkCallBackHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface LiveLinkInterface {
    public void handleNotification(JSONObject data, Context context);

    public void startChatSession(JSONArray participants, JSONObject groupInfo, String zoneUrl, LiveLinkCallBackHandler callBack) throws JSONException;
    public void startRTCSession(JSONArray participants, JSONObject groupInfo, String zoneUrl, LiveLinkCallBackHandler callBack) throws JSONException;
    /**
     * This form starts a call from an existing session id and already filtered participants, with
     * app state and call status passed as plain ints.
     */
    public void startRTCSession(String sessionId, JSONArray filteredParticipants, int appState,
                                int callStatus, LiveLinkSessionInfo sessionInfo) throws JSONException;

    public void showSessionMessages(String sessionId, String createdByGroupId, JSONArray participantsInfo, JSONObject groupInfo, String zoneUrl, int liveLinkChatType, boolean clearNotification) throws JSONException;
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
