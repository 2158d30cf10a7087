/*
 * Routes site, session, property and notification requests from the web page. execute wraps the
 * callback and arguments in a TaskParam, sends a kept-open NO_RESULT, then starts the task class
 * matching the action name, which answers the callback itself. Only getNotificationData is handled
 * inline: it reads NotificationHelper data and either runs the push platform's action for four
 * notification types or passes the stored notification to the live chat handler. Unknown actions
 * still return true after the NO_RESULT.
 */
package com.weltavia.iqmobile.plugin;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.iqmobile.IQLiveLinkMessageHandler;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.iqmobile.NotificationHelper;
import com.weltavia.push.PushNotificationFactory;
import com.weltavia.push.framework.PlatformFactoryLocator;
import com.weltavia.service.tasks.ActivateDevice;
import com.weltavia.service.tasks.AddZone;
import com.weltavia.service.tasks.ClearNotificationData;
import com.weltavia.service.tasks.GetCookie;
import com.weltavia.service.tasks.GetCurrentSite;
import com.weltavia.service.tasks.GetLiveLinkBoltData;
import com.weltavia.service.tasks.GetLocalAppMode;
import com.weltavia.service.tasks.GetProperty;
import com.weltavia.service.tasks.GetZone;
import com.weltavia.service.tasks.ImportSites;
import com.weltavia.service.tasks.IsActivateDevice;
import com.weltavia.service.tasks.LoadServer;
import com.weltavia.service.tasks.Logout;
import com.weltavia.service.tasks.RemoveZone;
import com.weltavia.service.tasks.SetAppState;
import com.weltavia.service.tasks.SetProperty;
import com.weltavia.service.tasks.SetSavedSite;
import com.weltavia.service.tasks.SetSession;
import com.weltavia.service.tasks.TaskParam;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles site operations received from the Cordova.
 */
public class SiteHandler extends CordovaPlugin {

  @Override
  public boolean execute(String action, JSONArray data,
                         CallbackContext callbackContext) throws JSONException {
    Log.d("PLUGIN_MSG", "SitePluginHandler");

    TaskParam task = new TaskParam();
    task.setCallbackContext(callbackContext);
    task.setData(data);
    task.setPlugin(this);
    // Sent before dispatch so that tasks finishing later can still answer the kept callback.
    PluginResult pluginResult = new PluginResult(
            PluginResult.Status.NO_RESULT);
    pluginResult.setKeepCallback(true);
    callbackContext.sendPluginResult(pluginResult);
    switch (action) {
        case "addSite":
          new AddZone().execute(task);
          break;
        case "logout":
          new Logout().execute(task);
          break;
        case "getSite":
          new GetZone().execute(task);
          break;
        case "removeSite":
          new RemoveZone().execute(task);
          break;
        case "getProperty":
          new GetProperty().execute(task);
          break;
        case "setProperty":
          new SetProperty().execute(task);
          break;
        case "getLocalAppMode":
          new GetLocalAppMode().execute(task);
          break;
        case "setSavedSite":
          new SetSavedSite().execute(task);
          break;
        case "getCurrentSite":
          new GetCurrentSite().execute(task);
          break;
        case "setSession":
          new SetSession().execute(task);
          break;
        case "loadServer":
          new LoadServer().execute(task);
          break;
        case "getNotificationData":
          // Reads data.notificationType; a missing data object or type skips straight to the OK
          // result below.
          JSONObject obj = NotificationHelper.getNotificationData();
          if (obj.has("data")) {
            JSONObject data1 = obj.getJSONObject("data");
            if (data1.has("notificationType")) {
              String notificationType = data1.getString("notificationType");
              // The four types are matched ignoring case, so SOSMESSAGE matches SOSMessage; any
              // other type goes to the live chat branch.
              if (notificationType.compareToIgnoreCase("locationtracking") == 0 || notificationType.compareToIgnoreCase("SOSMessage") == 0
                      || notificationType.compareToIgnoreCase("SafetyBulletin") == 0 || notificationType.compareToIgnoreCase("Gateway") == 0) {
                // The platform factory is created on first use and reused afterwards.
                if (PlatformFactoryLocator.GetPlatformFactory() == null) {
                  PlatformFactoryLocator.SetPlatformFactory(new PushNotificationFactory(IQMobile.appMobile));
                }
                // The push action receives the stored IQUtils.notificationData rather than the
                // object read above.
                PlatformFactoryLocator.GetPlatformFactory()
                        .GetNotificationType(notificationType)
                        .PushNotificationAction(
                                IQMobile.appMobile,
                                IQUtils.notificationData,
                                0);
                // Answers with freshly read notification data and breaks out of the switch, so the
                // OK result below is not sent on this branch.
                callbackContext.success(NotificationHelper.getNotificationData());
                break;
              } else {
                // Other types are passed to the live chat handler. The stored notification is
                // cleared afterwards, before the OK result reads the notification data again.
                IQLiveLinkMessageHandler iqLiveLinkMessageHandler = new IQLiveLinkMessageHandler();
                iqLiveLinkMessageHandler.handleAction("LiveChat", IQUtils.notificationData);
                IQUtils.notificationData = null;
              }
            }
          }
          // Closes the callback with OK and the current notification data, ending the kept
          // NO_RESULT.
          PluginResult result = new PluginResult(
                  PluginResult.Status.OK, NotificationHelper.getNotificationData());
          result.setKeepCallback(false);
          callbackContext.sendPluginResult(result);
          break;
        case "getCookie":
          new GetCookie().execute(task);
          break;
        case "activateDevice":
          new ActivateDevice().execute(task);
          break;
        case "isActivateDevice":
          new IsActivateDevice().execute(task);
          break;
        case "importSites":
          new ImportSites().execute(task);
          break;
        case "clearNotificationData":
          new ClearNotificationData().execute(task);
          break;
        case "setAppState":
          new SetAppState().execute(task);
          break;
        case "getLiveLinkBoltData":
          new GetLiveLinkBoltData().execute(task);
          break;
      }
      return true;
  }
}
