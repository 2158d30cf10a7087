/*
 * VideoView subclass that reports playback state to an optional CustomMediaControl listener. start
 * calls the listener's onStart after playback begins, and pause and suspend both call onStop.
 * stopPlayback, resume and seekTo only delegate to the superclass, so they send no callback.
 * Seeking in either direction is always reported as allowed, whatever the loaded media supports.
 */
package com.weltavia.media;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class FitVideoView extends VideoView {

    /**
     * Null until setControlListener is called; each callback site checks for null, so playback
     * works without a listener.
     */
    CustomMediaControl controlListener;

    public void setControlListener(CustomMediaControl controlListener) {
        this.controlListener = controlListener;
    }

    public FitVideoView(Context context) {
        super(context);
    }

    public FitVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FitVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void pause() {
        super.pause();

        if (controlListener != null) {
            controlListener.onStop();
        }
    }

    @Override
    public void suspend() {
        super.suspend();

        if (controlListener != null) {
            controlListener.onStop();
        }
    }

    @Override
    public void resume() {
        super.resume();
    }

    @Override
    public void seekTo(int msec) {
        super.seekTo(msec);
    }

    @Override
    public void stopPlayback() {
        // Delegates only, so a listener gets no onStop when playback is stopped through this
        // method.
        super.stopPlayback();
    }

    @Override
    public void start() {
        super.start();

        if (controlListener != null) {
            controlListener.onStart();
        }
    }

    @Override
    public boolean isPlaying() {
        boolean ret = super.isPlaying();

        return ret;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }
}
