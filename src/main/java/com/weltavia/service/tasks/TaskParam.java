/*
 * Carries one task call: the JSON argument array, the Cordova callback context used to answer it,
 * and the plugin used to start activities. Tasks read the array's element 0 as their request
 * object.
 */
package com.weltavia.service.tasks;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class TaskParam {
    /**
     * Package-private fields, so classes in this package can read them without the getters.
     */
    JSONArray data;
    CallbackContext callbackContext;
    CordovaPlugin plugin;

    public CordovaPlugin getPlugin() {
        return plugin;
    }

    public void setPlugin(CordovaPlugin plugin) {
        this.plugin = plugin;
    }

    public JSONArray getData() {
        return data;
    }

    public void setData(JSONArray data) {
        this.data = data;
    }

    public CallbackContext getCallbackContext() {
        return callbackContext;
    }

    public void setCallbackContext(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }
}
