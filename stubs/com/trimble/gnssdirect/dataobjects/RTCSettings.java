// Stand-in for the Trimble GNSS SDK's choice of correction source and backup source.
package com.trimble.gnssdirect.dataobjects;

import com.trimble.gnssdirect.enums.RTCBackupSourceType;
import com.trimble.gnssdirect.enums.RTCSourceType;

public class RTCSettings {

    private final RTCSourceType source;
    private final RTCBackupSourceType backupSource;

    public RTCSettings(RTCSourceType source, RTCBackupSourceType backupSource) {
        this.source = source;
        this.backupSource = backupSource;
    }
}
