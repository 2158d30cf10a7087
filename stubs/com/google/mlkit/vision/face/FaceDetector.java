// Stand-in for ML Kit's face detector (com.google.mlkit:face-detection, not served by Maven
// Central). There is no detection model here: process returns a task that succeeds with an empty
// list of faces; after close() it fails with an IllegalStateException.
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.Collections;
import java.util.List;

public class FaceDetector {

    private volatile boolean closed;

    FaceDetector() {
    }

    public Task<List<Face>> process(InputImage image) {
        if (closed) {
            return Tasks.forException(new IllegalStateException("The face detector is closed"));
        }
        return Tasks.forResult(Collections.<Face>emptyList());
    }

    public void close() {
        closed = true;
    }
}
