/*
 * Routes BIM-viewer actions to task objects. Each call builds a TaskParam holding the callback,
 * data and plugin, sends a keep-alive NO_RESULT, then starts one task chosen by action name.
 */
package com.weltavia.iqmobile.plugin;

import com.weltavia.iq3dviewer.iq360.service.tasks.GetWaypointAndHistory;
import com.weltavia.iq3dviewer.iqbim.service.tasks.DownloadIQBIMFile;
import com.weltavia.iq3dviewer.iqbim.service.tasks.GetAllSmartApps;
import com.weltavia.iq3dviewer.iqbim.service.tasks.GetModelMarkUps;
import com.weltavia.iq3dviewer.iqbim.service.tasks.GetModelSmartItems;
import com.weltavia.iq3dviewer.iqbim.service.tasks.GetModelWaypoints;
import com.weltavia.iq3dviewer.iqbim.service.tasks.GetPropertiesByEntity;
import com.weltavia.iq3dviewer.iqbim.service.tasks.SaveIQBIMData;
import com.weltavia.service.tasks.TaskParam;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class IQBIMViewerPlugin extends CordovaPlugin {


    public IQBIMViewerPlugin() {
    }

    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        TaskParam param = new TaskParam();
        param.setCallbackContext(callbackContext);
        param.setData(data);
        param.setPlugin(this);
        // The keep-alive result lets tasks answer after execute returns; the default branch later
        // replaces it with a final error.
        PluginResult pr = new PluginResult(PluginResult.Status.NO_RESULT);
        pr.setKeepCallback(true);
        callbackContext.sendPluginResult(pr);
        switch (action) {
            // Both download actions share DownloadIQBIMFile, which gets no action name in param,
            // so any difference between them has to come from the data array.
            case "downloadIQBIMFile":
            case "downloadIQBIMProperties":
                new DownloadIQBIMFile().execute(param);
                break;
            case "getPropertiesByEntity":
                new GetPropertiesByEntity().execute(param);
                break;
            case "getModelSmartItems":
                new GetModelSmartItems().execute(param);
                break;
            case "getModelMarkups":
                new GetModelMarkUps().execute(param);
                break;
            case "getModelWaypoints":
                new GetModelWaypoints().execute(param);
                break;
            // This is the BIM package's GetAllSmartApps, not the 360 one, while getProjectName is
            // served by the 360 package's GetWaypointAndHistory task.
            case "getAllSmartApps":
                new GetAllSmartApps().execute(param);
                break;
            case "getProjectName":
                new GetWaypointAndHistory().execute(param);
                break;
            case "GeometricMarkup_Updated":
            case "GeometricMarkup_Deleted":
            case "GeometricLink_Updated":
            case "GeometricLink_Deleted":
                new SaveIQBIMData().execute(param);
                break;
            default:
                // Unknown actions get an ERROR result with keepCallback false, closing the
                // callback that the earlier NO_RESULT left open; execute still returns true.
                PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Oops!! Invalid action call");
                result.setKeepCallback(false);
                callbackContext.sendPluginResult(result);
                break;
        }
        return true;
    }
}
