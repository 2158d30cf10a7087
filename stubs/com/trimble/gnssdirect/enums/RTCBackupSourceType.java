// Stand-in for the Trimble GNSS SDK enum: backup correction source (only the value the app or the stand-in uses).
package com.trimble.gnssdirect.enums;

public enum RTCBackupSourceType {
    NONE
}
