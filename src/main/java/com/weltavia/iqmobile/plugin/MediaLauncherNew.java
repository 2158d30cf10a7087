package com.weltavia.iqmobile.plugin;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.service.tasks.TakePicture;
import com.weltavia.service.tasks.TaskParam;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Handles media operations received from the Cordova.
 */
public class MediaLauncherNew extends CordovaPlugin {

  @Override
  public boolean execute(String action, JSONArray data,
                         CallbackContext callbackContext) throws JSONException {
    Log.d("PLUGIN_MSG", "Media_Launcher");

    TaskParam task = new TaskParam();
    task.setCallbackContext(callbackContext);
    task.setData(data);
    task.setPlugin(this);
    PluginResult pluginResult = new PluginResult(
            PluginResult.Status.NO_RESULT);
    pluginResult.setKeepCallback(true);
    callbackContext.sendPluginResult(pluginResult);
    switch (action) {
      case "takePicture":
        new TakePicture().execute(task);
        break;
    }
    return true;
  }
}
