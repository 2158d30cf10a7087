/*
 * Turns a MediaProjection into OpenTok video frames, either as a continuous share or as a single
 * captured bitmap. startCapture posts newFrame on a Handler bound to the constructing thread's
 * looper. newFrame reads the content view's size, builds an ImageReader and an auto-mirrored
 * VirtualDisplay when none exist, and attaches a listener that copies each image into an ARGB int
 * array. In share mode each array goes to provideIntArrayFrame; in capture mode the first image
 * stops capture and passes the bitmap to the CaptureHandler. onPause releases only the display and
 * reader, while stopCapture and destroy also stop the projection, after which no display can be
 * rebuilt.
 */
package com.weltavia.livelink.services.rtcservice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.View;

import com.opentok.android.BaseVideoCapturer;

import java.nio.Buffer;

public class IQOTScreenCapturer extends BaseVideoCapturer {
    private Bitmap bmp;
    private Canvas canvas;
    /**
     * The latest frame's pixels, width*height ints. A null value forces newFrame to rebuild the
     * display and listener.
     */
    private int[] frame;
    private ImageReader mImageReader;
    private VirtualDisplay virtualDisplay;
    private boolean capturing = false;
    private int fps = 15;
    /**
     * Zero until newFrame first runs, so getCaptureSettings reports 0x0 before then.
     */
    private int width = 0;
    private int height = 0;
    private volatile int imageAvailable = 0;
    private Handler mHandler = new Handler();
    /**
     * Runs once for each post and does not re-post itself. Later frames arrive only through the
     * image listener it installs.
     */
    private Runnable newFrame = new Runnable() {
        @Override
        public void run() {
            if(capturing) {
               int width = contentView.getWidth();
               int height = contentView.getHeight();

                // The setup below runs only on the first pass, after frame was cleared, or when
                // the view size changed; otherwise a run does nothing.
                if(frame == null || IQOTScreenCapturer.this.width!=width || IQOTScreenCapturer.this.height!=height) {
                    IQOTScreenCapturer.this.width = width;
                    IQOTScreenCapturer.this.height = height;

                    if (bmp != null) {
                        bmp.recycle();
                        bmp = null;
                    }

                    try {
                        // An existing reader and display are reused even if the size changed, so
                        // they keep their old dimensions while the listener uses the new ones.
                        if (mImageReader == null || virtualDisplay == null) {
                            mImageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
                            virtualDisplay = mMediaProjection.createVirtualDisplay("IQScreenShare", width, height, 50, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mImageReader.getSurface(), null, null);
                        }

                        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                            @Override
                            public void onImageAvailable(ImageReader reader) {
                                Image image = reader.acquireLatestImage();
                                if (image == null) {
                                    return;
                                }

                                final Image.Plane[] planes = image.getPlanes();
                                // The rewind makes copyPixelsFromBuffer read from the first pixel.
                                final Buffer buffer = ((Buffer) planes[0].getBuffer()).rewind();
                                int pixelStride = planes[0].getPixelStride();
                                int rowStride = planes[0].getRowStride();
                                // Rows can be wider than width pixels. For example, with width
                                // 1080, pixelStride 4 and rowStride 4352, rowPadding is
                                // 4352-4320=32 bytes, so the bitmap is 1080+8=1088 pixels wide.
                                int rowPadding = rowStride - pixelStride * width;

                                bmp = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                                bmp.copyPixelsFromBuffer(buffer);
                                image.close();

                                frame = new int[width * height];
                                // A row stride of width copies only the visible width columns and
                                // drops the padding pixels at the end of each row.
                                bmp.getPixels(frame, 0, width, 0, 0, width, height);

                                // In capture mode one image is enough: stopCapture also stops the
                                // projection, and the full padded bitmap is handed to the caller.
                                if(captureMode == CaptureMode.SCREEN_CAPTURE) {
                                    stopCapture();
                                    if(captureHandler!=null) {
                                        captureHandler.onSuccess(bmp);
                                    }
                                } else {
                                    // 2 = ARGB pixel format
                                    provideIntArrayFrame(frame, 2, width, height, 0, false);
                                }
                            }
                        }, null);
                    }catch(Exception e) {
                        e.printStackTrace();
                        if(captureHandler!=null) {
                            // onError receives the caught exception.
                            captureHandler.onError(e);
                        }
                    }
                }
            }
        }
    };
    private Context mContext;
    private View contentView;
    private MediaProjection mMediaProjection;
    private CaptureMode captureMode;
    private CaptureHandler captureHandler;

    public IQOTScreenCapturer(Context context, CaptureMode captureMode, View contentView, MediaProjection mediaProjection, CaptureHandler captureHandler) {
        this.mContext = context;
        this.contentView = contentView;
        this.mMediaProjection = mediaProjection;
        this.captureMode = captureMode;
        this.captureHandler = captureHandler;
    }

    @Override
    public int startCapture() {
        //start capture.
        capturing = true;
        // With fps 15, the integer division gives a 66 ms delay before the first setup pass.
        mHandler.postDelayed(newFrame, 1000/fps);
        return 0;
    }

    public int stopCapture() {
        capturing = false;
        tearDown();
        // Removing pending posts keeps a queued newFrame from running against the nulled
        // projection.
        mHandler.removeCallbacks(newFrame);
        return 0;
    }

    public boolean isCaptureStarted() {
        return capturing;
    }

    public CaptureSettings getCaptureSettings() {
        CaptureSettings settings = new CaptureSettings();
        settings.fps = fps;
        settings.width = width;
        settings.height = height;
        // 2 = ARGB pixel format
        settings.format = 2;
        return settings;
    }

    public void onPause() {
        // The projection is kept so that onResume can set up a new display and reader.
        capturing = false;
        mHandler.removeCallbacks(newFrame);
        releaseDisplay();
        // Clearing frame makes the next newFrame run rebuild the reader and display.
        frame = null;
    }

    public void onResume() {
        startCapture();
    }

    /**
     * Safe to call repeatedly: each field is null-checked and then nulled.
     */
    private void releaseDisplay() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        virtualDisplay = null;

        if (mImageReader != null) {
            // The listener is detached before the reader is closed, so no further frames are
            // delivered.
            mImageReader.setOnImageAvailableListener(null, null);
            mImageReader.close();
        }

        mImageReader = null;
    }

    private void tearDown() {
        releaseDisplay();
        // After this the projection is gone, so recreateVirtualDisplay and newFrame's setup can no
        // longer create a display.
        if (mMediaProjection != null) {
            mMediaProjection.stop();
        }
        mMediaProjection = null;
    }

    /**
     * Rebuilds the reader and display at the view's current size, for example after a rotation. It
     * needs mMediaProjection, so it must be called before stopCapture or destroy.
     */
    public void recreateVirtualDisplay() {
        int width = contentView.getWidth();
        int height = contentView.getHeight();

        releaseDisplay();
        mImageReader = ImageReader.newInstance(width,  height, PixelFormat.RGBA_8888, 1);

        virtualDisplay = mMediaProjection.createVirtualDisplay("IQScreenShare",
                width, height, 50, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mImageReader.getSurface(), null, null);

        // newFrame attaches the image listener to the new reader.
        frame = null;
        // Posted without delay; since the reader and display already exist, newFrame skips
        // creating them.
        mHandler.post(newFrame);
    }

    public void destroy() {
        stopCapture();
    }

    @Override
    public void init() {

    }

    /**
     * Used only in capture mode for success, but onError can also be called during share-mode
     * setup.
     */
    public interface CaptureHandler {
        void onError(Throwable e);
        void onSuccess(Bitmap bitmap);
    }

    public enum CaptureMode {
        SCREEN_CAPTURE, SCREEN_SHARE
    }
}
