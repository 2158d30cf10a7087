package com.weltavia.iqmobile.core;

import android.os.AsyncTask;

/**
 * Base for work run off the calling thread. Subclasses put their logic in startThread, and its
 * return value is never read here.
 */
public abstract class BackgroundService<T, V> {
    T _param;

    /**
     * A abstract method that executes the in the background
     * It will contain the logic which will be processed in the background
     *  @param param : Parameter data that will be used by the function to process
     */
    protected abstract V startThread(T param);

    /**
     * Runs the BackgroundService in a separate thread
     *
     * @param param : Parameter data that will be used by the function to process
     */
    public void execute(T param) {
        this._param = param;
        new AsyncTask<T, Void, Void>() {
            @Override
            protected Void doInBackground(T... params) {
                // Only the first argument is used, and execute always passes exactly one.
                startThread(params[0]);
                return null;
            }
        }.execute(_param);
    }
}
