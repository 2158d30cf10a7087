/*
 * Answers a Cordova callback with the device's location. It asks the GPS reader chosen in app
 * settings and hands a result back through a callback. A reader fix is mapped from its own JSON
 * keys. A reader failure, or having no reader, falls back to IQLocationManager's values with
 * fixState "None". Every answer is sent with keepCallback false, and doInBackground reports true
 * whatever the outcome, so callers learn the result only through the callback.
 */
package com.weltavia.service.tasks;

import com.weltavia.IQLocationManger.GPSReaderFactory;
import com.weltavia.IQLocationManger.IQLocationManager;
import com.weltavia.IQLocationManger.LocationReaderCallBack;
import com.weltavia.IQLocationManger.externalgps.GPSReader;
import com.weltavia.iqmobile.settings.AppSettings;
import com.weltavia.media.imageutil.AsyncTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDeviceLocation extends AsyncTask<TaskParam, Void, Boolean> {
    private static String TAG = GetDeviceLocation.class.getSimpleName();

    @Override
    protected Boolean doInBackground(TaskParam... params) {
        TaskParam param = params[0];
        final CallbackContext callbackContext = param.getCallbackContext();
        final JSONArray data = param.getData();
        final JSONObject location = new JSONObject();
        try {
            // The settings decide which reader is built; a null reader selects the
            // IQLocationManager fallback below.
            final GPSReader gpsReader = GPSReaderFactory.createGpsReader(AppSettings.getInstance().getGpsType());

            if (gpsReader != null && gpsReader instanceof GPSReader) {
                if (data != null && data.length() > 0) {
                    JSONObject obj = data.optJSONObject(0);
                    if (obj != null) {
                        // optBoolean gives false when alwaysPromptIfNotExternal is absent.
                        gpsReader.setPromptIfNotExternalGPS(obj.optBoolean("alwaysPromptIfNotExternal"));
                    }
                }
                // The answer is sent from inside this callback, not from doInBackground, which
                // returns without waiting for it.
                gpsReader.getLocationInfo(new LocationReaderCallBack() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        try {
                            // lat and lon are required; a missing key throws JSONException, and
                            // the error result then carries whatever fields were already set.
                            location.put("Latitude", json.getDouble("lat"));
                            location.put("Longitude", json.getDouble("lon"));
                            // Accuracy and the altitude values are optional in reader output and
                            // default to 0.0.
                            location.put("Accuracy", json.has("accuracy") ? json.getDouble("accuracy") : 0.0);
                            location.put("altitude", json.has("elv") ? json.getDouble("elv") : 0.0);
                            location.put("altitudeAccuracy", json.has("altitudeAccuracy") ? json.getDouble("altitudeAccuracy") : 0.0);
                            location.put("externalGPS", gpsReader.getProvider());
                            location.put("fixState", json.optString("fixstate"));
                            // The reader's raw JSON is passed through untouched as blob.
                            location.put("blob", json);

                            JSONObject response = new JSONObject();
                            response.put("data", location);
                            success(response, callbackContext);
                        } catch (JSONException e) {
                            fail(location, callbackContext);
                        }
                    }

                    @Override
                    public void onFailure(String errMsg) {
                        try {
                            IQLocationManager iqLocationManager = IQLocationManager.getInstance();
                            // On reader failure, the location manager's stored values answer the
                            // request instead of an error.
                            location.put("Latitude", iqLocationManager.getLatitude());
                            location.put("Longitude", iqLocationManager.getLongitude());
                            location.put("Accuracy", iqLocationManager.getAccuracy());
                            location.put("altitude", iqLocationManager.getAltitude());
                            location.put("altitudeAccuracy", iqLocationManager.getAltitudeAccuracy());
                            location.put("externalGPS", iqLocationManager.getProvider());
                            // fixState "None" marks values that did not come from a reader fix.
                            location.put("fixState", "None");
                            location.put("blob", iqLocationManager.getDeviceLocationObject());

                            JSONObject response = new JSONObject();
                            response.put("data", location);
                            success(response, callbackContext);
                        } catch (JSONException e) {
                            fail(location, callbackContext);
                        }
                    }
                });
            } else {
                IQLocationManager iqLocationManager = IQLocationManager.getInstance();
                // With no reader, the same fallback fields as in onFailure are sent.
                location.put("Latitude", iqLocationManager.getLatitude());
                location.put("Longitude", iqLocationManager.getLongitude());
                location.put("Accuracy", iqLocationManager.getAccuracy());
                location.put("altitude", iqLocationManager.getAltitude());
                location.put("altitudeAccuracy", iqLocationManager.getAltitudeAccuracy());
                location.put("externalGPS", iqLocationManager.getProvider());
                location.put("fixState", "None");
                location.put("blob", iqLocationManager.getDeviceLocationObject());

                JSONObject response = new JSONObject();
                response.put("data", location);
                success(response, callbackContext);
            }
        } catch (Exception e) {
            // Catches failures outside the callbacks, including reader creation, and answers with
            // an error.
            fail(location, callbackContext);
        }
        return true;
    }

    /**
     * Sends an error result and releases the JavaScript callback; with a null context nothing is
     * sent.
     */
    private void fail(JSONObject error, CallbackContext callbackContext) {
        if (callbackContext != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR, error);
            pluginResult.setKeepCallback(false);
            callbackContext.sendPluginResult(pluginResult);
        }
    }

    /**
     * Sends an OK result with the response and releases the callback; with a null context nothing
     * is sent.
     */
    private void success(JSONObject response, CallbackContext callbackContext) {
        if (callbackContext != null) {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, response);
            pluginResult.setKeepCallback(false);
            callbackContext.sendPluginResult(pluginResult);
        }
    }
}
