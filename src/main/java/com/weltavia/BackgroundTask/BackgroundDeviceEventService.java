package com.weltavia.BackgroundTask;

import com.weltavia.DeviceEventTracking.AnyConnectDeviceManagerConstants;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.iqmobile.core.NetworkUtils;
import com.weltavia.servermodel.AppUser;
import com.weltavia.service.AnyConnectRestClient;
import com.weltavia.service.Configuration;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports device events to the AnyConnect server: install, update, re-initialise and backup steps
 * by name, and the progress of the timed downloads (event type 8 database sync, 9 dependent-field
 * data, 10 offline map tiles, with the request id, the tile key and the byte count). Events are
 * posted asynchronously and not stored: one that cannot be sent (no signed-in user, syncing turned
 * off, or a failed request) is logged and dropped.
 */
public class BackgroundDeviceEventService {
    private static final String TAG = "BackgroundDeviceEventService";

    public static void startDeviceEventService(String eventName) {
        try {
            JSONObject event = new JSONObject();
            event.put("eventName", eventName);
            postEvent(event);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }
    }

    public static void sendTimeSyncEvent(int eventType, String eventName, String requestId, long bytes) {
        sendTimeSyncEvent(eventType, eventName, requestId, null, bytes);
    }

    public static void sendTimeSyncEvent(int eventType, String eventName, String requestId, String key, long bytes) {
        try {
            JSONObject event = new JSONObject();
            event.put("eventType", eventType);
            event.put("eventName", eventName);
            event.put("requestId", requestId);
            event.put("key", key);
            event.put("bytes", bytes);
            postEvent(event);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }
    }

    private static void postEvent(JSONObject event) throws JSONException {
        AppUser user = AppUser.getCurrentUser();
        if (user == null || !NetworkUtils.isConnected()) {
            Log.d(TAG, "Device event not sent: " + event.optString("eventName"));
            return;
        }
        event.put("userId", user.getUserId());
        event.put("sessionId", user.getSessionId());
        event.put("deviceId", Configuration.DeviceId);
        event.put("deviceDetails", IQUtils.getDeviceDetails());
        event.put("eventTime", IQUtils.getCurrentUTCTime(System.currentTimeMillis()));
        final String eventName = event.optString("eventName");
        try {
            String url = Configuration.getCurrentZonePrefix() + AnyConnectDeviceManagerConstants.DEVICE_EVENT_PATH;
            AnyConnectRestClient.postJson(url, event, null, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    Log.d(TAG, "Device event sent: " + eventName);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.e(TAG, "Device event failed: " + eventName + " (" + statusCode + ")", throwable);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }
}
