/*
 * Handles "notificationactivity" pushes with a tap-to-open notification showing the server's alert
 * text, followed by a delayed request for the web view to open a smart item. Process builds a
 * PushNotificationData from the JSON and passes it to CreateNotification, which numbers the
 * notification from the "MyPref" counter, posts it via AppNotificationHelper and stores the next
 * number. PushNotificationAction saves the app and payload, then posts mUpdateTimeTask to run
 * after five seconds.
 */
package com.weltavia.push;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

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
 * User to do the Action required for Notification Activities
 */
public class NotificationActivities implements INotification {

    public static final String TAG = "NotificationActivities";
    private Context mContext;
    private IQMobile mAppMobile;
    private JSONObject mObject;

    /**
     * Bound to the looper of the constructing thread, which is where the delayed task runs.
     */
    private Handler mHandler = new Handler();
    /**
     * Asks the web view for the "showsmartitempropertypage" action with the payload's
     * "smartItemGuid"; a missing GUID leaves the message with only "message" and "status", which
     * is still sent.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("message", "none");
                jsonObject.put("status", "0");
                JSONObject dataObject = new JSONObject();
                dataObject.put("smartItemGuid", mObject.get("smartItemGuid"));
                jsonObject.put("data", dataObject);
                jsonObject.put("action", "showsmartitempropertypage");
            } catch (JSONException e) {
                Log.e(TAG, "JSONException", e);
            }
            mAppMobile.callbackWebView(jsonObject);
        }
    };

    public NotificationActivities(Context context) {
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
        // Shares the "pushNotificationId" counter in "MyPref" with MyActivitiesNotification, so
        // consecutive pushes of either type get consecutive numbers: stored "7" posts as 7 and
        // saves "8".
        int notificationId = GetValueFromPreference();
        Intent newIntent = new Intent(mContext, IQMobile.class);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        newIntent.putExtra("action", 1);
        newIntent.putExtra("notificationId", notificationId);
        newIntent.putExtra("Data", ParcelableMethod(data));

        // The request code equals the notification ID, giving each notification a separate pending
        // intent with its own "Data" extra.
        PendingIntent PIntent = PendingIntent.getActivity(mContext, notificationId, newIntent, 0);

      try {
        AppNotificationHelper mNotificationHelper = AppNotificationHelper.getInstance(mContext);
        Notification.Builder notificationApp =  mNotificationHelper.getNotificationApp();


              // A missing "messageAlert" makes getString throw, skipping the notification and
              // leaving the counter unchanged.
              String text = data.getJsonObject().getString("messageAlert");

            notificationApp.setTicker("SmartApp's New Message Alert!").setSmallIcon(getNotificationIcon()).setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(mContext.getResources().getString(R.string.app_name) + ".com").setDefaults(Notification.DEFAULT_ALL).setContentText(text).setContentIntent(PIntent).setPriority(Notification.PRIORITY_HIGH).build();
          notificationApp.setAutoCancel(true);
        mNotificationHelper.notify(notificationId, notificationApp);

        // The pre-increment saves the ID after the one just used; commit writes it synchronously.
        SaveValueToPreference(++notificationId);

      } catch (JSONException e) {
              Log.e(TAG, "JSONException", e);
      }
    }
    private int getNotificationIcon() {
          // Silhouette drawable from Lollipop on, launcher icon before it.
          boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
          return useWhiteIcon ? R.drawable.icon_silhouettes : R.mipmap.ic_launcher;
    }


    public AbstractPushNotificationModel ParcelableMethod(PushNotificationData data) {
        // Only an exact "notificationactivity" type yields a MyActivitiesData parcel; otherwise
        // the extra is null.
        if(data.getType().equals(PushNotificationFactory.GCM_TYPE_NOTIFICATION_ACTIVITES)) {
            return new MyActivitiesData(data.getJsonObject());
        }
        return null;
    }

    @Override
    public void PushNotificationAction(IQMobile appMobile, JSONObject object, int action) {
        this.mAppMobile = appMobile;
        this.mObject = object;
        // The 5000 ms task reads mAppMobile and mObject when it fires, not at this call.
        mHandler.postDelayed(mUpdateTimeTask, 5000);

    }

    private void SaveValueToPreference(int notificationId) {
      SharedPreferences sharedpreferences = mContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("pushNotificationId", String.valueOf(notificationId));
        editor.commit();
    }

    private int GetValueFromPreference() {
        SharedPreferences sharedpreferences = mContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        String notificationId = sharedpreferences.getString("pushNotificationId", "");
        if (notificationId.isEmpty()) {
            // No stored value means first use, so numbering begins at 0.
            Log.d(TAG, "GCM: Registration not found.");
            notificationId = "0";
        }
        return Integer.parseInt(notificationId);
    }

}
