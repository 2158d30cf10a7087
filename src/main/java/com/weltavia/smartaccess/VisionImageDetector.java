/*
 * Callback through which detected faces are delivered to a listener.
 */
package com.weltavia.smartaccess;

import com.google.mlkit.vision.face.Face;

import java.util.List;

public interface VisionImageDetector {

    void onFaceDetected(List<Face> faces);

}
