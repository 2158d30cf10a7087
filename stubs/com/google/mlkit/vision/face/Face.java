// Stand-in for ML Kit's detected face (com.google.mlkit:face-detection, not served by Maven
// Central): the face's bounding box in the input image. The stand-in detector never finds one.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public class Face {

    private final Rect boundingBox;

    public Face(Rect boundingBox) {
        this.boundingBox = boundingBox;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}
