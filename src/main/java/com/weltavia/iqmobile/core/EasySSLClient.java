/*
 * SyncHttpClient whose constructor installs an EasySSLSocketFactory built on a newly created empty
 * KeyStore, with the browser-compatible hostname verifier.
 */
package com.weltavia.iqmobile.core;

import com.weltavia.InquestLogcatHandler.Log;
import com.loopj.android.http.SyncHttpClient;

import java.security.KeyStore;

public class EasySSLClient extends SyncHttpClient {
    public static final String TAG = "EasySSLClient";

    public EasySSLClient() {
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initialises the store as empty, which KeyStore requires before it
            // can be used.
            trustStore.load(null, null);
            EasySSLSocketFactory sf = new EasySSLSocketFactory(trustStore);
            sf.setHostnameVerifier(EasySSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            super.setSSLSocketFactory(sf);
        } catch (Exception e) {
            // If any step throws, setSSLSocketFactory is never reached and the constructor still
            // completes normally.
            Log.e(TAG, "Exception", e);
        }
    }
}
