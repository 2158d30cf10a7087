/*
 * A smaller camera plugin. execute records the MessageID, sends a kept-open NO_RESULT and, for
 * takePicture only, hands TakePicture a TaskParam holding the callback, the arguments and this
 * plugin. onActivityResult later answers that same callback with the captured file list.
 */
package com.weltavia.iqmobile.plugin;

import android.content.Intent;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.service.tasks.TakePicture;
import com.weltavia.service.tasks.TaskParam;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles media operations received from the Cordova.
 */
public class MediaLauncherNew extends CordovaPlugin {

  private CallbackContext callbackContext;
  private String messageId;

  @Override
  public boolean execute(String action, JSONArray data,
                         CallbackContext callbackContext) throws JSONException {
    Log.d("PLUGIN_MSG", "Media_Launcher");
    this.callbackContext = callbackContext;
    // optString gives an empty string when MessageID is missing; a first argument that is not an
    // object leaves null.
    this.messageId = data.optJSONObject(0) != null ? data.optJSONObject(0).optString("MessageID") : null;

    TaskParam task = new TaskParam();
    task.setCallbackContext(callbackContext);
    task.setData(data);
    task.setPlugin(this);
    PluginResult pluginResult = new PluginResult(
            PluginResult.Status.NO_RESULT);
    // Sent before dispatch so that the callback stays open until onActivityResult answers it.
    pluginResult.setKeepCallback(true);
    callbackContext.sendPluginResult(pluginResult);
    // Other action names still return true, leaving the caller with only the NO_RESULT sent above.
    switch (action) {
      case "takePicture":
        new TakePicture().execute(task);
        break;
    }
    return true;
  }

  /** The capture screen's files (TakePicture.MEDIA_ACTIVITY) answer the takePicture call. */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Answers regardless of request and result codes. A null intent or a missing files extra gives
    // an empty Data array, for example {"MessageID":"m1","DeviceName":"CAMERA","Data":[]}.
    try {
      JSONObject answer = new JSONObject();
      answer.put("MessageID", messageId);
      answer.put("DeviceName", "CAMERA");
      answer.put("Data", new JSONArray(intent != null && intent.hasExtra("files") ? intent.getStringExtra("files") : "[]"));
      callbackContext.success(answer);
    } catch (JSONException e) {
      Log.e("MediaLauncherNew", "JSONException", e);
      callbackContext.error("Failed to load media capture view!");
    }
  }
}
