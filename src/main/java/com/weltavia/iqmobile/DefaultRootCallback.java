/*
 * Base callback that holds a context and has abstract success and failure hooks, plus an
 * error-type hook that does nothing by default.
 */
package com.weltavia.iqmobile;

import android.content.Context;

public abstract class DefaultRootCallback {
    public Context context;

    public DefaultRootCallback(Context ctx) {
        context = ctx;
    }

    public abstract void onInitialized(String state);

    public abstract void onFailed(Throwable throwable);

    public void ErrorType(int errorType) {
    }
}
