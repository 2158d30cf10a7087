/*
 * Contract for processors that run detection on bitmaps, byte buffers with frame metadata, or
 * CameraX image proxies, and draw results on a GraphicOverlay. The activity calls stop before
 * replacing a processor and when pausing.
 */
package com.weltavia.smartaccess;

import android.graphics.Bitmap;

import androidx.camera.core.ImageProxy;

import com.google.mlkit.common.MlKitException;

import java.nio.ByteBuffer;

public interface VisionImageProcessor {

    void processBitmap(Bitmap bitmap, final GraphicOverlay graphicOverlay);

    void processByteBuffer(ByteBuffer data,final FrameMetadata frameMetadata, final GraphicOverlay graphicOverlay) throws MlKitException;

    void processImageProxy(ImageProxy image, final  GraphicOverlay graphicOverlay) throws MlKitException;

    void stop();
}
