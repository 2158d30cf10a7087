/*
 * Connects black box events to the hosting IQMobile activity and answers the Cordova caller.
 * Firing sends a "fire" call through IQMobile, and doClb delivers one final plugin result to the
 * stored callback.
 */
package com.weltavia.service;

import android.content.Context;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.plugin.IBlackBoxSink;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class BlackBoxSinkInstance implements IBlackBoxSink {

    IQMobile _appMobile;
    CallbackContext _callbackContext;
    CordovaPlugin _plugin;

    public BlackBoxSinkInstance(IQMobile appMobile, CallbackContext context, CordovaPlugin plugin) {
        _appMobile = appMobile;
        _callbackContext = context;
        _plugin = plugin;
    }

    @Override
    public void Fire(JSONObject param) {
        FireImpl(_appMobile, param);
    }

    /**
     * A Context that is itself IQMobile gets the direct call; any other context goes through
     * IQMobile.executeBBEvent instead.
     */
    public static void Fire(Context ctx, JSONObject param) {
        IQMobile appMobile;

        if (ctx instanceof IQMobile) {
            appMobile = (IQMobile) ctx;

            FireImpl(appMobile, param);

        } else {
            IQMobile.executeBBEvent(ctx, param);
        }
    }

    private static void FireImpl(IQMobile appMobile, JSONObject param) {
        // A sink built with a null IQMobile makes Fire a silent no-op.
        if (appMobile != null) {
            appMobile.doBbCall("fire", param);
        }
    }

    @Override
    public void doClb(PluginResult.Status status, JSONObject res) {
        if (_callbackContext != null) {
            PluginResult result = new PluginResult(status, res);
            // Marks this as the final result, which closes the callback, so only one reply reaches
            // the caller.
            result.setKeepCallback(false);
            _callbackContext.sendPluginResult(result);
            Log.d("BlackBoxSink.java", "end");
        }
    }

    @Override
    public CordovaPlugin getPlugin() {
        return _plugin;
    }

}
