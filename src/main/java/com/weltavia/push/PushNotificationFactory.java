/*
 * Maps a push's notificationType string to the handler object that shows and acts on it, giving
 * every handler the Context passed in here.
 */
package com.weltavia.push;

import android.content.Context;

import com.weltavia.push.IView.INotification;
import com.weltavia.push.IView.IPushNotificationFactory;

/**
 * Push Notification Factory.
 */
public class PushNotificationFactory implements IPushNotificationFactory{

    public static final String GCM_TYPE_NOTIFICATION_ACTIVITES = "notificationactivity";
    public static final String GCM_TYPE_MYACTIVITES = "workflowactivity";
    public static final String GCM_TYPE_LOCATIONTRACKING = "locationtracking";
    public static final String LIVE_LINK_NOTIFICATION = "livelink";
    public static final String GCM_TYPE_LIVE_CHAT_MESSAGE = "LiveChat";
    public static final String GCM_TYPE_GATEWAY_MESSAGE = "Gateway";
    public static final String GCM_TYPE_SAFETY_BULLETIN_MESSAGE = "SafetyBulletin";
    public static final String GCM_TYPE_SOS_MESSAGE = "SOSMessage";
    private Context mContext;

    public PushNotificationFactory(Context context) {
        this.mContext = context;
    }

    @Override
    public INotification GetNotificationType(String notificationType) {
        // Builds a new handler on each call. The two activity types must match exactly, while
        // location tracking, safety bulletin, gateway and SOS match in any case; the last three
        // share SOSMessageNotification. Any other type, including "livelink" and "LiveChat",
        // returns null, which the FCM service logs as unsupported.
        if (notificationType.equals(GCM_TYPE_MYACTIVITES))
            return new MyActivitiesNotification(mContext);
        else if (notificationType.equals(GCM_TYPE_NOTIFICATION_ACTIVITES))
            return new NotificationActivities(mContext);
        else if (notificationType.equalsIgnoreCase(GCM_TYPE_LOCATIONTRACKING))
            return new LocationTrackingNotification(mContext);
        else if (notificationType.equalsIgnoreCase(GCM_TYPE_SAFETY_BULLETIN_MESSAGE) || notificationType.equalsIgnoreCase(GCM_TYPE_GATEWAY_MESSAGE) || notificationType.equalsIgnoreCase(GCM_TYPE_SOS_MESSAGE))
            return new SOSMessageNotification(mContext);
        return null;
    }
}
