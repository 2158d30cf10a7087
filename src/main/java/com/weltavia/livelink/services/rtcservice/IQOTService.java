/*
 * Wraps an OpenTok session behind IQRTCServiceInterface. A single process-wide instance connects
 * one session, publishes a camera feed or a screen feed, subscribes to remote streams, and passes
 * session, stream, archive, audio-level and signal events on to two listeners. Callers set the
 * listeners, and for screen sharing a capturer, and then call connectRTCSession. Publishing and
 * subscribing need the session that call creates. enableLocalMedia stops one feed before starting
 * the other, and cleanUp unpublishes, disconnects and resets state so the same instance can
 * connect again.
 */
package com.weltavia.livelink.services.rtcservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.weltavia.livelink.LiveLink;
import com.weltavia.livelink.LiveLinkConstants;
import com.weltavia.livelink.data.model.OTStreamInfo;
import com.weltavia.livelink.data.model.RTCConfig;
import com.weltavia.livelink.utils.Utils;
import com.opentok.android.Connection;
import com.opentok.android.OpentokError;
import com.opentok.android.Publisher;
import com.opentok.android.PublisherKit;
import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.android.SubscriberKit;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IQOTService implements IQRTCServiceInterface {
    private static final String TAG = IQOTService.class.getSimpleName();
    /**
     * Receives every session, stream, participant, audio-level and error callback. The listener
     * fields below call it without a null check, so setLiveLinkListeners must run before
     * connectRTCSession.
     */
    private RTCInterface.SessionProtocol<IQOTService> mRTCSessionListener;
    /**
     * Receives only signals whose JSON "type" maps to a known SignalTypes value.
     */
    private RTCInterface.SignalProtocol<IQOTService> mRTCSignalListener;

    /**
     * Remote subscribers keyed by stream id. A key is added only by subscribeRemoteAudio and
     * removed by the single-id unSubscribeRemoteVideo, by updateSubscribers or by cleanUp.
     */
    private Map<String, Subscriber> mSubscribers;

    /**
     * Camera publisher. It stays assigned after stopPublishingMedia(CAMERA), which only turns its
     * video off.
     */
    private Publisher mPublisher;
    /**
     * Screen-share publisher. stopPublishingMedia(SCREEN) sets it back to null, so the next start
     * builds a new one from mScreenCapturer.
     */
    private Publisher mScreenPublisher;

    private Session mSession;
    private Session mProjectSession;

    private IQOTScreenCapturer mScreenCapturer;

    private LiveLink liveLink;
    private boolean isVideoCall;
    private Context context;

    /**
     * Shared instance. Once it is created, later getInstance calls return it and ignore their
     * argument.
     */
    private static IQOTService OTServiceInstance;

    public static IQOTService getInstance(LiveLink liveLinkInstace) {
        if (OTServiceInstance == null) {
            OTServiceInstance = new IQOTService(liveLinkInstace);
        }
        return OTServiceInstance;
    }

    private IQOTService(LiveLink liveLink) {
        this.liveLink = liveLink;
        // The context comes from the static LiveLink.liveLinkCtx, not from the liveLink argument.
        this.context = LiveLink.liveLinkCtx;
        mSubscribers = new HashMap<>();
    }

    @Override
    public void setLiveLinkListeners(RTCInterface.SessionProtocol<IQOTService> rtcSessionListener,
                                     RTCInterface.SignalProtocol<IQOTService> rtcSignalListener) {
        mRTCSessionListener = rtcSessionListener;
        mRTCSignalListener = rtcSignalListener;
    }

    @Override
    public void connectRTCSession(RTCConfig config) {
        // mSession is reassigned on each call, and publish, subscribe and signal calls all go to
        // the latest session.
        mSession = new Session.Builder(context, config.getApiKey(), config.getSessionId()).build();

        Log.d(TAG, String.format("connectRTCSession sessionId: %s, apiKey: %s", config.getSessionId(), config.getApiKey()));

        // Every listener is attached before connect, so callbacks raised while connecting reach
        // them.
        mSession.setConnectionListener(otConnectionListener);
        mSession.setSessionListener(otSessionListener);

        mSession.setReconnectionListener(otSessionReconnectionListener);
        mSession.setStreamPropertiesListener(otStreamPropertyListener);
        mSession.setSignalListener(otSessionSignalListener);
        mSession.setArchiveListener(otArchiveListener);

        mSession.connect(config.getTokenId());
    }

    @Override
    public void pauseSession() {
        Log.d(TAG, "pauseSession OT session");
        if (mSession != null) {
            mSession.onPause();
        }
    }

    @Override
    public void resumeSession() {
        Log.d(TAG, "resume OT session");
        if (mSession != null) {
            mSession.onResume();
        }
    }

    @Override
    public void disconnectRTC() {
        Log.d(TAG, "disconnect OT session");
        if (mSession != null) {
            mSession.disconnect();
        }

    }

    @Override
    public void setScreenCapturer(IQOTScreenCapturer screenCapturer) {
        mScreenCapturer = screenCapturer;
    }

    @Override
    public IQOTScreenCapturer getScreenCapturer() {
        return mScreenCapturer;
    }

    @Override
    public void setLocalStreamStyle() {

    }

    /**
     * Builds a camera publisher with video off, so a new camera stream starts audio-only. It is
     * not handed to the session here. Publishing happens in publishCameraFeed.
     */
    public void createCameraPublisher() {
        mPublisher = new Publisher.Builder(this.context).build();
        mPublisher.setPublishVideo(false);
        mPublisher.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");
        mPublisher.setPublisherListener(otPublisherListener);
    }

    /**
     * Despite its name, it only builds and configures the camera publisher, exactly as
     * createCameraPublisher does. startPublishingMedia then publishes it through
     * publishCameraFeed.
     */
    public void publishCamera() {
        mPublisher = new Publisher.Builder(this.context).build();
        mPublisher.setPublishVideo(false);
        mPublisher.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");
        mPublisher.setPublisherListener(otPublisherListener);
    }

    public void createScreenPublisher() {
        // The capturer is read at build time, so setScreenCapturer must run before the first
        // screen publish. Later capturer changes reach only a publisher built after
        // stopPublishingMedia(SCREEN) clears this one.
        mScreenPublisher = new Publisher.Builder(this.context).capturer(mScreenCapturer).build();
        // Screen shares carry no audio. That keeps isPublishingStream(SCREEN) tied to the video
        // flag alone.
        mScreenPublisher.setPublishAudio(false);
        mScreenPublisher.setPublisherVideoType(PublisherKit.PublisherKitVideoType.PublisherKitVideoTypeScreen);
        mScreenPublisher.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");
        mScreenPublisher.setPublisherListener(otPublisherListener);
    }

    /**
     * Builds the publisher for the requested type if it is missing, then publishes it on mSession,
     * which must already exist. UNDEFINED or any other type is only logged.
     */
    public void startPublishingMedia(LiveLinkConstants.StreamType streamType) {
        Log.d(TAG, String.format("startPublishingMedia StreamType : %d", streamType.ordinal()));
        if (streamType == LiveLinkConstants.StreamType.SCREEN) {
            if (mScreenPublisher == null) {
                createScreenPublisher();
            }
            publishScreenFeed();
        } else if (streamType == LiveLinkConstants.StreamType.CAMERA) {
            if (mPublisher == null) {
                publishCamera();
            }
            publishCameraFeed();
        }
    }

    /**
     * Guarded so that a publisher which was never built is not published.
     */
    private synchronized void publishCameraFeed() {
        if (mPublisher != null) {
            mSession.publish(mPublisher);
        }
    }

    private synchronized void publishScreenFeed() {
        if (mScreenPublisher != null) {
            mSession.publish(mScreenPublisher);
        }
    }

    /**
     * The two types stop differently. For CAMERA the publisher stays in the session with video off
     * and audio unchanged. For SCREEN the stream is unpublished if it is live, and the publisher
     * is dropped either way.
     */
    public void stopPublishingMedia(LiveLinkConstants.StreamType streamType) {
        Log.d(TAG, "stopPublishingMedia");
        if (streamType == LiveLinkConstants.StreamType.CAMERA) {
            if (isPublishingStream(streamType)) {
                mPublisher.setPublishVideo(false);
            }
        } else if (streamType == LiveLinkConstants.StreamType.SCREEN) {
            if (isPublishingStream(streamType)) {
                mSession.unpublish(mScreenPublisher);

            }
            mScreenPublisher = null;

        }

    }

    /**
     * True when the publisher for the type exists and has video or audio enabled. For example, a
     * camera publisher with video off but audio on counts as publishing. A null publisher or any
     * other type gives false.
     */
    @Override
    public boolean isPublishingStream(LiveLinkConstants.StreamType streamType) {
        if (streamType == LiveLinkConstants.StreamType.CAMERA && mPublisher != null) {
            return mPublisher.getPublishVideo() || mPublisher.getPublishAudio();
        } else if (streamType == LiveLinkConstants.StreamType.SCREEN && mScreenPublisher != null) {
            return mScreenPublisher.getPublishVideo() || mScreenPublisher.getPublishAudio();
        }
        return false;
    }

    @Override
    public void setPublishingFPS() {
    }

    @Override
    public void subscribeRemoteAudio(String userID, Stream remoteStream) {
        // The stream id is the map key, so a second call for a stream already in mSubscribers does
        // nothing.
        String key = remoteStream.getStreamId();
        if (!mSubscribers.containsKey(key)) {
            Subscriber subscriber = new Subscriber(context, remoteStream);
            subscriber.setSubscriberListener(otSubsciberLitener);
            subscriber.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");
            // Remote video starts off and is turned on only through subscribeRemoteVideo.
            subscriber.setSubscribeToVideo(false);
            // Audio is muted for the current user's own stream and for screen streams. Only other
            // users' camera streams get the audio-level listener.
            if (Utils.isCurrentUser(userID) ||
                    remoteStream.getStreamVideoType() == Stream.StreamVideoType.StreamVideoTypeScreen) {
                subscriber.setSubscribeToAudio(false);
            } else {
                subscriber.setAudioLevelListener(otAudioLevelListener);
            }
            mSubscribers.put(key, subscriber);
            mSession.subscribe(subscriber);
        }
    }

    @Override
    public void setPublisherAudioLevelListener() {
        if (mPublisher != null) {
            mPublisher.setAudioLevelListener(otPublisherAudioLevelListener);
        }
    }

    /**
     * Removes every subscriber of one user whose stream lacks video or audio. The match uses the
     * user id read from the stream's connection data.
     */
    private void updateSubscribers(String userid) {
        // Matches are gathered first and removed in a second loop. Removing from mSubscribers
        // while iterating its entry set would throw ConcurrentModificationException.
        HashMap<String, Subscriber> updateList = new HashMap<String, Subscriber>();
        for (Map.Entry<String, Subscriber> item : mSubscribers.entrySet()) {

            try {
                Subscriber subscriber = item.getValue();
                // Connection data is expected to be JSON with a userInfo.id string. Entries whose
                // data fails to parse are skipped by the catch below.
                String data = subscriber.getStream().getConnection().getData();
                JSONObject jsonObject = new JSONObject(data);
                JSONObject userInfo = jsonObject.getJSONObject("userInfo");
                String userId = userInfo.getString("id");
                // The user id is compared ignoring case.
                if (userid.equalsIgnoreCase(userId)) {
                    Subscriber osbcr = mSubscribers.get(subscriber.getStream().getStreamId());
                    updateList.put(subscriber.getStream().getStreamId(), osbcr);
                }

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        for (Map.Entry<String, Subscriber> item : updateList.entrySet()) {
            Subscriber subscriber = item.getValue();
            // A subscriber whose stream has both video and audio is kept. Any other match is
            // unsubscribed from the session and dropped from the map.
            if (subscriber.getStream().hasVideo() && subscriber.getStream().hasAudio()) {
            } else {
                mSession.unsubscribe(subscriber);
                mSubscribers.remove(subscriber.getStream().getStreamId());
            }
        }

    }

    @Override
    public void subscribeRemoteVideo(List<String> streamIds) {
        // Stream ids with no subscriber are skipped. Subscribers keep their audio setting.
        for (String streamId : streamIds) {
            Subscriber subscriber = mSubscribers.get(streamId);
            if (subscriber != null) {
                subscriber.setSubscribeToVideo(true);
            }
        }
    }

    @Override
    public void unSubscribeRemoteVideo(List<String> streamIds) {
        // Only pauses video. The subscribers stay in mSubscribers, so subscribeRemoteVideo can
        // turn it back on.
        for (String streamId : streamIds) {
            Subscriber subscriber = mSubscribers.get(streamId);
            if (subscriber != null) {
                subscriber.setSubscribeToVideo(false);
            }
        }
    }

    @Override
    public void unSubscribeRemoteVideo(String streamId) {
        // Unlike the list version, this also drops the subscriber from mSubscribers.
        // getSubscriberView then returns null for the id, and a later subscribeRemoteAudio builds
        // a new Subscriber for it.
        Subscriber subscriber = mSubscribers.get(streamId);
        if (subscriber != null) {
            subscriber.setSubscribeToVideo(false);
            mSubscribers.remove(streamId);
        }
    }

    @Override
    public void cycleCamera() {
        // Only a camera publisher can switch cameras. Without one the call does nothing.
        if (mPublisher != null) {
            mPublisher.cycleCamera();
        }
    }

    @Override
    public void captureScreenContent() {
        try {
            // The snapshot runs on a new thread, so this method returns before the image is
            // encoded.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    View rootView = ((AppCompatActivity) LiveLink.liveLinkCtx).getWindow().getDecorView().getRootView();
                    // Enabling the drawing cache lets getDrawingCache return the rendered window.
                    // createBitmap copies it before the cache is disabled again.
                    rootView.setDrawingCacheEnabled(true);
                    Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
                    rootView.setDrawingCacheEnabled(false);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value of 100 does not change the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    String base64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                    Log.d(TAG, "completed");
                }
            });
            thread.start();

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isLocalMediaEnabled(LiveLinkConstants.MediaType mediaType, LiveLinkConstants.StreamType streamType) {

        // The result stays true for any media or stream type the switch does not reach, for
        // example VIDEO with UNDEFINED.
        boolean isSet = true;

        switch (mediaType) {
            case AUDIO: {
                // Audio is read from the camera publisher for every stream type, since screen
                // publishers are built with audio off.
                isSet = mPublisher != null && mPublisher.getPublishAudio();
            }
            break;
            case VIDEO: {
                switch (streamType) {
                    case CAMERA: {
                        isSet = mPublisher != null && mPublisher.getPublishVideo();
                    }
                    break;
                    case SCREEN: {
                        isSet = mScreenPublisher != null && mScreenPublisher.getPublishVideo();
                    }
                }
            }
        }
        return isSet;
    }

    @Override
    public LiveLinkConstants.StreamType getCurrentPublishedStreamType() {
        // Reflects which publisher object exists, not whether it is sending. A camera stopped with
        // stopPublishingMedia keeps mPublisher, so CAMERA is still reported. When both exist,
        // camera wins.
        LiveLinkConstants.StreamType streamType = LiveLinkConstants.StreamType.UNDEFINED;
        if (mPublisher != null) {
            streamType = LiveLinkConstants.StreamType.CAMERA;
        } else if (mScreenPublisher != null) {
            streamType = LiveLinkConstants.StreamType.SCREEN;
        }
        return streamType;
    }

    /**
     * Enable/disable the audio or video set
     */
    @Override
    public void enableLocalMedia(LiveLinkConstants.MediaType mediaType, LiveLinkConstants.StreamType streamType,
                                 boolean enableAudio, boolean enableVideo) {
        // Each branch first makes sure the publisher for streamType exists. setUpPublisher builds
        // and publishes it after stopping the other feed.
        switch (mediaType) {
            case AUDIO: {
                switch (streamType) {
                    case CAMERA: {
                        if (mPublisher == null) {
                            setUpPublisher(LiveLinkConstants.StreamType.CAMERA);
                        }
                        // Camera audio is applied after the publisher is ensured, so the flag also
                        // reaches a publisher that was just built.
                        mPublisher.setPublishAudio(enableAudio);
                    }
                    break;
                    case SCREEN: {
                        // For SCREEN audio only the screen publisher is ensured. enableAudio is
                        // not applied because screen publishers carry no audio.
                        if (mScreenPublisher == null) {
                            setUpPublisher(LiveLinkConstants.StreamType.SCREEN);
                        }
                    }
                    break;
                }
            }
            break;
            case VIDEO: {
                switch (streamType) {
                    case CAMERA: {
                        // Any screen share is stopped before the camera changes.
                        stopPublishingMedia(LiveLinkConstants.StreamType.SCREEN);
                        if (mPublisher == null) {
                            // A newly built camera publisher keeps its default of video off.
                            // enableVideo is applied only when the publisher already existed.
                            setUpPublisher(LiveLinkConstants.StreamType.CAMERA);
                        } else {
                            mPublisher.setPublishVideo(enableVideo);
                        }
                        mPublisher.setPublishAudio(enableAudio);
                    }
                    break;
                    case SCREEN: {
                        // This only turns camera video off. Camera audio keeps publishing during a
                        // screen share.
                        stopPublishingMedia(LiveLinkConstants.StreamType.CAMERA);
                        // The screen branch acts as a toggle. The first call builds and publishes
                        // a screen publisher. A second call finds it set, then unpublishes and
                        // clears it, so a third call starts sharing again.
                        if (mScreenPublisher == null) {
                            setUpPublisher(LiveLinkConstants.StreamType.SCREEN);
                        } else {
                            stopPublishingMedia(LiveLinkConstants.StreamType.SCREEN);
                        }
                    }
                    break;
                }
            }
            break;
        }
    }

    @Override
    public View getSubscriberView(String streamId) {
        Subscriber subscriber = mSubscribers.get(streamId);
        if (subscriber == null) {
            return null;
        }
        // The style is switched from the FILL set at subscribe time to FIT on every fetch of the
        // view.
        subscriber.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FIT");
        return subscriber.getRenderer().getView();
    }

    @Override
    public View getPublisherView() {
        // A view is returned only once the camera stream exists in the session and has video.
        // Before the stream is created, or while video is off, this gives null.
        if (mPublisher != null &&
                mPublisher.getStream() != null &&
                mPublisher.getStream().hasVideo() &&
                mPublisher.getPublisherVideoType() == PublisherKit.PublisherKitVideoType.PublisherKitVideoTypeCamera) {
            return mPublisher.getRenderer().getView();
        }
        return null;
    }

    @Override
    public View getScreenPublisherView() {
        // Same rule as getPublisherView, applied to the screen publisher and the screen video
        // type.
        if (mScreenPublisher != null &&
                mScreenPublisher.getStream() != null &&
                mScreenPublisher.getStream().hasVideo() &&
                mScreenPublisher.getPublisherVideoType() == PublisherKit.PublisherKitVideoType.PublisherKitVideoTypeScreen) {
            return mScreenPublisher.getRenderer().getView();
        }
        return null;
    }

    /**
     * Keeps a single feed active. The other stream type is stopped before the requested one is
     * built and published.
     */
    private void setUpPublisher(LiveLinkConstants.StreamType streamType) {
        if (streamType == LiveLinkConstants.StreamType.SCREEN) {
            stopPublishingMedia(LiveLinkConstants.StreamType.CAMERA);
            startPublishingMedia(LiveLinkConstants.StreamType.SCREEN);
        } else if (streamType == LiveLinkConstants.StreamType.CAMERA) {
            stopPublishingMedia(LiveLinkConstants.StreamType.SCREEN);
            startPublishingMedia(LiveLinkConstants.StreamType.CAMERA);
        }
    }

    @Override
    public void cleanUp() {

        // Unpublishing runs only when a session exists. The fields below are reset either way.
        if (mSession != null) {

            if (mPublisher != null) {
                mSession.unpublish(mPublisher);
            }
            if (mScreenPublisher != null) {
                mSession.unpublish(mScreenPublisher);
            }
            mSession.disconnect();
        }
        mSession = null;
        mPublisher = null;
        mScreenPublisher = null;
        // The map is replaced with a new empty one. The listeners, the screen capturer and the
        // singleton stay, so connectRTCSession can be called again.
        mSubscribers = new HashMap<>();
        isVideoCall = false;
    }

    @Override
    public void broadcastSessionSignal(String type, JSONObject data) {
        if (mSession != null) {
            mSession.sendSignal(type, data.toString());
        }
    }

    public void setIsVideoCall(boolean isVideoCall) {
        this.isVideoCall = isVideoCall;
    }


    /**
     * Reports other clients' connections joining and leaving, with their connection data passed
     * through Utils.toJsonData.
     */
    private Session.ConnectionListener otConnectionListener = new Session.ConnectionListener() {
        @Override
        public void onConnectionCreated(Session session, Connection connection) {
            Log.d(TAG, "on Remote user Connected");
            mRTCSessionListener.onRemoteUserJoined(IQOTService.this, Utils.toJsonData(connection.getData()));
        }

        @Override
        public void onConnectionDestroyed(Session session, Connection connection) {
            Log.d(TAG, "on Remote user left");
            mRTCSessionListener.onRemoteUserLeft(IQOTService.this, Utils.toJsonData(connection.getData()));
        }
    };

    /**
     * Reports the session's own connect and disconnect, and stream arrival and loss. A dropped
     * stream uses the onSteamContentChanged overload with true.
     */
    private Session.SessionListener otSessionListener = new Session.SessionListener() {
        @Override
        public void onConnected(Session session) {
            Log.d(TAG, "on connected");
            mRTCSessionListener.onSessionConnected(IQOTService.this, Utils.toJsonData(session.getConnection().getData()));
        }

        @Override
        public void onDisconnected(Session session) {
            Log.d(TAG, "on disconnected");
            mRTCSessionListener.onSessionDisconnected(IQOTService.this, Utils.toJsonData(session.getConnection().getData()));
        }

        @Override
        public void onStreamReceived(Session session, Stream stream) {
            Log.d(TAG, "onSteamContentChanged");
            mRTCSessionListener.onSteamContentChanged(IQOTService.this, stream, Utils.toJsonData(stream.getConnection().getData()));
        }

        @Override
        public void onStreamDropped(Session session, Stream stream) {
            Log.d(TAG, "onSteamContentChanged");
            mRTCSessionListener.onSteamContentChanged(IQOTService.this, stream, true, Utils.toJsonData(stream.getConnection().getData()));

        }

        @Override
        public void onError(Session session, OpentokError opentokError) {
            Log.d(TAG, "on disconnected with error");
            // A session error is reported to listeners as a disconnect. A failed connect leaves no
            // connection, so no connection data is passed then.
            Connection connection = session.getConnection();
            mRTCSessionListener.onSessionDisconnected(IQOTService.this, connection != null ? Utils.toJsonData(connection.getData()) : null);
        }
    };

    /**
     * Only the archive id and a started or stopped flag are forwarded. The archive name is not.
     */
    private Session.ArchiveListener otArchiveListener = new Session.ArchiveListener() {
        @Override
        public void onArchiveStarted(Session session, String id, String name) {
            Log.d(TAG, "on onArchiveStarted");
            mRTCSessionListener.onArchiveEvent(IQOTService.this, id, true);
        }

        @Override
        public void onArchiveStopped(Session session, String id) {
            Log.d(TAG, "on onArchiveStopped");
            mRTCSessionListener.onArchiveEvent(IQOTService.this, id, false);
        }
    };

    /**
     * Both events pass this client's own connection data.
     */
    private Session.ReconnectionListener otSessionReconnectionListener = new Session.ReconnectionListener() {
        @Override
        public void onReconnecting(Session session) {
            Log.d(TAG, "on onReconnecting");
            mRTCSessionListener.onReconnecting(IQOTService.this, Utils.toJsonData(session.getConnection().getData()));
        }

        @Override
        public void onReconnected(Session session) {
            Log.d(TAG, "on onReconnected");
            mRTCSessionListener.onReconnected(IQOTService.this, Utils.toJsonData(session.getConnection().getData()));
        }
    };

    /**
     * All four property changes go through the same onSteamContentChanged call without the new
     * value. The listener must read the current state from the stream.
     */
    private Session.StreamPropertiesListener otStreamPropertyListener = new Session.StreamPropertiesListener() {
        @Override
        public void onStreamHasAudioChanged(Session session, Stream stream, boolean hasAudio) {
            Log.d(TAG, "onSteamContentChanged");
            mRTCSessionListener.onSteamContentChanged(IQOTService.this, stream, Utils.toJsonData(stream.getConnection().getData()));

        }

        @Override
        public void onStreamHasVideoChanged(Session session, Stream stream, boolean hasVideo) {
            Log.d(TAG, "onSteamContentChanged");
            mRTCSessionListener.onSteamContentChanged(IQOTService.this, stream, Utils.toJsonData(stream.getConnection().getData()));
        }

        @Override
        public void onStreamVideoDimensionsChanged(Session session, Stream stream, int width, int height) {
            Log.d(TAG, "onSteamContentChanged");
            mRTCSessionListener.onSteamContentChanged(IQOTService.this, stream, Utils.toJsonData(stream.getConnection().getData()));
        }

        @Override
        public void onStreamVideoTypeChanged(Session session, Stream stream, Stream.StreamVideoType streamVideoType) {
            Log.d(TAG, "onSteamContentChanged");
            mRTCSessionListener.onSteamContentChanged(IQOTService.this, stream, Utils.toJsonData(stream.getConnection().getData()));
        }
    };

    private SubscriberKit.AudioLevelListener otAudioLevelListener = new SubscriberKit.AudioLevelListener() {
        @Override
        public void onAudioLevelUpdated(SubscriberKit subscriberKit, float audioLevel) {
            double noiceLevel = LiveLinkConstants.noiceLevel;
            // Only levels strictly above LiveLinkConstants.noiceLevel are forwarded. A level equal
            // to the threshold is dropped.
            if (audioLevel > noiceLevel) {
                mRTCSessionListener.onSubscriberAudioLevelChanged(IQOTService.this, audioLevel, Utils.toJsonData(subscriberKit.getStream().getConnection().getData()));
            }
        }
    };

    /**
     * setPublisherAudioLevelListener attaches this to the camera publisher. It needs a published
     * stream that has audio before the same threshold applies.
     */
    private PublisherKit.AudioLevelListener otPublisherAudioLevelListener = new PublisherKit.AudioLevelListener() {
        @Override
        public void onAudioLevelUpdated(PublisherKit publisherKit, float audioLevel) {
            double noiceLevel = LiveLinkConstants.noiceLevel;
            if (publisherKit.getStream() != null && publisherKit.getStream().hasAudio()) {
                if (audioLevel > noiceLevel) {
                    mRTCSessionListener.onPublisherAudioLevelChanged(IQOTService.this, audioLevel, Utils.toJsonData(publisherKit.getStream().getConnection().getData()));
                }
            }
        }
    };


    /**
     * Shared by the camera and screen publishers, so callers tell them apart by the stream passed
     * in. A destroyed local stream is reported the same way as a dropped remote one.
     */
    private PublisherKit.PublisherListener otPublisherListener = new PublisherKit.PublisherListener() {
        @Override
        public void onStreamCreated(PublisherKit publisherKit, Stream stream) {
            Log.d(TAG, "PublisherKit onStreamCreated");
            mRTCSessionListener.onParticipantConnected(IQOTService.this, LiveLinkConstants.ParticipantType.LOCAL,
                    stream, Utils.toJsonData(stream.getConnection().getData()));
        }

        @Override
        public void onStreamDestroyed(PublisherKit publisherKit, Stream stream) {
            mRTCSessionListener.onSteamContentChanged(IQOTService.this, stream, true, Utils.toJsonData(stream.getConnection().getData()));

        }

        @Override
        public void onError(PublisherKit publisherKit, OpentokError opentokError) {
            Log.d(TAG, "PublisherKit onError");
            mRTCSessionListener.onError(IQOTService.this, opentokError);
        }
    };

    /**
     * Attached to every remote subscriber. Connect and disconnect are reported as REMOTE
     * participants, while subscriber errors are only logged.
     */
    private SubscriberKit.SubscriberListener otSubsciberLitener = new SubscriberKit.SubscriberListener() {
        @Override
        public void onConnected(SubscriberKit subscriberKit) {
            Log.d(TAG, "on Remote connected");
            mRTCSessionListener.onParticipantConnected(IQOTService.this, LiveLinkConstants.ParticipantType.REMOTE,
                    subscriberKit.getStream(), Utils.toJsonData(subscriberKit.getStream().getConnection().getData()));
        }

        @Override
        public void onDisconnected(SubscriberKit subscriberKit) {
            Log.d(TAG, "on Remote disconnected");
            mRTCSessionListener.onParticipantDisConnected(IQOTService.this, LiveLinkConstants.ParticipantType.REMOTE,
                    Utils.toJsonData(subscriberKit.getStream().getConnection().getData()));
        }

        @Override
        public void onError(SubscriberKit subscriberKit, OpentokError opentokError) {
            Log.d(TAG, "SubscriberKit error");
        }
    };

    /**
     * Routing uses the integer "type" field inside the JSON payload, not the signal's type string.
     * Null data, unparseable JSON or a type that fromInt maps to null is dropped, and a parse
     * failure is only logged.
     */
    private Session.SignalListener otSessionSignalListener = new Session.SignalListener() {
        @Override
        public void onSignalReceived(Session session, String type, String data, Connection connection) {
            if (data != null) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    int typeID = jsonObject.getInt("type");
                    LiveLinkConstants.SignalTypes signalType = LiveLinkConstants.SignalTypes.fromInt(typeID);
                    if (signalType != null) {
                        mRTCSignalListener.onSignalReceived(signalType, jsonObject);
                    }
                } catch (JSONException ex) {
                    Log.d(TAG, ex.getMessage());
                }
            }
        }
    };

    @Override
    public OTStreamInfo getRemoteStreamInfo(String streamid) {
        return null;
    }

}
