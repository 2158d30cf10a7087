/*
 * Keeps one process-wide helper that, on API 26 and later, registers four notification channels
 * the first time it is built, then hands out Notification.Builder objects already set up for each
 * channel. Callers take a builder from one of the getNotification methods, add anything else they
 * need and post it through notify, which builds it and passes it to the NotificationManager. The
 * manager is looked up once and cached in a field shared by the constructor and notify.
 */
package com.weltavia.HelperClass;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;

import com.weltavia.R;
import com.weltavia.clientmodel.Constants;
import com.weltavia.iqmobile.core.NetworkUtils;

public class AppNotificationHelper extends ContextWrapper {

    /**
     * Single shared instance; it lives for the rest of the process once created.
     */
    private static AppNotificationHelper mAppNotificationHelper;
    /**
     * Cached system NotificationManager, filled on first use by getManager.
     */
    private NotificationManager manager;

    /**
     * Notification Channel ID's
     */
    public static final String APP_NOTIFICATION = "AppNotification";
    /**
     * Channel IDs passed to the Notification.Builder constructors below; each must match an ID
     * registered in the constructor or the builder targets a channel that does not exist.
     */
    public static final String STREAM_MAP_NOTIFICATION = "StreamMapNotification";
    public static final String SYNCH_NOTIFICATION = "SyncNotification";
    public static final String FOREGROUND_SERVICE_NOTIFICATION = "Foreground";

    /**
     * Foreground service notifications
     */
    public static final int RTLS_NOTIFICATION_ID = 1;

    /**
     * The Context passed on the first call becomes the wrapped base; contexts passed on later
     * calls are not used.
     */
    public static AppNotificationHelper getInstance(Context ctx) {
        if (mAppNotificationHelper == null) {
            mAppNotificationHelper = new AppNotificationHelper(ctx);
        }

        return mAppNotificationHelper;
    }

    private AppNotificationHelper(Context base) {
        super(base);

        // Channels exist only from API 26 (O); on older versions nothing is registered and the
        // builders use the channel-less constructor instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // APP NOTIFICATION CHANNEL ----------------------------------------------------------------------------
            NotificationChannel channel = new NotificationChannel(APP_NOTIFICATION, getString(R.string.noti_channel_app), NotificationManager.IMPORTANCE_HIGH);
            channel.setLightColor(Color.GREEN);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // Creating a channel whose ID already exists does not reset the importance the user
            // may have changed; the platform only updates its name and description.
            getManager().createNotificationChannel(channel);

            // STREAM MAP NOTIFICATION CHANNEL -----------------------------------------------------------------------
            channel = new NotificationChannel(STREAM_MAP_NOTIFICATION, getString(R.string.noti_channel_stream_map), NotificationManager.IMPORTANCE_LOW);
            channel.setLightColor(Color.GREEN);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // The low-importance channels turn vibration off so progress and sync updates stay
            // silent.
            channel.enableVibration(false);
            getManager().createNotificationChannel(channel);

            // SYNCH NOTIFICATION CHANNEL ----------------------------------------------------------------------------
            channel = new NotificationChannel(SYNCH_NOTIFICATION, getString(R.string.noti_channel_sync), NotificationManager.IMPORTANCE_LOW);
            channel.setLightColor(Color.BLUE);
            // Sync and foreground notifications show their full content on the lock screen
            // (PUBLIC), while the app and stream-map channels use PRIVATE.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableVibration(false);
            getManager().createNotificationChannel(channel);

            // FOREGROUND NOTIFICATION CHANNEL ----------------------------------------------------------------------------
            channel = new NotificationChannel(FOREGROUND_SERVICE_NOTIFICATION, getString(R.string.noti_foreground_service), NotificationManager.IMPORTANCE_LOW);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableVibration(false);
            getManager().createNotificationChannel(channel);
        }
    }

    //Receive the notification Stream object for particular type
    public Notification.Builder getNotificationStream(String title, String text, int progress, int length, boolean isProgress) {
        Notification.Builder noti;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            noti = new Notification.Builder(getApplicationContext(), STREAM_MAP_NOTIFICATION);
        } else {
            noti = new Notification.Builder(getApplicationContext());
        }

        // The icon shows download-in-progress only when length > 0 and the network is connected,
        // otherwise download-done. setProgress(max, progress, indeterminate) gets length as max
        // and "length != 0" as the indeterminate flag: length 0 gives max 0 and no bar, and length
        // 100 gives an indeterminate bar. The notification is dismissed on tap only when
        // isProgress is true.
        noti.setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(isProgress)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon((length > 0 && NetworkUtils.isConnected()) ? android.R.drawable.stat_sys_download : android.R.drawable.stat_sys_download_done)
                .setProgress(length, progress, length != 0)
                .setPriority(Notification.PRIORITY_LOW)
                .setAutoCancel(isProgress);
        return noti;
    }

    //Receive the notification Synch object for particular type
    public Notification.Builder getNotificationSynch(String title, String text, boolean isSynch, boolean isMediaDownload) {
        Notification.Builder noti;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            noti = new Notification.Builder(getApplicationContext(), SYNCH_NOTIFICATION);
        } else {
            noti = new Notification.Builder(getApplicationContext());
        }

        // The first icon assumes a media download: done when isSynch is true, in progress
        // otherwise.
        noti.setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_LOW)
                .setSmallIcon((isSynch) ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_sys_download);

        // For anything that is not a media download, the icon is replaced with the upload pair.
        // For example, isSynch=false with isMediaDownload=false shows stat_sys_upload.
        if (!isMediaDownload) {
            noti.setSmallIcon((isSynch) ? android.R.drawable.stat_sys_upload_done : android.R.drawable.stat_sys_upload);
        }

        return noti;
    }

    /**
     * Only LOCATION and BLE get a small icon here; for any other type the caller has to set one
     * before posting, because the platform rejects notifications without a small icon.
     */
    public Notification.Builder getNotificationForServiceType(Constants.ForegroundServiceType serviceType, String title, String text) {
        Notification.Builder noti;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            noti = new Notification.Builder(getApplicationContext(), FOREGROUND_SERVICE_NOTIFICATION);
        } else {
            noti = new Notification.Builder(getApplicationContext());
        }

        // setOngoing keeps the notification from being swiped away, and setAutoCancel removes it
        // when tapped.
        noti.setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_HIGH)
                .setAutoCancel(true);

        if (serviceType == Constants.ForegroundServiceType.LOCATION) {
            noti.setSmallIcon(R.drawable.ic_location_on);
        } else if (serviceType == Constants.ForegroundServiceType.BLE) {
            noti.setSmallIcon(R.drawable.ble);
        }
        return noti;
    }

    /**
     * Same setup as getNotificationForServiceType but with the BLE icon set directly, whatever
     * serviceType is passed.
     */
    public Notification.Builder getNotificationForBLE(Constants.ForegroundServiceType serviceType, String title, String text) {
        Notification.Builder noti;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            noti = new Notification.Builder(getApplicationContext(), FOREGROUND_SERVICE_NOTIFICATION);
        } else {
            noti = new Notification.Builder(getApplicationContext());
        }

        noti.setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ble)
                .setAutoCancel(true);

        return noti;
    }

    /**
     * Returns a bare builder on the app channel; the caller supplies title, text and small icon.
     */
    public Notification.Builder getNotificationApp() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new Notification.Builder(getApplicationContext(), APP_NOTIFICATION)
                : new Notification.Builder(getApplicationContext());
    }




    /**
     * Posting again with the same id replaces the notification already shown under that id.
     */
    public void notify(int id, Notification.Builder builder) {
        getManager().notify(id, builder.build());
    }

    /**
     * Looked up lazily because the constructor needs it before any notify call.
     */
    private NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

}
