// Stand-in for firebase-ml-vision's recognised text: the list of text blocks found in an image.
package com.google.firebase.ml.vision.text;

import java.util.Collections;
import java.util.List;

public class FirebaseVisionText {

    private final List<TextBlock> textBlocks;

    public FirebaseVisionText(List<TextBlock> textBlocks) {
        this.textBlocks = Collections.unmodifiableList(textBlocks);
    }

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    /** One block of recognised text; the stand-in recognizer never makes one. */
    public static class TextBlock {
    }
}
