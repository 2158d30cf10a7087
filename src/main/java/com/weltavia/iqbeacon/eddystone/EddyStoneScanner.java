/*
 * Scans for Eddystone Bluetooth LE advertisements, keeps one Beacon per device address, and passes
 * each frame's service data to the UID or TLM validator according to its first byte. startScanning
 * runs init, which shows a permission prompt, asks for Bluetooth to be enabled and fetches the LE
 * scanner. It then builds the filter list and a fresh callback. resumeScanning starts the scan and
 * arms a repeating main-thread task that drops beacons not seen within the lost timeout. The
 * device map is shared by the scan callback, that task and getScannedList, and a beacon whose
 * triple-click flag is set after UID validation is reported to the click listener.
 */
package com.weltavia.iqbeacon.eddystone;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.weltavia.iqbeacon.IQBeaconManager;
import com.weltavia.iqbeacon.IQBeaconScanner;
import com.weltavia.iqbeacon.Utils;
import com.weltavia.iqmobile.IQMobile;
import static com.weltavia.iqbeacon.eddystone.Constants.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class EddyStoneScanner implements IQBeaconScanner<Beacon> {

    // Custom Logging TAG
    private static final String TAG = EddyStoneScanner.class.getSimpleName();
    /**
     * Single shared instance, created lazily by getInstance and holding the Context from that
     * first call.
     */
    private static EddyStoneScanner eddyStoneScannerInstance;
    /**
     * Keyed by Bluetooth device address. An entry is added on first sighting, refreshed on later
     * results, and removed by the on-lost task once it goes stale.
     */
    private Map<String, Beacon> deviceToBeaconMap = new HashMap<>();

    /**
     * In this class, the size of this list only decides whether stopScanning really stops the
     * scan.
     */
    private List<BeaconListener> beaconListeners;

    // Scan parameters
    private static final ScanSettings SCAN_SETTINGS =
            new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0).build();
    /**
     * Main-looper handler shared by the eviction task and the delayed restart in resetScanner;
     * resumeScanning clears everything posted to it.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Serves both as the default scan filter and as the key used to read service data from each
     * scan record.
     */
    private static final ParcelUuid EDDYSTONE_SERVICE_UUID =
            ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB");
    /**
     * Set by resumeScanning to 5000 ms, derived from ON_LOST_TIMEOUT_SECS.
     */
    private int onLostTimeoutMillis;

    private List<ScanFilter> scanFilters;
    private ScanCallback scanCallback;
    private BluetoothLeScanner scanner;

    public static final int REQUEST_ENABLE_BLUETOOTH = 1;
    public static final int PERMISSION_REQUEST_COARSE_LOCATION = 2;
    private IQBeaconScanner.EddyStoneClickListener<Beacon> beaconClickListener;
    private static final int ON_LOST_TIMEOUT_SECS = 5;
    /**
     * Becomes true only when resumeScanning actually starts a scan with a non-null scanner.
     */
    private boolean isScanning;

    private Context context;

    private EddyStoneScanner(Context context) {
        this.context = context;
        beaconListeners = new ArrayList<>();
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static EddyStoneScanner getInstance(Context context) {
        if (eddyStoneScannerInstance == null) {
            eddyStoneScannerInstance = new EddyStoneScanner(context);
        }
        return eddyStoneScannerInstance;
    }

    /**
     * The dialog is shown without blocking, so the Bluetooth checks below run straight away.
     * scanner is assigned only when an adapter exists and is enabled; otherwise it keeps its
     * earlier value, which is null on the first run, and no scan starts.
     */
    private void init() {
        if (Build.VERSION.SDK_INT >= 23 && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Android M Permission check
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("This app needs coarse location access");
            builder.setMessage("Please grant coarse location access so this app can scan for beacons");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Request code 2 lets the permission result be matched to this prompt.
                    IQMobile.appMobile.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                }

            });
            builder.show();
        }

        // Bluetooth LE scanner will only work on a device with Bluetooth Low Energy support (API 18)
        final BluetoothManager btManager = (BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = btManager.getAdapter();
        if (adapter == null) {
            Log.d("Bluetooth Error", "Bluetooth not detected on device");
        } else if (!adapter.isEnabled()) {
            Intent enableBluetoothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Request code 1. No scanner is fetched on this pass, so startScanning must be called
            // again once Bluetooth is on.
            IQMobile.appMobile.startActivityForResult(enableBluetoothIntent, REQUEST_ENABLE_BLUETOOTH);
        } else {
            scanner = adapter.getBluetoothLeScanner();
        }
    }


    @Override
    public void attachListener(BeaconListener listener) {
        beaconListeners.add(listener);
    }

    @Override
    public void detachListener(BeaconListener listener) {
        // Walking backwards keeps indices of unvisited entries stable after a removal. Matching is
        // by identity, and every copy of a listener added twice is removed.
        for (int i = beaconListeners.size() - 1; i >= 0; i--) {
            if (beaconListeners.get(i) == listener) {
                beaconListeners.remove(i);
            }
        }
    }

    @Override
    public void setClickListener(EddyStoneClickListener<Beacon> beaconClickListener) {
        this.beaconClickListener = beaconClickListener;
    }

    @Override
    public void startScanning(final List<ScanFilter> scanFilters) {
        // init runs on every start, so the permission dialog can reappear each time while
        // permission is missing.
        init();

        //Scan filters
        this.scanFilters = new ArrayList<>();
        // A non-empty caller list is used as is; an empty list falls back to the single FEAA
        // service filter, and a null list throws here.
        if (scanFilters.size() > 0) {
            this.scanFilters = scanFilters;
        } else this.scanFilters.add(new ScanFilter.Builder().setServiceUuid(EDDYSTONE_SERVICE_UUID).build());
        //Initialize ScanCallback object
        if (scanner != null && scanCallback != null) {
            scanner.stopScan(scanCallback);
        }
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {

                Log.d(IQBeaconManager.TAG, "EddyStoneScanner :: onScanResult start");
                // Do we have a scan record?
                ScanRecord scanRecord = result.getScanRecord();
                // A result without a scan record is ignored, so the beacon is neither added nor
                // refreshed.
                if (scanRecord == null) {
                    return;
                }

                // Add to Hashmap of detected beacons
                final String deviceAddress = result.getDevice().getAddress();
                if (!deviceToBeaconMap.containsKey(deviceAddress)) {
                    Beacon beacon = new Beacon(deviceAddress, result.getRssi());
                    deviceToBeaconMap.put(deviceAddress, beacon);
                } else {
                    // Already added to Hashmap. Update it
                    deviceToBeaconMap.get(deviceAddress).lastSeenTimestamp = System.currentTimeMillis();
                    deviceToBeaconMap.get(deviceAddress).rssi = result.getRssi();
                }
                // Null when the advertisement carries no FEAA service data; validateServiceData
                // records that case on the beacon.
                byte[] serviceData = scanRecord.getServiceData(EddyStoneScanner.EDDYSTONE_SERVICE_UUID);
                validateServiceData(deviceAddress, serviceData);
                Log.d(IQBeaconManager.TAG, "EddyStoneScanner :: onScanResult end");
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.d(IQBeaconManager.TAG, "EddyStoneScanner :: onScanFailed : " + errorCode);
                // Only code 2 triggers recovery, through resetScanner with the filters currently
                // in use; every other code is just logged.
                switch (errorCode) {
                    case 1:
                        Log.d(TAG, "SCAN_FAILED_ALREADY_STARTED");
                        break;
                    case 2:
                        Log.d(TAG, "bluetooth adapter turned off");
                        resetScanner(EddyStoneScanner.this.scanFilters);
                        break;
                    case 3:
                        Log.d(TAG, "SCAN_FAILED_INTERNAL_ERROR");
                        break;
                    case 4:
                        Log.d(TAG, "SCAN_FAILED_FEATURE_UNSUPPORTED");
                        break;
                    default:
                        Log.d(TAG, "Scan failed, unknown error code");
                        break;
                }
            }
        };
        resumeScanning();
    }

    @Override
    public void stopScanning() {
        // Stop the scan once no listeners remain
        if (scanner != null) {
            // While any listener remains attached, the scan keeps running and isScanning stays
            // true.
            if (beaconListeners.size() == 0) {
                isScanning = false;
                scanner.stopScan(scanCallback);
            }
        }
    }

    @Override
    public boolean isScanning() {
        return isScanning;
    }

    @Override
    public void pauseScanning() {
        // Unlike stopScanning, this stops regardless of attached listeners.
        if (scanner != null) {
            isScanning = false;
            // Stop the scan
            scanner.stopScan(scanCallback);
        }
    }

    @Override
    public void resumeScanning() {
        // Clearing every pending callback cancels the previous eviction loop and any pending
        // restart, so only one eviction loop runs after this.
        handler.removeCallbacksAndMessages(null);
        onLostTimeoutMillis = (int) TimeUnit.SECONDS.toMillis(ON_LOST_TIMEOUT_SECS);

        setOnLostRunnable();

        if (scanner != null) {
            isScanning = true;
            // Uses the filters and callback set by the most recent startScanning.
            scanner.startScan(scanFilters, SCAN_SETTINGS, scanCallback);
        }
    }

    // Restarts scanner after 2 seconds
    @Override
    public void resetScanner(final List<ScanFilter> scanFilter) {
        // Reached from onScanFailed, which can only fire after a scan was started with a non-null
        // scanner.
        scanner.stopScan(scanCallback);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "bluetooth adapter try to enable");
                // Going through startScanning reruns init, so the scanner is fetched again if
                // Bluetooth has come back on.
                startScanning(scanFilter);
            }
        }, 2000);
    }

    private void setOnLostRunnable() {
        // Remove detected beacons that haven't been scanned for more than a specified time
        final Runnable onLostRunnable = new Runnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                for (Iterator<Map.Entry<String, Beacon>> it = deviceToBeaconMap.entrySet().iterator();
                     it.hasNext(); ) {
                    Map.Entry<String, Beacon> entry = it.next();
                    // With a 5000 ms timeout and a beacon last seen at 10000, a run at 15001 gives
                    // 5001 and removes it, while a run at 15000 keeps it.
                    if (now - entry.getValue().lastSeenTimestamp > onLostTimeoutMillis) {
                        it.remove();
                    }
                }
                // Reposts itself, so the check repeats every timeout period until resumeScanning
                // clears the handler.
                handler.postDelayed(this, onLostTimeoutMillis);
            }
        };
        handler.postDelayed(onLostRunnable, onLostTimeoutMillis);
    }

    private void validateServiceData(String deviceAddress, byte[] serviceData) {
        Log.d(IQBeaconManager.TAG, "EddyStoneScanner :: validateServiceData start");
        // Never null here, because onScanResult inserts or updates the entry before calling this
        // method.
        Beacon beacon = deviceToBeaconMap.get(deviceAddress);
        if (serviceData == null || serviceData.length == 0) {
            beacon.frameStatus.nullServiceData = "Null Eddystone service data";
            return;
        }

        Log.d(TAG, deviceAddress + " " + Utils.toHexString(serviceData));

        // The first byte is the frame type: 0x00 is UID, 0x10 is URL and 0x20 is TLM.
        switch (serviceData[0]) {
            case UID_FRAME_TYPE:
                UidValidator.validate(deviceAddress, serviceData,beacon);
                checkForTripleClick(beacon);
                break;

            case URL_FRAME_TYPE:
                // URL frames are not validated
                break;

            case TLM_FRAME_TYPE:
                TlmValidator.validate(deviceAddress, serviceData, beacon);
                break;

            default:
                // Invalid frame type byte
                String invalidIdMessage = String.format("Invalid frame type byte %02X", serviceData[0]);
                beacon.frameStatus.invalidFrameType = invalidIdMessage;
                break;
        }
        Log.d(IQBeaconManager.TAG, "EddyStoneScanner :: validateServiceData end");
    }

    private void checkForTripleClick(Beacon beacon){
        if(beacon.isTripleClickEvent){
            Log.d(IQBeaconManager.TAG,"EddyStoneScanner :: checkForTripleClick");
            // Called only after UID frames, so setClickListener must have been called before a
            // flagged UID frame arrives.
            beaconClickListener.onTripleClick(beacon);
        }
    }

    @Override
    public List<Beacon> getScannedList() {
        Log.d(IQBeaconManager.TAG,"EddyStoneScanner :: getScannedList");
        // Returns a new list, so callers cannot change the map, but the Beacon objects in it are
        // the same ones the scanner keeps updating.
        return new ArrayList<>(deviceToBeaconMap.values());
    }

}
