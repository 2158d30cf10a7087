package com.weltavia.livelink.GifDecoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ImageView that plays the GIF set as its android:src in the layout. When that resource is not a
 * GIF, the view shows it as a plain image and startAnimation() does nothing.
 * <p>
 * Frames are decoded on the UI thread, one per tick, each shown for its own delay. The loop count
 * in the file is kept: no loop block plays once, 0 repeats for ever.
 */
public class GifImageView extends ImageView {

    private static final String TAG = GifImageView.class.getSimpleName();
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private GifDecoder mGifDecoder;
    private boolean mAnimating;
    private int mPlaysLeft;

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int srcId = attrs == null ? 0 : attrs.getAttributeResourceValue(ANDROID_NS, "src", 0);
        if (srcId != 0)
            loadGif(srcId);
    }

    private void loadGif(int resId) {
        byte[] data;
        try (InputStream in = getResources().openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
            data = out.toByteArray();
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "GIF source not readable: " + e.getMessage());
            return;
        }
        GifDecoder decoder = new GifDecoder(new SimpleBitmapProvider());
        if (decoder.read(data) == GifDecoder.STATUS_OK) {
            mGifDecoder = decoder;
            showNextFrame();
        }
    }

    public void startAnimation() {
        if (mGifDecoder == null || mAnimating)
            return;
        mAnimating = true;
        int loopCount = mGifDecoder.getLoopCount();
        mPlaysLeft = loopCount == GifDecoder.LOOP_FOREVER ? -1
                : (loopCount == GifDecoder.LOOP_ONCE ? 1 : loopCount + 1);
        removeCallbacks(mFrameTick);
        postDelayed(mFrameTick, mGifDecoder.getNextDelay());
    }

    public void stopAnimation() {
        mAnimating = false;
        removeCallbacks(mFrameTick);
    }

    private final Runnable mFrameTick = new Runnable() {
        @Override
        public void run() {
            if (!mAnimating || mGifDecoder == null)
                return;
            boolean lastFrame = mGifDecoder.getCurrentFrameIndex() == mGifDecoder.getFrameCount() - 1;
            if (lastFrame && mPlaysLeft > 0 && --mPlaysLeft == 0) {
                // The animation ends on its last frame, as the file asks.
                mAnimating = false;
                return;
            }
            showNextFrame();
            postDelayed(this, mGifDecoder.getNextDelay());
        }
    };

    private void showNextFrame() {
        mGifDecoder.advance();
        Bitmap frame = mGifDecoder.getNextFrame();
        if (frame != null)
            setImageBitmap(frame);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }
}
