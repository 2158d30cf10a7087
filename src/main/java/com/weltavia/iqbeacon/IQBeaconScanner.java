package com.weltavia.iqbeacon;

import android.bluetooth.le.ScanFilter;

import java.util.List;

/**
 * A BLE beacon scanner that keeps the beacons it has seen recently.
 *
 * @param <T> the beacon type the scanner produces
 */
public interface IQBeaconScanner<T> {

    /**
     * Marks a client of a running scan. The scanner keeps scanning while at least one listener is
     * attached; stopScanning stops only after the last one is detached.
     */
    interface BeaconListener {
    }

    /**
     * Told when a beacon reports a triple click of its button.
     */
    interface EddyStoneClickListener<T> {
        void onTripleClick(T beacon);
    }

    /**
     * Answers a timed scan with the beacons seen, or with null when the scan failed.
     */
    interface IQBeaconCallback<T> {
        void onScanComplete(List<T> beaconList);
    }

    void attachListener(BeaconListener listener);

    void detachListener(BeaconListener listener);

    void setClickListener(EddyStoneClickListener<T> clickListener);

    /**
     * An empty filter list scans for every beacon of the scanner's kind.
     */
    void startScanning(List<ScanFilter> scanFilters);

    void stopScanning();

    boolean isScanning();

    void pauseScanning();

    void resumeScanning();

    void resetScanner(List<ScanFilter> scanFilters);

    List<T> getScannedList();
}
