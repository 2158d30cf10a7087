/*
 * Starts, resets and queries the AR view through the static IQMobile.appMobile instance, answering
 * start and position requests with the current cardinal rotation.
 */
package com.weltavia.iqmobile.plugin;

import com.weltavia.iqar.CustomGLSurfaceView;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.service.tasks.TaskParam;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IQARPlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        TaskParam param = new TaskParam();
        param.setCallbackContext(callbackContext);
        param.setData(data);
        param.setPlugin(this);
        // A keep-alive NO_RESULT goes out first. The success calls below then deliver the rotation
        // and close the callback, while resetIQARCore sends nothing more.
        PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
        pr.setKeepCallback(true);
        callbackContext.sendPluginResult(pr);
        JSONObject result = null;
        switch (action) {
            case "startIQAR":
                // The rotation is read right after the AR web view is created, so it reflects
                // whatever CustomGLSurfaceView holds at that moment.
                IQMobile.appMobile.createARWebview();
                result = new JSONObject();
                result.put("rotation", CustomGLSurfaceView.getCardinalRotation());
                callbackContext.success(result);
                break;
            case "resetIQARCore":
                IQMobile.appMobile.destroyARWebview();
                break;
            case "getIQARPosition":
                result = new JSONObject();
                result.put("rotation", CustomGLSurfaceView.getCardinalRotation());
                callbackContext.success(result);
                break;
        }
        return true;
    }
}
