package com.weltavia.iqbeacon;

import android.app.Activity;
import android.content.Context;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.iqbeacon.eddystone.Beacon;
import com.weltavia.iqbeacon.eddystone.EddyStoneScanner;
import com.weltavia.iqmobile.settings.AppSettings;

import java.util.ArrayList;

/**
 * Starts the background beacon scan chosen in the settings (the external-device BLE type) and
 * pauses and resumes it with the app.
 */
public class IQBeaconManager {
    public static final String TAG = "IQBeacon";

    private static IQBeaconManager instance;

    // The scanner started by startScanner; null while the BLE type is none.
    private IQBeaconScanner<Beacon> scanner;

    private IQBeaconManager() {
    }

    public static IQBeaconManager getInstance() {
        if (instance == null) {
            instance = new IQBeaconManager();
        }
        return instance;
    }

    /**
     * Starts scanning for Eddystone beacons when the BLE type setting is Eddystone; any other
     * value leaves the scanner off. A scan that is already running is kept.
     */
    public void startScanner(Activity activity) {
        String bleType = AppSettings.getInstance().getBleType();
        if (!activity.getString(R.string.ble_value_eddystone).equals(bleType)) {
            Log.d(TAG, "IQBeaconManager :: startScanner no scanner for BLE type " + bleType);
            return;
        }
        if (scanner == null) {
            scanner = EddyStoneScanner.getInstance(activity);
            scanner.setClickListener(new IQBeaconScanner.EddyStoneClickListener<Beacon>() {
                @Override
                public void onTripleClick(Beacon beacon) {
                    Log.i(TAG, "IQBeaconManager :: triple click from beacon " + beacon.uidStatus.getUidValue());
                }
            });
        }
        if (!scanner.isScanning()) {
            Log.d(TAG, "IQBeaconManager :: startScanner");
            scanner.startScanning(new ArrayList<>());
        }
    }

    /**
     * Resumes the scan started by startScanner when the app comes back to the foreground.
     */
    public void startService(Context context) {
        if (scanner != null && !scanner.isScanning()) {
            Log.d(TAG, "IQBeaconManager :: startService resume scanning");
            scanner.resumeScanning();
        }
    }

    /**
     * Pauses the scan started by startScanner while the app is in the background.
     */
    public void stopService(Context context) {
        if (scanner != null && scanner.isScanning()) {
            Log.d(TAG, "IQBeaconManager :: stopService pause scanning");
            scanner.pauseScanning();
        }
    }
}
