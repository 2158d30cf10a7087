package com.renvovia.plugins.barcodescanner;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.client.android.Intents;
import com.weltavia.InquestLogcatHandler.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that opens BarcodeScannerActivity and answers the JavaScript call with the scan.
 *
 * Action "scan", with an optional options object: kioskMode (boolean) and title (string), which
 * the scanner screen shows in kiosk mode. The answer is {text, format, cancelled}; a cancelled
 * scan answers OK with cancelled true and empty text.
 *
 * The result reaches BarCodeResult either from the activity's onActivityResult or through this
 * plugin's onActivityResult; whichever comes first answers, the other finds nothing pending.
 */
public class BarcodeScanner extends CordovaPlugin {
    private static final String TAG = BarcodeScanner.class.getSimpleName();
    private static final String ACTION_SCAN = "scan";
    private static final int REQUEST_CODE = 0x0BA7;

    // The JavaScript call waiting for the scan; one scan at a time.
    private static CallbackContext pendingCallback;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (!ACTION_SCAN.equals(action)) {
            return false;
        }
        JSONObject options = args.optJSONObject(0);
        if (options == null) {
            options = new JSONObject();
        }

        Intent intent = new Intent(cordova.getActivity(), BarcodeScannerActivity.class);
        intent.setAction(Intents.Scan.ACTION);
        intent.putExtra("kioskMode", options.optBoolean("kioskMode", false));
        intent.putExtra("title", options.optString("title", ""));

        synchronized (BarcodeScanner.class) {
            if (pendingCallback != null) {
                // A new scan replaces one whose answer never came.
                answer(pendingCallback, "", "", true);
            }
            pendingCallback = callbackContext;
        }
        cordova.startActivityForResult(this, intent, REQUEST_CODE);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE) {
            BarCodeResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Answers the pending scan from the scanner's result: OK with the text and format of the
     * code, or cancelled when the scan was closed, timed out or had no camera permission.
     */
    public static void BarCodeResult(int requestCode, int resultCode, Intent intent) {
        CallbackContext callback;
        synchronized (BarcodeScanner.class) {
            callback = pendingCallback;
            pendingCallback = null;
        }
        if (callback == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && intent != null) {
            String text = intent.getStringExtra(Intents.Scan.RESULT);
            String format = intent.getStringExtra(Intents.Scan.RESULT_FORMAT);
            Log.d(TAG, "Scanned " + format);
            answer(callback, text != null ? text : "", format != null ? format : "", false);
        } else {
            Log.d(TAG, "Scan cancelled");
            answer(callback, "", "", true);
        }
    }

    private static void answer(CallbackContext callback, String text, String format, boolean cancelled) {
        JSONObject result = new JSONObject();
        try {
            result.put("text", text);
            result.put("format", format);
            result.put("cancelled", cancelled);
        } catch (JSONException e) {
            Log.e(TAG, "Scan result", e);
            callback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
            return;
        }
        callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
    }
}
