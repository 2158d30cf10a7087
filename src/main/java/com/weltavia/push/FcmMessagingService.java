package com.weltavia.push;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.livelink.LiveLink;
import com.weltavia.push.IView.INotification;
import com.weltavia.push.IView.IPushNotificationFactory;
import com.weltavia.push.framework.PlatformFactoryLocator;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

/**
 * Class represent the service of FCM used to handle the incoming messages notifications and handling it.
 */
public class FcmMessagingService extends FirebaseMessagingService {
    public static final String TAG = "FcmMessagingService";
    public static final String FIREBASE_TOKEN_INFO_FILE = "FirebaseTokenInfoFile";
    public static final String FIREBASE_TOKEN_INFO_KEY = "FirebaseTokenInfoKey";
    public static final String CLIENT_SERVER_MESSAGE_NAME = "fcm";

    private static final String SOSNotification = "SOSMessage";
    private static final String SafetyBulletinNotification = "SafetyBulletin";
    private static final String GatewayNotification = "Gateway";
    private static final String LiveLinkNotification = "LiveLink";
    private static final String LiveLinkChat = "LiveChat";

    /**
     * Each service instance registers a new factory bound to this service as its Context. The
     * factory used on the UI thread below is the one set by the most recently created service.
     */
    public FcmMessagingService() {
        IPushNotificationFactory iPushNotificationFactory = new PushNotificationFactory(this);
        PlatformFactoryLocator.SetPlatformFactory(iPushNotificationFactory);
    }

    /**
     * Called when a new token is generated; the token is stored in the default shared preferences
     * under the FIREBASE_TOKEN_INFO_KEY field name.
     *
     * @param s the value of the Generated TokenID.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.d("fcm ", " Firebase Token ID is Generated and the ID is : " + s);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // apply() writes asynchronously, so the token is visible in memory at once but may not yet
        // be on disk.
        sharedPref.edit().putString(FIREBASE_TOKEN_INFO_KEY, s).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d("fcm ", " Received Message from the Firebase remoteMessage is : " + remoteMessage.getData().toString());
        JSONObject json = new JSONObject();
        Set<String> keys = remoteMessage.getData().keySet();
        for (String key : keys) {
            try {
                // FCM data values are strings, so wrap() keeps each one as a string. Numeric and
                // boolean fields arrive as text, and later getBoolean and getString calls accept
                // them.
                json.put(key, JSONObject.wrap(remoteMessage.getData().get(key)));
            } catch(JSONException e) {
                Log.e(TAG, "JSONException", e);
            }
        }
        handleReceivedMessage(getApplicationContext(), json);
    }


    /**
     * Method called on receiving a new message from server, Notification data should have a field name notificationType
     * and message from the server will be handled based on the notificationType.
     */
    protected void handleReceivedMessage(Context context, final JSONObject notificationData) {
        Log.d("fcm ", " Notification data obj is : " + notificationData.toString());
        try {
            // optString gives "" when notificationType is missing, so such a message falls to the
            // default branch.
            final String notificationType = notificationData.optString("notificationType");
            // The case labels match case-sensitively, while the default branch below ignores case.
            switch (notificationType) {
                case LiveLinkChat:
                case LiveLinkNotification: {
                    LiveLink.getInstance().handleNotification(notificationData, context);
                }
                break;
                default: {
                    // && binds tighter than ||. SOS, SafetyBulletin and Gateway types are
                    // processed for every user; any other type is processed only when userIds
                    // lists the current user.
                    if (notificationData.has("userIds") && IsUserIDAvailableForPushNotification(notificationData.getString("userIds"))
                            || notificationType.equalsIgnoreCase(SOSNotification)
                            || notificationType.equalsIgnoreCase(SafetyBulletinNotification)
                            || notificationType.equalsIgnoreCase(GatewayNotification)) {
                        // Notification handlers create a Handler when they are built, and that
                        // needs a Looper. FCM calls onMessageReceived off the main thread, so
                        // lookup and processing are posted to the UI thread.
                        IQMobile.appMobile.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                INotification Inotification = PlatformFactoryLocator.GetPlatformFactory().GetNotificationType(notificationType);
                                if (Inotification != null)
                                    Inotification.Process(notificationData);
                                else
                                    Log.d(TAG, "Unsupported Notification Type");
                            }
                        });
                    }
                }
                break;
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }
    }

    /**
     * Method to get the user Id of the current user.
     *
     * @return User ID of the current user (long)
     */
    private long GetUserID() {
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("MyUserID", Context.MODE_PRIVATE);
        // Returns 0 when no user ID has been saved.
        return sharedPref.getLong("UserID", 0);
    }

    /**
     * If the User ID of the user is available in the Push Notification then return true otherwise return false.
     *
     * @param userIds Available in the Notification data.
     * @return true if available otherwise false.
     */
    private boolean IsUserIDAvailableForPushNotification(String userIds) {
        // The commas around the list let the first and last ID match whole. For example, "5,17"
        // becomes ",5,17,": user 17 looks for ",17,", which is found, and user 7 for ",7,", which is not.
        userIds = "," + userIds + ",";
        String userID = "," + String.valueOf(GetUserID()) + ",";
        return (userIds.contains(userID));
    }


}
