package com.weltavia.iqbeacon.eddystone;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.iqbeacon.IQBeaconManager;

/**
 * Parses an Eddystone-TLM frame into the beacon's tlmStatus.
 *
 * Unencrypted layout (version 0x00, 14 bytes): [0] frame type 0x20, [1] version, [2..3] battery
 * voltage in mV, [4..5] temperature as signed 8.8 fixed point (0x8000 when not measured),
 * [6..9] advertising PDU count, [10..13] time since power-up in 0.1 s. All big-endian. Encrypted
 * frames (version 0x01) are recorded as such and not decoded.
 */
public class TlmValidator {
    private static final int UNENCRYPTED_VERSION = 0x00;
    private static final int ENCRYPTED_VERSION = 0x01;
    private static final int UNENCRYPTED_LENGTH = 14;
    private static final int TEMPERATURE_NOT_SUPPORTED = 0x8000;

    private TlmValidator() {
    }

    public static void validate(String deviceAddress, byte[] serviceData, Beacon beacon) {
        Beacon.TlmStatus status = beacon.tlmStatus;
        status.errors.clear();

        if (serviceData.length < 2) {
            status.errors.add("TLM frame too short: " + serviceData.length + " bytes");
            Log.w(IQBeaconManager.TAG, deviceAddress + " " + status.errors);
            return;
        }
        int version = serviceData[1] & 0xFF;
        status.version = version;
        if (version == ENCRYPTED_VERSION) {
            status.errors.add("Encrypted TLM frame");
            Log.d(IQBeaconManager.TAG, deviceAddress + " " + status.errors);
            return;
        }
        if (version != UNENCRYPTED_VERSION) {
            status.errors.add(String.format("Unknown TLM version %02X", version));
            Log.w(IQBeaconManager.TAG, deviceAddress + " " + status.errors);
            return;
        }
        if (serviceData.length < UNENCRYPTED_LENGTH) {
            status.errors.add("TLM frame too short: " + serviceData.length + " bytes");
            Log.w(IQBeaconManager.TAG, deviceAddress + " " + status.errors);
            return;
        }

        status.batteryMillivolts = (int) readUnsigned(serviceData, 2, 2);
        int rawTemperature = (int) readUnsigned(serviceData, 4, 2);
        status.temperature = rawTemperature == TEMPERATURE_NOT_SUPPORTED
                ? Float.NaN
                : ((short) rawTemperature) / 256f;
        status.advertisementCount = readUnsigned(serviceData, 6, 4);
        status.uptimeDeciseconds = readUnsigned(serviceData, 10, 4);
    }

    // Big-endian unsigned value of length bytes (at most 4) starting at offset.
    private static long readUnsigned(byte[] data, int offset, int length) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }
}
