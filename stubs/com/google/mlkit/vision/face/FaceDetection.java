// Stand-in for ML Kit's face-detection entry point (com.google.mlkit:face-detection, not served by
// Maven Central): hands out a FaceDetector stand-in, which finds no faces.
package com.google.mlkit.vision.face;

public class FaceDetection {

    private FaceDetection() {
    }

    public static FaceDetector getClient() {
        return new FaceDetector();
    }
}
