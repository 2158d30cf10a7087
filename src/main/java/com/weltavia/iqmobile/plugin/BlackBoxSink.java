/*
 * Bridges Cordova calls to the BB service. Each action is handed to a pool thread. There, _init
 * sets up the tables and the activity's BB session, and any other action goes to BBService.execute
 * with a sink bound to the same callback. Results for ordinary actions come back asynchronously
 * through a delegate that forwards each entity to the sink with OK status.
 */
package com.weltavia.iqmobile.plugin;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.service.BBDelegateForPluginResult;
import com.weltavia.service.BBService;
import com.weltavia.service.BlackBoxSinkInstance;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlackBoxSink extends CordovaPlugin {


    public BlackBoxSink() {
    }

    /**
     * Always returns true, so Cordova treats every action name as handled; errors reach JavaScript
     * only through the callback.
     */
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
        Log.d("BlackBoxSink.java", "start");
        this.executeImpl(action, data, callbackContext);
        return true;
    }

    private void executeImpl(final String action, final JSONArray data,
                             final CallbackContext callbackContext) {

        // The cast requires the host activity to be an IQMobile; any other activity throws
        // ClassCastException here, before any work is queued.
        final IQMobile appMobile = (IQMobile) this.cordova.getActivity();
        final BlackBoxSinkInstance sink = new BlackBoxSinkInstance(appMobile,callbackContext,this);

        // This runs off the calling thread. A JSONException is logged and sent to the callback
        // as an error.
        this.cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    BBService bbService = new BBService();
                    if (action.equals("_init")) {

                        bbService.initTables(false);
                        appMobile.doBbInit(callbackContext);
                        JSONObject initack = new JSONObject();
                        appMobile.doBbCall("_initAck",initack);
                    } else {
                        // A keep-alive NO_RESULT goes out first so the JavaScript callback stays
                        // open for the later results the delegate pushes.
                        PluginResult temp = new PluginResult(PluginResult.Status.NO_RESULT);
                        temp.setKeepCallback(true);
                        callbackContext.sendPluginResult(temp);
                        // Only the first array element is read; an empty array or a non-object
                        // there throws JSONException, which the catch reports.
                        JSONObject dataJSON = data.getJSONObject(0);
                        BBDelegateForPluginResult bbdpr = new BBDelegateForPluginResult() {
                            public void execute(JSONObject entity) {
                                sink.doClb(PluginResult.Status.OK, entity);
                            }
                        };
                        bbService.execute(action, dataJSON, sink, bbdpr);
                    }
                }catch(JSONException e){
                    Log.e("BlackBoxSink",e.getMessage());
                    callbackContext.error(e.getMessage());
                }
            }
        });
    }
}
