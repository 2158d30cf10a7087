/*
 * Tracks the media state of one OpenTok stream for display: its view, camera and device type,
 * audio level, and whether it carries audio, camera video or screen video. updateStreamInfo stores
 * the stream and then derives the audio flag, the video flag and the stream id from the stream's
 * video type, so it must run before hasVideo, getStreamType or getStreamId give useful answers.
 * Camera and screen state sit in separate fields, and each update changes only the fields for the
 * incoming stream's type.
 */
package com.weltavia.livelink.data.model;

import android.view.View;

import com.weltavia.livelink.LiveLinkConstants;
import com.opentok.android.Stream;

public class OTStreamInfo
{
    private View videoView;
    private Stream otStream;
    private LiveLinkConstants.StreamType streamType;
    private LiveLinkConstants.CameraType cameraType;
    private LiveLinkConstants.DeviceType deviceType;
    private String cameraStreamId;
    private String screenStreamId;
    private float audioLevel;
    /**
     * Starts true, and setHasAudio overwrites it only for camera streams, so a screen-only update
     * leaves the earlier value in place.
     */
    private boolean hasAudio = true;
    private boolean hasCameraVideo;
    private boolean hasScreenVideo;
    /**
     * When true, setHasVideo forces the video flag for the current stream type to false, whatever
     * the stream reports.
     */
    private boolean streamDropped;

    private int mWidth;
    private int mHeight;

    public void updateStreamInfo(Stream stream, LiveLinkConstants.DeviceType deviceType, boolean streamDropped)
    {
        this.otStream = stream;
        this.deviceType = deviceType;
        this.streamDropped = streamDropped;

        // The stream must be assigned first because all three helpers read otStream; a null stream
        // makes them throw NullPointerException.
        setHasAudio();
        setHasVideo();
        setStreamId();
    }

    public View getVideoView() {
        return videoView;
    }

    public void setVideoView(View videoView) {
        this.videoView = videoView;
    }

    public LiveLinkConstants.CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(LiveLinkConstants.CameraType cameraType) {
        this.cameraType = cameraType;
    }

    public float getAudioLevel() {
        return audioLevel;
    }

    public void setAudioLevel(float audioLevel) {
        this.audioLevel = audioLevel;
    }

    public void setHasVideo()
    {
        // Only the flag for this stream's type changes. For example, a camera update with video
        // followed by a screen update with video leaves both flags true.
        if(otStream.getStreamVideoType() == Stream.StreamVideoType.StreamVideoTypeCamera) {
            this.hasCameraVideo = (!streamDropped) ? otStream.hasVideo() : false ;
        }
        else if(otStream.getStreamVideoType() == Stream.StreamVideoType.StreamVideoTypeScreen) {
            this.hasScreenVideo = (!streamDropped) ? otStream.hasVideo() : false  ;
        }
    }

    private void  setHasAudio() {

        if(otStream.getStreamVideoType() == Stream.StreamVideoType.StreamVideoTypeCamera)
        this.hasAudio =  otStream.hasAudio();
    }

    public boolean hasAudio() {
        return hasAudio;
}

    public boolean hasVideo(){
        return hasCameraVideo || hasScreenVideo;
    }

    public LiveLinkConstants.StreamType getStreamType() {
        if(hasVideo()) {
            // Camera wins when both flags are set, while getStreamId prefers screen.
            if (hasCameraVideo)
                return LiveLinkConstants.StreamType.CAMERA;
            else if (hasScreenVideo)
                return LiveLinkConstants.StreamType.SCREEN;
        }

        return LiveLinkConstants.StreamType.UNDEFINED;
    }

    public void setStreamId() {
        if(otStream.getStreamVideoType() == Stream.StreamVideoType.StreamVideoTypeCamera)
        this.cameraStreamId = otStream.getStreamId();
        else if(otStream.getStreamVideoType() == Stream.StreamVideoType.StreamVideoTypeScreen)
            this.screenStreamId = otStream.getStreamId();
    }

    public String getStreamId() {
        // Returns null when no stream has been set or when neither video flag is true, even if an
        // id was stored earlier.
        if(otStream!=null) {
            if (hasScreenVideo)
                return screenStreamId;
            else if (hasCameraVideo)
                return cameraStreamId;
        }

        return null;
    }

    public Stream getStream() {
        return otStream;
    }
}
