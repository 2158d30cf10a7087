/*
 * Drives live calls and text chats for a host activity. setUp stores the host's views, activity
 * context and message handler, and every later method casts that context to AppCompatActivity. A
 * call runs through startRTCSession, then setUpRTCSession, which builds a fresh call cache, event
 * handler and RTC listeners, then a server session fetch, then the RTC connect. After that the
 * inner LiveLinkEventHandler turns connection, signal and stream events into updates of the menu,
 * progress and chat presenters. Chats use a separate cache and a ChatViewPresenter that
 * chatViewRunnable builds on the UI thread. Shared state lives in the singleton's fields and in
 * static flags such as IsConnected and mCallStatus, which endRTCSession resets before it tells the
 * host the session ended.
 */
package com.weltavia.livelink;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.weltavia.livelink.data.LiveLinkDataSource;
import com.weltavia.livelink.data.local.LiveLinkCachedDataSource;
import com.weltavia.livelink.data.model.RTCParticipantInfo;
import com.weltavia.livelink.notifications.LiveChatSessionInfo;
import com.weltavia.livelink.notifications.LiveLinkNotificationManager;
import com.weltavia.livelink.notifications.LiveLinkSessionInfo;
import com.weltavia.livelink.services.livelinkservice.LiveLinkServiceCoordinator;
import com.weltavia.livelink.services.rtcservice.IQOTService;
import com.weltavia.livelink.services.rtcservice.IQRTCListener;
import com.weltavia.livelink.services.rtcservice.IQScreenCaptureService;
import com.weltavia.livelink.ui.connectionprogress.ConnectionProgressFragment;
import com.weltavia.livelink.ui.connectionprogress.ConnectionProgressPresenter;
import com.weltavia.livelink.ui.menu.chatView.ChatConfig;
import com.weltavia.livelink.ui.menu.chatView.ChatViewFragment;
import com.weltavia.livelink.ui.menu.chatView.ChatViewPresenter;
import com.weltavia.livelink.ui.menu.livelinkmenu.LiveLinkBottomMenuFragment;
import com.weltavia.livelink.ui.menu.livelinkmenu.LiveLinkMenuFragment;
import com.weltavia.livelink.ui.menu.livelinkmenu.LiveLinkMenuPresenter;
import com.weltavia.livelink.ui.menu.livelinkmenu.LiveLinkRightMenuFragment;
import com.weltavia.livelink.utils.LiveLinkCallBackHandler;
import com.weltavia.livelink.utils.Utils;
import com.opentok.android.Stream;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton reached through getInstance. It serves the host through LiveLinkInterface and receives
 * foreground changes through HostAppStateListener.
 */
public class LiveLink implements LiveLinkInterface , HostAppStateListener {
    /**
     * Mirrors the last value the host pushed through onAppForegrounded.
     */
    public boolean isAppForeGrounded = false;
    /**
     * Chat type forwarded into the chat fragment arguments and ChatConfig. startChatSession sets
     * it to 1, and showSessionMessages takes it from its caller.
     */
    public int mLiveLinkChatType;
    /**
     * Callback handed to LiveLinkEventHandler.disConnected(callBack). resetLiveLinkInstances fires
     * its onSuccess once and then clears it, which is how disconnectOngoingSession resumes with
     * the new call.
     */
    private LiveLinkCallBackHandler mLiveLinkCallBackHandler;
    /**
     * Call-side cache of participants and RTC config. Each setUpRTCSession replaces it and
     * endRTCSession sets it to null, so call code that runs after a session ends sees null here.
     */
    public LiveLinkDataSource mCachedDataSource;
    /**
     * Chat-side cache, kept apart from the call cache so that chat participants and call
     * participants never mix. Each chat setup replaces it.
     */
    private LiveLinkCachedDataSource mCachedDataSourceChat;
    /**
     * CALL or MESSAGE type value, set by whichever setup method ran last. It is passed to the chat
     * fragment and ChatConfig.
     */
    public int mLiveLinkSessionType;
    /**
     * Context of the host's main view, stored by setUp. UI methods cast it to AppCompatActivity,
     * so setUp must run first, with views that live in such an activity.
     */
    public static Context liveLinkCtx;
    private static String TAG = LiveLink.class.getSimpleName();
    private IQOTService mIQOTService;
    private LiveLinkMenuPresenter mLiveLinkMenuPresenter;
    /**
     * Host views stored by setUp. The id of mLiveLinkView is the container into which showMenu
     * adds the tablet right-hand menu.
     */
    private static FrameLayout mMainAppView;
    private static FrameLayout mLiveLinkView;
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static LiveLink liveLinkInstance;
    private LiveLinkServiceCoordinator mLiveLinkService;
    /**
     * Host-side sink that receives named actions such as LiveLinkSessionStarted and
     * LiveLinkSessionTerminated.
     */
    private LiveLinkMessageHandler mMessageHandler;
    /**
     * Set true by onConnected and false by endRTCSession. Both startRTCSession overloads check it
     * so that an ongoing call is torn down before a new one starts.
     */
    public static boolean IsConnected = false;
    private RTCParticipantInfo mParticipantInfo;
    private IQRTCListener.SessionListener mRTCSessionListener;
    private IQRTCListener.SignalListener mRTCSignalListener;
    /**
     * Ordinal of LiveLinkConstants.AppState. It is APP_ZONE by default and after
     * onHomeScreenLoaded, and the sessionId start path overwrites it with the caller's value. It
     * decides whether a connect hides the progress sheet and shows the menu, or only lists
     * participants.
     */
    private int hostingAppState = LiveLinkConstants.AppState.APP_ZONE.ordinal();
    /**
     * INITIATED_CALL, ACCEPT_CALL or JOIN_CALL for the current call. It chooses the default video
     * flag in setUpRTCSession and decides which participants are subscribed automatically once
     * streams arrive.
     */
    public static int mCallStatus;
    /**
     * Written by showChatMessage before its async request and read inside that request's callback.
     * A second call made before the first one returns overwrites it.
     */
    boolean isVedioChatSessionVisible;
    boolean isVedioViewShowed;
    private ChatViewPresenter mChatViewPresenter;
    private ConnectionProgressPresenter mConnectionProgressPresenter;
    private LiveLinkEventHandler mLiveLinkEventHandler;
    private boolean mEnableVedioIconOnCallInitiated;
    /**
     * True for a chat started by startChatSession and false for one reopened by
     * showSessionMessages. It is forwarded as isNewSession and mIsNewSesion.
     */
    public boolean mIsNewChatSeeion;
    /**
     * Server id of the standalone chat: the uniqueId from startChatSession, or the sessionId given
     * to showSessionMessages.
     */
    private String mSessionIdForChat;
    public boolean mIsSessionLive;
    private String mZoneUrl;
    /**
     * Text of the last add or remove notice. inviteUsersToChatSession sets it inside a server
     * callback, removeParticipantFromChatSession sets it before one, and both callbacks read this
     * field rather than a local copy.
     */
    private String message;
    /**
     * Both maps are wrapped with Collections.synchronizedMap, so single get and put calls are
     * synchronized, but iterating over a map still needs a lock on the map itself.
     */
    public static Map<String, LiveLinkSessionInfo> CallInvites = Collections.synchronizedMap(new HashMap<String, LiveLinkSessionInfo>());
    public static Map<String, LiveChatSessionInfo> Chat = Collections.synchronizedMap(new HashMap<String, LiveChatSessionInfo>());

    /**
     * Private, so the only instance is the one getInstance creates.
     */
    private LiveLink() {
    }


    /**
     * The start methods check only index 0 (record audio) and index 1 (camera). A missing grant
     * only shows a message, and the start continues anyway.
     */
    private final String [] permissions = new String[]{Manifest.permission.RECORD_AUDIO,Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Routes an activity result to the chat view inside a call menu when one exists; otherwise it
     * goes to the standalone chat view. With neither present the result is dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(mLiveLinkMenuPresenter != null && mLiveLinkMenuPresenter.mChatViewPresenter != null) {
            mLiveLinkMenuPresenter.mChatViewPresenter.mChatView.onActivityResult(requestCode,resultCode,data);
        } else if(mChatViewPresenter != null) {
            mChatViewPresenter.mChatView.onActivityResult(requestCode,resultCode,data);
        }
    }
    /**
     * Writes into static Configuration, so the image applies to every later session until it is
     * set again.
     */
    public void setUserProfileImage(String userImage){
        Configuration.userProfileImage = userImage;
    }
    /**
     * Lazy creation with no locking, so the first call is expected from one thread, typically the
     * UI thread.
     */
    public static LiveLink getInstance() {
        if (liveLinkInstance == null)
            liveLinkInstance = new LiveLink();
        return liveLinkInstance;
    }

    /**
     * Must be called before anything else: the context taken from mainAppView becomes liveLinkCtx,
     * which the permission checks, dialogs and fragment transactions all need.
     */
    public void setUp(FrameLayout mainAppView, FrameLayout liveLinkView, LiveLinkMessageHandler messageHandler) {
        mMainAppView = mainAppView;
        mLiveLinkView = liveLinkView;
        liveLinkCtx = mainAppView.getContext();
        mMessageHandler = messageHandler;
    }


    /**
     * Builds the per-call objects in a fixed order: zone config, RTC service, coordinator, a fresh
     * cache, the event handler, and listeners bound to both the handler and the cache. A call made
     * after endRTCSession therefore starts with empty state.
     */
    private void setUpRTCSession(LiveLinkSessionInfo sessionInfo, JSONObject groupInfo) {
        mLiveLinkSessionType = LiveLinkSessionInfo.Types.CALL.getValue();
        Configuration.initializeLiveLinkForZone(liveLinkCtx, sessionInfo.getZoneUrl());
        mIQOTService = IQOTService.getInstance(this);
        mLiveLinkService = LiveLinkServiceCoordinator.getInstance();
        mCachedDataSource = new LiveLinkCachedDataSource();
        // Group info precedence: the string carried by sessionInfo wins; otherwise the passed
        // JSONObject is serialized. If both are null, no group is set.
        if (sessionInfo.getGroupInfo() != null) {
            mCachedDataSource.setGroupInfo(sessionInfo.getGroupInfo());
        } else if (groupInfo != null) {
            mCachedDataSource.setGroupInfo(groupInfo.toString());
        }
        // The creator comes from the invite's initiator. The group overload of startRTCSession
        // overwrites it with the logged-in user, because its blank session info has no initiator.
        mCachedDataSource.setSessionCreaterInfo(sessionInfo.getInitiatorId());
        mLiveLinkService.setDataSource(mCachedDataSource);
        mLiveLinkEventHandler = new LiveLinkEventHandler();
        // Both listeners are inner instances of one IQRTCListener, so they share this event
        // handler and this cache.
        IQRTCListener listeners = new IQRTCListener(mLiveLinkEventHandler, mCachedDataSource);
        mRTCSessionListener = listeners.new SessionListener();
        mRTCSignalListener = listeners.new SignalListener();
        mIQOTService.setLiveLinkListeners(mRTCSessionListener, mRTCSignalListener);
        // An accepted call keeps the caller's video choice, and an initiated call uses video
        // whenever the device has a camera. Any other status, such as JOIN_CALL, leaves
        // isVideoCall at false and does not call setIsVideoCall.
        switch (mCallStatus) {
            case LiveLinkConstants.ACCEPT_CALL:
                mLiveLinkEventHandler.isVideoCall = sessionInfo.isVideoCall();
                mIQOTService.setIsVideoCall(sessionInfo.isVideoCall());
                break;
            case LiveLinkConstants.INITIATED_CALL:
                mLiveLinkEventHandler.isVideoCall = isDeviceHasCamera();
                mIQOTService.setIsVideoCall(isDeviceHasCamera());
                break;
        }
    }

    public FrameLayout getMainAppView() {
        return mMainAppView;
    }


    /**
     * Leaves the current call, then restarts with the new request. The LEFT notice goes out first
     * while the call cache and handler still exist, and disConnected then ends the session and
     * keeps the callback. When that callback fires, a non-null sessionId restarts through the join
     * or accept overload and a null one through the group overload; IsConnected is false by then,
     * so the restart does not disconnect again.
     */
    private void disconnectOngoingSession(String sessionId, JSONArray participantsInfo, JSONObject groupInfo, String zoneUrl, int appState, int callStatus, LiveLinkSessionInfo sessionInfo, LiveLinkCallBackHandler callBack) {
        mLiveLinkEventHandler.sendEventSignal(liveLinkCtx.getResources().getString(R.string.left_msg), LiveLinkConstants.ChatTypes.NOTIFICATION.getValue(), LiveLinkConstants.NotificationType.LEFT.getValue(), participantsInfo);
        mLiveLinkEventHandler.disConnected(new LiveLinkCallBackHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (sessionId != null) {
                        startRTCSession(sessionId, participantsInfo, appState, callStatus, sessionInfo);
                    } else {
                        startRTCSession(participantsInfo, groupInfo, zoneUrl, callBack);
                    }

                } catch (JSONException e) {
                    // A restart that fails to parse, or a disconnect that reports failure, ends
                    // the session again so that no half-built call is left behind.
                    endRTCSession();
                }
            }

            @Override
            public void onFailed(String errorString) {
                endRTCSession();
            }
        });
    }

    /**
     * Starts a call that the local user initiates with the given participants. callBack must not
     * be null, because it is called on both success and failure.
     */
    public void startRTCSession(JSONArray participantsInfo, JSONObject groupInfo, String zoneUrl, LiveLinkCallBackHandler callBack) throws JSONException {
        if(!(ContextCompat.checkSelfPermission(liveLinkCtx,
                permissions[1]) == PackageManager.PERMISSION_GRANTED&&
                ContextCompat.checkSelfPermission(liveLinkCtx,
                        permissions[0]) == PackageManager.PERMISSION_GRANTED)){
            Utils.showNeedPermissionMessage(liveLinkCtx);
        }
        // Set before the IsConnected check, so the restart that follows a disconnect also runs as
        // an initiated call.
        mCallStatus = LiveLinkConstants.INITIATED_CALL;
        if (IsConnected) {
            // The 2 and the 1 are not read on this path: with a null sessionId, the restart calls
            // this same overload again with the same participants, group and zone.
            disconnectOngoingSession(null, participantsInfo, groupInfo, zoneUrl, 2, 1, null, callBack);

        } else {
            // A blank session info that carries only the zone URL, so setUpRTCSession takes the
            // group from groupInfo.
            LiveLinkSessionInfo sessionInfo = new LiveLinkSessionInfo();
            sessionInfo.setZoneUrl(zoneUrl);
            setUpRTCSession(sessionInfo, groupInfo);
            mCachedDataSource.addParticipants(participantsInfo);
            // Overrides the creator that setUpRTCSession copied from the blank session info,
            // making the local user the session creator.
            mCachedDataSource.setSessionCreaterInfo(Configuration.getLoggedInUserInfo().getUniqueId());
            mLiveLinkService.setIsVideoCall(isDeviceHasCamera());
            // The flag passed to the progress fragment depends on the server version: 18.6 or
            // newer passes false, and for example 18.5 passes true.
            if (Utils.GetServerVersionAsDouble() >= 18.6) {
                showLiveLinkConnectionProgress(false);
            } else {
                showLiveLinkConnectionProgress(true);
            }
            // On success the steps run in order: mark self as joined, invite the others, store a
            // START notice, fill the progress list, connect RTC, and only then report success to
            // the caller.
            mLiveLinkService.getRTCSessionInfo(Configuration.getActiveZoneInfo().getApiKey(), participantsInfo, new LiveLinkCallBackHandler() {
                @Override
                public void onSuccess(JSONObject otInfo) {
                    mLiveLinkService.updateParticipantStatus(LiveLinkConstants.UserStatus.Joined.getValue());
                    mLiveLinkService.inviteUsersToSession(participantsInfo,LiveLinkSessionInfo.Types.CALL.getValue());
                    // createEventObject adds sessionType 0 to START notices.
                    JSONObject eventObject = createEventObject(liveLinkCtx.getResources().getString(R.string.start_msg), LiveLinkConstants.ChatTypes.NOTIFICATION.getValue(), LiveLinkConstants.NotificationType.START.getValue());
                    mLiveLinkService.createChatMessage(eventObject, mCachedDataSource.getRTCConfig().getSessionId(), LiveLinkConstants.ChatTypes.NOTIFICATION.getValue(), null);
                    mConnectionProgressPresenter.loadParticipants(mCachedDataSource.getParticipants());
                    mIQOTService.connectRTCSession(mCachedDataSource.getRTCConfig());
                    callBack.onSuccess(null);
                }

                @Override
                public void onFailed(String error) {
                    // The presenter may still be null, because showLiveLinkConnectionProgress
                    // creates it in a posted runnable that may not have run yet.
                    if (mConnectionProgressPresenter != null) {
                        mConnectionProgressPresenter.hideSheet();
                    }
                    callBack.onFailed(null);
                }
            });
        }
    }


    /**
     * Joins or accepts an existing session identified by sessionId. appState and callStatus are
     * stored only when no call is active; otherwise they are passed through the disconnect and
     * restart.
     */
    public void startRTCSession(String sessionId, JSONArray participantsInfo, int appState, int callStatus, LiveLinkSessionInfo sessionInfo) throws JSONException {
        if(!(ContextCompat.checkSelfPermission(liveLinkCtx,
                permissions[1]) == PackageManager.PERMISSION_GRANTED&&
                ContextCompat.checkSelfPermission(liveLinkCtx,
                        permissions[0]) == PackageManager.PERMISSION_GRANTED)){
            Utils.showNeedPermissionMessage(liveLinkCtx);
        }
        // Closes a standalone text chat before the call UI appears. A chat that lives inside a
        // call menu is left untouched.
        hideAndCloseChatView();
        if (IsConnected) {
            disconnectOngoingSession(sessionId, participantsInfo, null, null, appState, callStatus, sessionInfo, null);
        } else {
            hostingAppState = appState;
            mCallStatus = callStatus;
            setUpRTCSession(sessionInfo, null);
            mCachedDataSource.addParticipants(participantsInfo);
            if (Utils.GetServerVersionAsDouble() >= 18.6) {
                showLiveLinkConnectionProgress(false);
            } else {
                showLiveLinkConnectionProgress(true);
            }
            // On success this marks self as joined, sends a JOIN notice to the listed
            // participants, fills the progress list and connects RTC. No completion is reported to
            // the caller on either outcome.
            mLiveLinkService.getRTCSessionInfo(sessionId, Configuration.getActiveZoneInfo().getApiKey(), new LiveLinkCallBackHandler() {
                @Override
                public void onSuccess(JSONObject otInfo) {
                    mLiveLinkService.updateParticipantStatus(LiveLinkConstants.UserStatus.Joined.getValue());
                    mLiveLinkEventHandler.sendEventSignal(liveLinkCtx.getResources().getString(R.string.join_msg), LiveLinkConstants.ChatTypes.NOTIFICATION.getValue(), LiveLinkConstants.NotificationType.JOIN.getValue(), participantsInfo);
                    mConnectionProgressPresenter.loadParticipants(mCachedDataSource.getParticipants());
                    mIQOTService.connectRTCSession(mCachedDataSource.getRTCConfig());
                }

                @Override
                public void onFailed(String error) {
                    Log.d("", "");
                    if (mConnectionProgressPresenter != null) {
                        mConnectionProgressPresenter.hideSheet();
                    }
                }
            });
        }
    }

    /**
     * Adds participants to the running call. They are cached first, so the list loaded at the end
     * already shows them before the server confirms.
     */
    public void joinRTCSession(String sessionId, JSONArray participantsInfo) throws JSONException {
        mCachedDataSource.addParticipants(participantsInfo);
        mLiveLinkService.updateNewUserToSession("Acme Prof Services Call", participantsInfo, sessionId, new LiveLinkCallBackHandler() {
            @Override
            public void onSuccess(JSONObject otInfo) {
                // The server update must succeed before the invites go out and the ADD notice is
                // broadcast. On failure nothing is sent, but the cached participants remain.
                mLiveLinkService.inviteUsersToSession(participantsInfo,LiveLinkSessionInfo.Types.CALL.getValue());
                // Names come from getNewlyAddedUserName. For example, display names Ann and Bo
                // give the added string, then " Ann,Bo ", then added_msg.
                String msg = liveLinkCtx.getResources().getString(R.string.added) + " " + getNewlyAddedUserName(participantsInfo) + " " + liveLinkCtx.getResources().getString(R.string.added_msg);
                mLiveLinkEventHandler.sendEventSignal(msg, LiveLinkConstants.ChatTypes.NOTIFICATION.getValue(), LiveLinkConstants.NotificationType.ADD.getValue(), participantsInfo);
                mLiveLinkMenuPresenter.toggleMenu(true);
            }

            @Override
            public void onFailed(String error) {

            }
        });
        // the page's call comes on a worker thread; the participants list is a view
        ((AppCompatActivity) liveLinkCtx).runOnUiThread(() -> mConnectionProgressPresenter.loadParticipants(mCachedDataSource.getParticipants()));
    }

    /**
     * Returns an empty object when no zone is active or no call cache exists. Otherwise it returns
     * the zone id and URLs under zoneData, together with the call cache's bolt data.
     */
    public JSONObject getBoltMessageData() throws JSONException {
        JSONObject boltData = new JSONObject();
        if(Configuration.getActiveZoneInfo() == null || mCachedDataSource == null){
            return boltData;
        }
        JSONObject zoneData = new JSONObject();
        zoneData.put("zoneId", Configuration.getActiveZoneInfo().getId());
        // Zone URL without scheme and slashes
        zoneData.put("siteUrl", Configuration.getActiveZoneInfo().getUrl().replaceFirst("(^https?://)", "").replace("/",""));
        zoneData.put("zoneUrl", Configuration.getActiveZoneInfo().getUrl());
        boltData.put("zoneData", zoneData);
        boltData.put("boltData", mCachedDataSource.getBoltData());
        return boltData;
    }


    /**
     * Asks the host for the user's rights, then starts screen capture through the followed-view
     * presenter. It does nothing when no call menu or followed-view presenter exists.
     */
    public void sendEventForCapturingScreen(){
        if(mLiveLinkMenuPresenter != null && mLiveLinkMenuPresenter.mFollowedViewPlayerPresenter != null){
            mMessageHandler.handleActionWithCallBack(new GenericCallBackListener() {
                @Override
                public void onSuccess(String success) {
                    Log.d("test", success);
                    // Access is reset to false before parsing, so sketching is granted only when
                    // the reply explicitly grants it.
                    mLiveLinkMenuPresenter.mFollowedViewPlayerPresenter.fHasAccessToSketch = false;
                    try {
                        JSONObject jsonObject = new JSONObject(success);
                        // Either flag equal to 1 grants sketching. getInt throws when a key is
                        // missing, which falls through to the catch.
                        if(jsonObject.getInt("canEdit") == 1 || jsonObject.getInt("canManager") == 1){
                            mLiveLinkMenuPresenter.mFollowedViewPlayerPresenter.fHasAccessToSketch = true;
                        }
                        mLiveLinkMenuPresenter.mFollowedViewPlayerPresenter.StartScreenCapturingTask();
                    } catch (JSONException e) {
                        // Capture still starts when the reply cannot be parsed; the exception is
                        // then rethrown unchecked out of onSuccess.
                        mLiveLinkMenuPresenter.mFollowedViewPlayerPresenter.StartScreenCapturingTask();
                        throw new RuntimeException(e);
                    }
                }

                @Override
                public void onFailed(String error) {

                }
            });
        }

    }

    /**
     * Builds a notice payload. For example, NOTIFICATION with START gives
     * {"text":msg,"notificationType":START,"sessionType":0}, while a non-notification type gives
     * only text.
     */
    public JSONObject createEventObject(String msg, int type, int notificationType) {
        JSONObject eventMsg = new JSONObject();
        try {
            eventMsg.put("text", msg);
            if (type == LiveLinkConstants.ChatTypes.NOTIFICATION.getValue()) {
                eventMsg.put("notificationType", notificationType);
            }
            // Checked on notificationType alone, so a START value adds sessionType even when type
            // is not NOTIFICATION.
            if(notificationType == LiveLinkConstants.NotificationType.START.getValue()){
                eventMsg.put("sessionType",0);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return eventMsg;
    }

    /**
     * Joins display names with commas; for example, Ann and Bo give "Ann,Bo". An empty array makes
     * deleteCharAt throw, and the catch then returns an empty string. A missing displayName also
     * throws and returns an empty string.
     */
    private String getNewlyAddedUserName(JSONArray jsonArray) {
        String actualValue = "";
        try {
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < jsonArray.length(); i++) {
                String displayName = jsonArray.getJSONObject(i).get("displayName").toString();
                stringBuffer.append(displayName);
                stringBuffer.append(",");
            }
            stringBuffer.deleteCharAt(stringBuffer.length() - 1).toString();
            actualValue = stringBuffer.toString();
        } catch (Exception e) {
        }
        return actualValue;
    }


    /**
     * When a call is active, this resets the app state to APP_ZONE, tells the host the session
     * started and posts the menu. The progress sheet is hidden whether or not a call is active.
     */
    public void onHomeScreenLoaded() {
        if (IsConnected) {
            hostingAppState = LiveLinkConstants.AppState.APP_ZONE.ordinal();
            mMessageHandler.handleAction("LiveLinkSessionStarted", null);
            ((AppCompatActivity) liveLinkCtx).runOnUiThread(allActionsMenuRunnable);
        }
        if (mConnectionProgressPresenter != null) {
            mConnectionProgressPresenter.hideSheet();
        }
    }

    /**
     * Tears a call down in order. It first clears flags and removes the progress, right-menu, chat
     * and menu views, then releases the RTC service and the call cache, and tells the host only at
     * the end. mIQOTService must exist, so setUpRTCSession must have run at least once.
     */
    public void endRTCSession() {
        if(mLiveLinkMenuPresenter != null && mLiveLinkMenuPresenter.mFollowedViewPlayerPresenter != null){
            mLiveLinkMenuPresenter.mFollowedViewPlayerPresenter.fHasAccessToSketch = false;
        }
        IsConnected = false;
        if (mConnectionProgressPresenter != null) {
            mConnectionProgressPresenter.hideSheet();
        }
        // The progress dialog lives in the platform fragment manager, while the right menu lives
        // in the support manager, so each is looked up and removed separately.
        Fragment connectionProgress = ((AppCompatActivity) liveLinkCtx).getFragmentManager().findFragmentByTag(ConnectionProgressFragment.getTAG());
        if(connectionProgress !=null){
            ((AppCompatActivity) liveLinkCtx).getFragmentManager().beginTransaction().remove(connectionProgress).commit();
        }
        FragmentManager fragmentManager = ((AppCompatActivity) liveLinkCtx).getSupportFragmentManager();
        if(fragmentManager != null){
            androidx.fragment.app.Fragment rightMenu = fragmentManager.findFragmentByTag(LiveLinkRightMenuFragment.TAG);
            if(rightMenu != null){
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                        .remove(rightMenu).commit();
            }
        }
        // The call's chat sheet is closed only while its fragment is still attached.
        if(mLiveLinkMenuPresenter != null && mLiveLinkMenuPresenter.mChatViewPresenter != null){
            if(getChatViewFragment() != null){
                mLiveLinkMenuPresenter.mChatViewPresenter.hideSheet();
                mLiveLinkMenuPresenter.mChatViewPresenter.closeFollowedChatView();
            }
        }
        if(mLiveLinkMenuPresenter != null)
        {
            mLiveLinkMenuPresenter.hideSheet();
            mLiveLinkMenuPresenter.closeFollowedVideoView();
        }
        mParticipantInfo = null;
        mIQOTService.cleanUp();
        mEnableVedioIconOnCallInitiated = false;
        // Nulling the cache and handler makes later call-only events find no state; a restart
        // through setUpRTCSession builds new ones.
        mCachedDataSource = null;
        mLiveLinkEventHandler = null;
        mMessageHandler.handleAction("LiveLinkSessionTerminated", null);

    }

    /**
     * Relays a host action. While the local screen video is published, each followed participant
     * triggers one BOLT signal, activity and chat message, so two followed participants send
     * everything twice. The name then selects any extra handling.
     */
    public void sendSignalForEvent(String name, JSONObject actionData) {
        if(mCachedDataSource != null) {
            for (RTCParticipantInfo participantInfo : mCachedDataSource.getParticipants()) {
                if (participantInfo.isFollowed() && mIQOTService.isLocalMediaEnabled(LiveLinkConstants.MediaType.VIDEO, LiveLinkConstants.StreamType.SCREEN)) {
                    mRTCSignalListener.sendSignal(mIQOTService, LiveLinkConstants.SignalTypes.BOLT, null, actionData);
                    mLiveLinkService.createActivity(actionData, null);
                    mLiveLinkService.createChatMessage(actionData, mCachedDataSource.getRTCConfig().getSessionId(), LiveLinkConstants.ChatTypes.BOLT.getValue(), null);
                }
            }
        }
        if(name.equalsIgnoreCase("screenCapture")){
            JSONObject capturedScreenData = new JSONObject();
            try {
                // Screen-capture details are nested two levels deep, under data and then data. A
                // missing level throws and is only printed.
                capturedScreenData = actionData.getJSONObject("data").getJSONObject("data");
                mRTCSignalListener.sendSignal(mIQOTService, LiveLinkConstants.SignalTypes.SCREEN_CAPTURE, LiveLinkConstants.ActionType.UNFOLLOW_SUBSCRIBER, capturedScreenData);
                mLiveLinkService.createChatMessage(capturedScreenData,mCachedDataSource.getRTCConfig().getSessionId(),LiveLinkConstants.ChatTypes.SCREENCAPTURE.getValue(),null);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // Accepts both a wrapped payload and a bare one, and stores the chat session id in shared
        // constants. A payload without sessionId stores an empty id.
        if ("chatViewOpen".equalsIgnoreCase(name)) {
            try {
                if (actionData.has("data")) {
                    actionData = actionData.getJSONObject("data");
                }
                LiveLinkConstants.LIVE_CHAT_SESSION_ID = actionData.has("sessionId") ? actionData.getString("sessionId") : "";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if ("chatViewClosed".equalsIgnoreCase(name)) {
            LiveLinkConstants.LIVE_CHAT_SESSION_ID = " ";
        }
    }

    /**
     * Always shows the menu, through showMenu(true); it never hides it.
     */
    public void toggleMenu() {
        showMenu(true);
    }

    @Override
    public void onAppForegrounded(boolean state) {
        isAppForeGrounded = state;
    }

    /**
     * Turns a push payload into a notification. A missing notificationMessage leaves the text
     * empty, so the Stop Ringing check below is simply skipped.
     */
    public void handleNotification(JSONObject payLoad, Context context) {
        LiveLinkNotificationManager notificationManager = LiveLinkNotificationManager.getInstance(context);
        LiveLinkSessionInfo sessionInfo = LiveLinkSessionInfo.create(payLoad);
        String notificationMessage = "";
        try {
            notificationMessage = payLoad.getString("notificationMessage");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only payloads that pass isValid are routed, by type: CALL rings, MESSAGE shows text and
        // LIVECHAT shows a live-chat notice. Other types are ignored, and exceptions are
        // swallowed.
        if (LiveLinkSessionInfo.isValid(payLoad)) {
            LiveChatSessionInfo liveChatSessionInfo = LiveChatSessionInfo.create(payLoad);
            System.out.println("Before Call:" + payLoad);
            try {
                if (sessionInfo.getType() == LiveLinkSessionInfo.Types.CALL.getValue()) {
                    notificationManager.onCallReceived(sessionInfo);
                } else if (sessionInfo.getType() == LiveLinkSessionInfo.Types.MESSAGE.getValue()) {
                    notificationManager.onTextMessageReceived(sessionInfo, payLoad);
                } else if (sessionInfo.getType() == LiveLinkSessionInfo.Types.LIVECHAT.getValue()) {
                    notificationManager.onLiveChatNotificationReceived(liveChatSessionInfo, payLoad);
                }

            } catch (Exception e) {

                Log.d("", "");
            }
        }
        // Checked whether or not the payload was valid. The comparison ignores case, so "stop
        // ringing" also removes the call notification.
        if (notificationMessage.equalsIgnoreCase("Stop Ringing") && sessionInfo != null) {
            try {
                notificationManager.onRemoveCall(sessionInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Posted to the UI thread. The first call creates the dialog and its presenter; later calls
     * while the dialog exists only switch its status view.
     */
    public void showLiveLinkConnectionProgress(boolean status) {
        ((AppCompatActivity) liveLinkCtx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConnectionProgressFragment connectionProgress =
                        (ConnectionProgressFragment) ((AppCompatActivity) liveLinkCtx).getFragmentManager().findFragmentByTag(ConnectionProgressFragment.getTAG());
                if (connectionProgress == null) {
                    ConnectionProgressFragment connectionProgressFragment = ConnectionProgressFragment.newInstance(status);
                    connectionProgressFragment.show(((AppCompatActivity) liveLinkCtx).getFragmentManager(), ConnectionProgressFragment.getTAG());
                    // The presenter captures the cache, service and handler as they are when the
                    // runnable runs, not when the method was called.
                    mConnectionProgressPresenter = new ConnectionProgressPresenter(mCachedDataSource, mIQOTService, connectionProgressFragment, mLiveLinkEventHandler);
                } else {
                    connectionProgress.showParticipantStatusView(status);
                }
            }
        });

    }
    /**
     * Shows a dialog that cannot be cancelled with title and message. Close and cancel only
     * dismiss it, and onFailed is never called from here.
     */
    public void showAlertDialog(String title,String message,GenericCallBackListener callBackListener){
        Dialog dialog = new Dialog(liveLinkCtx);
        dialog.setContentView(R.layout.switch_zone_dialog);
        dialog.setCancelable(false);
        TextView message1 = (TextView)dialog.findViewById(R.id.switch_zone_msg1);
        TextView message2 = (TextView)dialog.findViewById(R.id.switch_zone_msg2);
        message1.setText(title);
        message2.setText(message);
        dialog.show();
        ImageView close = (ImageView)dialog.findViewById(R.id.switch_dialog_close_iv);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button cancel = (Button)dialog.findViewById(R.id.dialog_cancel_btn);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button accept = (Button)dialog.findViewById(R.id.dialog_accept_btn);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the progress sheet before the caller's onSuccess, so the caller's work
                // runs with the sheet already visible.
                showLiveLinkConnectionProgress(false);
                callBackListener.onSuccess(null);
                dialog.dismiss();
            }
        });
    }
    /**
     * Two-outcome callback used for host replies and dialogs in this class.
     */
    public interface GenericCallBackListener{
        public void onSuccess(String success);
        public void onFailed(String error);
    }

    /**
     * Sends a local broadcast on followedViewAction with action publisherEnabled or
     * publisherDisabled. Here it is called only with false, when the current user's stream has no
     * video.
     */
    private void sendFollowedViewMessage(boolean enable) {
        Intent broadCastIntent = new Intent("followedViewAction");
        String message = "";
        if (enable) {
            message = "publisherEnabled";
        } else {
            message = "publisherDisabled";
        }
        broadCastIntent.putExtra("action", message);
        LocalBroadcastManager.getInstance(liveLinkCtx).sendBroadcast(broadCastIntent);
    }

    /**
     * Chat setup with no RTC service or listeners: it installs a new chat cache in the coordinator
     * and a new event handler. The group is set only from groupInfo.
     */
    private void setUpRTCSessionForChat(LiveLinkSessionInfo sessionInfo, JSONObject groupInfo) {
        mLiveLinkSessionType = LiveLinkSessionInfo.Types.MESSAGE.getValue();
        Configuration.initializeLiveLinkForZone(liveLinkCtx, sessionInfo.getZoneUrl());
        mLiveLinkService = LiveLinkServiceCoordinator.getInstance();
        mCachedDataSourceChat = new LiveLinkCachedDataSource();
        if (groupInfo != null) {
            mCachedDataSourceChat.setGroupInfo(groupInfo.toString());
        }
        mLiveLinkService.setDataSourceChat(mCachedDataSourceChat);
        mLiveLinkEventHandler = new LiveLinkEventHandler();
    }


    /**
     * Creates a new text chat. The chat view is built only after the server returns the session
     * id, and the caller hears success after the view has been posted.
     */
    public void startChatSession(JSONArray participantsInfo, JSONObject groupInfo, String zoneUrl, LiveLinkCallBackHandler callBack) throws JSONException {
        LiveLinkSessionInfo sessionInfo = new LiveLinkSessionInfo();
        sessionInfo.setZoneUrl(zoneUrl);
        mZoneUrl = zoneUrl;
        setUpRTCSessionForChat(sessionInfo, groupInfo);
        mLiveLinkChatType = 1;
        mIsNewChatSeeion = true;
        mCachedDataSourceChat.addParticipants(participantsInfo);
        mLiveLinkService.getSessionIdForChat(Configuration.getActiveZoneInfo().getApiKey(), participantsInfo, LiveLinkSessionInfo.Types.MESSAGE.getValue(), new LiveLinkCallBackHandler() {
            @Override
            public void onSuccess(JSONObject chatData) {
                try {
                    // A reply without uniqueId throws, so the chat view is not shown and the
                    // caller gets onFailed with the error text.
                    mSessionIdForChat = chatData.getString("uniqueId");
                    ((AppCompatActivity) liveLinkCtx).runOnUiThread(chatViewRunnable);
                    callBack.onSuccess(chatData);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callBack.onFailed(e.getMessage());
                }
            }

            @Override
            public void onFailed(String error) {
                callBack.onFailed(error);
            }
        });
    }

    /**
     * With false, showMenu builds a menu presenter without adding or showing the fragment.
     */
    private void initLiveLinkMenuOnConnected() {
        showMenu(false);
    }

    /**
     * NOTIFICATION messages refresh the session's user details before they are shown. Any other
     * message goes straight to the standalone chat presenter.
     */
    public void showChatMessage(LiveLinkSessionInfo liveLinkSessionInfo) {
        ChatViewFragment chatViewFragment = (ChatViewFragment) ((AppCompatActivity) liveLinkCtx).getFragmentManager().findFragmentByTag(ChatViewFragment.getTAG());
        if (liveLinkSessionInfo.getMessageType() == LiveLinkConstants.ChatTypes.NOTIFICATION.getValue()) {
            isVedioChatSessionVisible = false;
            String mSessionId = mSessionIdForChat;
            // A chat fragment opened from a call uses the call chat's session id and the call
            // branch below; otherwise the standalone chat id is used.
            if (chatViewFragment.liveLinkSessionType == LiveLinkSessionInfo.Types.CALL.getValue()) {
                mSessionId = mLiveLinkMenuPresenter.mChatViewPresenter.mChatConfigObject.mSessionId;
                isVedioChatSessionVisible = true;
            }
            mLiveLinkService.getChatSessionUsersDetails(mSessionId, isVedioChatSessionVisible, new LiveLinkCallBackHandler() {
                @Override
                public void onSuccess(JSONObject userData) {
                    if (isVedioChatSessionVisible) {
                        mLiveLinkMenuPresenter.mChatViewPresenter.setGroupName();
                        mLiveLinkMenuPresenter.mChatViewPresenter.showChatMessage(liveLinkSessionInfo);
                        mCachedDataSource.setCreatedByGroupId(liveLinkSessionInfo.getCreatedBy());
                    } else {
                        if (!mChatViewPresenter.mIsChatViewEnabled) {
                            mChatViewPresenter.enabledChatView();
                        }
                        mChatViewPresenter.showChatMessage(liveLinkSessionInfo);
                        // CREATE records the creator group and renames the header. REMOVE
                        // refreshes the participant list and disables input if the current user is
                        // now marked Removed.
                        if (liveLinkSessionInfo.getNotificationType() == LiveLinkConstants.NotificationType.CREATE.getValue()) {
                            mCachedDataSourceChat.setCreatedByGroupId(liveLinkSessionInfo.getCreatedBy());
                            mChatViewPresenter.setGroupName();

                        }
                        if (liveLinkSessionInfo.getNotificationType() == LiveLinkConstants.NotificationType.REMOVE.getValue()) {
                            mChatViewPresenter.updateParticipantView();
                            if (mCachedDataSourceChat.getParticipant(Configuration.getLoggedInUserInfo().getUniqueId()).getUserStatus() == LiveLinkConstants.UserStatus.Removed.getValue()) {
                                mChatViewPresenter.disableChatView();
                            }
                        }
                    }
                }

                @Override
                public void onFailed(String error) {

                }
            });
        } else {

            mChatViewPresenter.showChatMessage(liveLinkSessionInfo);
        }
    }

    /**
     * Must run on the UI thread. It shows the chat fragment and then builds its presenter from the
     * chat cache and the chat fields as they stand at run time.
     */
    Runnable chatViewRunnable = new Runnable() {
        @Override
        public void run() {
            Bundle args = new Bundle();
            args.putInt("liveLinkSessionType", mLiveLinkSessionType);
            args.putInt("liveLinkChatType", mLiveLinkChatType);
            args.putBoolean("isNewSession",mIsNewChatSeeion);
            ChatViewFragment chatViewFragment = new ChatViewFragment();
            chatViewFragment.setArguments(args);
            chatViewFragment.show(((AppCompatActivity) liveLinkCtx).getFragmentManager(), ChatViewFragment.getTAG());
            // The config gets the chat cache, never the call cache, so this presenter reads only
            // chat participants.
            ChatConfig chatConfig = new ChatConfig(mCachedDataSourceChat, mLiveLinkService, mLiveLinkEventHandler);
            chatConfig.mZoneUrl = mZoneUrl;
            chatConfig.mSessionId = mSessionIdForChat;
            chatConfig.mLiveLinkSessionType = mLiveLinkSessionType;
            chatConfig.mLiveLinkChatType = mLiveLinkChatType;
            chatConfig.mIsSessionLive = mIsSessionLive;
            chatConfig.mIsNewSesion = mIsNewChatSeeion;
            mChatViewPresenter = new ChatViewPresenter(chatConfig, chatViewFragment);
        }
    };

    /**
     * Caches the new participants first, because inviteUsersToChatSession looks each one up to
     * reset its status, and the posted showChatView reads the updated count.
     */
    public void updateChatSession(String sessionId, JSONArray participantsInfo) throws JSONException {
        mCachedDataSourceChat.addParticipants(participantsInfo);
        ((AppCompatActivity) liveLinkCtx).runOnUiThread(showChatView);
        inviteUsersToChatSession(sessionId, participantsInfo);
    }

    /**
     * Order: update the server, store an ADD chat message, show it locally, refresh the list, then
     * push a notification listing the added ids. Any failure stops the chain silently.
     */
    private void inviteUsersToChatSession(String sessionId, JSONArray participantsInfo) {
        try {
            StringBuffer stringBuffer = new StringBuffer();
            JSONArray participantArray = new JSONArray();
            for (int i = 0; i < participantsInfo.length(); i++) {
                JSONObject eachParticipant = participantsInfo.getJSONObject(i);
                stringBuffer.append(eachParticipant.get("displayName")).append(", ");
                participantArray.put(eachParticipant.getString("id"));
                // getParticipant must find the id in the chat cache, which updateChatSession fills
                // just before this call.
                mCachedDataSourceChat.getParticipant(eachParticipant.getString("id")).setUserStatus(0);
            }
            // Removes only the final comma, so the trailing space separates the names from the
            // next word. For example, "Ann, Bo, " becomes "Ann, Bo ", giving "Added Ann, Bo to the
            // Livelink." An empty array throws, and the outer catch ends the method.
            stringBuffer.delete(stringBuffer.length() - 2, stringBuffer.length() - 1);
            String mAddedUserName = stringBuffer.toString();
            mLiveLinkService.updateNewUserToSession("", participantsInfo, sessionId, new LiveLinkCallBackHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    message = "Added " + mAddedUserName + "to the Livelink.";
                    // The local echo reads "You Added …", while others receive the shared text
                    // without "You".
                    String mShowUserAddedMsg = "You Added " + mAddedUserName + "to the Livelink.";
                    mChatViewPresenter.createMessage(LiveLinkConstants.NotificationType.ADD.getValue(), LiveLinkConstants.ChatTypes.NOTIFICATION.getValue(), message, null, new LiveLinkCallBackHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            mChatViewPresenter.showChatMessage(mShowUserAddedMsg);
                            mChatViewPresenter.updateParticipantView();
                            JSONObject jsonObject = getChatNotificationJS(sessionId, message, LiveLinkConstants.ChatTypes.NOTIFICATION.getValue(), LiveLinkConstants.NotificationType.ADD.getValue());
                            try {
                                jsonObject.put("selectedParticipants", participantArray);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            mLiveLinkService.fireChatNotification(jsonObject, mCachedDataSourceChat);
                        }

                        @Override
                        public void onFailed(String error) {

                        }
                    });
                }

                @Override
                public void onFailed(String error) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Removes users from a chat: it stores a REMOVE message and, once that is saved, notifies the
     * removed ids, marks them in the cache and updates the server. The names are read from
     * fullName, not displayName.
     */
    public void removeParticipantFromChatSession(String sessionId, JSONArray participantsInfo) throws JSONException {
        JSONArray participantArray = new JSONArray();
        StringBuffer stringBuffer = new StringBuffer();
        int length = participantsInfo.length();
        for (int i = 0; i < length; i++) {
            JSONObject participantObj = participantsInfo.getJSONObject(i);
            participantArray.put(participantObj.getString("id"));
            stringBuffer.append(participantObj.get("fullName"));
            stringBuffer.append(", ");
        }
        // Same trimming as the invite path: "Ann, Bo, " gives "Removed Ann, Bo from Livelink.". An
        // empty array makes delete throw out of this method.
        stringBuffer.delete(stringBuffer.length() - 2, stringBuffer.length() - 1);
        String mRemoveUserStr = stringBuffer.toString();
        message = "Removed " + mRemoveUserStr + "from Livelink.";
        String mShowUserRemovedMsg = "You " + message;
        mChatViewPresenter.createMessage(LiveLinkConstants.NotificationType.REMOVE.getValue(), LiveLinkConstants.ChatTypes.NOTIFICATION.getValue(), message, null, new LiveLinkCallBackHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONObject removedJSObj = getChatNotificationJS(sessionId, message, LiveLinkConstants.ChatTypes.NOTIFICATION.getValue(), LiveLinkConstants.NotificationType.REMOVE.getValue());
                    try {
                        removedJSObj.put("removedIds", participantArray);
                    } catch (JSONException e) {

                    }
                    mLiveLinkService.fireChatNotification(removedJSObj, mCachedDataSourceChat);
                    for (int i = 0; i < participantArray.length(); i++) {
                        String userId = participantArray.getString(i);
                        // Each removed id is marked with status 3 in the chat cache before the
                        // view is refreshed, so the list drawn afterwards shows the change.
                        mCachedDataSourceChat.getParticipant(userId).setUserStatus(3);
                    }
                    ((AppCompatActivity) liveLinkCtx).runOnUiThread(showChatView);
                    mChatViewPresenter.showChatMessage(mShowUserRemovedMsg);
                    mLiveLinkService.updateParticipantRemoveStatus(participantArray, sessionId);
                    mChatViewPresenter.updateParticipantView();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(String error) {

            }
        });
    }

    /**
     * Reopens an existing chat as not new. The view is built only after the user details load, and
     * a failure leaves it unshown.
     */
    public void showSessionMessages(String sessionId, String mCreatedByGroupId, JSONArray participantsInfo, JSONObject groupInfo, String zoneUrl, int mLiveLinkChatType, boolean clearNotification) throws JSONException {
        this.mLiveLinkChatType = mLiveLinkChatType;
        mSessionIdForChat = sessionId;
        mIsNewChatSeeion = false;
        LiveLinkSessionInfo sessionInfo = new LiveLinkSessionInfo();
        sessionInfo.setZoneUrl(zoneUrl);
        mZoneUrl = zoneUrl;
        setUpRTCSessionForChat(sessionInfo, groupInfo);
        if (participantsInfo != null) {
            mCachedDataSourceChat.addParticipants(participantsInfo);
        }
        // The creator comes from the caller's group id and not from the logged-in user.
        mCachedDataSourceChat.setSessionCreaterInfo(mCreatedByGroupId);
        mLiveLinkService.getChatSessionUsersDetails(mSessionIdForChat, false, new LiveLinkCallBackHandler() {
            @Override
            public void onSuccess(JSONObject userData) {
                ((AppCompatActivity) liveLinkCtx).runOnUiThread(chatViewRunnable);
                if (clearNotification) {
                    // Clearing goes through the event handler that setUpRTCSessionForChat created
                    // just before.
                    clearMsgCount(sessionId);
                }
            }

            @Override
            public void onFailed(String error) {

            }
        });

    }

    /**
     * Forwards any action and payload to the host unchanged.
     */
    public void postNotification(String actionName, final JSONObject payload) {
        mMessageHandler.handleAction(actionName, payload);
    }

    /**
     * Prefers the standalone chat's id when the open fragment is a MESSAGE chat, then the call
     * chat's config id. It returns null when no chat fragment is open.
     */
    public String getChatSessionId() {
        ChatViewFragment chatViewFragment = getChatViewFragment();
        if (mChatViewPresenter != null && chatViewFragment != null && chatViewFragment.liveLinkSessionType == LiveLinkSessionInfo.Types.MESSAGE.getValue()) {
            return mSessionIdForChat;
        } else if (mLiveLinkMenuPresenter != null && chatViewFragment != null && mLiveLinkMenuPresenter.mChatViewPresenter != null) {
            return mLiveLinkMenuPresenter.mChatViewPresenter.mChatConfigObject.mSessionId;
        }
        return null;
    }

    /**
     * Same precedence as getChatSessionId. It returns false before setUp has provided a context.
     */
    public boolean isChatViewIsVisible() {
        if(liveLinkCtx == null){
            return false;
        }
        ChatViewFragment chatViewFragment = getChatViewFragment();
        if (mChatViewPresenter != null && chatViewFragment != null && chatViewFragment.liveLinkSessionType == LiveLinkSessionInfo.Types.MESSAGE.getValue()) {
            return mChatViewPresenter.isChatViewVisible();
        } else if (mLiveLinkMenuPresenter != null && mLiveLinkMenuPresenter.mChatViewPresenter != null && chatViewFragment != null) {
            return mLiveLinkMenuPresenter.mChatViewPresenter.isChatViewVisible();
        }
        return false;
    }

    /**
     * Closes only a standalone MESSAGE chat. A chat opened inside a call stays open.
     */
    private void hideAndCloseChatView() {
        if(liveLinkCtx == null){
            return;
        }
        ChatViewFragment chatViewFragment = getChatViewFragment();
        if (mChatViewPresenter != null && chatViewFragment != null && chatViewFragment.liveLinkSessionType == LiveLinkSessionInfo.Types.MESSAGE.getValue()) {
            mChatViewPresenter.hideSheet();
            mChatViewPresenter.closeFollowedChatView();
        }

    }

    /**
     * Looks up the chat dialog by tag in the platform fragment manager. It returns null before
     * setUp.
     */
    private ChatViewFragment getChatViewFragment() {
        if(LiveLink.liveLinkCtx == null){
            return null;
        }
        return (ChatViewFragment) ((AppCompatActivity) liveLinkCtx).getFragmentManager().findFragmentByTag(ChatViewFragment.getTAG());
    }

    public void hideSheet() {
        if (mLiveLinkMenuPresenter != null) {
            mLiveLinkMenuPresenter.hideSheet();
        }
    }

    

    /**
     * Checks PackageManager.FEATURE_CAMERA. The result becomes the video default for calls that
     * the user initiates.
     */
    public boolean isDeviceHasCamera() {
        if (!liveLinkCtx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
            return false;
        return true;
    }
    /**
     * Hides the progress sheet in APP_ZONE and, on servers older than 18.6, shows the menu again.
     * Any exception, such as a missing presenter, is only printed.
     */
    public void showMenuOnScreenUnlock(){
        try {
            if(hostingAppState == LiveLinkConstants.AppState.APP_ZONE.ordinal()){
                mConnectionProgressPresenter.hideSheet();
            }
            if(Utils.GetServerVersionAsDouble() < 18.6){
                ((AppCompatActivity)liveLinkCtx).runOnUiThread(allActionsMenuRunnable);
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Asks the host to reset the unread count for the chat, keyed by session id, zone uuid and api
     * key. It goes through the singleton's current event handler.
     */
    private void clearMsgCount(String sessionId) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sessionId", sessionId);
            jsonObject.put("userId", Configuration.getActiveZoneInfo().getUuid());
            jsonObject.put("apiKey", Configuration.getActiveZoneInfo().getApiKey());
            LiveLink.getInstance().mLiveLinkEventHandler.sendMessageForAction("clearMessageCount", jsonObject);
        } catch (JSONException e) {

        }
    }

    /**
     * Inner class, so it reads and writes LiveLink's fields directly. Each setUpRTCSession and
     * setUpRTCSessionForChat creates a new one.
     */
    public class LiveLinkEventHandler implements LiveLinkEvents {
        /**
         * Once set by disConnected, onConnected does nothing for this handler. A new handler, and
         * so a cleared flag, comes with the next setup.
         */
        private boolean DisConnectSession = false;
        public boolean mIsVedioAttendeesViewVisible;
        /**
         * Set in setUpRTCSession from the call status; it defaults to false for JOIN_CALL and for
         * chat-only handlers.
         */
        public boolean isVideoCall;

        /**
         * Marks the call as connected. In APP_ZONE it notifies the host, hides progress and shows
         * the menu; in other app states it only shows the participant list.
         */
        @Override
        public void onConnected() {
            if (!DisConnectSession) {
                IsConnected = true;

                mIsVedioAttendeesViewVisible = true;
                if (hostingAppState == LiveLinkConstants.AppState.APP_ZONE.ordinal()) {
                    try {
                        ((AppCompatActivity)liveLinkCtx).runOnUiThread(notifyJSonCallConnected);
                        mConnectionProgressPresenter.hideSheet();
                        ((AppCompatActivity)liveLinkCtx).runOnUiThread(allActionsMenuRunnable);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Only callers who joined or accepted announce JOIN here, without a
                    // participant array. The initiator already sent START before connecting.
                    if (mCallStatus == LiveLinkConstants.JOIN_CALL || mCallStatus == LiveLinkConstants.ACCEPT_CALL) {
                        mLiveLinkEventHandler.sendEventSignal(liveLinkCtx.getResources().getString(R.string.join_msg), LiveLinkConstants.ChatTypes.NOTIFICATION.getValue(), LiveLinkConstants.NotificationType.JOIN.getValue(), null);
                    }
                } else {
                    mConnectionProgressPresenter.showParticipantsList(false);
                }
            }
        }

        

        /**
         * Acts only in ZONE_CENTRAL; in APP_ZONE the sheet is left as it is.
         */
        @Override
        public void hideConnectionViewFragment() {
            if (hostingAppState == LiveLinkConstants.AppState.ZONE_CENTRAL.ordinal()) {
                mConnectionProgressPresenter.hideSheet();
            }
        }

        /**
         * In ZONE_CENTRAL it hides the menu first so that the progress sheet is not stacked on top
         * of it.
         */
        @Override
        public void showConnectionViewFragment() {
            if (hostingAppState == LiveLinkConstants.AppState.ZONE_CENTRAL.ordinal()) {
                if(mLiveLinkMenuPresenter != null){
                    mLiveLinkMenuPresenter.hideSheet();
                }

                showLiveLinkConnectionProgress(false);
            }
        }

        @Override
        public void setVedioAttendeesViewVisibile(boolean value) {
            mIsVedioAttendeesViewVisible = value;
        }

        /**
         * Stops screen capture, blocks later onConnected calls, reports Left to the server, and
         * then runs the full endRTCSession teardown.
         */
        @Override
        public void disConnected() {
            IQScreenCaptureService.stopScreenCaptureService(liveLinkCtx);
            DisConnectSession = true;
            mIsVedioAttendeesViewVisible = false;
            mLiveLinkService.updateParticipantStatus(LiveLinkConstants.UserStatus.Left.getValue());
            endRTCSession();
        }

        
        /**
         * The menu is reset before the teardown. The callback is stored afterwards and runs only
         * when resetLiveLinkInstances is called.
         */
        @Override
        public void disConnected(LiveLinkCallBackHandler callBack) {
            mLiveLinkMenuPresenter.resetOptionMenu();
            disConnected();
            mLiveLinkCallBackHandler = callBack;
        }

        /**
         * Fires the stored callback at most once. Clearing it prevents a second reset from
         * starting the restart again.
         */
        @Override
        public void resetLiveLinkInstances() {
            if (mLiveLinkCallBackHandler != null) {
                mLiveLinkCallBackHandler.onSuccess(null);
            }
            mLiveLinkCallBackHandler = null;
        }

        @Override
        public void sendMessageForAction(String actionId, JSONObject payload) {
            mMessageHandler.handleAction(actionId, payload);
        }

        @Override
        public void sendSignalForAction(LiveLinkConstants.SignalTypes type, LiveLinkConstants.ActionType action, JSONObject params) {
            mRTCSignalListener.sendSignal(mIQOTService, type, action, params);
        }

        /**
         * The cache always records the level, but the menu is redrawn only when the level exceeds
         * LiveLinkConstants.noiceLevel.
         */
        @Override
        public void onRemoteAudioLevelChanged(String participantId, double audioLevel) {
            mCachedDataSource.updateSubscriberAudioLevel(participantId, audioLevel);
            if (audioLevel > LiveLinkConstants.noiceLevel && mLiveLinkMenuPresenter != null) {
                mLiveLinkMenuPresenter.onParticipantInfoUpdated();
            }
        }

        /**
         * Dispatches an incoming signal by type. Payloads without createdBy are ignored, since
         * optString returns an empty string for a missing key.
         */
        @Override
        public void onSignalReceived(LiveLinkConstants.SignalTypes type, JSONObject payload) {
            String createdBy = payload.optString("createdBy");
            if (!(createdBy.length() > 0)) {
                return;
            }
            // Follow changes are applied only for other users; a signal created by the current
            // user changes nothing.
            if (type == LiveLinkConstants.SignalTypes.FOLLOW_ACTION && !Utils.isCurrentUser(createdBy)) {
                if (mCachedDataSource != null) {
                    mCachedDataSource.updateParticipantFollowedStatus(createdBy, payload);
                }
                if (mLiveLinkMenuPresenter != null) {
                    mLiveLinkMenuPresenter.onParticipantInfoUpdated();
                }
            } else if (type == LiveLinkConstants.SignalTypes.BOLT) {
                // Bolt is enabled only when the cache reports that the participant's bolt data was
                // updated.
                if (mCachedDataSource.updateParticipantBoltData(createdBy, payload)) {
                    if (mLiveLinkMenuPresenter != null) {
                        mLiveLinkMenuPresenter.enableBolt(true);
                    }
                }
            } else if (type == LiveLinkConstants.SignalTypes.MESSAGE || type == LiveLinkConstants.SignalTypes.FILE_UPLOAD || type == LiveLinkConstants.SignalTypes.SCREEN_CAPTURE) {
                ChatViewFragment chatViewFragment = getChatViewFragment();
                if (mLiveLinkMenuPresenter != null) {
                    // Shows the message in the call chat if that chat is open; otherwise it only
                    // bumps the unread count on the menu.
                    if (mLiveLinkMenuPresenter.mChatViewPresenter == null || chatViewFragment == null)
                        mLiveLinkMenuPresenter.updateMsgCount();
                    else
                        mLiveLinkMenuPresenter.mChatViewPresenter.showChatMessage(payload);
                }
            } else if (type == LiveLinkConstants.SignalTypes.USER_TYPING) {
                JSONObject jsonObject = null;
                try {
                    // A malformed data string leaves jsonObject null, and null is what the typing
                    // presenter receives.
                    jsonObject = new JSONObject(payload.getString("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (mLiveLinkMenuPresenter != null && mLiveLinkMenuPresenter.mChatViewPresenter != null) {
                    mLiveLinkMenuPresenter.mChatViewPresenter.onUserTypingSignalReceived(jsonObject);

                }

            } else if (type == LiveLinkConstants.SignalTypes.NOTIFICATION) {
                // Newer servers put added users into updatedUsersInfo, which is merged into the
                // call cache before the menu is redrawn.
                if (Utils.GetServerVersionAsDouble() >= 18.6) {
                    try {
                        if (payload.has("updatedUsersInfo")) {
                            if (payload.optJSONArray("updatedUsersInfo") != null) {
                                JSONArray userInfoArray = payload.getJSONArray("updatedUsersInfo");
                                for (int d = 0; d < userInfoArray.length(); d++) {
                                    JSONObject userInfo = userInfoArray.getJSONObject(d);
                                    mCachedDataSource.addNewRTCParticipant(userInfo);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (mLiveLinkMenuPresenter != null) {
                        mLiveLinkMenuPresenter.onParticipantInfoUpdated();
                    }
                } else {
                    // Older servers send notices as chat messages: they are shown in an open call
                    // chat or counted on the menu.
                    ChatViewFragment chatViewFragment = getChatViewFragment();
                    if (mLiveLinkMenuPresenter != null) {
                        if (mLiveLinkMenuPresenter.mChatViewPresenter == null || chatViewFragment == null)
                            mLiveLinkMenuPresenter.updateMsgCount();
                        else
                            mLiveLinkMenuPresenter.mChatViewPresenter.showChatMessage(payload);
                    }
                    try {
                        String data = payload.getString("data");
                        JSONObject apiKeyData = new JSONObject(data);
                        String createdId = payload.getString("createdBy");
                        // An ADD made by someone other than the current user reloads the session's
                        // participant list, then refreshes the menu and, if open, the chat header
                        // and list.
                        if (apiKeyData.has("notificationType") && apiKeyData.getInt("notificationType") == LiveLinkConstants.NotificationType.ADD.getValue()
                                && !createdId.equalsIgnoreCase(Configuration.getLoggedInUserInfo().getUniqueId())) {
                            mLiveLinkService.UpdateRTCSessionViewList(mCachedDataSource.getRTCConfig().getSessionId(), new LiveLinkCallBackHandler() {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    if (mLiveLinkMenuPresenter != null) {
                                        mLiveLinkMenuPresenter.onParticipantInfoUpdated();
                                    }
                                    if (mLiveLinkMenuPresenter != null && mLiveLinkMenuPresenter.mChatViewPresenter != null
                                            && chatViewFragment != null) {
                                        mLiveLinkMenuPresenter.mChatViewPresenter.UpdateHeaderView();
                                        mLiveLinkMenuPresenter.mChatViewPresenter.updateParticipantView();
                                    }
                                }

                                @Override
                                public void onFailed(String error) {

                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }  else if (type == LiveLinkConstants.SignalTypes.MODERATOR_ACTION){
                // Handles mute and end-call actions from a moderator. The event name is compared
                // without regard to case.
                try {
                    String action = payload.getString("event");
                    if (action.equalsIgnoreCase("iqlmuteaction")){
                        boolean moderatorMuted = false;
                        if (payload.has("data")) {
                            // data may be a JSON string, in which case only state is read, or an
                            // object, which may also limit the action to the users in userIdArray.
                            if(payload.optJSONObject("data")==null)
                                moderatorMuted = new JSONObject(payload.getString("data")).getBoolean("state");
                            else {
                                JSONObject data = payload.optJSONObject("data");
                                moderatorMuted = data.getBoolean("state");
                                JSONArray userIdArray=data.getJSONArray("userIdArray");
                                String currentUserId = Configuration.getLoggedInUserInfo().getUniqueId();
                                // A non-empty list limits the action to the listed users
                                if(userIdArray!=null&&userIdArray.length()>0) {
                                    // For example, with userIdArray ["u1","u2"] and current user
                                    // "u3", the method returns with no toast and no mute change.
                                    boolean isUserFollowed = false;
                                    for (int i = 0; i < userIdArray.length(); i++) {
                                        if (userIdArray.get(i).equals(currentUserId)) {
                                            isUserFollowed = true;
                                        }
                                    }
                                    if (!isUserFollowed) {
                                        return;
                                    }
                                }
                            }

                        }
                        // A mute updates both the menu and the followed-view player, and each is
                        // checked for null separately.
                        if (moderatorMuted){
                            Utils.showToast("Moderator has muted All Users.");
                            if (mLiveLinkMenuPresenter!=null) {
                                mLiveLinkMenuPresenter.moderatorMuteEvent();
                            }
                            if (mLiveLinkMenuPresenter != null && mLiveLinkMenuPresenter.mFollowedViewPlayerPresenter != null){
                                mLiveLinkMenuPresenter.mFollowedViewPlayerPresenter.moderatorMuteEvent();
                            }
                        }else {
                            Utils.showToast("Moderator has unmuted All Users.");
                            if (mLiveLinkMenuPresenter!=null) {
                                mLiveLinkMenuPresenter.moderatorUnMuteEvent();
                            }
                            if (mLiveLinkMenuPresenter != null && mLiveLinkMenuPresenter.mFollowedViewPlayerPresenter != null){
                                mLiveLinkMenuPresenter.mFollowedViewPlayerPresenter.moderatorUnMuteEvent();
                            }
                        }
                    } else if (action.equalsIgnoreCase("iqlendcallaction")) {
                        // End-call shows a toast and hands the call's end to the menu presenter.
                        Utils.showToast("Moderator has ended the call");
                        mLiveLinkMenuPresenter.moderatorEndCallEvent();
                    }
                }catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * Applies a stream change for the participant named in response.userInfo.id. A null cache
         * returns at once, which also skips the final menu refresh.
         */
        @Override
        public void updateParticipantView(JSONObject response) {
            try {
                JSONObject info = response.getJSONObject("userInfo");
                String participantId = info.getString("id");
                if (mCachedDataSource == null) {
                    return;
                }
                RTCParticipantInfo participantInfo = mCachedDataSource.getParticipant(participantId);
                // Fires when the video state disagrees with the version test. On servers older
                // than 18.6, a stream without video refreshes a subscribed participant; on 18.6 or
                // newer, a stream with video does.
                if (participantInfo.getOtStreamInfo() != null &&
                        (Utils.GetServerVersionAsDouble() < 18.6)
                        != participantInfo.getOtStreamInfo().hasVideo()) {
                    if (participantInfo.isSubscribed()) {
                        mLiveLinkMenuPresenter.updateSubscriptionStatus(mCachedDataSource.getParticipant(participantId));
                    }

                }
                // For the current user, the self view follows whether their own stream has video;
                // without video, followers are told that publishing is disabled.
                if (Utils.isCurrentUser(participantId)) {
                    if (participantInfo.getOtStreamInfo() != null && participantInfo.getOtStreamInfo().hasVideo()) {
                        mLiveLinkMenuPresenter.updateFollowedVideoView();
                        mLiveLinkMenuPresenter.updateCurrentUserStreamView(true);
                    } else {
                        mLiveLinkMenuPresenter.updateCurrentUserStreamView(false);
                        sendFollowedViewMessage(false);
                    }
                }
                // When a participant disconnects, the followed view closes if nobody is
                // subscribed; otherwise it switches to the first subscribed participant.
                if (!participantInfo.isConnected()) {
                    if (mCachedDataSource.getSubscribedParticipantInfo().size() < 1) {
                        mLiveLinkMenuPresenter.closeFollowedVideoView();
                    } else {
                        mLiveLinkMenuPresenter.updateSubscriptionStatus(mCachedDataSource.getSubscribedParticipantInfo().get(0));
                    }
                }

            } catch (JSONException e) {
                Log.d(TAG, e.getMessage());
            }
            // Runs after a JSONException as well, so the menu is redrawn even when the response
            // could not be read.
            if (mLiveLinkMenuPresenter != null) {
                mLiveLinkMenuPresenter.onParticipantInfoUpdated();
            }
        }

        /**
         * On servers from 18.6 on, the signal carries only the participant array. Older servers
         * get a full notice object, which is also stored as a chat message before the signal is
         * sent.
         */
        public void sendEventSignal(String message, int type, int messageOfType, JSONArray addedParticipantsArray) {
            JSONObject data = null;
            if (Utils.GetServerVersionAsDouble() >= 18.6) {
                data = new JSONObject();
                if(addedParticipantsArray != null) {
                    try {
                        data.put("participantArray", addedParticipantsArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                data = createEventObject(message, type, messageOfType);
                mLiveLinkService.createChatMessage(data, mCachedDataSource.getRTCConfig().getSessionId(), LiveLinkConstants.ChatTypes.NOTIFICATION.getValue(), null);
            }
            // Sent through the outer mLiveLinkEventHandler field rather than this, so it uses
            // whichever handler the last setup installed.
            mLiveLinkEventHandler.sendSignalForAction(LiveLinkConstants.SignalTypes.NOTIFICATION, LiveLinkConstants.ActionType.UNFOLLOW_SUBSCRIBER, data);
        }

        

        /**
         * The host is told about every start and end. Only the session creator, compared without
         * regard to case, asks the server to create the archive recording.
         */
        @Override
        public void createArchiveRecording(String sessionId, boolean isRecording) {
            if (isRecording) {
                mMessageHandler.handleAction("LiveLinkRecordStarted", null);
                if(Configuration.getLoggedInUserInfo().getUniqueId().equalsIgnoreCase(mCachedDataSource.getSessionCreaterInfo())){
                    mLiveLinkService.createArchiveRecording(sessionId, isRecording);
                }
            } else {
                mMessageHandler.handleAction("LiveLinkRecordEnded", null);
            }
        }

        /**
         * Automatically subscribes to camera streams when a call connects. Calls with more than
         * two participants skip this, and the user picks views instead.
         */
        @Override
        public void subscribeToParticipantViewOnCallConnected(JSONObject viewData, Stream stream) {
            if (mCachedDataSource.getParticipants().size() > 2) {
                return;
            }
            try {
                if ((stream.hasVideo() && stream.getStreamVideoType() == Stream.StreamVideoType.StreamVideoTypeCamera)) {
                    JSONObject info = viewData.getJSONObject("userInfo");
                    String participantId = info.getString("id");
                    RTCParticipantInfo participantInfo = mCachedDataSource.getParticipant(participantId);
                    // Skipped only when the stream is the current user's own and is already
                    // subscribed.
                    if (!(participantInfo.isSubscribed() && Utils.isCurrentUser(participantId))) {
                        switch (mCallStatus) {
                            case LiveLinkConstants.INITIATED_CALL:
                                // An initiator on a tablet subscribes their own view first and
                                // then the other participant's.
                                if (Utils.isTablet() && !Utils.isCurrentUser(participantId)) {
                                    mLiveLinkMenuPresenter.updateSubscriptionStatus(mCachedDataSource.getParticipant(Configuration.getLoggedInUserInfo().getUniqueId()));
                                }
                                mLiveLinkMenuPresenter.updateSubscriptionStatus(participantInfo);
                                break;
                            case LiveLinkConstants.ACCEPT_CALL:
                            case LiveLinkConstants.JOIN_CALL:
                                if (!Utils.isCurrentUser(participantId)) {
                                    mLiveLinkMenuPresenter.updateSubscriptionStatus(participantInfo);
                                }
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Synchronized on this handler, but the menu itself is always built later on the UI
         * thread.
         */
        @Override
        public synchronized void showMenu() {
            ((AppCompatActivity)liveLinkCtx).runOnUiThread(allActionsMenuRunnable);
        }
    }

    /**
     * Shows the menu with state true; posted wherever a call connects or the menu must be
     * restored.
     */
    Runnable allActionsMenuRunnable = new Runnable() {
        @Override
        public void run() {
            showMenu(true);

        }
    };
    /**
     * Needs mChatViewPresenter to exist, which holds after chatViewRunnable has run for the
     * current chat.
     */
    Runnable showChatView = new Runnable() {
        @Override
        public void run() {
            mChatViewPresenter.showChatView();
            mChatViewPresenter.updateGroupCount();
        }
    };
    /**
     * The host always receives LiveLinkSessionStarted: with the session's user details on success,
     * or with null on failure.
     */
    Runnable notifyJSonCallConnected = new Runnable() {
        @Override
        public void run() {
            mLiveLinkService.getSessionUsersDetails(mCachedDataSource.getRTCConfig().getSessionId(), new LiveLinkCallBackHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    mMessageHandler.handleAction("LiveLinkSessionStarted", response);

                }

                @Override
                public void onFailed(String error) {
                    mMessageHandler.handleAction("LiveLinkSessionStarted", null);

                }
            });

        }
    };

    /**
     * Payload for a chat push. sessionId, body, messageType and notificationType map one to one,
     * and callers add the id arrays afterwards.
     */
    public JSONObject getChatNotificationJS(String sessionId, String body, int messageOfType, int notificationType) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sessionId", sessionId);
            jsonObject.put("body", body);
            jsonObject.put("messageType", messageOfType);
            jsonObject.put("notificationType", notificationType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;

    }

    private void showMenu(boolean state) {
        // Newer servers use the right (tablet) or bottom menu, older ones the classic menu
        if (Utils.GetServerVersionAsDouble() >= 18.6) {
            // Tablets get the right-hand menu added into mLiveLinkView; other devices get the
            // bottom sheet. In both cases a presenter is built only when no fragment with that tag
            // exists yet.
            if (Utils.isTablet()) {
                LiveLinkRightMenuFragment rightMenuFragment = (LiveLinkRightMenuFragment) ((AppCompatActivity) liveLinkCtx).getSupportFragmentManager().findFragmentByTag(LiveLinkRightMenuFragment.TAG);
                if (rightMenuFragment == null) {
                    rightMenuFragment = new LiveLinkRightMenuFragment();
                    // With state false, the presenter is created around a fragment that is never
                    // added. The right-menu path does not check the showLiveLinkMenu gate but does
                    // clear it.
                    if (state) {
                        ((AppCompatActivity) liveLinkCtx).getSupportFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                                .add(mLiveLinkView.getId(), rightMenuFragment, LiveLinkRightMenuFragment.TAG).commit();
                        LiveLinkMenuPresenter.showLiveLinkMenu = false;
                    }
                    mLiveLinkMenuPresenter = new LiveLinkMenuPresenter(mCachedDataSource, mIQOTService, mLiveLinkService, mLiveLinkEventHandler, mLiveLinkView, rightMenuFragment);
                }
            } else {
                LiveLinkBottomMenuFragment bottomMenuFragment = (LiveLinkBottomMenuFragment) ((AppCompatActivity) liveLinkCtx).getSupportFragmentManager().findFragmentByTag(LiveLinkBottomMenuFragment.TAG);
                if (bottomMenuFragment == null) {
                    // Static gate shared by the bottom and classic menus. It turns false once a
                    // menu is shown, so later calls create neither a fragment nor a presenter
                    // until it is reset.
                    if (LiveLinkMenuPresenter.showLiveLinkMenu) {
                        bottomMenuFragment = new LiveLinkBottomMenuFragment();
                        if (state) {
                            bottomMenuFragment.show(((AppCompatActivity) liveLinkCtx).getSupportFragmentManager(), LiveLinkBottomMenuFragment.TAG);
                            LiveLinkMenuPresenter.showLiveLinkMenu = false;
                        }
                        mLiveLinkMenuPresenter = new LiveLinkMenuPresenter(mCachedDataSource, mIQOTService, mLiveLinkService, mLiveLinkEventHandler, mLiveLinkView, bottomMenuFragment);
                    }

                }

            }
        } else {
            // Servers older than 18.6 use the classic menu dialog under the same gate and state
            // rules as the bottom sheet.
            LiveLinkMenuFragment liveLinkMenuFragment = (LiveLinkMenuFragment) ((AppCompatActivity) liveLinkCtx).getSupportFragmentManager().findFragmentByTag(LiveLinkMenuFragment.TAG);
            if (liveLinkMenuFragment == null) {
                if (LiveLinkMenuPresenter.showLiveLinkMenu) {
                    liveLinkMenuFragment = new LiveLinkMenuFragment();
                    if (state) {
                        liveLinkMenuFragment.show(((AppCompatActivity) liveLinkCtx).getSupportFragmentManager(), LiveLinkMenuFragment.TAG);
                        LiveLinkMenuPresenter.showLiveLinkMenu = false;
                    }
                    mLiveLinkMenuPresenter = new LiveLinkMenuPresenter(mCachedDataSource, mIQOTService, mLiveLinkService, mLiveLinkEventHandler, mLiveLinkView, liveLinkMenuFragment);
                }
            }
        }
    }
}
