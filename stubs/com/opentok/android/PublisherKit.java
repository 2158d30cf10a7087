// Stand-in for OpenTok's publisher (see Session): what it publishes, its listeners, its stream once
// the session has published it, and a renderer view that shows nothing, as no media flows.
package com.opentok.android;

import android.content.Context;

public class PublisherKit {

    public enum PublisherKitVideoType { PublisherKitVideoTypeCamera, PublisherKitVideoTypeScreen }

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);
        void onStreamDestroyed(PublisherKit publisher, Stream stream);
        void onError(PublisherKit publisher, OpentokError error);
    }

    public interface AudioLevelListener {
        void onAudioLevelUpdated(PublisherKit publisher, float audioLevel);
    }

    final BaseVideoCapturer capturer;
    private final BaseVideoRenderer renderer;
    private PublisherKitVideoType videoType = PublisherKitVideoType.PublisherKitVideoTypeCamera;
    private boolean publishVideo = true;
    private boolean publishAudio = true;
    PublisherListener listener;
    Stream stream;

    PublisherKit(Context context, BaseVideoCapturer capturer) {
        this.capturer = capturer;
        this.renderer = new BaseVideoRenderer(context);
    }

    public void setPublishVideo(boolean publishVideo) {
        this.publishVideo = publishVideo;
    }

    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }

    public boolean getPublishVideo() {
        return publishVideo;
    }

    public boolean getPublishAudio() {
        return publishAudio;
    }

    public void setPublisherVideoType(PublisherKitVideoType videoType) {
        this.videoType = videoType;
    }

    public PublisherKitVideoType getPublisherVideoType() {
        return videoType;
    }

    public void setPublisherListener(PublisherListener listener) {
        this.listener = listener;
    }

    // No audio is captured, so there is no level to report.
    public void setAudioLevelListener(AudioLevelListener listener) {
    }

    // No frames are drawn, so there is nothing to scale.
    public void setStyle(String key, String value) {
    }

    /** Null until the session has published this publisher, and again once unpublished. */
    public Stream getStream() {
        return stream;
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }
}
