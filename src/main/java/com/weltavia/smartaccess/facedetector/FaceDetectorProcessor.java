/*
 * Takes camera frames as a Bitmap, an NV21 buffer with metadata, or a CameraX ImageProxy, turns
 * each into an ML Kit InputImage and hands it to detect. The three entry points share one guard:
 * startProcessing accepts a frame only when stop has not been called and no detection is in
 * flight, and the completion listener in detect releases it. Before detecting, each entry point
 * gives the overlay the upright image size so the boxes scale correctly. On success the boxes go
 * to the overlay and the faces go to the listener; on failure the overlay is cleared.
 */
package com.weltavia.smartaccess.facedetector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.Image;

import androidx.camera.core.ImageProxy;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.smartaccess.FrameMetadata;
import com.weltavia.smartaccess.GraphicOverlay;
import com.weltavia.smartaccess.VisionImageDetector;
import com.weltavia.smartaccess.VisionImageProcessor;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs ML Kit face detection on camera frames, outlines the faces on the overlay and reports them
 * to the detector callback. Frames that arrive while a detection is still running are dropped.
 * Results are delivered on the main thread.
 */
public class FaceDetectorProcessor implements VisionImageProcessor {
    private static final String TAG = FaceDetectorProcessor.class.getSimpleName();

    private final FaceDetector detector;
    private final VisionImageDetector faceListener;
    /**
     * Set by stop. After that, startProcessing turns down every frame, and a detection still
     * running skips delivering its faces.
     */
    private boolean isShutdown;
    /**
     * True from a successful startProcessing until the detection's completion listener runs, and
     * read and written only inside the synchronized methods.
     */
    private boolean isProcessing;

    public FaceDetectorProcessor(Context context, VisionImageDetector faceListener) {
        this.faceListener = faceListener;
        // FaceDetection.getClient() with no options gives ML Kit's default face detector settings.
        this.detector = FaceDetection.getClient();
    }

    @Override
    public void processBitmap(Bitmap bitmap, final GraphicOverlay graphicOverlay) {
        if (!startProcessing()) {
            return;
        }
        // A Bitmap is taken as already upright, so its own width and height go to the overlay and
        // detection runs with rotation 0. There is no proxy to close, hence the null.
        graphicOverlay.setImageSourceInfo(bitmap.getWidth(), bitmap.getHeight());
        detect(InputImage.fromBitmap(bitmap, 0), graphicOverlay, null);
    }

    /**
     * The buffer holds an NV21 frame of the size and rotation given by the metadata.
     */
    @Override
    public void processByteBuffer(ByteBuffer data, final FrameMetadata frameMetadata, final GraphicOverlay graphicOverlay) {
        if (!startProcessing()) {
            return;
        }
        // The overlay needs the upright size, so a 640x480 frame with rotation 90 is reported to
        // it as 480x640 through setOverlaySize.
        setOverlaySize(graphicOverlay, frameMetadata.getWidth(), frameMetadata.getHeight(), frameMetadata.getRotation());
        detect(InputImage.fromByteBuffer(data, frameMetadata.getWidth(), frameMetadata.getHeight(),
                frameMetadata.getRotation(), InputImage.IMAGE_FORMAT_NV21), graphicOverlay, null);
    }

    /**
     * The image proxy is closed once detection has finished or when the frame is dropped, so
     * CameraX can deliver the next frame.
     */
    @Override
    public void processImageProxy(ImageProxy image, final GraphicOverlay graphicOverlay) {
        Image mediaImage = image.getImage();
        // The null check comes first, so a proxy without an image is closed without ever setting
        // isProcessing.
        if (mediaImage == null || !startProcessing()) {
            image.close();
            return;
        }
        // The same rotation goes to both the overlay size and InputImage, so the returned boxes
        // are in the upright coordinates the overlay scales from.
        int rotation = image.getImageInfo().getRotationDegrees();
        setOverlaySize(graphicOverlay, image.getWidth(), image.getHeight(), rotation);
        detect(InputImage.fromMediaImage(mediaImage, rotation), graphicOverlay, image);
    }

    @Override
    public void stop() {
        // The flag is set before the detector is closed, so from here on startProcessing turns
        // away new frames instead of passing them to the closed detector.
        isShutdown = true;
        detector.close();
    }

    /**
     * Checking and setting isProcessing in one locked step means two frames arriving together
     * cannot both start a detection.
     */
    private synchronized boolean startProcessing() {
        if (isShutdown || isProcessing) {
            return false;
        }
        isProcessing = true;
        return true;
    }

    private synchronized void endProcessing() {
        isProcessing = false;
    }

    private static void setOverlaySize(GraphicOverlay graphicOverlay, int width, int height, int rotation) {
        // At 90 or 270 degrees the frame lies sideways, so width and height are swapped. 0, 180
        // and any other value keep them as given.
        if (rotation == 90 || rotation == 270) {
            graphicOverlay.setImageSourceInfo(height, width);
        } else {
            graphicOverlay.setImageSourceInfo(width, height);
        }
    }

    private void detect(InputImage inputImage, final GraphicOverlay graphicOverlay, final ImageProxy imageToClose) {
        Task<List<Face>> task = detector.process(inputImage);
        // Returns early after stop, so a detection that finishes late draws no boxes and reports
        // no faces.
        task.addOnSuccessListener(faces -> {
            if (isShutdown) {
                return;
            }
            // Only the bounding boxes are copied for the overlay, while the listener gets the full
            // Face objects with the same order and count.
            List<Rect> bounds = new ArrayList<>();
            for (Face face : faces) {
                bounds.add(face.getBoundingBox());
            }
            graphicOverlay.setFaceBounds(bounds);
            faceListener.onFaceDetected(faces);
        }).addOnFailureListener(e -> {
            graphicOverlay.clear();
            Log.e(TAG, "Face detection failed: " + e.getLocalizedMessage());
        }).addOnCompleteListener(t -> {
            endProcessing();
            if (imageToClose != null) {
                imageToClose.close();
            }
        });
    }
}
