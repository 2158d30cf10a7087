/*
 * Broadcast receiver that acts only when the connectivity type actually changes, then reports YES
 * or NO either to a registered listener or to IQMobile.executeNetworkChange.
 */
package com.weltavia.iqmobile.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.weltavia.iqmobile.IQMobile;

public class NetworkReciever extends BroadcastReceiver {

    /**
     * Shared across all instances; -2 matches none of the NetworkUtils codes, so the first
     * broadcast is always handled.
     */
    public static int LastKnownValue = -2;

    private ConnectivityReceiverListener mConnectivityReceiverListener;

    public NetworkReciever() {
    }

    public NetworkReciever(ConnectivityReceiverListener connectivityReceiverListener) {
        this.mConnectivityReceiverListener = connectivityReceiverListener;
    }

    @Override
    public void onReceive(Context context, Intent arg1) {
        int lastValue = NetworkUtils.getConnectivityType(context);
        if (lastValue == LastKnownValue) {
            return;
        }
        // Updated before dispatch, so a later broadcast with the same type is ignored even if no
        // listener was set to receive this one.
        LastKnownValue = lastValue;
        String status = getConnectivityStatusString(LastKnownValue);
        // On API 24 and later, while the app is in the background, the change goes only to the
        // listener; isConnected is true for wifi (1) or mobile (2).
        if (IQMobile.mIsAppInBackGroung && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            boolean isConnected = LastKnownValue > 0;
            if (mConnectivityReceiverListener != null) {
                mConnectivityReceiverListener.onNetworkConnectionChanged(isConnected, status);
            }
        } else {
            IQMobile.executeNetworkChange(context, status);
        }
    }

    public static String getConnectivityStatusString(int connectivityStatus) {
        if (connectivityStatus == NetworkUtils.TYPE_WIFI || connectivityStatus == NetworkUtils.TYPE_MOBILE) {
            return "YES";
        } else if (connectivityStatus == NetworkUtils.TYPE_NOT_CONNECTED) {
            return "NO";
        }
        // Any code other than the three known ones gives an empty string.
        return "";
    }

    /**
     * Callback will trigger when network/internet connection is changed
     */
    public interface ConnectivityReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected, String status);
    }

}
