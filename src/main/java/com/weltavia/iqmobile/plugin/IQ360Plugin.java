/*
 * Routes 360-viewer actions to task objects. Each call wraps the callback, argument array and
 * plugin in a TaskParam and sends a keep-alive NO_RESULT. It then starts the task chosen by action
 * name, which answers later through the saved callback.
 */
package com.weltavia.iqmobile.plugin;

import com.weltavia.iq3dviewer.iq360.service.tasks.Get360ImagePath;
import com.weltavia.iq3dviewer.iq360.service.tasks.GetAllSmartApps;
import com.weltavia.iq3dviewer.iq360.service.tasks.GetAllWaypoints;
import com.weltavia.iq3dviewer.iq360.service.tasks.GetWaypointAndHistory;
import com.weltavia.iq3dviewer.iq360.service.tasks.GetWaypointLinkerItems;
import com.weltavia.iq3dviewer.iq360.service.tasks.GetWaypointMarkups;
import com.weltavia.iq3dviewer.iq360.service.tasks.GetWaypointSmartItems;
import com.weltavia.iq3dviewer.iq360.service.tasks.SaveIQ360Data;
import com.weltavia.service.tasks.TaskParam;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class IQ360Plugin extends CordovaPlugin {

    public IQ360Plugin() {
    }

    /**
     * Returns true whatever the action name.
     */
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        TaskParam param = new TaskParam();
        param.setCallbackContext(callbackContext);
        param.setData(data);
        param.setPlugin(this);
        // The tasks reply after execute returns, so the callback must stay open; without
        // keepCallback it would be released after this NO_RESULT.
        PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
        pr.setKeepCallback(true);
        callbackContext.sendPluginResult(pr);
        switch (action) {
            case "getAllWaypoints":
                new GetAllWaypoints().execute(param);
                break;
            case "get360ImageDownloadUrl":
                new Get360ImagePath().execute(param);
                break;
            case "getWaypointSmartItems":
                new GetWaypointSmartItems().execute(param);
                break;
            case "getWaypointMarkups":
                new GetWaypointMarkups().execute(param);
                break;
            case "getWaypointLinkerItems":
                new GetWaypointLinkerItems().execute(param);
                break;
            case "getWaypointAndHistory":
                new GetWaypointAndHistory().execute(param);
                break;
            case "getAllSmartApps":
                new GetAllSmartApps().execute(param);
                break;
            // Markup and link updates and deletes, and the two timeline actions below, all start
            // SaveIQ360Data. The param carries no action name, so the task sees only the callback,
            // the data array and the plugin.
            case "GeometricMarkup_Updated":
            case "GeometricMarkup_Deleted":
            case "GeometricLink_Updated":
            case "GeometricLink_Deleted":
                new SaveIQ360Data().execute(param);
                break;
            case "saveWaypointTimeLine":
                new SaveIQ360Data().execute(param);
                break;
            case "deleteWaypointTimeLine":
                new SaveIQ360Data().execute(param);
                break;
        }
        return true;
    }
}
