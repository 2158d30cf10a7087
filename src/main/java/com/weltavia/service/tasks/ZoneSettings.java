package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.iqmobile.core.NetworkUtils;
import com.weltavia.service.Configuration;
import com.weltavia.service.JsonHelper;
import com.weltavia.service.SmartAppStorageService;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class helps to perform the necessary activity to update the app settings.
 * 
 */
public class ZoneSettings extends BaseTask {

    // Flag which decides whether app can perform network operations or not.
    private static boolean networkSettings = true;

    /**
     * This gets the current zone settings and does the following things. 1. Read the current setting
     * from the app settings file 2. Update the info with latest settings (zone) 3. Saves back the new information.
     * 
     * @param param the TaskParam value for the current task.
     * @return the status of the task as a ExecutionResult value.
     * @throws Exception
     */
    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {
        // Saves the incoming settings merged with the stored ones, then derives the network flag
        // and express mode from the incoming object alone.
        JSONArray data = param.getData();
        ExecutionResult result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        if (data != null) {
            JSONObject jsonobj = data.getJSONObject(0);
            if (jsonobj != null) {
                JSONObject oldSettings = null;
                // A stored file that is not valid JSON is treated like a missing one: the incoming
                // settings are saved on their own. An IOException from reading still propagates.
                try {
                    oldSettings = getAppSettings();
                } catch (JSONException jsonException) {}
                if (oldSettings != null && oldSettings.length() > 0) {
                    JsonHelper.mergeInto(jsonobj, oldSettings);
                } else {
                    oldSettings = jsonobj;
                }

                // Settings are saved before the network fields are read. An incoming object with
                // "turnOffSyncing" but no complete "syncMode" is still persisted, and then
                // getBoolean throws out of executeCommand.
                SmartAppStorageService.saveAppSettings(oldSettings.toString());

                // Only the incoming object is read here. Without "turnOffSyncing" in it, the
                // previous static flag is returned, not the stored one.
                boolean good = readAppNetworkSettings(jsonobj);

                // Store the express mode state
                Configuration.setIsExpressMode(getExpressModeSettings(jsonobj));

                String cmd = (good ? "YES" : "NO");

                // Execute the network change async
                IQMobile.executeNetworkChange(IQMobile.appMobile, cmd);
                result.setMessage("Success");
                result.setStatus(ExecutionStatus.SUCCESS);
            }
        }
        return result;
    }

    /**
     * Helper function to update the newly recevied settings from the zone
     * 
     * @param current JSONObject representing the current settings
     * @param settings JSONObject representing the new settings.
     */
    public static void updateCurrentSetting(JSONObject current, JSONObject settings) {
        // Shallow overwrite: each top-level key replaces the whole stored value, so nested objects
        // are not merged. A key whose put fails is logged and skipped.
        int count = settings.length();
        Iterator<String> iter = settings.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                current.put(key, settings.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Helper function read app network settings
     * 
     * @return returns the boolean value for the app network settings
     * @throws IOException i/o exception that may occur
     * @throws JSONException JSONException that may occur
     */
    public static boolean getAppNetworkSettings() throws IOException, JSONException {
        return readAppNetworkSettings(getAppSettings());
    }

    /**
     * Helper function to read the express mode settings
     * 
     * @param appSettings JSONObject for the app level settings
     * @return the express mode flag, false if the settings are null
     * @throws IOException i/o exception that may occur
     * @throws JSONException JSONException that may occur
     */
    public static boolean getExpressModeSettings(JSONObject appSettings) throws IOException, JSONException {
        // optBoolean yields false when "expressMode" is absent.
        return appSettings != null ? appSettings.optBoolean("expressMode") : false;
    }

    /**
     * Helper function to read the app netowrk settings
     * 
     * @param appSettings : JSONObject for the app level settings
     * @return returns the value for the network settings. False represents the network settings turned off and true
     *         represents the network settings turned on.
     * @throws JSONException JSONException that may occur
     */
    private static boolean readAppNetworkSettings(JSONObject appSettings) throws JSONException {
        // networkSettings is static and only changes when "turnOffSyncing" is present and syncing
        // is off or the device is on Wi-Fi or mobile. Otherwise the last value, true at start, is
        // returned.
        if (appSettings != null && appSettings.has("turnOffSyncing")) {
            boolean turnOffSyncing = appSettings.getBoolean("turnOffSyncing");
            // Once "turnOffSyncing" exists, "syncMode" with both "Wifi" and "Cellular" booleans is
            // required, or getBoolean throws.
            boolean syncModeWifi = appSettings.getJSONObject("syncMode").getBoolean("Wifi");
            boolean syncModeCellular = appSettings.getJSONObject("syncMode").getBoolean("Cellular");
            boolean connectedByWifi = false;
            boolean connectedByMobile = false;

            int connType = NetworkUtils.getConnectivityType(IQMobile.appMobile.getApplicationContext());
            if (connType == NetworkUtils.TYPE_WIFI) {
                connectedByWifi = true;
            } else if (connType == NetworkUtils.TYPE_MOBILE) {
                connectedByMobile = true;
            }

            if (turnOffSyncing) {
                networkSettings = false;
            } else {
                if (connectedByWifi) {
                    networkSettings = syncModeWifi;
                } else if (connectedByMobile) {
                    networkSettings = syncModeCellular;
                }
            }
        }
        return networkSettings;
    }

    /**
     * Helper function get the app level settings
     * 
     * @return returns the app level settings
     * @throws IOException i/o exception that may occur
     * @throws JSONException JSONException that may occur
     */
    public static JSONObject getAppSettings() throws IOException, JSONException {
        // Returns null when the settings file does not exist. Read and parse failures propagate to
        // the caller.
        File appFile = new File(Configuration.getAppSettingsFile());
        JSONObject appSettings = null;

        if (appFile.exists()) {
            String appSettingsStr = IQUtils.readAppSettingFile(appFile);

            appSettings = new JSONObject(appSettingsStr);
        }

        return appSettings;
    }

    /**
     * Helper function to retrieve the camera sync settings
     * 
     * @return returns the camera sync settings
     * @throws IOException i/o exception that may occur
     * @throws JSONException JSONException that may occur
     */
    public static JSONObject getAlbumSettings() throws IOException, JSONException {
        JSONObject appSettings = getAppSettings();
        // Null when the file is missing or "cameraSync" is absent or not an object.
        return (appSettings != null ? appSettings.optJSONObject("cameraSync") : null);
    }

    /**
     * Helper function to update the last synced time
     * 
     * @param lastSyncedTime : long representing the last synced time to be updated in the settings
     */
    public static void updateAlbumLastSyncTime(long lastSyncedTime) {
        // Needs an existing settings file that already holds a "cameraSync" object. The whole
        // updated object replaces the stored "cameraSync" entry. JSON and I/O failures leave the
        // file unchanged.
        try {
            JSONObject currentSettings = getAlbumSettings();
            // Update the last synced time
            currentSettings.put("lastSyncedTime", lastSyncedTime);
            // Read the exisiting app settings
            JSONObject oldSettings = getAppSettings();
            // Update this setting with the latest one
            updateCurrentSetting(oldSettings, new JSONObject().put("cameraSync", currentSettings));
            // Save back the same setting
            SmartAppStorageService.saveAppSettings(oldSettings.toString());

        } catch (JSONException | IOException mappsJsonExcpetion) {
        }

    }

    /**
     * Helper function to to return the IQ360 settings.
     * 
     * @return return the JSONObject representing the settings for the IQ360
     */
    public static JSONObject getIQ360CameraSettings() {
        JSONObject cameraSettings = null;
        // Null when the file is missing, "iq360Settings" is absent or not an object, or reading or
        // parsing fails.
        try {
            JSONObject appSettings = getAppSettings();
            cameraSettings = (appSettings != null ? appSettings.optJSONObject("iq360Settings") : null);
        } catch (IOException | JSONException mappsJsonExcpetion) {}

        return cameraSettings;
    }

}
