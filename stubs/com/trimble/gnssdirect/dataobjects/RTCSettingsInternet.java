// Stand-in for the Trimble GNSS SDK's internet correction source: base type, caster address and
// NTRIP login.
package com.trimble.gnssdirect.dataobjects;

import android.net.Uri;

import com.trimble.gnssdirect.enums.SourceBaseType;

public class RTCSettingsInternet {

    private final SourceBaseType baseType;
    private final Uri serverLocator;
    private final SettingsNTRIP ntrip;

    public RTCSettingsInternet(SourceBaseType baseType, Uri serverLocator, SettingsNTRIP ntrip) {
        this.baseType = baseType;
        this.serverLocator = serverLocator;
        this.ntrip = ntrip;
    }
}
