// Stand-in for OpenTok's base of a video source (see Session): the session starts a publisher's
// capturer when it publishes and stops it when it unpublishes; the frames it gives go nowhere, as
// no media flows.
package com.opentok.android;

public abstract class BaseVideoCapturer {

    public static class CaptureSettings {
        public int fps;
        public int width;
        public int height;
        public int format;
    }

    public abstract void init();

    public abstract int startCapture();

    public abstract int stopCapture();

    public void provideIntArrayFrame(int[] frame, int format, int width, int height, int rotation, boolean mirror) {
    }
}
