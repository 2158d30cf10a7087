/*
 * Runs on-device Firebase ML Kit text recognition on an image and reports through the handler
 * inherited from OCRReader. A path is decoded to a Bitmap and handed to the Bitmap overload. That
 * overload starts recognition and blocks on a latch until the success or failure listener has run.
 * On success, the bitmap size and the Gson-serialized text blocks go into the shared result object
 * before successCallback sends it.
 */
package com.weltavia.ocr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.text.FirebaseVisionText;
import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;
import com.google.gson.Gson;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.iqmobile.core.GenericCallBackHandler;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;

public class MLKitReader extends OCRReader {
    private static final String TAG = MLKitReader.class.getSimpleName();

    public MLKitReader(GenericCallBackHandler handler) {
        super(handler);
    }

    @Override
    public void processImage(String imagePath) throws InterruptedException {
        Bitmap b = null;
        // A null path or a file BitmapFactory cannot decode returns without any callback.
        if (imagePath != null && (b = BitmapFactory.decodeFile(imagePath)) != null)
            processImage(b);
    }

    @Override
    public void processImage(final Bitmap imageBitmap) throws InterruptedException {
       // Both listeners count this down, so await returns once either has run. Play Services calls
       // these listeners on the main thread, so this method must be called off it or it never
       // returns.
       final CountDownLatch textRecognizerLatch = new CountDownLatch(1);

        FirebaseVisionImage image = FirebaseVisionImage.fromBitmap(imageBitmap);
        FirebaseVisionTextRecognizer detector = FirebaseVision.getInstance().getOnDeviceTextRecognizer();
        detector.processImage(image).addOnSuccessListener(new OnSuccessListener<FirebaseVisionText>() {
            @Override
            public void onSuccess(FirebaseVisionText firebaseVisionText) {
                try {
                    result.put("width",imageBitmap.getWidth());
                    result.put("height",imageBitmap.getHeight());
                    // A null array from processMLKitResponse makes org.json remove the
                    // mlkitResponse key, which also clears a value left by an earlier call.
                    result.put("mlkitResponse", processMLKitResponse(firebaseVisionText));
                } catch (JSONException e) {
                    Log.d(TAG, e.getMessage());
                }
                successCallback();
                textRecognizerLatch.countDown();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                failureCallback();
                callBackHandler.onFailed(e);
                textRecognizerLatch.countDown();
            }
        });
        textRecognizerLatch.await();
    }

    private JSONArray processMLKitResponse(FirebaseVisionText firebaseVisionText) {
        JSONArray textblocks = null;
        List<FirebaseVisionText.TextBlock> blocks = firebaseVisionText.getTextBlocks();
        if (blocks.size() > 0) {
            try {
                textblocks = new JSONArray(new Gson().toJson(blocks));
            } catch (JSONException e) {
            }
        }
        return textblocks;
    }

}
