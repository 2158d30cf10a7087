/*
 * Rings and shows a foreground notification for an incoming call, driven by intents.
 * notifyInComingCall and notifyStopInComingCall send start and stop actions to this service. The
 * start action plays the default ringtone on loop and promotes the service to foreground with a
 * notification built from the parceled session info. The stop action, or a timer 30 seconds after
 * ringing starts, stops the player, removes the notification and stops the service. The
 * MediaPlayer in mPlayer is the only state, replaced on each start and released on each stop.
 */
package com.weltavia.livelink;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.weltavia.livelink.notifications.LiveLinkNotificationManager;
import com.weltavia.livelink.notifications.LiveLinkSessionInfo;
import com.weltavia.livelink.notifications.NotificationID;

/**
 * service that rings and shows a foreground notification for an incoming call
 */
public class LiveLinkNotificationService extends Service {
    private static final String TAG = LiveLinkNotificationService.class.getSimpleName();

    public static String ACTION_START_CALL_NOTIFICATION = "start_call_notification";

    public static String ACTION_STOP_CALL_NOTIFICATION = "end_call_notification";

    public static String NOTIFICATION_DATA = "data";

    private MediaPlayer mPlayer;

    /**
     * Milliseconds: the timeout runnable fires 30 seconds after ringing starts.
     */
    private static int CALL_TIME_OUT = 30000;

    /**
     * notify about an incoming call
     *
     * @param context
     * @param sessionInfo
     */
    public static void notifyInComingCall(Context context, LiveLinkSessionInfo sessionInfo) {
        Intent intent = new Intent(context, LiveLinkNotificationService.class);
        intent.setAction(ACTION_START_CALL_NOTIFICATION);
        // Carried as an extra and read back with getParcelableExtra in onStartCommand.
        intent.putExtra(NOTIFICATION_DATA, sessionInfo);
        context.startService(intent);
    }

    public static void notifyStopInComingCall(Context context) {
        Intent intent = new Intent(context, LiveLinkNotificationService.class);
        intent.setAction(ACTION_STOP_CALL_NOTIFICATION);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(ACTION_START_CALL_NOTIFICATION)) {
                try {

                    // Ringing starts before the notification is built. A failure after that point
                    // stops the ringing.
                    startRinging();
                    LiveLinkNotificationManager notificationManager = LiveLinkNotificationManager.getInstance(LiveLinkNotificationService.this);
                    LiveLinkSessionInfo sessionInfo = intent.getParcelableExtra(NOTIFICATION_DATA);

                    int notificationId = NotificationID.getID();
                    Notification builtNotification = notificationManager.buildReceivedCallNotification(sessionInfo, notificationId);
                    startForeground(notificationId, builtNotification);
                } catch (Exception ex) {
                    Log.d(TAG, "Failed to show incoming call notification", ex);
                    stopRinging();
                }
            } else if (action.equalsIgnoreCase(ACTION_STOP_CALL_NOTIFICATION)) {
                stopRinging();
                stopForeground(true);
                stopSelf();
            }
        }
        // With START_STICKY the system may restart the service with a null intent, which the null
        // check above ignores.
        return START_STICKY;
    }

    private void startRinging() {
        // Releasing any current player first keeps a second start from leaving an earlier looping
        // ringtone playing.
        stopRinging();
        mPlayer = MediaPlayer.create(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        mPlayer.setLooping(true);
        mPlayer.start();

        //Postpone for 30 seconds
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopRinging();
                stopForeground(true);
                stopSelf();
            }
        }, CALL_TIME_OUT);

    }

    private void stopRinging() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null makes the service start-only; clients cannot bind to it.
        return null;
    }
}
