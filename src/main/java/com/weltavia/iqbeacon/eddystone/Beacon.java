package com.weltavia.iqbeacon.eddystone;

import java.util.ArrayList;
import java.util.List;

/**
 * One Eddystone beacon seen by the scanner, keyed by its Bluetooth address, with what its latest
 * frames said. The validators fill the status objects; problems with a frame are recorded as
 * messages, not thrown.
 */
public class Beacon {

    /**
     * Problems with the service data as a whole; null while there is none.
     */
    public static class FrameStatus {
        public String nullServiceData;
        public String invalidFrameType;
    }

    /**
     * Latest UID frame: the 10-byte namespace and 6-byte instance as hex, and the calibrated TX
     * power at 0 m.
     */
    public static class UidStatus {
        String uidValue;
        String namespace;
        String instance;
        int txPower;
        final List<String> errors = new ArrayList<>();

        /**
         * Namespace and instance as 32 upper-case hex digits; null until a valid UID frame has
         * arrived.
         */
        public String getUidValue() {
            return uidValue;
        }
    }

    /**
     * Latest unencrypted TLM frame.
     */
    public static class TlmStatus {
        int version;
        // Battery voltage in mV; 0 when the beacon is not battery powered.
        int batteryMillivolts;
        // Beacon temperature in degrees Celsius; NaN when the beacon does not measure it.
        float temperature = Float.NaN;
        // Advertising PDUs sent since power-up or reboot.
        long advertisementCount;
        // Time since power-up or reboot, in 0.1 s steps.
        long uptimeDeciseconds;
        final List<String> errors = new ArrayList<>();
    }

    final String deviceAddress;
    public int rssi;
    public long lastSeenTimestamp;

    public final FrameStatus frameStatus = new FrameStatus();
    public final UidStatus uidStatus = new UidStatus();
    public final TlmStatus tlmStatus = new TlmStatus();

    /**
     * True when the latest UID frame carried the button event the previous one did not (see
     * UidValidator), so one press is reported once even though the beacon repeats the frame.
     */
    public boolean isTripleClickEvent;
    // Button flag of the previous UID frame.
    boolean buttonFlagSeen;

    public Beacon(String deviceAddress, int rssi) {
        this.deviceAddress = deviceAddress;
        this.rssi = rssi;
        this.lastSeenTimestamp = System.currentTimeMillis();
    }
}
