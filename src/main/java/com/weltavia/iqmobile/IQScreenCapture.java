/*
 * Captures one frame of the screen through a MediaProjection and hands it to a CaptureHandler.
 * startCapture posts the newFrame runnable once on a Handler. That runnable sizes an ImageReader
 * to contentView, mirrors the screen into it through a virtual display, and registers an image
 * listener. When an image arrives, the listener copies it into a Bitmap and the frame array, then
 * calls stopCapture, which releases the display, projection and reader, and only then reports the
 * Bitmap.
 */
package com.weltavia.iqmobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.View;

import java.nio.Buffer;

public class IQScreenCapture {

    private Context mContext;
    /**
     * Set by startCapture and cleared by stopCapture; once it is false the runnable does nothing.
     */
    private boolean capturing = false;
    private int fps = 15;
    private View contentView;
    /**
     * Last view size used for setup; the runnable compares the current view size with these values
     * to decide whether to set up again.
     */
    private int width = 0, height = 0;
    private Bitmap bmp;
    private MediaProjection mMediaProjection;
    private VirtualDisplay virtualDisplay;

    private ImageReader mImageReader;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * this object. The runnable runs there, and so does the image listener, because it is
     * registered with a null handler.
     */
    private Handler mHandler = new Handler();
    private CaptureHandler captureHandler;

    /**
     * Constructor for this class that takes in the context, contentView, mMediaProjection and CaptureHandler
     */
    public IQScreenCapture(Context context, View contentView, MediaProjection mMediaProjection, CaptureHandler captureHandler) {
        this.mContext = context;
        this.contentView = contentView;
        this.mMediaProjection = mMediaProjection;
        this.captureHandler = captureHandler;
    }

    private Runnable newFrame = new Runnable() {

        @Override
        public void run() {

            if (capturing) {

                int w = contentView.getWidth();
                int h = contentView.getHeight();

                // Setup happens on the first run, while frame is still null, or when the view size
                // differs from the cached one; otherwise the run does nothing.
                if (frame == null || width != w || height != h) {
                    width = w;
                    height = h;
                    if (bmp != null) {
                        bmp.recycle();
                        bmp = null;
                    }

                    try {

                        // The reader and display are created only when missing. A maxImages of 1
                        // holds a single frame, and AUTO_MIRROR makes the virtual display copy the
                        // screen onto the reader's surface.
                        if (mImageReader == null || virtualDisplay == null) {
                            mImageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
                            virtualDisplay = mMediaProjection.createVirtualDisplay("IQScreenShare",
                                    width, height, 50,
                                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                                    mImageReader.getSurface(), null, null);
                        }

                        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                            @Override
                            public void onImageAvailable(ImageReader reader) {
                                Image image = reader.acquireLatestImage();
                                if (image == null) {
                                    return;
                                }
                                Image.Plane[] planes = image.getPlanes();
                                Buffer buffer = planes[0].getBuffer().rewind();
                                int pixelStride = planes[0].getPixelStride();
                                int rowStride = planes[0].getRowStride();
                                // A row in the buffer can be wider than width pixels. For example,
                                // width 1080, pixelStride 4 and rowStride 4352 give a rowPadding
                                // of 32 bytes, so the bitmap is made 1080 + 32/4 = 1088 pixels
                                // wide to match the buffer layout.
                                int rowPadding = rowStride - pixelStride * width;
                                bmp = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
                                bmp.copyPixelsFromBuffer(buffer);
                                image.close();
                                frame = new int[width * height];
                                // Only the left width columns are copied into frame, which drops
                                // the padding columns; the Bitmap passed to onSuccess still has
                                // them.
                                bmp.getPixels(frame, 0, width, 0, 0, width, height);
                                // Stopping before the callback detaches the listener and closes
                                // the reader, so no further image is delivered.
                                stopCapture();
                                captureHandler.onSuccess(bmp);
                            }
                        }, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (captureHandler != null){
                            // The handler is given null rather than the caught exception.
                            captureHandler.onError(null);
                        }
                    }

                }
            }
        }

    };

    private int[] frame;

    public interface CaptureHandler {
        void onSuccess(Bitmap bmp);

        void onError(Throwable e);
    }

    /**
     * Method for starting capturing the screen
     */
    public int startCapture() {
        capturing = true;
        // 1000 / fps is integer division, 66 ms at 15 fps. The runnable never posts itself again,
        // so this schedules a single run; the method always returns 0.
        mHandler.postDelayed(newFrame, 1000 / fps);
        return 0;
    }

    /**
     * Method for stop the capture phase of this class
     */
    public int stopCapture() {
        // This is also called from the image listener, just before onSuccess.
        capturing = false;
        tearDown();

        mHandler.removeCallbacks(newFrame);
        return 0;
    }

    /**
     * Method to release the virtual display and the media projection and detach the image reader
     */
    private void tearDown()
    {
        // The display is released before the reader is closed, because the reader's surface is the
        // display's output target.
        virtualDisplay.release();
        mMediaProjection.stop();
        mMediaProjection = null;

        if (mImageReader != null) {
            mImageReader.setOnImageAvailableListener(null, null);
            mImageReader.close();
        }
        mImageReader = null;
    }

}
