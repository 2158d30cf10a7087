/*
 * Base for OCR engines. It holds the callback handler and one result JSONObject that subclasses
 * fill before calling successCallback, which wraps it under "response" and passes it to onSuccess.
 */
package com.weltavia.ocr;

import android.graphics.Bitmap;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.iqmobile.core.GenericCallBackHandler;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class OCRReader {
    private static final String TAG = OCRReader.class.getSimpleName();

    protected GenericCallBackHandler callBackHandler;
    /**
     * Created once per reader and reused, so keys from an earlier image stay unless they are
     * overwritten.
     */
    protected JSONObject result;

    public OCRReader(GenericCallBackHandler callBackHandler) {
        this.callBackHandler = callBackHandler;
        result = new JSONObject();
    }

    protected void successCallback() {
        try {
            JSONObject object = new JSONObject();
            object.put("response", result);
            callBackHandler.onSuccess(object);
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Returns an error object without invoking the handler; it returns null only if put throws.
     */
    protected JSONObject failureCallback() {
        JSONObject obj = new JSONObject();
        try {
            return obj.put("response", "error extracting text from image");
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }
        return null;
    }

    public abstract void processImage(String imagePath) throws InterruptedException;

    public abstract void processImage(Bitmap bitmap) throws InterruptedException;
}
