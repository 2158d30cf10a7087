/*
 * Handles SOS push messages for the project currently open in the app. Process drops messages for
 * other projects. It then forwards the payload to the web view when the app is in the foreground,
 * or otherwise posts a high-priority system notification and plays an alert sound. Notification
 * IDs come from a counter kept in shared preferences, so each posted notification gets its own ID
 * and PendingIntent. When the user acts on a notification, PushNotificationAction stops the sound
 * and forwards the payload to the web view after a delay.
 */
package com.weltavia.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.push.IView.INotification;
import com.weltavia.push.model.AbstractPushNotificationModel;
import com.weltavia.push.model.MyActivitiesData;
import com.weltavia.push.model.PushNotificationData;
import com.weltavia.service.Configuration;

import org.json.JSONException;
import org.json.JSONObject;

public class SOSMessageNotification implements INotification {

    public static final String TAG = "SOSMessageNotification";
    /**
     * Channel ID given to both the NotificationChannel and the builder on Android O and later.
     */
    public static final String SOS_NOTIFICATION_CHANNEL_ID = "20001";
    public static final String SOS_NOTIFICATION_CHANNEL_CHAT_ID = "20002";
    public static final String SOS_NOTIFICATION_CHANNEL_NAME = "iqmobile_sos";

    private Context mContext;
    private JSONObject mObject;
    private IQMobile mAppMobile;
    /**
     * Bound to the looper of the thread that builds this object, so the delayed callback from
     * PushNotificationAction runs there.
     */
    private Handler mHandler = new Handler();
    public static int notificationId = 100;
    private NotificationManager mNotificationManager;
    private MediaPlayer mPlayer;
    /**
     * Milliseconds (30 s) after which the alert sound is stopped, if nothing has stopped it
     * sooner.
     */
    private static int CALL_TIME_OUT = 30000;
    NotificationCompat.Builder builder;

    public SOSMessageNotification(Context ctx) {
        mContext = ctx;
    }

    @Override
    public void Process(JSONObject jsonObject) {

        // A message for another project returns here with no web view call, notification or sound.
        if (!isNotificationForActiveProject(jsonObject))
            return;

        PushNotificationData pushNotificationData = new PushNotificationData();


        try {
            // A missing notificationType is only logged and processing continues.
            pushNotificationData.setType(jsonObject.getString("notificationType"));
        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }
        pushNotificationData.setJsonObject(jsonObject);

        // In the foreground no notification or sound is produced. The payload goes straight to the
        // web view wrapped with message "none", status "0", data set to the payload and action set
        // to notificationType.
        if (IQUtils.isAppOnForeground(mContext)) {
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("message", "none");
                jsonObj.put("status", "0");
                jsonObj.put("data", jsonObject);
                jsonObj.put("action", jsonObject.getString("notificationType"));

            } catch (JSONException e) {
                Log.e(TAG, "JSONException", e);
            }
            IQMobile.appMobile.callbackWebView(jsonObj);

        } else {
            CreateNotification(pushNotificationData);
        }
    }


    public void CreateNotification(PushNotificationData pushNotificationData) {

        // Reads the next ID, posts the notification, then saves ID plus one and starts the sound.
        // For example, a stored 4 posts notification 4 and stores 5. If the title or body key is
        // missing, getString throws and nothing is posted, stored or played.
        int localNotifiationID = GetValueFromPreference();


        Intent resultIntent = new Intent(mContext, IQMobile.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // setFlags replaces every flag added above, so the intent keeps only SINGLE_TOP and
        // CLEAR_TOP.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultIntent.putExtra("action", 1);
        resultIntent.setAction(Intent.ACTION_MAIN);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resultIntent.putExtra("notificationId", localNotifiationID);
        resultIntent.putExtra("Data", ParcelableMethod(pushNotificationData));


        // Using the notification ID as the request code keeps each notification's PendingIntent
        // distinct, so its extras are not shared with an earlier one.
        PendingIntent mresultIntent = PendingIntent.getActivity(mContext, localNotifiationID, resultIntent, 0);
        String strTitle = "";
        NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);

        try {
            JSONObject jsonObject = pushNotificationData.getJsonObject();
            if (jsonObject.has("projectName"))
                strTitle = jsonObject.getString("projectName");

            // From Android O, sound and importance belong to the channel; older versions set them
            // on the builder instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationChannel notificationChannel = new NotificationChannel(SOS_NOTIFICATION_CHANNEL_ID, SOS_NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build());
                mNotificationManager.createNotificationChannel(notificationChannel);
                builder.setChannelId(SOS_NOTIFICATION_CHANNEL_ID);
                builder.setChannelId(SOS_NOTIFICATION_CHANNEL_ID);
            } else {
                builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
                builder.setPriority(Notification.PRIORITY_HIGH);
            }

            // Title and body come from the FCM notification keys carried in the payload, and the
            // ticker repeats the title.
            String ticker = jsonObject.getString("gcm.notification.title");
            String contentTitle = jsonObject.getString("gcm.notification.title");
            String subText = jsonObject.getString("gcm.notification.body");

            Notification notification = builder.setTicker(ticker)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(contentTitle)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(subText))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setContentText(subText)
                    .setContentIntent(mresultIntent)
                    .setPriority(NotificationCompat.PRIORITY_MAX).build();

            mNotificationManager.notify(localNotifiationID, notification);

            localNotifiationID = localNotifiationID + 1;
            SaveValueToPreference(localNotifiationID);

            startRinging();

        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }

    }


    /**
     * Only the SOSMessage type yields a model. Any other type puts a null Data extra into the
     * intent.
     */
    public AbstractPushNotificationModel ParcelableMethod(PushNotificationData pushNotificationData) {
        if (pushNotificationData.getType().equals("SOSMessage")) {
            return new MyActivitiesData(pushNotificationData.getJsonObject());
        }

        return null;
    }

    @Override
    public void PushNotificationAction(IQMobile iMapActivity, JSONObject jsonObject, int notificationCount) {
        stopRinging();
        mAppMobile = iMapActivity;
        mObject = jsonObject;
        mHandler.postDelayed(mUpdateTimeTask, 3000);
    }

    /**
     * Reads mAppMobile and mObject, which PushNotificationAction assigns before posting this task.
     * The envelope matches the foreground path in Process.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            JSONObject object = new JSONObject();
            try {
                object.put("message", "none");
                object.put("status", "0");
                object.put("data", mObject);
                object.put("action", mObject.getString("notificationType"));
            } catch (JSONException e) {
                Log.e(TAG, "JSONException", e);
            }
            mAppMobile.callbackWebView(object);
        }
    };

    /**
     * Kept as a decimal string under pushNotificationId. commit writes synchronously, so the next
     * notification reads the new value.
     */
    private void SaveValueToPreference(int localNotifiationID) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(
                "ProjectTrackingPref", Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = sharedPreferences
                .edit();
        editor.putString("pushNotificationId", String.valueOf(localNotifiationID));
        editor.commit();
    }

    /**
     * Returns 0 when no ID has been saved yet. Otherwise it parses the string written by
     * SaveValueToPreference.
     */
    private int GetValueFromPreference() {

        SharedPreferences pref = mContext.getSharedPreferences("ProjectTrackingPref",
                Context.MODE_PRIVATE);
        String notificationID = pref.getString("pushNotificationId", "");
        if (notificationID.isEmpty()) {
            Log.d(TAG, "GCM: Registration not found.");
            notificationID = "0";
        }
        return Integer.parseInt(notificationID);
    }

    /**
     * Stops any sound still playing, plays the emergency alert once, and schedules stopRinging
     * after CALL_TIME_OUT. That callback stops whatever player is current when it fires.
     */
    private void startRinging() {
        stopRinging();
        mPlayer = MediaPlayer.create(mContext, R.raw.emergency_alert);
        mPlayer.setLooping(false);
        mPlayer.start();
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopRinging();
            }
        }, CALL_TIME_OUT);
    }

    /**
     * Does nothing when no player exists. The field is nulled after release, so repeated calls are
     * no-ops.
     */
    private void stopRinging() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Takes projectId from the creatorInfo JSON string, or from the data string when creatorInfo
     * is absent, and compares it with the Id of the current project. Missing values count as 0, so
     * a payload without projectId matches when there is no current project info. Any parse error
     * returns false.
     */
    private boolean isNotificationForActiveProject(JSONObject jsonObject) {

        boolean result = false;

        try {
            JSONObject object;
            if (jsonObject.has("creatorInfo"))
                object = new JSONObject(jsonObject.getString("creatorInfo"));
            else
                object = new JSONObject(jsonObject.getString("data"));

            long ProjectId = object.optLong("projectId");

            JSONObject projectinfo = Configuration.getCurrentProjectInfo();
            long currentProjectId = projectinfo != null ? projectinfo.optLong("Id") : 0;

            if (ProjectId == currentProjectId)
                result = true;

        } catch (JSONException e) {
        }

        return result;

    }
}
