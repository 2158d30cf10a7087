/*
 * Receives session and signalling callbacks from the real-time service and turns them into updates
 * of the cached participant data and calls on the LiveLink event handler. SessionListener handles
 * connection, stream and audio-level events. Most of its handlers wrap their work in a
 * ListenerTask and pass it to runUITask, which runs it on the main thread, so the cache is always
 * written before updateParticipantView is called. SignalListener builds outgoing JSON signals per
 * signal type and forwards a set of incoming signal types to the handler. Both inner classes use
 * the handler and data source held by the enclosing instance.
 */
package com.weltavia.livelink.services.rtcservice;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.weltavia.livelink.Configuration;
import com.weltavia.livelink.LiveLink;
import com.weltavia.livelink.LiveLinkConstants;
import com.weltavia.livelink.data.LiveLinkDataSource;
import com.weltavia.livelink.data.model.RTCParticipantInfo;
import com.weltavia.livelink.data.model.UserInfo;
import com.weltavia.livelink.utils.Utils;
import com.opentok.android.OpentokError;
import com.opentok.android.Stream;

import org.json.JSONException;
import org.json.JSONObject;

public class IQRTCListener {

    /**
     * Main-thread handler, created by runUITask the first time a task arrives off the main thread
     * and reused after that.
     */
    public Handler mUIHandler;
    private LiveLink.LiveLinkEventHandler eventHandler;
    private LiveLinkDataSource mCachedDataSource;
    /**
     * Shared instance returned by getInstance; the constructor stays public, so other instances
     * can still be made directly.
     */
    private static IQRTCListener listenerInstance;

    /**
     * Unit of work for runUITask; run may throw any exception, so tasks can use the checked JSON
     * getters directly and leave the catching and logging to runUITask.
     */
    private interface ListenerTask {
        public void run() throws Exception;
    }

    /**
     * Creates the shared instance on the first call only; later calls return it unchanged and
     * ignore their arguments, so the handler and data source from the first call stay in use.
     */
    public static IQRTCListener getInstance(LiveLink.LiveLinkEventHandler eventHandler, LiveLinkDataSource dataSource) {
        if (listenerInstance == null) {
            listenerInstance = new IQRTCListener(eventHandler, dataSource);
        }
        return listenerInstance;
    }

    public IQRTCListener(LiveLink.LiveLinkEventHandler eventHandler, LiveLinkDataSource dataSource) {
        this.eventHandler = eventHandler;
        mCachedDataSource = dataSource;
    }

    /**
     * Session callbacks for an IQOTService. Handlers that go through runUITask never let an
     * exception reach the caller: a missing JSON key or a null participant ends that task and is
     * only logged.
     */
    public class SessionListener implements RTCInterface.SessionProtocol<IQOTService> {
        private final String TAG = SessionListener.class.getSimpleName();

        /**
         * On the main thread, turns on camera video publishing with enable true and freshInstance
         * false, sets the publisher audio-level listener, and only then reports the connection to
         * the handler.
         */
        @Override
        public void onSessionConnected(final IQOTService rtcService, JSONObject data) {
            runUITask(new ListenerTask() {
                @Override
                public void run() throws Exception {

                    rtcService.enableLocalMedia(LiveLinkConstants.MediaType.VIDEO,
                            LiveLinkConstants.StreamType.CAMERA, true, false);

                    rtcService.setPublisherAudioLevelListener();
                    eventHandler.onConnected();

                }
            });

        }

        /**
         * Runs directly on the calling thread, not through runUITask: the handler's instances are
         * reset before it is told of the disconnect, and any exception reaches the caller.
         */
        @Override
        public void onSessionDisconnected(IQOTService rtcService, JSONObject data) {
            eventHandler.resetLiveLinkInstances();
            eventHandler.disConnected();

        }

        /**
         * Adds or refreshes the participant from the userInfo object in data, marks it connected
         * and then refreshes its view; if data has no userInfo, the task stops before any update.
         */
        @Override
        public void onRemoteUserJoined(IQOTService rtcService, final JSONObject data) {
            runUITask(new ListenerTask() {
                @Override
                public void run() throws Exception {
                    mCachedDataSource.addOrUpdateRTCParticipant(data.getJSONObject("userInfo"));
                    mCachedDataSource.updateConnectionStatus(data, true);
                    eventHandler.updateParticipantView(data);
                }
            });
        }

        /**
         * The participant stays in the cache; only its connection status is set to false before
         * the view is refreshed.
         */
        @Override
        public void onRemoteUserLeft(IQOTService rtcService, final JSONObject data) {
            runUITask(new ListenerTask() {
                @Override
                public void run() throws Exception {
                    mCachedDataSource.updateConnectionStatus(data, false);
                    eventHandler.updateParticipantView(data);

                }
            });

        }

        @Override
        public void onVideoQualityWarning(IQOTService rtcService, boolean warning) {

        }

        /**
         * Subscribes to the new stream's audio under the userInfo id, marks the participant
         * connected and records the stream with the dropped flag false, all before the view is
         * refreshed.
         */
        @Override
        public void onParticipantConnected(final IQOTService rtcService, LiveLinkConstants.ParticipantType type, final Stream stream, final JSONObject data) {
            runUITask(new ListenerTask() {
                @Override
                public void run() throws Exception {
                    JSONObject jsonObject = data.getJSONObject("userInfo");
                    rtcService.subscribeRemoteAudio(jsonObject.getString("id"), stream);
                    mCachedDataSource.updateConnectionStatus(data, true);
                    mCachedDataSource.updateParticipantStreamInfo(jsonObject, stream, false);
                    eventHandler.updateParticipantView(data);
                }
            });
        }

        /**
         * Same as onRemoteUserLeft: the status is set to false, the cache entry is kept and the
         * view is refreshed.
         */
        @Override
        public void onParticipantDisConnected(IQOTService rtcService, LiveLinkConstants.ParticipantType type, final JSONObject data) {
            runUITask(new ListenerTask() {
                @Override
                public void run() throws Exception {
                    mCachedDataSource.updateConnectionStatus(data, false);
                    eventHandler.updateParticipantView(data);
                }
            });
        }

        /**
         * Stream content changed without a drop: audio is subscribed again for the participant and
         * the stream info is stored as not dropped.
         */
        @Override
        public void onSteamContentChanged(final IQOTService rtcService, final Stream stream, final JSONObject data) {
            runUITask(new ListenerTask() {
                @Override
                public void run() throws Exception {
                    JSONObject jsonObject = data.getJSONObject("userInfo");
                    rtcService.subscribeRemoteAudio(jsonObject.getString("id"), stream);
                    mCachedDataSource.updateParticipantStreamInfo(jsonObject, stream, false);
                    eventHandler.updateParticipantView(data);
                }
            });

        }

        /**
         * The boolean is passed on as the dropped flag of the stored stream info; the remote video
         * is unsubscribed by stream id first, whatever its value.
         */
        @Override
        public void onSteamContentChanged(final IQOTService rtcService, final Stream stream, final boolean streamDroped, final JSONObject data) {
            runUITask(new ListenerTask() {
                @Override
                public void run() throws Exception {
                    JSONObject jsonObject = data.getJSONObject("userInfo");
                    rtcService.unSubscribeRemoteVideo(stream.getStreamId());
                    mCachedDataSource.updateParticipantStreamInfo(jsonObject, stream, streamDroped);
                    eventHandler.updateParticipantView(data);
                }
            });


        }

        @Override
        public void onRemoteScreenDropped(final JSONObject data) {
            runUITask(new ListenerTask() {
                @Override
                public void run() throws Exception {
                    // Fails the task early when the user info has no id
                    data.getJSONObject("userInfo").getString("id");
                    eventHandler.updateParticipantView(data);
                }
            });
        }

        /**
         * Forwards every level for the participant named in userInfo. Then, for anyone but the
         * current user, it sends a speaker-detection signal by level band: above 0.1 and below
         * 0.25 sends stopped-speaking, 0.25 or more sends speaking only if the cached stream has
         * audio, and 0.1 or less sends nothing. For example, 0.3 with audio gives speaking, 0.2
         * gives stopped and 0.05 gives no signal. Data without userInfo is ignored.
         */
        @Override
        public void onSubscriberAudioLevelChanged(IQOTService rtcService, final double audioLevel, final JSONObject data) {
            runUITask(new ListenerTask() {
                @Override
                public void run() throws Exception {
                    if (data.has("userInfo")) {
                        String participantId = data.getJSONObject("userInfo").getString("id");
                        eventHandler.onRemoteAudioLevelChanged(participantId, audioLevel);
                        if (!Utils.isCurrentUser(participantId)) {
                            JSONObject object = new JSONObject();
                            object.put("id", participantId);
                            if (audioLevel > 0.1 && audioLevel < 0.25) {
                                eventHandler.sendSignalForAction(LiveLinkConstants.SignalTypes.SPEAKER_DETECTION, LiveLinkConstants.ActionType.ACTION_PARTICIPANTSTOPSPEAKING, object);
                            } else if (audioLevel >= 0.25) {

                                // A null participant or null stream info throws here, which ends
                                // the task and is logged by runUITask.
                                if (mCachedDataSource.getParticipant(participantId).getOtStreamInfo().hasAudio())
                                    eventHandler.sendSignalForAction(LiveLinkConstants.SignalTypes.SPEAKER_DETECTION, LiveLinkConstants.ActionType.ACTION_PARTICIPANTSPEAKING, object);
                            }
                        }
                    }
                }
            });
        }

        /**
         * Passes the level on only when the cached participant has stream info with audio; data
         * without userInfo is ignored, and an unknown participant id ends the task with a logged
         * exception.
         */
        @Override
        public void onPublisherAudioLevelChanged(IQOTService rtcService, final double audioLevel, final JSONObject data) {
            runUITask(new ListenerTask() {
                @Override
                public void run() throws Exception {
                    if (data.has("userInfo")) {
                        String participantId = data.getJSONObject("userInfo").getString("id");
                        RTCParticipantInfo participant = mCachedDataSource.getParticipant(participantId);
                        if (participant.getOtStreamInfo() != null && participant.getOtStreamInfo().hasAudio())
                            eventHandler.onRemoteAudioLevelChanged(participantId, audioLevel);

                    }
                }
            });
        }

        @Override
        public void onError(IQOTService rtcService, OpentokError opentokError) {

        }

        /**
         * Runs on the calling thread and hands the archive id and the boolean straight to the
         * handler.
         */
        @Override
        public void onArchiveEvent(IQOTService rtcService, String id, boolean isOnlyAudioEnabled) {
            eventHandler.createArchiveRecording(id, isOnlyAudioEnabled);
        }

        @Override
        public void onCameraChanged(IQOTService service) {
            Log.d(TAG, "onCameraChanged");
        }

        @Override
        public void onReconnecting(IQOTService rtcService, JSONObject data) {


        }

        @Override
        public void onReconnected(IQOTService rtcService, JSONObject data) {

        }
    }

    /**
     * Builds and broadcasts outgoing signals and routes incoming ones to the handler.
     */
    public class SignalListener implements RTCInterface.SignalProtocol<IQOTService> {
        private final String TAG = SignalListener.class.getSimpleName();

        /**
         * Every payload carries type as the enum ordinal, so reordering SignalTypes changes what
         * receivers get, plus createdBy from the logged-in user and a createdOn time. Signal types
         * with no case here are not sent. A JSONException while building is logged and nothing is
         * broadcast. data may be null only for MODERATOR_ACTION; the other cases read it without a
         * check.
         */
        @Override
        public void sendSignal(IQOTService rtcService, LiveLinkConstants.SignalTypes signalType, LiveLinkConstants.ActionType action, JSONObject data) {

            JSONObject remoteSignalObj = new JSONObject();
            try {
                switch (signalType) {
                    // Wraps the sender's userInfo, plus the boolean state from data when data is
                    // given, in a nested data object; the signal is broadcast under the action's
                    // name.
                    case MODERATOR_ACTION: {
                        remoteSignalObj.put("type", signalType.ordinal());
                        remoteSignalObj.put("createdBy", Configuration.getLoggedInUserInfo().getUniqueId());
                        remoteSignalObj.put("createdOn", Utils.getCurrentDateTime());
                        remoteSignalObj.put("event", LiveLinkConstants.ActionType.fromType(action));
                        JSONObject obj = new JSONObject();
                        obj.put("userInfo", UserInfo.toJSON(Configuration.getLoggedInUserInfo()));
                        if (data != null)
                            obj.put("state", data.getBoolean("state"));

                        remoteSignalObj.put("data", obj);
                        rtcService.broadcastSessionSignal(LiveLinkConstants.ActionType.fromType(action), remoteSignalObj);
                        break;
                    }
                    // The whole data object travels as a string under msg.
                    case FOLLOW_ACTION: {
                        remoteSignalObj.put("type", signalType.ordinal());
                        remoteSignalObj.put("createdBy", Configuration.getLoggedInUserInfo().getUniqueId());
                        remoteSignalObj.put("createdOn", Utils.getCurrentDateTime());
                        remoteSignalObj.put("event", LiveLinkConstants.ActionType.fromType(action));
                        remoteSignalObj.put("msg", data.toString());
                        rtcService.broadcastSessionSignal(LiveLinkConstants.ActionType.fromType(action), remoteSignalObj);
                        break;
                    }
                    // Unlike the other cases, this one is broadcast under the signal type's name
                    // rather than an action's, with userInfo at the top level and no event field.
                    case BOLT: {
                        remoteSignalObj.put("type", signalType.ordinal());
                        remoteSignalObj.put("createdOn", Utils.getCurrentDateTime());
                        remoteSignalObj.put("createdBy", Configuration.getLoggedInUserInfo().getUniqueId());
                        remoteSignalObj.put("data", data.toString());
                        remoteSignalObj.put("userInfo", UserInfo.toJSON(Configuration.getLoggedInUserInfo()));
                        rtcService.broadcastSessionSignal(LiveLinkConstants.SignalTypes.fromType(signalType), remoteSignalObj);
                        break;
                    }
                    case MESSAGE:
                    case NOTIFICATION:
                    case FILE_UPLOAD:
                    case SCREEN_CAPTURE: {
                        remoteSignalObj.put("type", signalType.ordinal());
                        remoteSignalObj.put("createdBy", Configuration.getLoggedInUserInfo().getUniqueId());
                        // Only this group formats createdOn through getCurrentUTCTime with the
                        // given pattern; the other cases send getCurrentDateTime as it is.
                        remoteSignalObj.put("createdOn", Utils.getCurrentUTCTime(Utils.getCurrentDateTime(), "EEE, d MMM yyyy HH:mm:ss"));
                        remoteSignalObj.put("userInfo", UserInfo.toJSON(Configuration.getLoggedInUserInfo()));
                        // When the server version passes the 18.6 check, only "participantArray"
                        // is sent, as "updatedUsersInfo", and nothing is sent when it is absent.
                        // Older servers get the whole data as a string instead.
                        if (Utils.GetServerVersionAsDouble() >= 18.6) {
                            if(data.has("participantArray"))
                                remoteSignalObj.put("updatedUsersInfo", data.getJSONArray("participantArray"));
                        } else {
                            remoteSignalObj.put("data", data.toString());
                            // On older servers an ADD notification also carries the ids of all
                            // cached participants; for NOTIFICATION, data must hold
                            // notificationType, or getInt throws and the signal is dropped with a
                            // log entry.
                            if(signalType == LiveLinkConstants.SignalTypes.NOTIFICATION && data.getInt("notificationType") == LiveLinkConstants.NotificationType.ADD.getValue())
                                remoteSignalObj.put("participantIds", mCachedDataSource.getParticipantIdList());
                        }
                        rtcService.broadcastSessionSignal(LiveLinkConstants.ActionType.fromType(action), remoteSignalObj);
                        break;
                    }
                    // Same shape as FOLLOW_ACTION, except that the data string goes under data
                    // instead of msg.
                    case USER_TYPING:
                    case SPEAKER_DETECTION: {
                        remoteSignalObj.put("type", signalType.ordinal());
                        remoteSignalObj.put("createdBy", Configuration.getLoggedInUserInfo().getUniqueId());
                        remoteSignalObj.put("createdOn", Utils.getCurrentDateTime());
                        remoteSignalObj.put("event", LiveLinkConstants.ActionType.fromType(action));
                        remoteSignalObj.put("data", data.toString());
                        rtcService.broadcastSessionSignal(LiveLinkConstants.ActionType.fromType(action), remoteSignalObj);
                        break;
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "failed to build signal: " + e.getMessage());
            }
        }

        /**
         * Passes the listed signal types to the handler unchanged; any other type,
         * SPEAKER_DETECTION included, is only logged.
         */
        @Override
        public void onSignalReceived(LiveLinkConstants.SignalTypes type, JSONObject signalData) {
            switch (type) {
                case FILE_UPLOAD:
                case NOTIFICATION:
                case MESSAGE:
                case SCREEN_CAPTURE:
                case MODERATOR_ACTION:
                case USER_TYPING:
                case BOLT:
                case FOLLOW_ACTION: {
                    eventHandler.onSignalReceived(type, signalData);
                    break;

                }
                default: {
                    Log.e(TAG, "signal type not handled");
                    break;
                }
            }
        }
    }

    /**
     * Runs the task at once when already on the main looper; otherwise it posts the task to the
     * main looper through mUIHandler, so callbacks from any thread reach the handler on the main
     * thread. A posted task runs after this method returns. Exceptions never reach the caller:
     * they are logged with an empty tag, either here or inside the posted Runnable.
     */
    public void runUITask(final ListenerTask task) {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                task.run();
            } else {
                if (mUIHandler == null) {
                    // LiveLink.liveLinkCtx must be an AppCompatActivity; otherwise the cast
                    // throws, the outer catch logs it and the task is not run.
                    mUIHandler = new Handler(((AppCompatActivity) LiveLink.liveLinkCtx).getMainLooper());
                }
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } catch (Exception e1) {
                            Log.d("", String.valueOf(e1.getMessage()));
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.d("", String.valueOf(e.getMessage()));
        }
    }
}
