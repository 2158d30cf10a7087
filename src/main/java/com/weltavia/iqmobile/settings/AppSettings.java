/*
 * Reads the app's preference values from the default SharedPreferences, using keys held in string
 * resources, through a lazily created singleton. It also keeps the list of registered 360 cameras
 * as one JSON array string saved through IQUtils, and assembles a settings JSON that
 * onSettingsUpdated pushes to IQMobile. init must run with a Context before any instance getter,
 * since each one reads mContext. The static getLoggedInZone reads a comma-separated file, and
 * updateBLEType uses its fifth field as a project id to pick a BLE default.
 */
package com.weltavia.iqmobile.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.preference.PreferenceManager;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.dal.ProjectRepo;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.iqmobile.core.NetworkUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSettings {

    private static final String TAG = AppSettings.class.getSimpleName();
    /**
     * Key and SharedPreferences file name under which the registered camera list is stored as a
     * JSON array string.
     */
    private static final String IQ360RegisteredCameraInfoKey = "IQ360RegisteredCameraInfoKey";
    private static final String IQ360RegisteredCameraInfoFile = "IQ360RegisteredCameraFile";

    /**
     * Created on the first getInstance call and shared afterwards, so the Context given to init
     * serves every caller.
     */
    private static AppSettings appSettings = null;
    private Context            mContext;

    private AppSettings() {
    }

    public static AppSettings getInstance() {
        if (appSettings == null) {
            appSettings = new AppSettings();
        }
        return appSettings;
    }

    public void init(Context mContext) {
        this.mContext = mContext;
        // With readAgain false, defaults from root_preferences are applied only if they were never
        // applied before, and values the user already set are not overwritten.
        PreferenceManager.setDefaultValues(this.mContext, R.xml.root_preferences, false);
    }

    /**
     * Syncing counts as off when there is no network, when the user switched it off, or when on
     * mobile data with the sync type set to the wifi-only value. Example: network up, toggle
     * false, mobile connection, type wifi-only gives true; on wifi it gives false.
     */
    public boolean isTurnOffSyncing() {

        try {

            boolean isTurnOffSyncing;
            if (NetworkUtils.isNetworkAvailable(this.mContext.getApplicationContext())) {

                isTurnOffSyncing = PreferenceManager.getDefaultSharedPreferences(this.mContext).getBoolean(this.mContext.getString(R.string.key_syncing_turn_off_syncing), false);
                if (!isTurnOffSyncing) {
                    // Need to get the network type
                    int connectivityType = NetworkUtils.getConnectivityType(this.mContext.getApplicationContext());
                    if (connectivityType == NetworkUtils.TYPE_MOBILE) {
                        String dataSynType = getDataSyncNetworkType();
                        isTurnOffSyncing = dataSynType.equalsIgnoreCase(this.mContext.getString(R.string.data_syncing_value_wifi_only));
                    }
                }
            } else {
                isTurnOffSyncing = true;
            }
            return isTurnOffSyncing;
        } catch (Exception e) {
            return false;
        }
    }

    public String getDataSyncNetworkType() {
        return PreferenceManager.getDefaultSharedPreferences(this.mContext).getString(this.mContext.getString(R.string.key_syncing_data_syncing), null);
    }

    public boolean is360PreviewEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this.mContext).getBoolean(this.mContext.getString(R.string.key_mode_show_360_preview), false);
    }

    public String getDeviceLandingPage() {
        return PreferenceManager.getDefaultSharedPreferences(this.mContext).getString(this.mContext.getString(R.string.key_mode_landing_page), null);
    }

    public String getDeviceMode() {
        return PreferenceManager.getDefaultSharedPreferences(this.mContext).getString(this.mContext.getString(R.string.key_mode_device_mode), null);
    }

    public boolean isSaveMediaToGallery() {
        return PreferenceManager.getDefaultSharedPreferences(this.mContext).getBoolean(this.mContext.getString(R.string.key_gallery_save_media_to_gallery), false);
    }

    public String getGpsType() {
        // Falls back to "None" when no GPS device was chosen; most other string getters fall back
        // to null.
        return PreferenceManager.getDefaultSharedPreferences(this.mContext).getString(this.mContext.getString(R.string.key_external_device_gps), "None");
    }

    public String getBleType() {
        return PreferenceManager.getDefaultSharedPreferences(this.mContext).getString(this.mContext.getString(R.string.key_external_device_ble), null);
    }

    public String getChannel() {
        return PreferenceManager.getDefaultSharedPreferences(this.mContext).getString(this.mContext.getString(R.string.key_advanced_channel), null);
    }

    public boolean isTurnOffAutoSync() {
        return PreferenceManager.getDefaultSharedPreferences(this.mContext).getBoolean(this.mContext.getString(R.string.key_debug_turn_off_auto_sync), false);
    }

    public boolean isLoggingEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this.mContext).getBoolean(this.mContext.getString(R.string.key_logging_enable_log), false);
    }

    public boolean isAutomaticReportCrashEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this.mContext).getBoolean(this.mContext.getString(R.string.key_report_crash), false);
    }

    public boolean isMLEnable() {
        return PreferenceManager.getDefaultSharedPreferences(this.mContext).getBoolean(this.mContext.getString(R.string.key_enable_ml), false);
    }
    
    public boolean isNFCEnabled() {
        // Unlike the other flags, NFC counts as enabled when the preference was never stored.
        return PreferenceManager.getDefaultSharedPreferences(this.mContext).getBoolean(this.mContext.getString(R.string.key_enable_nfc), true);
    }    
    
    /**
     * Marks every saved camera inactive and appends the new one as active, then rewrites the whole
     * list. Example: saved [A active] plus B gives [A inactive, B active]. No duplicate check is
     * made, so adding the same camera twice stores it twice.
     */
    public void addOrUpdate360CameraInfo(JSONObject cameraInfo) {

        String savedCameraInfoStr = IQUtils.getDataFromSharedPref(IQ360RegisteredCameraInfoFile, IQ360RegisteredCameraInfoKey);
        JSONArray camerasJSONArray = new JSONArray();

        try {
            if (savedCameraInfoStr != null && savedCameraInfoStr.length() > 0) {
                JSONArray savedCamerasInfo = new JSONArray(savedCameraInfoStr);
                for (int i = 0; i < savedCamerasInfo.length(); i++) {
                    JSONObject jsonObject = savedCamerasInfo.getJSONObject(i);
                    jsonObject.put("isActive", false);
                    camerasJSONArray.put(jsonObject);
                }
            }

            // By default new camera will be active
            cameraInfo.put("isActive", true);

        } catch (Exception e) {
            e.printStackTrace();
        }
        camerasJSONArray.put(cameraInfo);
        IQUtils.saveDataToSharedPref(IQ360RegisteredCameraInfoFile, IQ360RegisteredCameraInfoKey, camerasJSONArray.toString());
    }

    /**
     * Returns the stored array, or an empty array when nothing is stored or the stored text is not
     * valid JSON.
     */
    public JSONArray getAllRegistered360CameraInfo() {
        String savedCameraInfoStr = IQUtils.getDataFromSharedPref(IQ360RegisteredCameraInfoFile, IQ360RegisteredCameraInfoKey);
        if (savedCameraInfoStr != null && savedCameraInfoStr.length() > 0) {
            try {
                return new JSONArray(IQUtils.getDataFromSharedPref(IQ360RegisteredCameraInfoFile, IQ360RegisteredCameraInfoKey));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new JSONArray();
    }

    /**
     * Replaces the whole stored list with the given array, so callers must pass every camera they
     * want kept.
     */
    public void updateModifiedRegisteredCameraInfo(JSONArray cameraInfoJSONArray){
        IQUtils.saveDataToSharedPref(IQ360RegisteredCameraInfoFile, IQ360RegisteredCameraInfoKey, cameraInfoJSONArray.toString());
    }

    /**
     * Reads lastloggedin.txt from the app's external files directory and splits it on commas into
     * a fixed-size list. It returns null when the file is empty or missing or any error occurs,
     * such as no external storage.
     */
    public static List<String> getLoggedInZone(Context context) {
        List<String> fieldList = null;
        try {
            File mFile = new File(String.format("%s%s%s", context.getExternalFilesDir(null).getAbsolutePath(), File.separator, "lastloggedin.txt"));
            String fileData = IQUtils.readFile(mFile).toString();
            if (!IQUtils.empty(fileData)) {
                fieldList = Arrays.asList(fileData.split(","));
            } else {
                Log.e(TAG, "last logged in zone file does not exist");
            }
        } catch (Exception e) {
            Log.d(TAG, "last logged in zone file does not exist exp :" + e.getMessage());
        }

        return fieldList;
    }

    /**
     * Builds {externalGPS, iq360Settings: {thetaCameras, enableSketch360Preview}, deviceMode,
     * landingpage}; org.json put with a null value removes the key, so an unset device mode or
     * landing page is absent.
     */
    public JSONObject getAppSettings() throws JSONException {

        JSONObject appSettings = new JSONObject();

        appSettings.put("externalGPS", getGpsType());

        JSONObject iq360Setting = new JSONObject();
        iq360Setting.put("thetaCameras", getAllRegistered360CameraInfo());
        iq360Setting.put("enableSketch360Preview", is360PreviewEnabled());

        appSettings.put("iq360Settings", iq360Setting);
        appSettings.put("deviceMode", getDeviceMode());
        appSettings.put("landingpage", getDeviceLandingPage());

        return appSettings;

    }

    /**
     * Any failure, including one thrown while building the settings, is dropped silently.
     */
    public void onSettingsUpdated() {
        try {
            IQMobile.appMobile.sendUpdatedSettingsInfo(getAppSettings());
        } catch (Exception e) {

        }
    }

    /**
     * Returns the installed version name, or "None" when the package lookup fails.
     */
    public String getAppVersionName(Context context) {
        try {
            PackageInfo pInfo;
            pInfo = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0);

            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, e.getMessage());
        }
        return "None";
    }

    public void updateBLEType(Context context) {
        List<String> loginInfo = getLoggedInZone(context);
        if (loginInfo == null) {
            return;
        }
        // Expects at least five comma-separated fields, the fifth holding the numeric project id.
        String projectId = loginInfo.get(4);
        String defaultBleValue;
        try {
            ProjectRepo projectRepo = new ProjectRepo();
            JSONObject projectSettings = projectRepo.getProjectSettings(Long.parseLong(projectId));
            // A project whose settings carry an rtlsConnector object gets the Eddystone BLE value,
            // any other project gets none.
            if (null == projectSettings.optJSONObject("rtlsConnector")) {
                defaultBleValue = context.getString(R.string.ble_value_none);
            } else {
                defaultBleValue = context.getString(R.string.ble_value_eddystone);
            }

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // apply writes asynchronously; the following setDefaultValues call leaves this
            // explicit value in place because it only fills missing defaults.
            preferences.edit().putString(context.getString(R.string.key_external_device_ble), defaultBleValue).apply();
            PreferenceManager.setDefaultValues(context, R.xml.root_preferences, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a chooser for an ACTION_SEND email intent with fixed recipients, subject and text;
     * failures are only logged.
     */
    public void sendEmailLogs(String fullFileName){
        try {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            String to[] = {"dev.one@mail.example","dev.two@mail.example"};
            emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Email Logs...");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Email Logs...");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Emailing Logs to the Example Developers Team");
            emailIntent.setType("text/html");
            mContext.startActivity(Intent.createChooser(emailIntent, "Send Email Using: "));
        } catch (Exception e) {
            Log.d("excep while sending email logs", e.getMessage());
        }
    }
}
