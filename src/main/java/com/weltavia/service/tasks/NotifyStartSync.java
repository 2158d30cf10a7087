/*
 * Starts a data pull and answers a Cordova callback once it ends. startDataSyncForType hands
 * PullService a handler. On success it sends OK with {"data": sync history for syncType}, falling
 * back to NO_RESULT if building that fails. On failure it sends OK with no payload. Each branch
 * clears PullService's handler and sets keepCallback false so the callback closes. Housekeeping
 * runs right after the pull is started, without waiting for it to finish.
 */
package com.weltavia.service.tasks;

import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.core.GenericCallBackHandler;
import com.weltavia.iqmobile.core.PullService;
import com.weltavia.service.BBTimedSync;
import com.weltavia.service.DataSyncManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

public class NotifyStartSync {
    public void startDataSyncForType(final int syncType, final CallbackContext callbackContext) {
        GenericCallBackHandler callBackHandler = new GenericCallBackHandler() {
            @Override
            public void onSuccess(JSONObject responseData) {
                PluginResult pluginResult;
                try {
                    DataSyncManager dataSyncManager = new DataSyncManager();
                    JSONObject data = new JSONObject();
                    data.put("data", dataSyncManager.getSyncHistroyForDataType(syncType));
                    pluginResult = new PluginResult(PluginResult.Status.OK, data);
                } catch (Exception e) {
                    pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
                }
                // Here the handler is reset before the reply is sent, while onFailed resets it
                // after; either way it is cleared once per outcome.
                PullService.resetCallBackHandler();

                pluginResult.setKeepCallback(false);
                callbackContext.sendPluginResult(pluginResult);
            }

            @Override
            public void onFailed(Throwable throwable) {
                PluginResult pluginResult;
                pluginResult = new PluginResult(PluginResult.Status.OK);
                pluginResult.setKeepCallback(false);
                callbackContext.sendPluginResult(pluginResult);
                PullService.resetCallBackHandler();
            }

        };

        PullService.startDownloadingDataWithCallBack(IQMobile.appMobile, callBackHandler);

        BBTimedSync.houseKeeping();
    }
}
