/*
 * Static helpers for network state. getConnectivityType maps the active network to the
 * NOT_CONNECTED, WIFI or MOBILE codes. isNetworkAvailable asks whether that network actually
 * reaches the internet, using platform validation on API 29 and later and a blocking host-name
 * lookup on older versions. isConnected reflects only the app's sync setting.
 */
package com.weltavia.iqmobile.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.settings.AppSettings;
import com.weltavia.media.imageutil.AsyncTask;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class NetworkUtils {

    public enum Type {
        UNDEFINED, WIFI, MOBILE
    }

    /**
     * Codes returned by getConnectivityType and compared against by NetworkReciever.
     */
    public static int TYPE_NOT_CONNECTED = 0;
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static final String TAG = "NetworkUtils";

    public static int getConnectivityType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // API 29 and later reads transports from NetworkCapabilities, and older versions use
            // the NetworkInfo type. Wifi is tested first, so a network with both transports
            // reports wifi, and any other transport, such as ethernet, yields TYPE_NOT_CONNECTED.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Network nw = cm.getActiveNetwork();
                NetworkCapabilities actNw = cm.getNetworkCapabilities(nw);
                if (actNw != null) {
                    if (actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return TYPE_WIFI;
                    } else if (actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return TYPE_MOBILE;
                    }
                }
            } else {
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (netInfo != null) {
                    if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        return TYPE_WIFI;
                    } else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        return TYPE_MOBILE;
                    }
                }
            }
        }
        return TYPE_NOT_CONNECTED;
    }

    /**
     * Method for checking internet status
     */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) throws InterruptedException, ExecutionException, TimeoutException {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isNetworkAvailable = false;
        if (cm != null) {
            // On API 29 and later, the network must both offer internet and be validated by the
            // system; a network that is up but not yet validated counts as unavailable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Network network = cm.getActiveNetwork();
                NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
                if (networkCapabilities != null) {
                    if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                        isNetworkAvailable = true;
                    }
                }
            } else {
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (netInfo != null && netInfo.isConnected()) {
                    // Waits up to 10000 ms for the lookup of IQMobile.smartAppUrl on the calling
                    // thread; the interruption, execution and timeout exceptions that wait can
                    // raise are declared, so callers must handle them.
                    checkInternetStatus task = new checkInternetStatus();
                    isNetworkAvailable = task.execute(IQMobile.smartAppUrl).get(10000, TimeUnit.MILLISECONDS);
                }
            }
        }
        return isNetworkAvailable;
    }

    public static boolean isConnected() {
        // Despite the name, no network check happens: it returns false only when syncing is turned
        // off in AppSettings.
        return !(AppSettings.getInstance().isTurnOffSyncing());
    }

    /**
     * Async Task to check whether internet connection is working.
     **/
    private static class checkInternetStatus extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... host) {
            // Only an UnknownHostException from resolving host[0] makes this return false, and the
            // exception is logged.
            boolean isNetworkAvailable = false;
            try {
                // resolve the host name
                InetAddress domain = InetAddress.getByName(host[0]);
                isNetworkAvailable = !domain.equals("");
            } catch (UnknownHostException e) {
                Log.e(TAG, "UnknownHostException", e);
            }
            return isNetworkAvailable;
        }

    }
}
