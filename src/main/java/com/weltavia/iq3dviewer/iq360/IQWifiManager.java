/*
 * Switches the device onto a camera's Wi-Fi access point, whose name and key are derived from a
 * device id, and later returns to the network it started on, reporting results through a
 * WifiConnectionHandler. The single instance records the starting "host" network when it is built,
 * and connectToWifi then branches on API level. Below API 29, a broadcast receiver sends scan and
 * connectivity events to the wifiScanListener and wifiEventListener fields, which are set just
 * before each step and cleared once it is handled. From API 29, it requests a network through a
 * WifiNetworkSpecifier and binds the process to it. setWifiConnectionHandler must be called before
 * connectToWifi, because every path except the catch in connectToWifi calls the handler without a
 * null check.
 */
package com.weltavia.iq3dviewer.iq360;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.core.NetworkUtils;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IQWifiManager {

    /**
     * Request code passed with the location permission request that getConfiguredNetworks makes.
     */
    private static final int PERMISSION_CONFIGURED_NETWORKS = 3001;
    /**
     * Created on the first getInstance call; later calls return the same object and ignore their
     * argument.
     */
    public static IQWifiManager IQWifiManagerInstance = null;
    private static String TAG = IQWifiManager.class.getSimpleName();
    private IQMobile mContext;
    private WifiManager wifiManager = null;
    private ConnectivityManager conManager = null;
    /**
     * Created and registered only below API 29.
     */
    private BroadcastReceiver networkReceiver = null;
    /**
     * Kept so that the return-to-host paths can unregister the same callback that requestNetwork
     * was given; each addWifiNetwork call replaces it.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Non-null only while a scan is awaited; the receiver ignores scan broadcasts while it is
     * null.
     */
    private WifiScanListener wifiScanListener = null;

    /**
     * Set just before a pre-29 switch to the camera network and cleared once that network is
     * reported connected.
     */
    private WifiEventListener<WifiInfo, NetworkInfo> wifiEventListener = null;

    /**
     * Snapshot of the network in use when the instance was built; connectBackToOriginalNetwork
     * uses its type and id.
     */
    private IQWifiInfo hostWifiInfo;
    /**
     * The camera network for the current attempt; it is replaced by every setGuestWifiInfo call,
     * and below API 29 its networkId is filled in by checkIfConnected.
     */
    private IQWifiInfo guestWifiInfo;

    private WifiConnectionHandler wifiConnectionHandler;

    private IQWifiManager(IQMobile iqMobile) {
        this.mContext = iqMobile;
        init();
    }

    public static IQWifiManager getInstance(IQMobile iqMobile) {
        if (IQWifiManagerInstance == null) {
            IQWifiManagerInstance = new IQWifiManager(iqMobile);
        }

        return IQWifiManagerInstance;
    }

    /**
     * The managers must be fetched before getCurrentWifiInfo reads them, and the receiver exists
     * only for the broadcast-driven pre-29 path.
     */
    private void init() {
        conManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) mContext.getApplicationContext().
                getSystemService(Context.WIFI_SERVICE);
        hostWifiInfo = getCurrentWifiInfo();
        if (Build.VERSION.SDK_INT < 29) {
            setNetworkListener();
        }
    }

    public void connectToWifi(String deviceId, String passWord) {
        setGuestWifiInfo(deviceId, passWord);
        // An exception here is logged and reported to the connection handler as a failure.
        try {
            scanForCameraWifi();
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            if (wifiConnectionHandler != null) {
                wifiConnectionHandler.onFailure("Failed to connect to n/w");
            }
        }
    }

    public void setWifiConnectionHandler(WifiConnectionHandler wifiConnectionHandler) {
        this.wifiConnectionHandler = wifiConnectionHandler;
    }

    /**
     * When Wi-Fi is off, the result keeps Java defaults: null ssid, networkId 0, networkType 0 and
     * hasInternet false. getSSID returns the name wrapped in double quotes, which are removed
     * here. hasInternet is set only when the active network has both the INTERNET and VALIDATED
     * capabilities.
     */
    private IQWifiInfo getCurrentWifiInfo() {
        IQWifiInfo iqWifiInfo = new IQWifiInfo();
        if (wifiManager.isWifiEnabled()) {
            iqWifiInfo.setSsid(wifiManager.getConnectionInfo().getSSID().replace("\"", ""));
            iqWifiInfo.setNetworkType(NetworkUtils.getConnectivityType(mContext));
            iqWifiInfo.setNetworkId(wifiManager.getConnectionInfo().getNetworkId());

            Network network = conManager.getActiveNetwork();
            NetworkCapabilities networkCapabilities = conManager.getNetworkCapabilities(network);
            if (networkCapabilities != null) {
                if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    iqWifiInfo.setHasInternet(true);
                }
            }
        }

        return iqWifiInfo;
    }

    public void setGuestWifiInfo(String deviceId, String passWord) {
        // The camera's access point is named after its device id; its key is the id's digits
        this.guestWifiInfo = new IQWifiInfo();
        this.guestWifiInfo.setDeviceId(deviceId);
        // For deviceId "XY00105377" the ssid is that id between a fixed prefix and ".OSC", and the
        // key set on the next line is "00105377".
        this.guestWifiInfo.setSsid("THETA" + deviceId + ".OSC");
        this.guestWifiInfo.setPassWord(deviceId.replaceAll("[^0-9]", ""));
    }

    /**
     * Below API 29 the result arrives later through the receiver, so Wi-Fi is switched on first so
     * that the scan can run. From API 29 there is no scan: the attempt either succeeds at once
     * because the camera SSID is already current, or it asks the system for that network.
     */
    private void scanForCameraWifi() throws JSONException {
        if (Build.VERSION.SDK_INT < 29) {
            wifiScanListener = createWifiScanEventListener();

            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
            }
            wifiManager.startScan();
        } else {
            boolean isConnected = checkIfConnected();
            if (isConnected) {
                wifiConnectionHandler.onSuccess(guestWifiInfo.toJSON());
            } else {
                connectToCameraWifi(guestWifiInfo,
                        createWifiEventListener());
            }
        }
    }

    /**
     * The returned listener handles one batch of scan results per connect attempt and reports
     * either success, a pending switch, or "Camera n/w not found".
     */
    private WifiScanListener createWifiScanEventListener() {
        return new WifiScanListener() {
            @Override
            public void onEvent(List<ScanResult> scanResults) throws JSONException {
                Log.d("SCAN_WIFI", "scan....");

                // If the camera SSID is absent from the scan, the attempt fails without trying to
                // add or join the network.
                if (checkForCameraSSID(scanResults, guestWifiInfo.getSsid())) {
                    boolean isConnected = checkIfConnected();
                    if (isConnected) {
                        wifiConnectionHandler.onSuccess(guestWifiInfo.toJSON());
                    } else {
                        // The id was filled in by checkIfConnected just above, and only a
                        // non-negative id is treated as usable.
                        if (guestWifiInfo.getNetworkId() >= 0) {
                            connectToCameraWifi(guestWifiInfo,
                                    createWifiEventListener());
                        } else {
                            wifiConnectionHandler.onFailure("Camera n/w not found");
                        }
                    }
                } else {
                    wifiConnectionHandler.onFailure("Camera n/w not found");
                }

                // Clearing the field makes the receiver ignore later scan broadcasts until the
                // next connectToWifi call.
                wifiScanListener = null;
            }
        };
    }

    /**
     * From API 29 the current SSID is compared with the camera SSID, ignoring case. Below API 29
     * this method first resolves the camera's configured network id, adding a configuration if
     * none exists, and stores it in guestWifiInfo. It then needs the current Wi-Fi id to match
     * that id and the active network to be connected. guestWifiInfo must already be set.
     */
    public boolean checkIfConnected() throws JSONException {
        IQWifiInfo iqWifiInfo = getCurrentWifiInfo();
        if (iqWifiInfo != null) {
            if (Build.VERSION.SDK_INT >= 29) {
                if (guestWifiInfo.getSsid().equalsIgnoreCase(iqWifiInfo.getSsid())) {
                    return true;
                }
            } else {
                guestWifiInfo.setNetworkId(getNetworkId(guestWifiInfo.getSsid(), guestWifiInfo.getPassWord()));
                NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
                if (iqWifiInfo.getNetworkId() == guestWifiInfo.getNetworkId() &&
                        networkInfo != null && networkInfo.isConnected()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * An existing configuration whose SSID matches is reused. Otherwise a WPA/WPA2-PSK
     * configuration is added, and addNetwork's -1 failure value passes straight back to the
     * caller, where it leads to "Camera n/w not found". Priority is one above the highest
     * configured; for example, existing priorities 5 and 12 give 13.
     */
    private int getNetworkId(String ssid, String passWord) throws JSONException {
        int netId = getConfiguredNetworkId(ssid);
        if (netId >= 0) {
            return netId;
        }

        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

        // The key is wrapped in double quotes so that it is read as an ASCII passphrase, not as a
        // hex key.
        wifiConfig.preSharedKey = "\"" + passWord + "\"";
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            wifiConfig.priority = getMaxPriority() + 1;
        } else {
            wifiConfig.priority = 40;
        }

        int netWorkId = wifiManager.addNetwork(wifiConfig);
        return netWorkId;
    }

    /**
     * From API 29, success is reported only if the process binds to the granted network; if
     * binding fails, the handler is not called. Below API 29, the current network is disabled and
     * Wi-Fi disconnected, and after 2000 ms the camera network is enabled with the others
     * disabled. The outcome then arrives as a connectivity broadcast to wifiEventListener. new
     * Handler() uses the calling thread's Looper, so this must run on a thread that has one.
     */
    private void connectToCameraWifi(IQWifiInfo iqWifiInfo, WifiEventListener<WifiInfo, NetworkInfo> wifiEventListener) {
        if (Build.VERSION.SDK_INT >= 29) {
            addWifiNetwork(iqWifiInfo.getSsid(), iqWifiInfo.getPassWord(),
                    new WifiConnectionListener<Network>() {
                        @Override
                        public void success(Network network) {
                            if (conManager.bindProcessToNetwork(network)) {
                                wifiConnectionHandler.onSuccess(iqWifiInfo.toJSON());
                            }
                        }

                        @Override
                        public void failure() {
                            wifiConnectionHandler.onFailure("Failed to connect to n/w");
                        }
                    });
        } else {
            this.wifiEventListener = wifiEventListener;
            wifiManager.disableNetwork(getCurrentWifiInfo().getNetworkId());
            wifiManager.disconnect();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    wifiManager.enableNetwork(iqWifiInfo.getNetworkId(), true);
                    wifiManager.reconnect();
                }
            }, 2000);
        }
    }

    /**
     * Called for each connectivity broadcast; it ignores events until the current network id
     * equals the camera's id, the supplicant is ASSOCIATED or COMPLETED, and the state is
     * CONNECTED.
     */
    private WifiEventListener<WifiInfo, NetworkInfo> createWifiEventListener() {
        return new WifiEventListener<WifiInfo, NetworkInfo>() {
            @Override
            public void onEvent(WifiInfo wifiInfo, NetworkInfo networkInfo) {
                if (networkInfo != null) {
                    SupplicantState supState = wifiInfo.getSupplicantState();
                    NetworkInfo.DetailedState detailedState = networkInfo.getDetailedState();

                    if (wifiInfo.getNetworkId() == guestWifiInfo.getNetworkId() &&
                            (supState == SupplicantState.ASSOCIATED || supState == SupplicantState.COMPLETED) &&
                            detailedState == NetworkInfo.DetailedState.CONNECTED) {
                        // Cleared before the success call so that later connectivity broadcasts no
                        // longer reach this listener during this attempt.
                        wifiEventListener = null;

                        if (networkInfo.isConnected()) {
                            wifiConnectionHandler.onSuccess(guestWifiInfo.toJSON());
                        }
                    }
                }
            }
        };
    }

    /**
     * onLost and onLosing also count as failures, so a failure can be reported after a success if
     * the camera network drops later. The request stays active until a return-to-host path
     * unregisters networkCallback.
     */
    @RequiresApi(29)
    private void addWifiNetwork(String ssid, String key, WifiConnectionListener<Network> wifiConnectionInterface) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            WifiNetworkSpecifier wifiNetworkSpecifier = new WifiNetworkSpecifier.Builder()
                    .setSsid(ssid)
                    .setWpa2Passphrase(key)
                    .build();

            NetworkRequest networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .setNetworkSpecifier(wifiNetworkSpecifier)
                    .build();

            networkCallback =
                    new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(@NonNull Network network) {
                            super.onAvailable(network);
                            wifiConnectionInterface.success(network);
                        }

                        @Override
                        public void onUnavailable() {
                            super.onUnavailable();
                            wifiConnectionInterface.failure();
                        }

                        @Override
                        public void onLost(@NonNull Network network) {
                            super.onLost(network);
                            wifiConnectionInterface.failure();
                        }

                        @Override
                        public void onLosing(@NonNull Network network, int maxMsToLive) {
                            super.onLosing(network, maxMsToLive);
                            wifiConnectionInterface.failure();
                        }
                    };
            conManager.requestNetwork(networkRequest, networkCallback);
        }
    }

    /**
     * One receiver serves both actions: scan results are passed on only while wifiScanListener is
     * set, and any exception from the connectivity branch, including the one thrown when no event
     * listener is set, is logged.
     */
    private void setNetworkListener() {
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (wifiScanListener != null &&
                        intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                    try {
                        wifiScanListener.onEvent(wifiManager.getScanResults());
                    } catch (JSONException e) {
                        Log.e(TAG, "Exception", e);
                    }
                } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    try {
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        NetworkInfo nInfo = conManager.getActiveNetworkInfo();
                        wifiEventListener.onEvent(wifiInfo, nInfo);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception", e);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(networkReceiver, filter);
    }

    /**
     * Configured SSIDs are stored in double quotes, so the name is quoted before the exact,
     * case-sensitive comparison. The first match wins, and -1 means there was no match or no list.
     */
    private int getConfiguredNetworkId(String networkSSID) {
        int netId = -1;
        networkSSID = "\"" + networkSSID + "\"";
        List<WifiConfiguration> configuredWifis = getConfiguredNetworks();
        if (configuredWifis != null) {
            for (WifiConfiguration configuredWifi : configuredWifis) {
                if (configuredWifi.SSID.equals(networkSSID)) {
                    netId = configuredWifi.networkId;
                    break;
                }
            }
        }

        return netId;
    }

    /**
     * Returns null when the location permission is missing; the permission request is answered
     * later, so only a later call can benefit from it.
     */
    private List<WifiConfiguration> getConfiguredNetworks() {
        List<WifiConfiguration> wifiConfigList = null;

        // Reading configured networks needs the location permission; ask for it and give up this time
        if (ActivityCompat.checkSelfPermission(IQMobile.appMobile, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(IQMobile.appMobile,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSION_CONFIGURED_NETWORKS);
            return wifiConfigList;
        }

        wifiConfigList = wifiManager.getConfiguredNetworks();

        return wifiConfigList;
    }

    /**
     * Returns 0 from API 29 without reading the configured networks, and also when the list is
     * unavailable.
     */
    private int getMaxPriority() {
        int priority = 0;
        if (Build.VERSION.SDK_INT < 29) {
            List<WifiConfiguration> wifiConfigList = getConfiguredNetworks();
            if (wifiConfigList != null) {
                for (WifiConfiguration config : wifiConfigList) {
                    if (config.priority > priority) {
                        priority = config.priority;
                    }
                }
            }
        }

        return priority;
    }

    /**
     * Stops at the first scan result whose SSID matches; an empty list gives false.
     */
    private boolean checkForCameraSSID(List<ScanResult> scanResults, String cameraSSID) throws JSONException {
        for (ScanResult scanResult : scanResults) {
            if (compareSSID(scanResult.SSID, cameraSSID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes every double quote from both names and compares them ignoring case, so "\"ABC.OSC\""
     * matches "abc.osc".
     */
    private boolean compareSSID(String ssid, String thetaSSID) {
        ssid = ssid.replaceAll("\"", "");
        thetaSSID = thetaSSID.replaceAll("\"", "");

        return ssid.equalsIgnoreCase(thetaSSID);
    }


    /**
     * The host network type recorded at construction picks the path; any exception is logged and
     * not passed on.
     */
    public void connectBackToOriginalNetwork() {
        try {
            if (hostWifiInfo.getNetworkType() == NetworkUtils.TYPE_WIFI) {
                connectBackToHostWifiNetwork();
            } else {
                connectBackToCellularNetwork();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Below API 29 the current Wi-Fi is disconnected and disabled so that traffic falls back to
     * cellular. From API 29, dropping the process binding and the network request has the same
     * effect.
     */
    private void connectBackToCellularNetwork() {
        if (Build.VERSION.SDK_INT < 29) {
            wifiManager.disconnect();
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                wifiManager.disableNetwork(wifiInfo.getNetworkId());
            }
        } else {
            conManager.bindProcessToNetwork(null);
            conManager.unregisterNetworkCallback(networkCallback);
        }
    }

    /**
     * Below API 29, a negative host id means no configured Wi-Fi was active at start, so Wi-Fi is
     * switched off. Otherwise the camera network is disabled, the host network is enabled with the
     * others disabled, and the reconnect is delayed by 1000 ms.
     */
    private void connectBackToHostWifiNetwork() {
        if (Build.VERSION.SDK_INT < 29) {
            int hostNetId = hostWifiInfo.getNetworkId();
            if (hostNetId < 0) {
                wifiManager.setWifiEnabled(false);
            }
            wifiManager.disableNetwork(wifiManager.getConnectionInfo().getNetworkId());
            wifiManager.disconnect();

            wifiManager.enableNetwork(hostNetId, true);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    wifiManager.reconnect();
                }
            }, 1000);
        } else {
            conManager.bindProcessToNetwork(null);
            conManager.unregisterNetworkCallback(networkCallback);
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered; that
     * case is logged.
     */
    private void dispose() {
        if (networkReceiver != null) {
            try {
                mContext.unregisterReceiver(networkReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "IllegalArgumentException", e);
            }
        }
        wifiManager = null;
        conManager = null;
    }

    public interface WifiScanListener {
        void onEvent(List<ScanResult> scanResultList) throws JSONException;
    }

    public interface WifiConnectionListener<T> {
        void success(T o);

        void failure();
    }

    public interface WifiEventListener<T, V> {
        void onEvent(T t, V v) throws IOException, JSONException;
    }

    public interface WifiConnectionHandler {
        void onSuccess(JSONObject jsonObject);

        void onFailure(String error);
    }

    /**
     * Plain holder for one network's details; toJSON exports deviceId, ssid, password and
     * hasInternet but not networkId or networkType, and returns null if a put fails.
     */
    static class IQWifiInfo {
        private String deviceId;
        private int networkId;
        private String ssid;
        private String passWord;
        private boolean hasInternet;
        private int networkType;

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public String getSsid() {
            return ssid;
        }

        public void setSsid(String ssid) {
            this.ssid = ssid;
        }

        public String getPassWord() {
            return passWord;
        }

        public void setPassWord(String passWord) {
            this.passWord = passWord;
        }

        public int getNetworkId() {
            return networkId;
        }

        public void setNetworkId(int networkId) {
            this.networkId = networkId;
        }

        public int getNetworkType() {
            return networkType;
        }

        public void setNetworkType(int networkType) {
            this.networkType = networkType;
        }

        public boolean isHasInternet() {
            return hasInternet;
        }

        public void setHasInternet(boolean hasInternet) {
            this.hasInternet = hasInternet;
        }

        public JSONObject toJSON() {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject();
                jsonObject.put("deviceId", this.deviceId);
                jsonObject.put("ssid", this.ssid);
                jsonObject.put("password", this.passWord);
                jsonObject.put("hasInternet", this.hasInternet);
            } catch (JSONException e) {
                return null;
            }

            return jsonObject;
        }
    }
}
