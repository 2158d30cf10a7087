/*
 * Started service that keeps a foreground notification up during screen sharing and obtains the
 * MediaProjection for it. startScreenCaptureService stores the context, the permission result
 * intent and the callback in static fields, then starts the service with the start action.
 * onStartCommand reads those fields later, so that call must set them first. The projection is
 * created on a HandlerThread made in onCreate and passed to the callback's onSuccess.
 * stopScreenCaptureService sends the stop action through the same onStartCommand, which leaves the
 * foreground and stops the service.
 */
package com.weltavia.livelink.services.rtcservice;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.weltavia.livelink.R;

public class IQScreenCaptureService extends Service {
    public static final String TAG = IQScreenCaptureService.class.getSimpleName();
    public static final int NOTIFICATION_ID = 1;
    private static final String ACTION_START_CAPTURE_SERVICE = "com.weltavia.livelink.services.rtcservice.StartService";
    private static final String ACTION_STOP_CAPTURE_SERVICE = "com.weltavia.livelink.services.rtcservice.StopService";
    /**
     * Static so the values set by the static start method are visible to the service instance the
     * system creates; the last call wins.
     */
    private static Context mContext;
    private static Intent mPermissionIntent;
    private static MediaProjectionCallback mediaProjectionCallback;
    private static final String NOTIFICATION = "ScreenCaptureNotification";
    NotificationManager notificationManager;
    Notification myNotification;

    private Thread mBackgroundThread;
    private Handler mHandler;

    /**
     * The parameter shadows the static field of the same name, hence the class-qualified
     * assignment. intent must be the result data of a granted screen-capture permission request,
     * since onStartCommand passes it along with RESULT_OK.
     */
    public static void startScreenCaptureService(Context context, Intent intent, MediaProjectionCallback mediaProjectionCallback) {
        mContext = context;
        mPermissionIntent = intent;
        IQScreenCaptureService.mediaProjectionCallback = mediaProjectionCallback;
        Intent startIntent = new Intent(context, IQScreenCaptureService.class);
        startIntent.setAction(ACTION_START_CAPTURE_SERVICE);
        context.startService(startIntent);
    }

    /**
     * Stops through a start command with the stop action rather than stopService, so the stop is
     * handled in onStartCommand.
     */
    public static void stopScreenCaptureService(Context context) {
        mContext = context;
        Intent stopIntent = new Intent(context, IQScreenCaptureService.class);
        stopIntent.setAction(ACTION_STOP_CAPTURE_SERVICE);
        context.startService(stopIntent);
    }

    /**
     * A null intent, as after a sticky restart, does nothing, and unknown actions are ignored too.
     * START_STICKY asks the system to recreate the service if it is killed.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            Log.d(TAG, "OnStartCommand intent ScreenCapture action : " + action);

            if (ACTION_START_CAPTURE_SERVICE.equals(action)) {
                buildForegroundNotification();
                // The Thread is only used as a Runnable: posting it runs its body on the
                // HandlerThread from onCreate, and keeping the reference lets onDestroy remove it
                // if it is still pending.
                mBackgroundThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) mContext.getSystemService(MEDIA_PROJECTION_SERVICE);
                        MediaProjection mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, mPermissionIntent);
                        mediaProjectionCallback.onSuccess(mediaProjection);
                    }
                });
                mHandler.post(mBackgroundThread);
            } else if (ACTION_STOP_CAPTURE_SERVICE.equals(action)) {
                stopForeground(true);
                stopSelf();
                if (notificationManager != null) {
                    notificationManager.cancelAll();
                }
            }
        }
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Removes the pending projection task, if any, and quits the HandlerThread's looper, which
     * ends that thread.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBackgroundThread != null)
            mHandler.removeCallbacks(mBackgroundThread);
        mHandler.getLooper().quit();
    }

    /**
     * onCreate runs before the first onStartCommand, so mHandler is ready when the start action is
     * handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        HandlerThread handlerThread = new HandlerThread("ServiceHandlerThread", Process.THREAD_PRIORITY_DEFAULT);
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }

    private void buildForegroundNotification() {

        Notification notification = getNotificationStream("ScreenCapture", "Capturing Screen...").build();

        // From Android O a notification needs a channel, so the channel-based one from
        // getNotification is shown there instead of the builder's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, getNotification());
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Builds a low-priority notification with the given title and text on mContext; from O the
     * builder is bound to the channel id held in NOTIFICATION.
     */
    public Notification.Builder getNotificationStream(String title, String detail) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder(mContext, NOTIFICATION)
                    .setContentTitle(title)
                    .setContentText(detail)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(android.R.drawable.star_on)
                    .setPriority(Notification.PRIORITY_LOW)
                    .setAutoCancel(false);
        } else {
            return new Notification.Builder(mContext)
                    .setContentTitle(title)
                    .setContentText(detail)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(android.R.drawable.star_on)
                    .setPriority(Notification.PRIORITY_LOW)
                    .setAutoCancel(false);
        }
    }

    /**
     * Creates the ScreenCaptureID channel with importance none and private lockscreen visibility,
     * then builds an ongoing high-priority service notification on it. Creating a channel that
     * already exists leaves it unchanged, so repeated calls do not duplicate it. It is only called
     * on O and above, where the channel API exists.
     */
    public Notification getNotification() {

        // This local string shadows the integer NOTIFICATION_ID field; it is the channel id, not
        // the foreground notification id.
        String NOTIFICATION_ID = "ScreenCaptureID";
        Notification notification;
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_ID, "ScreeCaptureService", NotificationManager.IMPORTANCE_NONE);
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

        notification = new NotificationCompat.Builder(mContext, NOTIFICATION_ID)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_screen_share)
                .setContentTitle("Capturing screen view...")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        return notification;
    }


    /**
     * Receives the projection created in onStartCommand; onSuccess is called on the service's
     * HandlerThread, not on the main thread.
     */
    public interface MediaProjectionCallback {
        void onSuccess(MediaProjection mediaProjection);

        void onFailure();

    }
}
