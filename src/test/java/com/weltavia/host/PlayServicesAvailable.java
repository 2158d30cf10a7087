package com.weltavia.host;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A device with Google Play services installed and up to date, as a phone with the Play Store has:
 * the availability check answers SUCCESS (Robolectric's device has no Play services package).
 */
@Implements(GooglePlayServicesUtil.class)
public class PlayServicesAvailable {

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
