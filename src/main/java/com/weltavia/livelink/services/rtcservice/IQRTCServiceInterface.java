/*
 * Declares the operations the listener and the rest of the library use on the real-time video
 * service: connecting and disconnecting a session, publishing local camera or screen media,
 * subscribing to remote audio and video per participant, sending session signals, and pausing,
 * resuming or cleaning up. Views for the publisher, the screen publisher and each subscriber are
 * obtained from it for display.
 */
package com.weltavia.livelink.services.rtcservice;

import android.view.View;

import com.weltavia.livelink.LiveLinkConstants;
import com.weltavia.livelink.data.model.OTStreamInfo;
import com.weltavia.livelink.data.model.RTCConfig;
import com.opentok.android.Stream;

import java.util.List;

import org.json.JSONObject;

public interface IQRTCServiceInterface {
    void connectRTCSession(RTCConfig info);

    void disconnectRTC();

    View getSubscriberView(String participantId);

    View getPublisherView();

    View getScreenPublisherView();

    boolean isLocalMediaEnabled(LiveLinkConstants.MediaType mediaType, LiveLinkConstants.StreamType streamType);

    void setLocalStreamStyle();

    /**
     * Registers the session and signal callbacks; IQRTCListener's SessionListener and
     * SignalListener implement these two protocols.
     */
    void setLiveLinkListeners(RTCInterface.SessionProtocol<IQOTService> sessionInterface, RTCInterface.SignalProtocol<IQOTService> signalInterface);

    /**
     * SessionListener calls this with VIDEO, CAMERA, enable true and freshInstance false once the
     * session connects.
     */
    void enableLocalMedia(LiveLinkConstants.MediaType mediaType, LiveLinkConstants.StreamType streamType, boolean enable, boolean freshInstance);

    boolean isPublishingStream(LiveLinkConstants.StreamType streamType);

    void cycleCamera();

    void setPublishingFPS();

    OTStreamInfo getRemoteStreamInfo(String id);

    LiveLinkConstants.StreamType getCurrentPublishedStreamType();

    void broadcastSessionSignal(String type, JSONObject data);

    void subscribeRemoteVideo(List<String> participantId);

    void subscribeRemoteAudio(String participantId, Stream stream);

    void unSubscribeRemoteVideo(List<String> participantId);

    void unSubscribeRemoteVideo(String participantId);

    void setPublisherAudioLevelListener();

    void cleanUp();

    void setScreenCapturer(IQOTScreenCapturer capture);

    void pauseSession();

    void resumeSession();

    void captureScreenContent();

    IQOTScreenCapturer getScreenCapturer();
}
