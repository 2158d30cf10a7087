/*
 * Answers a Cordova request for nearby BLE devices of one type by running a timed Eddystone scan
 * off the UI thread. doInBackground reads the options from the first JSON object in the request
 * and gives scanForEddyStone a callback. scanForEddyStone starts the shared scanner, waits the
 * given number of seconds on the main looper, then calls itself again to stop and report. The
 * callback turns the scanned beacons into lowercase UID strings and can swap them for user records
 * from UserRepo. It then sends one final result through success or fail.
 */
package com.weltavia.service.tasks;

import android.os.Handler;
import android.os.Looper;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.Constants;
import com.weltavia.dal.UserRepo;
import com.weltavia.iqbeacon.IQBeaconScanner;
import com.weltavia.iqbeacon.eddystone.Beacon;
import com.weltavia.iqbeacon.eddystone.EddyStoneScanner;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.media.imageutil.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetExternalDeviceListForType  extends AsyncTask<TaskParam, Void, Boolean> implements IQBeaconScanner.BeaconListener {
    private static final String TAG = GetExternalDeviceListForType.class.getSimpleName();

    @Override
    protected Boolean doInBackground(TaskParam... taskParams) {
        TaskParam taskParam = taskParams[0];
        final CallbackContext callbackContext = taskParam.getCallbackContext();
        JSONArray data = taskParam.getData();

        if (data!=null) {
            try {
                JSONObject jsonData = data.getJSONObject(0);
                if(jsonData !=null){
                    // When a key is absent, the scan runs for 10 seconds, starts a fresh scan and
                    // looks up user records. A key that is present but has the wrong type throws
                    // JSONException and ends in fail below.
                    int timer = jsonData.has("timer") ? jsonData.getInt("timer") : 10;
                    boolean scanDevice = jsonData.has("scanDevice") ? jsonData.getBoolean("scanDevice") : true;
                    Constants.BLEType bleType = Constants.BLEType.fromInt(jsonData.optInt("type"));
                    final boolean userTags = jsonData.has("userTags") ? jsonData.getBoolean("userTags") : true;

                    switch (bleType) {
                        case BLE_ES:
                            scanForEddyStone(scanDevice, timer, new IQBeaconScanner.IQBeaconCallback<Beacon>() {
                                @Override
                                public void onScanComplete(List<Beacon> beaconList) {
                                    try {
                                        if (beaconList != null) {
                                            JSONObject response = new JSONObject();
                                            JSONArray data = new JSONArray();
                                            JSONArray tags;

                                            for (Beacon beacon : beaconList) {
                                                // Beacons whose UID is null are skipped, so the id
                                                // array can be shorter than the scanned list. Each
                                                // id is lowercased before any lookup.
                                                if (beacon.uidStatus.getUidValue() != null) {
                                                    data.put(beacon.uidStatus.getUidValue().toLowerCase());
                                                }
                                            }
                                            // With userTags the response's "data" is whatever
                                            // UserRepo returns for the id array; without it,
                                            // "data" is the bare array of lowercase ids.
                                            if(userTags) {
                                                tags = new UserRepo().getUserInfoForBeaconIds(data);
                                                response.put("data", tags);
                                            }else{
                                                response.put("data", data);
                                            }

                                            success(response, callbackContext);
                                        } else {
                                            // A null list comes from the catch block in
                                            // scanForEddyStone, so any scanner exception ends here
                                            // as a plain error result.
                                            fail(null, callbackContext);
                                        }
                                    } catch (JSONException ex) {
                                        Log.d(TAG, ex.getMessage());
                                    }
                                }
                            });
                            break;
                        case BLE_IB:
                            break;
                        default:
                            // Any type other than the two listed gets an error result at once,
                            // without touching the scanner.
                            fail(null, callbackContext);
                            break;
                    }
                }
            }catch (JSONException ex){
                // Reached when the request has no JSON object at index 0 or an option has the
                // wrong type.
                fail(null, callbackContext);
            }

        }
        // The return value does not reflect the scan outcome; results reach JavaScript only
        // through the callback context.
        return true;
    }

    /**
     * Works in two phases chosen by startScan. With true it shows a toast, starts the scanner only
     * if it is idle, registers this task as a listener and schedules the second phase after timer
     * seconds; timer 10 gives a 10000 ms delay. With false it unregisters, stops the scanner and
     * passes the scanner's list to callback. An exception in either phase reports null instead.
     */
    private void scanForEddyStone(final boolean startScan, final int timer, final IQBeaconScanner.IQBeaconCallback<Beacon> callback) {
        try {
            final EddyStoneScanner scanner = EddyStoneScanner.getInstance(IQMobile.appMobile);
            if (startScan) {
                IQUtils.showToast("Scanning for BLE...");
                // The scanner is a single shared instance, so a scan that is already running is
                // joined, not restarted.
                if (!scanner.isScanning()) {
                    scanner.startScanning(new ArrayList<>());
                }
                scanner.attachListener(this);
                // Stop the scan and report the results once the timer has elapsed
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Calling back with false reuses the stop-and-report branch; the 0 timer
                        // is not read there.
                        scanForEddyStone(false, 0, callback);
                    }
                }, timer * 1000);
            } else {
                scanner.detachListener(this);
                scanner.stopScanning();
                callback.onScanComplete(scanner.getScannedList());
            }
        } catch (Exception ex) {
            callback.onScanComplete(null);
        }
    }

    /**
     * Sends one ERROR result. keepCallback false tells Cordova that this is the last result for
     * the callback. A null context sends nothing.
     */
    private void fail(JSONObject errorObj, CallbackContext callbackContext) {
        if (callbackContext != null) {
            // Without an error object the result is Cordova's plain error.
            PluginResult result = errorObj != null ? new PluginResult(PluginResult.Status.ERROR, errorObj) : new PluginResult(PluginResult.Status.ERROR);
            result.setKeepCallback(false);
            callbackContext.sendPluginResult(result);
        }
    }

    /**
     * Delivers the result the same way as fail, but with status OK and the response object as the
     * payload.
     */
    private void success(JSONObject message, CallbackContext callbackContext) {
        if (callbackContext != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, message);
            result.setKeepCallback(false);
            callbackContext.sendPluginResult(result);
        }
    }

}
