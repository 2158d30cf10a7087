/*
 * JobIntentService that runs one data pull per enqueued intent. Callers enqueue work through
 * startDownloadingData, optionally after storing a callback in static fields. onHandleWork then
 * chooses a delta-database download when the server status says it is supported, and a full
 * getInitialData sync otherwise; request errors and an empty request id on the delta path fall
 * back to that full sync. The full sync ends by posting a notification and broadcasting a message
 * that hides progress.
 */
package com.weltavia.iqmobile.core;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.weltavia.BackgroundTask.BackgroundDeviceEventService;
import com.weltavia.HelperClass.AppNotificationHelper;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.Constants;
import com.weltavia.iqmobile.DefaultRootCallback;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.ClientService;
import com.weltavia.service.Configuration;
import com.weltavia.service.DeviceSyncManager;
import com.weltavia.service.tasks.DeviceSyncSmartItemsDataBase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PullService extends JobIntentService {

    private static final String ACTION_DOWNLOAD_DATA = "com.weltavia.iqmobile.core.PullService";

    private static final String TAG = PullService.class.getSimpleName();

    /**
     * Static state shared between the caller and the job: set by startDownloadingDataWithCallBack,
     * read when the delta download starts, cleared by resetCallBackHandler.
     */
    public static GenericCallBackHandler syncMgrCallback = null;
    /**
     * Success and failure notifications both use this id.
     */
    private static final int MY_NOTIFICATION_ID = 1;
    public static boolean fDeviceSyncMgr = false;

    /**
     * Starts this service to perform action download data. If
     * the service is already performing a task this action will be queued.
     */
    public static void startDownloadingData(Context context) {
        // When pulling is not allowed, no work is enqueued and nothing is reported back.
        if (!Configuration.canPullData()) {
            return;
        }
        Intent intent = new Intent(context, PullService.class);
        intent.setAction(ACTION_DOWNLOAD_DATA);
        // JobIntentService processes enqueued work one item at a time, so a call made while a pull
        // is running waits its turn rather than running in parallel.
        PullService.enqueueWork(context, PullService.class, Constants.JOB_ID_PULLERVICE, intent);
    }

    public static void resetCallBackHandler() {
        syncMgrCallback = null;
        fDeviceSyncMgr = false;
    }

    public static void startDownloadingDataWithCallBack(Context context, GenericCallBackHandler callBackHandler) {
        if (!Configuration.canPullData()) {
            return;
        }
        // Stored before enqueueing so the job sees the callback; if canPullData is false, the
        // previous callback stays in place.
        syncMgrCallback = callBackHandler;
        fDeviceSyncMgr = true;
        startDownloadingData(context);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A null intent, or any action other than ACTION_DOWNLOAD_DATA, is ignored.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_DOWNLOAD_DATA.equals(action)) {
            handleActionDownloadData();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    private void handleActionDownloadData() {
        // While the delta-database support status is still UNKNOWN, the pull is skipped
        // altogether; it is also skipped while a smart-item database process is running.
        if (Configuration.getDeltaDBSupportedStatus() == Constants.DeltaDBSupportedStatus.UNKNOWN.ordinal()) {
            return;
        }
        if (DeviceSyncSmartItemsDataBase.isSmartItemDBProcessGoingOn()) {
            return;
        }
        if (Configuration.getDeltaDBSupportedStatus() == Constants.DeltaDBSupportedStatus.SUPPORTED.ordinal()) {
            onConnectedStartSyncDeletDB();
        } else {
            onConnectedStartSync();
        }
    }

    public void onConnectedStartSyncDeletDB() {
        GenericCallBackHandler dataBaseHandler = new GenericCallBackHandler() {
            String syncDataBaseDownloadUUID = null;

            @Override
            public void onSuccess(JSONObject result) {
                // A response without requestId does nothing at all: no delta download and no
                // fallback sync.
                if (result.has("requestId")) {
                    try {
                        syncDataBaseDownloadUUID = result.getString("requestId");
                    } catch (JSONException e) {
                        onConnectedStartSync();
                    }
                    if (!IQUtils.empty(syncDataBaseDownloadUUID)) {
                        BackgroundDeviceEventService.sendTimeSyncEvent(8, "Started", syncDataBaseDownloadUUID, 0L);
                        // If a device sync is already in progress, no new status request is made
                        // and no fallback sync runs.
                        if (!DeviceSyncManager.mIsDeviceSyncIsInProgress) {
                            DeviceSyncManager dataBaseDownloader = new DeviceSyncManager();
                            if (fDeviceSyncMgr) {
                                dataBaseDownloader.setDownloadDataSyncManagerDatabaseCallBack(syncMgrCallback);
                            } else {
                                dataBaseDownloader.setDownloadDataSyncManagerDatabaseCallBack(null);
                            }
                            new DeviceSyncManager().dataBaseStatusRequest(syncDataBaseDownloadUUID);
                        }
                    } else {
                        onConnectedStartSync();
                    }
                }

            }

            @Override
            public void onFailed(Throwable error) {
                onConnectedStartSync();
            }
        };
        try {
            new ClientService.AnyConnectService().getDataBaseUUIDRequest(dataBaseHandler, "deltadatabaserequest");
        } catch (Exception e) {
            onConnectedStartSync();
        }
    }

    private void onConnectedStartSync() {
        try {
            // Returns without any notification when syncing is turned off in AppSettings.
            if (!NetworkUtils.isConnected()) {
                return;
            }
            Context appContext = getApplicationContext();
            new ClientService.AnyConnectService().getInitialData(new DefaultRootCallback(appContext) {
                @Override
                public void onInitialized(String msg) {
                    // The message is "Sync completed : " followed by today's date in MM/dd/yyyy
                    // form.
                    DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                    Date date = new Date();
                    notifyAfterSync(String.format("Sync completed : %s", dateFormat.format(date)));
                }

                @Override
                public void onFailed(Throwable error) {
                    try {
                        // Exceptions while posting the failure notification are only logged, so
                        // they do not escape the callback.
                        syncFailed("Failed to sync !");
                    } catch (Exception e) {
                        Log.e(TAG, "Exception", e);
                    }
                }
            }, appContext);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            // A failure to start the sync is shown as a toast rather than a notification.
            callToastMessage("Failed to sync !");
        }
    }

    private void notifyAfterSync(String msg) {
        String title = String.format("%s - AnyConnect progress", Configuration.getAppFlavorName(getApplicationContext()));
        buildNotification(msg, title, true, true);
        showProgress(PullService.this, false);
    }

    private void callToastMessage(String msg) {
        Log.d("PushService", msg);
        IQMobile.appMobile.callToastMessage(msg);
    }

    /**
     * Sends a com.weltavia.iqmobile.uimessage broadcast with msg 1 to show progress and 2 to hide
     * it; both callers in this class pass false.
     */
    public static void showProgress(Context context, boolean signal) {
        Log.d("IQNOTIFY", "show progress notification");
        Intent intent = new Intent();
        intent.setAction("com.weltavia.iqmobile.uimessage");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("msg", signal ? 1 : 2);
        intent.putExtra("action", "command");
        context.sendBroadcast(intent);
    }

    private void buildNotification(String msg, String title, boolean force, boolean vibrate) {

        AppNotificationHelper appNotificationHelper = AppNotificationHelper.getInstance(getApplicationContext());
        // Every sync result is posted under the same MY_NOTIFICATION_ID.
        appNotificationHelper.notify(MY_NOTIFICATION_ID, appNotificationHelper.getNotificationSynch(title, msg, force, vibrate));
    }


    private void syncFailed(String message) {
        String title = String.format("%s - AnyConnect progress", Configuration.getAppFlavorName(this.getApplicationContext()));
        buildNotification(message, title, true, true);
        showProgress(PullService.this, false);
    }
}
