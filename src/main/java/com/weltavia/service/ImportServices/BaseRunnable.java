/*
 * Lets an import task run as a Runnable or a Callable: call delegates to run, logs any exception
 * with the subclass name, and always returns null.
 */
package com.weltavia.service.ImportServices;

import com.weltavia.InquestLogcatHandler.Log;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public abstract class BaseRunnable implements Runnable, Callable<JSONObject> {
    public static final String TAG = "BaseRunnable";


    @Override
    public JSONObject call() {
        try {
            this.run();
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
            Log.e("ERROR***", "base runnable:" + this.getClass().getName() + ":" + ex.getMessage());
        }
        return null;
    }
}
