// Stand-in for the Trimble GNSS SDK's real-time (RTK correction) settings: the source choice, the
// internet source, and the three other source settings, which the app always passes as null.
package com.trimble.gnssdirect.dataobjects;

public class RealtimeSettings {

    private final RTCSettings settings;
    private final RTCSettingsInternet internet;

    public RealtimeSettings(RTCSettings settings, RTCSettingsInternet internet,
                            Object otherSource1, Object otherSource2, Object otherSource3) {
        this.settings = settings;
        this.internet = internet;
    }
}
