/*
 * Posts a system notification when the device enters or leaves a GPS time-tracking zone, and later
 * reports the payload back to the web view. Process wraps the incoming JSON in a
 * PushNotificationData and hands it to CreateNotification, which reads a counter from the
 * "ProjectTrackingPref" preferences, posts the notification under that ID and stores the next ID.
 * A tap opens IQMobile carrying the ID and a MyActivitiesData parcel. PushNotificationAction then
 * schedules mUpdateTimeTask, which sends a "locationTrackingStatus" message through
 * callbackWebView three seconds later.
 */
package com.weltavia.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import androidx.core.app.NotificationCompat;

import com.weltavia.HelperClass.AppNotificationHelper;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.push.IView.INotification;
import com.weltavia.push.model.AbstractPushNotificationModel;
import com.weltavia.push.model.MyActivitiesData;
import com.weltavia.push.model.PushNotificationData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User to do the Action required for LocationTracking Notification
 */
public class LocationTrackingNotification implements INotification {
    public static final String TAG = "LocationTrackingNotification";
    private Context mContext;
    private IQMobile mAppMobile;
    private JSONObject mObject;

    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds this
     * object; the factory that builds it is called inside a UI-thread runnable in the FCM service.
     */
    private Handler mHandler = new Handler();
    /**
     * Reads mAppMobile and mObject when it runs, not when it is posted, so PushNotificationAction
     * must set both first; the whole push payload goes out unchanged as "data".
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("message", "none");
                jsonObject.put("status", "0");
                jsonObject.put("data", mObject);
                jsonObject.put("action", "locationTrackingStatus");
            } catch (JSONException e) {
                Log.e(TAG, "JSONException", e);
            }
            mAppMobile.callbackWebView(jsonObject);
        }
    };


    public LocationTrackingNotification(Context context) {
        this.mContext = context;
    }

    @Override
    public void Process(JSONObject object) {
        PushNotificationData data = new PushNotificationData();
        try {
            data.setType(object.getString("notificationType"));
        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }
        data.setJsonObject(object);
        CreateNotification(data);
    }

    public void CreateNotification(PushNotificationData data) {
        // The counter keeps notifications apart: a stored "4" gives ID 4 here, request code 4 for
        // the PendingIntent, and "5" saved afterwards. Distinct request codes stop one pending
        // intent from reusing another's extras.
        int notificationId = GetValueFromPreference();
        Intent newIntent = new Intent(mContext, IQMobile.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        newIntent.putExtra("action", 1);
        newIntent.setAction(Intent.ACTION_MAIN);
        newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        newIntent.putExtra("notificationId", notificationId);
        newIntent.putExtra("Data", ParcelableMethod(data));
        PendingIntent PIntent = PendingIntent.getActivity(mContext, notificationId, newIntent, 0);
        // posted on the app's notification channel, which AppNotificationHelper creates
        AppNotificationHelper.getInstance(mContext);
        NotificationCompat.Builder notificationApp = new NotificationCompat.Builder(
                mContext, AppNotificationHelper.APP_NOTIFICATION);
        try {
            JSONObject jsonBody = data.getJsonObject();
            boolean fId = false;
            String projectName = "";
            // A missing "fOnEntry" counts as leaving the zone, and a missing "projectName" leaves
            // the text ending in "named ". If "fOnEntry" is present but cannot be read as a
            // boolean, getBoolean throws, nothing is posted and the counter does not advance.
            if (jsonBody.has("fOnEntry"))
                fId = jsonBody.getBoolean("fOnEntry");
            if (jsonBody.has("projectName")) {
                projectName = jsonBody.getString("projectName");
            }
            String text;
            if (fId)
                text = "You have entered a GPS time tracking zone named " + projectName;
            else
                text = "You have exited a GPS time tracking zone named " + projectName;

            // This notification stays in the shade after being tapped (auto-cancel off) and uses
            // low priority.
            Notification notification = notificationApp.setTicker("SmartApp's New Message Alert!").setSmallIcon(getNotificationIcon()).setWhen(System.currentTimeMillis()).setAutoCancel(false).setContentTitle(mContext.getResources().getString(R.string.app_name) + ".com").setStyle(new NotificationCompat.BigTextStyle().bigText(text)).setDefaults(Notification.DEFAULT_ALL).setContentText(text).setContentIntent(PIntent).setPriority(Notification.PRIORITY_LOW).build();
            NotificationManager noti = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            noti.notify(notificationId, notification);
            // Saved only after notify has run, with commit so the next ID is written before the
            // method returns.
            SaveValueToPreference(++notificationId);

        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }
    }

    private int getNotificationIcon() {
        // Lollipop and later get the silhouette drawable; earlier versions use the launcher icon.
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.icon_silhouettes : R.mipmap.ic_launcher;
    }


    public AbstractPushNotificationModel ParcelableMethod(PushNotificationData data) {
        // Exact, case-sensitive comparison: a type sent as "LocationTracking" passes the factory's
        // case-insensitive check but gets null here, so the "Data" extra is null.
        if (data.getType().equals(PushNotificationFactory.GCM_TYPE_LOCATIONTRACKING)) {

            return new MyActivitiesData(data.getJsonObject());
        }
        return null;
    }

    @Override
    public void PushNotificationAction(IQMobile appMobile, JSONObject object, int action) {
        this.mAppMobile = appMobile;
        this.mObject = object;
        // Delay of 3000 ms; a second call before it fires replaces the stored app and payload, and
        // both posted runs then send the newer payload.
        mHandler.postDelayed(mUpdateTimeTask, 3000);
    }

    private void SaveValueToPreference(int notificationId) {
        SharedPreferences sharedpreferences = mContext.getSharedPreferences("ProjectTrackingPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("pushNotificationId", String.valueOf(notificationId));
        editor.commit();
    }

    private int GetValueFromPreference() {
        SharedPreferences sharedpreferences = mContext.getSharedPreferences("ProjectTrackingPref", Context.MODE_PRIVATE);
        String notificationId = sharedpreferences.getString("pushNotificationId", "");
        // An empty value means no notification has been posted yet, so numbering starts at 0.
        if (notificationId.isEmpty()) {
            Log.d(TAG, "GCM: Registration not found.");
            notificationId = "0";
        }
        return Integer.parseInt(notificationId);
    }


}
