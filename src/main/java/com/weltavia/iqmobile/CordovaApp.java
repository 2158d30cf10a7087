/*
 * Starts a Cordova activity that initializes its web view and loads the configured launch URL.
 */
package com.weltavia.iqmobile;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class CordovaApp extends CordovaActivity {
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.init();
        loadUrl(launchUrl);
    }
}
