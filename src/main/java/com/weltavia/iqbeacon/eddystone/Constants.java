package com.weltavia.iqbeacon.eddystone;

/**
 * Frame-type bytes are case labels for the first service-data byte, so they must stay compile-time
 * constants.
 */
public class Constants {
    /*
   * Eddystone-specific constants.
   */
    static final byte URL_FRAME_TYPE = 0x10;

    // This byte indicates the signal strength of the frame transmission, measured at 0 meters from the beacon.
    // Min and max expected values for TX power in dBm.
    static final int MIN_EXPECTED_TX_POWER = -100;
    static final int MAX_EXPECTED_TX_POWER = 20;
    // Eddystone frame types
    static final byte UID_FRAME_TYPE = 0x00;
    static final byte TLM_FRAME_TYPE = 0x20;


}
