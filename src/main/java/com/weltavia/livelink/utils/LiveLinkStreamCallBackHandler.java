/*
 * Callback pair for asynchronous results delivered as a raw InputStream or an error message.
 */
package com.weltavia.livelink.utils;

import java.io.InputStream;

public abstract class LiveLinkStreamCallBackHandler {
    public abstract void onSuccess(InputStream response);

    public abstract void onFailed(String errorMessage);
}
