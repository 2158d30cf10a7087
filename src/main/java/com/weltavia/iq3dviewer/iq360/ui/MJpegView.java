package com.weltavia.iq3dviewer.iq360.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.weltavia.InquestLogcatHandler.Log;

import java.io.IOException;

/**
 * Shows a motion-JPEG stream: a background thread reads frame after frame from the source and
 * draws each one centred on the surface, scaled to fit with its aspect ratio kept.
 *
 * setSource replaces the stream and starts playing it; stopPlay stops drawing and closes the
 * stream; play starts drawing again when a stream is set.
 */
public class MJpegView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = MJpegView.class.getSimpleName();

    private final Object lock = new Object();
    private MJpegInputStream source;
    private PlaybackThread thread;
    private boolean surfaceReady;
    private boolean playing;

    public MJpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setSource(MJpegInputStream newSource) {
        synchronized (lock) {
            stopPlayback();
            source = newSource;
            playing = true;
            startThreadIfReady();
        }
    }

    public void play() {
        synchronized (lock) {
            playing = true;
            startThreadIfReady();
        }
    }

    public void stopPlay() {
        synchronized (lock) {
            playing = false;
            stopPlayback();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (lock) {
            surfaceReady = true;
            startThreadIfReady();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * A live stream cannot be paused, so losing the surface ends it; the next setSource starts a
     * new one.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (lock) {
            surfaceReady = false;
            stopPlayback();
        }
    }

    // Caller holds lock.
    private void startThreadIfReady() {
        if (playing && surfaceReady && source != null && thread == null) {
            thread = new PlaybackThread(source);
            thread.start();
        }
    }

    /**
     * Caller holds lock. Tells the thread to stop drawing and closes the stream, which also ends a
     * read blocked on the network. The stream is closed off the calling thread because closing a
     * network stream may read from it, which the main thread must not do.
     */
    private void stopPlayback() {
        if (thread != null) {
            thread.running = false;
            thread.interrupt();
            thread = null;
        }
        final MJpegInputStream oldSource = source;
        source = null;
        if (oldSource != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        oldSource.close();
                    } catch (IOException e) {
                        Log.d(TAG, "close: " + e.getMessage());
                    }
                }
            }, "MJpegView-close").start();
        }
    }

    private class PlaybackThread extends Thread {
        private final MJpegInputStream stream;
        private final Rect destination = new Rect();
        volatile boolean running = true;

        PlaybackThread(MJpegInputStream stream) {
            super("MJpegView");
            this.stream = stream;
        }

        @Override
        public void run() {
            while (running) {
                Bitmap frame;
                try {
                    frame = stream.readMJpegFrame();
                } catch (IOException e) {
                    if (running) {
                        Log.d(TAG, "Live preview stream ended: " + e.getMessage());
                    }
                    break;
                }
                if (frame == null) {
                    continue;
                }
                draw(frame);
                frame.recycle();
            }
        }

        private void draw(Bitmap frame) {
            SurfaceHolder holder = getHolder();
            Canvas canvas = null;
            try {
                // A stopped thread may still hold a frame; it must not draw over its successor.
                if (!running) {
                    return;
                }
                canvas = holder.lockCanvas();
                if (canvas == null) {
                    return;
                }
                fitCentre(frame.getWidth(), frame.getHeight(), canvas.getWidth(), canvas.getHeight());
                canvas.drawColor(Color.BLACK);
                canvas.drawBitmap(frame, null, destination, null);
            } finally {
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }

        private void fitCentre(int frameWidth, int frameHeight, int viewWidth, int viewHeight) {
            float scale = Math.min((float) viewWidth / frameWidth, (float) viewHeight / frameHeight);
            int width = Math.round(frameWidth * scale);
            int height = Math.round(frameHeight * scale);
            int left = (viewWidth - width) / 2;
            int top = (viewHeight - height) / 2;
            destination.set(left, top, left + width, top + height);
        }
    }
}
