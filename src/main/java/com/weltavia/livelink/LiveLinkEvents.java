package com.weltavia.livelink;

import com.weltavia.livelink.utils.LiveLinkCallBackHandler;
import com.opentok.android.Stream;

import org.json.JSONObject;

/**
 * Events of a LiveLink call that the session, the RTC listener and the screens raise and the
 * host's handler ({@link LiveLink.LiveLinkEventHandler}) acts on.
 */
public interface LiveLinkEvents {

    void onConnected();

    void hideConnectionViewFragment();

    void showConnectionViewFragment();

    void setVedioAttendeesViewVisibile(boolean value);

    void disConnected();

    void disConnected(LiveLinkCallBackHandler callBack);

    void resetLiveLinkInstances();

    void sendMessageForAction(String actionId, JSONObject payload);

    void sendSignalForAction(LiveLinkConstants.SignalTypes type, LiveLinkConstants.ActionType action, JSONObject params);

    void onRemoteAudioLevelChanged(String participantId, double audioLevel);

    void onSignalReceived(LiveLinkConstants.SignalTypes type, JSONObject payload);

    void updateParticipantView(JSONObject response);

    void createArchiveRecording(String sessionId, boolean isRecording);

    void subscribeToParticipantViewOnCallConnected(JSONObject viewData, Stream stream);

    void showMenu();
}
