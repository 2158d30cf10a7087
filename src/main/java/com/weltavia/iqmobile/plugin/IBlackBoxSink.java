/*
 * Contract for a sink that exposes its Cordova plugin and takes JSON entities, fired or sent with
 * a status.
 */
package com.weltavia.iqmobile.plugin;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public interface IBlackBoxSink {
    CordovaPlugin getPlugin();

    void Fire(JSONObject entity);

    void doClb(PluginResult.Status state, JSONObject entity);
}
