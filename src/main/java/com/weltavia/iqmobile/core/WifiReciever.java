/*
 * Broadcast receiver that reads the network-info extra and the current Wi-Fi connection info from
 * each intent, then checks the state of a Wi-Fi network.
 */
package com.weltavia.iqmobile.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // The info comes from WifiManager.EXTRA_NETWORK_INFO, so the receiver expects
        // network-state broadcasts that carry this extra.
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

        String test = intent.getAction();

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        //check info about the network/adhoc network
        if(info.getType() == ConnectivityManager.TYPE_WIFI) {
            if(info.getState() != NetworkInfo.State.CONNECTING && info.getState() != NetworkInfo.State.CONNECTED && info.getState() != NetworkInfo.State.SUSPENDED && info.getState() != NetworkInfo.State.DISCONNECTED) {
                if(info.getState() != NetworkInfo.State.DISCONNECTING) {
                }
            }
        }


        }

}
