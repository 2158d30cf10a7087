// Stand-in for ML Kit's vision input image (com.google.mlkit:vision-common, not served by Maven
// Central): wraps a frame (bitmap, NV21 buffer or camera image) and its rotation in degrees.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

public class InputImage {

    public static final int IMAGE_FORMAT_NV21 = ImageFormat.NV21;

    private final Object frame;
    private final int rotationDegrees;

    private InputImage(Object frame, int rotationDegrees) {
        this.frame = frame;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap, rotationDegrees);
    }

    public static InputImage fromByteBuffer(ByteBuffer buffer, int width, int height, int rotationDegrees, int format) {
        return new InputImage(buffer, rotationDegrees);
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        return new InputImage(image, rotationDegrees);
    }
}
