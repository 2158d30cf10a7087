package com.weltavia.GifDecoder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.weltavia.InquestLogcatHandler.Log;

import java.io.File;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Plays an animated GIF file, looping, scaled to fit the view and centred.
 *
 * setFile loads the file; play starts or continues the animation and stop freezes it on the
 * current frame. stopAll stops every GifImageView that exists.
 */
public class GifImageView extends View {
    private static final String TAG = GifImageView.class.getSimpleName();
    // Frame time used for a GIF that declares no duration.
    private static final int DEFAULT_DURATION_MS = 1000;

    private static final Set<GifImageView> INSTANCES =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<GifImageView, Boolean>()));

    private Movie movie;
    private boolean playing;
    // Animation time shown while stopped, and the clock time at which playing started.
    private int pausedTime;
    private long playStart;

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Movie draws only in software.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        INSTANCES.add(this);
    }

    /**
     * Loads the GIF; what was playing before stops. A file that cannot be decoded leaves the view
     * empty.
     */
    public void setFile(File file) {
        stop();
        pausedTime = 0;
        movie = file != null ? Movie.decodeFile(file.getAbsolutePath()) : null;
        if (movie == null) {
            Log.w(TAG, "Cannot decode GIF " + file);
        }
        requestLayout();
        invalidate();
    }

    public void play() {
        if (playing) {
            return;
        }
        playing = true;
        playStart = SystemClock.uptimeMillis() - pausedTime;
        invalidate();
    }

    public void stop() {
        if (!playing) {
            return;
        }
        pausedTime = currentTime();
        playing = false;
        invalidate();
    }

    public static void stopAll() {
        GifImageView[] views;
        synchronized (INSTANCES) {
            views = INSTANCES.toArray(new GifImageView[0]);
        }
        for (GifImageView view : views) {
            view.stop();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (movie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = movie.width() + getPaddingLeft() + getPaddingRight();
        int height = movie.height() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            return;
        }
        movie.setTime(currentTime());

        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float scale = Math.min((float) availableWidth / movie.width(), (float) availableHeight / movie.height());
        float left = getPaddingLeft() + (availableWidth - movie.width() * scale) / 2f;
        float top = getPaddingTop() + (availableHeight - movie.height() * scale) / 2f;

        canvas.save();
        canvas.translate(left, top);
        canvas.scale(scale, scale);
        movie.draw(canvas, 0, 0);
        canvas.restore();

        if (playing) {
            postInvalidateOnAnimation();
        }
    }

    // Position in the animation, in ms, looping over its duration.
    private int currentTime() {
        if (!playing || movie == null) {
            return pausedTime;
        }
        int duration = movie.duration() > 0 ? movie.duration() : DEFAULT_DURATION_MS;
        return (int) ((SystemClock.uptimeMillis() - playStart) % duration);
    }
}
