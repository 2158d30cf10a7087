// Stand-in for OpenTok's subscriber (see Session): the stream it is for, its listener and a
// renderer view that shows nothing, as no media flows.
package com.opentok.android;

import android.content.Context;

public class SubscriberKit {

    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriber);
        void onDisconnected(SubscriberKit subscriber);
        void onError(SubscriberKit subscriber, OpentokError error);
    }

    public interface AudioLevelListener {
        void onAudioLevelUpdated(SubscriberKit subscriber, float audioLevel);
    }

    private final Stream stream;
    private final BaseVideoRenderer renderer;
    SubscriberListener listener;

    SubscriberKit(Context context, Stream stream) {
        this.stream = stream;
        this.renderer = new BaseVideoRenderer(context);
    }

    public void setSubscriberListener(SubscriberListener listener) {
        this.listener = listener;
    }

    // No media flows: nothing to take or leave, no level to report, no frames to scale.
    public void setSubscribeToVideo(boolean subscribeToVideo) {
    }

    public void setSubscribeToAudio(boolean subscribeToAudio) {
    }

    public void setAudioLevelListener(AudioLevelListener listener) {
    }

    public void setStyle(String key, String value) {
    }

    public Stream getStream() {
        return stream;
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }
}
