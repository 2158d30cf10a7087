// Stand-in for the Trimble GNSS SDK's application authorisation (application id, name and key).
package com.trimble.gnssdirect.dataobjects;

import android.os.ParcelUuid;

public class AuthorizationInfo {

    private final ParcelUuid appId;
    private final String appName;
    private final String authKey;

    public AuthorizationInfo(ParcelUuid appId, String appName, String authKey) {
        this.appId = appId;
        this.appName = appName;
        this.authKey = authKey;
    }
}
