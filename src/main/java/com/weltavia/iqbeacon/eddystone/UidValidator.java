package com.weltavia.iqbeacon.eddystone;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.iqbeacon.IQBeaconManager;
import com.weltavia.iqbeacon.Utils;

import java.util.Arrays;

/**
 * Parses an Eddystone-UID frame into the beacon's uidStatus.
 *
 * Layout of the service data: [0] frame type 0x00, [1] TX power at 0 m (signed dBm), [2..11]
 * namespace, [12..17] instance, [18..19] reserved. Some beacons leave the reserved bytes out.
 * Button beacons put a non-zero value in the first reserved byte while they report a triple click
 * of their button; the beacon's isTripleClickEvent turns true on the frame where that value
 * appears.
 */
public class UidValidator {
    private static final int MIN_LENGTH = 18;
    private static final int NAMESPACE_START = 2;
    private static final int INSTANCE_START = 12;
    private static final int RFU_START = 18;

    private UidValidator() {
    }

    public static void validate(String deviceAddress, byte[] serviceData, Beacon beacon) {
        Beacon.UidStatus status = beacon.uidStatus;
        status.errors.clear();
        beacon.isTripleClickEvent = false;

        if (serviceData.length < MIN_LENGTH) {
            status.errors.add("UID frame too short: " + serviceData.length + " bytes");
            Log.w(IQBeaconManager.TAG, deviceAddress + " " + status.errors);
            return;
        }

        int txPower = serviceData[1];
        if (txPower < Constants.MIN_EXPECTED_TX_POWER || txPower > Constants.MAX_EXPECTED_TX_POWER) {
            status.errors.add("TX power " + txPower + " dBm out of range");
        }
        status.txPower = txPower;

        byte[] namespace = Arrays.copyOfRange(serviceData, NAMESPACE_START, INSTANCE_START);
        byte[] instance = Arrays.copyOfRange(serviceData, INSTANCE_START, RFU_START);
        status.namespace = Utils.toHexString(namespace);
        status.instance = Utils.toHexString(instance);
        status.uidValue = status.namespace + status.instance;

        boolean buttonFlag = serviceData.length > RFU_START && serviceData[RFU_START] != 0;
        beacon.isTripleClickEvent = buttonFlag && !beacon.buttonFlagSeen;
        beacon.buttonFlagSeen = buttonFlag;

        if (!status.errors.isEmpty()) {
            Log.w(IQBeaconManager.TAG, deviceAddress + " " + status.errors);
        }
    }
}
