// Stand-in for the Trimble GNSS SDK enum: why a receiver connect failed (only the value the app or the stand-in uses).
package com.trimble.gnssdirect.enums;

public enum ConnectFailedReason {
    RECEIVER_NOT_AVAILABLE
}
