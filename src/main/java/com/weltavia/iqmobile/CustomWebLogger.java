/*
 * Forwards web page console messages to the app logger, tagged by source, with message, source and
 * line number formatted together.
 */
package com.weltavia.iqmobile;

import android.webkit.WebChromeClient;

import com.weltavia.InquestLogcatHandler.Log;

public class CustomWebLogger extends WebChromeClient {
    @Override public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        Log.d(sourceID, String.format("D:%s :: @ %s - %d", message, sourceID, lineNumber));
        super.onConsoleMessage(message, lineNumber, sourceID);
    }
}
