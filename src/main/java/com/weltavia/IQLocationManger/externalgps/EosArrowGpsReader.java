/*
 * Turns the latest location held by IQLocationManager into a JSON object with the position and the
 * receiver metadata found in the Location extras, and reports it through a LocationReaderCallBack.
 * One shared instance, created lazily by sharedInstance, keeps the last good JSON and the fallback
 * flags between calls. getLocationInfo builds the JSON and stores a non-empty result as
 * prevGoodLocation. Otherwise it either signals failure or replays the previous good result.
 * Missing extras raise a no-fix dialog, and a JSON error raises a dialog offering the built-in
 * GPS; both are shown on the UI thread of IQMobile.appMobile.
 */
package com.weltavia.IQLocationManger.externalgps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import com.weltavia.IQLocationManger.IQLocationManager;
import com.weltavia.IQLocationManger.LocationReaderCallBack;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.iqmobile.IQMobile;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class EosArrowGpsReader implements GPSReader {

    private static String TAG = EosArrowGpsReader.class.getSimpleName();

    /**
     * Last non-empty JSON passed to onSuccess; it is replayed when a new read is empty and is null
     * until the first good read.
     */
    private JSONObject prevGoodLocation;

    private static EosArrowGpsReader eosArrowGpsReader = null;

    /**
     * Snapshot refreshed on each getLocationInfo call; the coordinate and accuracy getters read
     * it, so they need a prior call that found a location.
     */
    private Location currentLocationInfo;

    /**
     * Kept so the dialog buttons can report to the caller of the most recent getLocationInfo call.
     */
    private LocationReaderCallBack callBack;

    private boolean promptIfNotExternalGPS;

    /**
     * Set only by the connection-error dialog's Yes button, and only while promptIfNotExternalGPS
     * is false; once set, empty reads report failure instead of replaying the last good location.
     */
    private boolean shouldUseDeviceGPSWhenExternalNotConnected;

    private EosArrowGpsReader() {

    }

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static EosArrowGpsReader sharedInstance() {
        if (eosArrowGpsReader == null) {
            eosArrowGpsReader = new EosArrowGpsReader();
        }
        return eosArrowGpsReader;
    }

    private void resetInstance() {
        eosArrowGpsReader = null;
    }

    @Override
    public void setPromptIfNotExternalGPS(boolean state) {
        promptIfNotExternalGPS = state;
    }

    @Override
    public String getProvider() {
        return "EOS";
    }

    @Override
    public void getLocationInfo(LocationReaderCallBack locationReaderCallBack) {
        // If the manager holds no location, nothing below runs and the callback is not invoked.
        currentLocationInfo = IQLocationManager.getInstance().getCurrentLocationInfo();
        callBack = locationReaderCallBack;
        if (currentLocationInfo != null) {
            try {
                JSONObject location = getLocationInfo(currentLocationInfo.getExtras());
                // For a non-null bundle the JSON always holds lat, lon, elv, speed and direction,
                // so an empty result here means the extras were missing.
                if (location != null && location.length() > 0) {
                    prevGoodLocation = location;
                    callBack.onSuccess(location);
                } else {
                    // Failure is reported only when prompting is off and the user already chose
                    // the device GPS; otherwise the previous good JSON is returned, which is null
                    // before any good read.
                    if (!promptIfNotExternalGPS && shouldUseDeviceGPSWhenExternalNotConnected) {
                        callBack.onFailure(null);
                    } else {
                        callBack.onSuccess(prevGoodLocation);
                    }

                }
            } catch (JSONException e) {
                // A JSON error is handled like a lost connection: the user is asked whether to
                // switch to the built-in GPS, and the callback fires only if they answer Yes.
                Log.d(TAG,e.getMessage());
                connectionErrorAlert();
            }
        }
    }

    @Override
    public double getLatitude() {
        return currentLocationInfo.getLatitude();
    }

    @Override
    public double getLongitude() {
        return currentLocationInfo.getLongitude();
    }

    @Override
    public float getAccuracy() {
        return currentLocationInfo.getAccuracy();
    }

    /**
     * Copies each known extra into the JSON under the same key and adds derived keys and the
     * position from currentLocationInfo. A null bundle shows the no-fix alert and returns an empty
     * object. For example, diffStatus 4 gives fixstate Fixed and 5 gives Float, while any other
     * value, such as 1, gives None; the raw diffStatus is stored as well.
     */
    private JSONObject getLocationInfo(Bundle bundle) throws JSONException {
        JSONObject locationInfo = new JSONObject();
        if (bundle == null) {
            noFixAlert();
            return locationInfo;
        }


        if (bundle != null) {
            if (bundle.containsKey("diffStatus")) {
                int diffStatus = bundle.getInt("diffStatus");
                String fixType = "None";
                switch (diffStatus) {
                    case 4:
                        fixType = "Fixed";
                        break;
                    case 5:
                        fixType = "Float";
                        break;
                    default:
                        break;
                }
                locationInfo.put("fixstate", fixType);
            }
            if (bundle.containsKey("satellites")) {
                locationInfo.put("satellites", bundle.getString("satellites"));
            }
            if (bundle.containsKey("pdop")) {
                locationInfo.put("pdop", bundle.getString("pdop"));
            }
            if (bundle.containsKey("hdop")) {
                locationInfo.put("hdop", bundle.getString("hdop"));
            }
            if (bundle.containsKey("vdop")) {
                locationInfo.put("vdop", bundle.getString("vdop"));
            }
            if (bundle.containsKey("diffAge")) {
                locationInfo.put("diffAge", bundle.getString("diffAge"));
            }
            if (bundle.containsKey("diffStatus")) {
                locationInfo.put("diffStatus", bundle.getInt("diffStatus"));
            }
            if (bundle.containsKey("diffID")) {
                locationInfo.put("diffID", bundle.getString("diffID"));
            }
            if (bundle.containsKey("3drms")) {
                locationInfo.put("3drms", bundle.getString("3drms"));
            }
            // vrms is also published as altitudeAccuracy, and hrms below as accuracy, under those
            // generic keys.
            if (bundle.containsKey("vrms")) {
                locationInfo.put("vrms", bundle.getString("vrms"));
                locationInfo.put("altitudeAccuracy", bundle.getString("vrms"));
            }
            if (bundle.containsKey("hrms")) {
                locationInfo.put("hrms", bundle.getString("hrms"));
                locationInfo.put("accuracy", bundle.getString("hrms"));
            }
            if (bundle.containsKey("mslHeight")) {
                locationInfo.put("mslHeight", bundle.getString("mslHeight"));
            }
            if (bundle.containsKey("ondulation")) {
                locationInfo.put("ondulation", bundle.getString("ondulation"));
            }
            if (bundle.containsKey("receiverModel")) {
                locationInfo.put("receiverModel", bundle.getString("receiverModel"));
            }
            if (bundle.containsKey("mockProvider")) {
                locationInfo.put("mockProvider", bundle.getString("mockProvider"));
            }
            // The receiver time is reformatted and stored under the key utc, not utcTime.
            if (bundle.containsKey("utcTime")) {
                locationInfo.put("utc", formatUtcTime(bundle.getString("utcTime")));
            }
            if (bundle.containsKey("xOffset")) {
                locationInfo.put("xOffset", bundle.getString("xOffset"));
            }
            if (bundle.containsKey("yOffset")) {
                locationInfo.put("yOffset", bundle.getString("yOffset"));
            }
            if (bundle.containsKey("zOffset")) {
                locationInfo.put("zOffset", bundle.getString("zOffset"));
            }
            if (bundle.containsKey("antHeight")) {
                locationInfo.put("antHeight", bundle.getString("antHeight"));
            }
            // Position fields come from the Location itself, not from the extras, and are added
            // for every non-null bundle.
            locationInfo.put("lat", currentLocationInfo.getLatitude());
            locationInfo.put("lon", currentLocationInfo.getLongitude());
            locationInfo.put("elv", currentLocationInfo.getAltitude());
            locationInfo.put("speed", currentLocationInfo.getSpeed());            //In the unit meter/second
            locationInfo.put("direction", currentLocationInfo.getBearing());
        }

        return locationInfo;
    }

    /**
     * Prefixes the current UTC date to the first six characters of time, split into pairs and
     * joined with colons. For example, 123456 becomes yyyy:MM:dd:12:34:56 with today's UTC date
     * filled in. The input needs at least six characters, and null gives an empty string.
     */
    private String formatUtcTime(String time) {
        String formattedTime = "";
        if (time != null) {
            Calendar protoCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String value = sdf.format(protoCal.getTimeInMillis()) + ":" + time.substring(0, 2) + ":"
                    + time.substring(2, 4) + ":"+ time.substring(4, 6);
            formattedTime = value;
        }
        return formattedTime;
    }

    private void connectionErrorAlert() {
        IQMobile.appMobile.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog;
                // The Material alert theme is used on API level 21 and higher.
                if (Build.VERSION.SDK_INT >= 21)
                    dialog = new AlertDialog.Builder(IQMobile.appMobile, android.R.style.Theme_Material_Dialog_Alert);
                else
                    dialog = new AlertDialog.Builder(IQMobile.appMobile);
                dialog.setTitle("No connection")
                        .setMessage("You do not have a connection to the selected external GPS source. Would you like to use your mobile device built in GPS ?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // With prompting off, the choice is remembered, so later empty
                                // reads report failure directly.
                                if (!promptIfNotExternalGPS) {
                                    shouldUseDeviceGPSWhenExternalNotConnected = true;
                                }
                                // Yes is answered by reporting failure with no payload to the
                                // stored callback.
                                callBack.onFailure(null);
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            // No closes the dialog without any callback, so the caller gets no
                            // result for this request.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        });
    }

    private void noFixAlert() {
        IQMobile.appMobile.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog;
                if (Build.VERSION.SDK_INT >= 21)
                    dialog = new AlertDialog.Builder(IQMobile.appMobile, android.R.style.Theme_Material_Dialog_Alert);
                else
                    dialog = new AlertDialog.Builder(IQMobile.appMobile);
                dialog.setTitle("No Fix")
                        .setMessage("You are connected to the selected external GPS source however there is no position being returned. This can happen when there are no satellites in view. \n\nPlease make sure you have a bluetooth connection to the EOS device and that you are in a location where satellites are in view.")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the no-fix alert only dismisses it. The result was already reported.
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        });
    }
}
