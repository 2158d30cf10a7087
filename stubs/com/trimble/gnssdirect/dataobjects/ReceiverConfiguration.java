// Stand-in for the Trimble GNSS SDK's receiver configuration: receiver settings plus the real-time
// (RTK correction) settings.
package com.trimble.gnssdirect.dataobjects;

public class ReceiverConfiguration {

    private ReceiverSettings receiverSettings;
    private RealtimeSettings realtimeSettings;

    public void receiverSettings(ReceiverSettings receiverSettings) {
        this.receiverSettings = receiverSettings;
    }

    public void realtimeSettings(RealtimeSettings realtimeSettings) {
        this.realtimeSettings = realtimeSettings;
    }
}
