/*
 * Queues upload work and runs it on the JobIntentService worker thread. Each static starter builds
 * an Intent whose action names the job and adds either an item-id string or a FILE_TYPE code, then
 * enqueues it under the one Constants.JOB_ID_PUSHSERVICE id. onHandleWork routes by action. Data
 * uploads build a sync queue and report progress through a notification and show/hide broadcasts.
 * When that sync completes, downloads and a transaction-status pull are started. File uploads hand
 * the type code to FileUploadService, whose callback picks device events and dialog messages per
 * code. Exceptions from either handler are logged and not rethrown.
 */
package com.weltavia.iqmobile.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.JobIntentService;

import com.weltavia.BackgroundTask.BackgroundDeviceEventService;
import com.weltavia.HelperClass.AppNotificationHelper;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.clientmodel.Constants;
import com.weltavia.dal.SyncQueueRepo;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.iqmobile.ProgressDialogFragment;
import com.weltavia.iqmobile.SyncQueueExecutionCallback;
import com.weltavia.service.Configuration;
import com.weltavia.service.SyncQueueBuilder;
import com.weltavia.service.tasks.FileUploadService;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link JobIntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */

public class PushService extends JobIntentService {

    private static final String ACTION_UPLOAD_DATA = "com.weltavia.iqmobile.core.action.uploaddata";
    /**
     * Extra key for the item-id string, which is passed unchanged to SyncQueueBuilder.buildQueue.
     */
    private static final String ITEM_IDS = "itemIds";
    public static final String MY_UPLOAD_CONTENT_SERVICE = "com.weltavia.iqmobile.core.action.uploadcontet.MY_SERVICE";

    //upload db file
    private static final String ACTION_UPLOAD_DB_FILE = "com.weltavia.iqmobile.core.action.uploadDb";

    //upload log file
    private static final String ACTION_UPLOAD_LOG_FILE = "com.weltavia.iqmobile.core.action.uploadLog";

    //upload all files
    private static final String ACTION_UPLOAD_FILES = "com.weltavia.iqmobile.core.action.uploadfiles";

    //upload content file
    private static final String ACTION_UPLOAD_CONTENT_FILE = "com.weltavia.iqmobile.core.action.uploadcontet";

    /**
     * onHandleWork accepts this action but does no work for it.
     */
    private static final String ACTION_INSTALLER = "com.weltavia.iqmobile.core.action.install";

    private static final String TAG = "PushService";
    Notification myNotification;
    NotificationManager notificationManager;

    /**
     * Extra key for the operation code. onHandleWork falls back to OPERATION_TYPE_BACKUP_DATABASE
     * when the extra is absent.
     */
    private static String FILE_TYPE = "FILE_TYPE";

    /**
     * Every notification this class posts goes through buildNotification under this single id.
     */
    private static final int MY_NOTIFICATION_ID = 1;
    /**
     * Operation codes travel in FILE_TYPE and are handed to FileUploadService.uploadAppFile; the
     * upload callbacks compare against them. The starters here set only codes 1 to 3, while codes
     * 4 and 5 are only tested in the callbacks.
     */
    public static int OPERATION_TYPE_BACKUP_DATABASE = 1;
    public static int OPERATION_TYPE_UPLOAD_LOG = 2;
    public static int OPERATION_TYPE_BACKUP_DEVICE = 3;
    public static int OPERATION_TYPE_REFRESH_DATABASE = 4;
    public static int OPERATION_TYPE_BACKUP_REINITILIZATION = 5;

    /**
     * Enqueues only when Configuration.canPushData() allows; otherwise the call has no effect. The
     * caller's context only builds the Intent, while the job is enqueued against
     * IQMobile.appMobile's application context.
     */
    public static void startUploadingData(Context context, String itemIds) {
        if (Configuration.canPushData()) {
            Intent intent = new Intent(context, PushService.class);
            intent.setAction(ACTION_UPLOAD_DATA);
            intent.putExtra(ITEM_IDS, itemIds);
            Log.d("UploadDataLog", "Task queued in PushService");
            PushService.enqueueWork(IQMobile.appMobile.getApplicationContext(), PushService.class, Constants.JOB_ID_PUSHSERVICE, intent);
        }
    }

    /**
     * The 'Database Backup Start' event is sent before the job is queued, so it goes out even if
     * the upload later fails.
     */
    public static void startUploadingDbFile(Context context) {
        Intent intent = new Intent(context, PushService.class);
        intent.setAction(ACTION_UPLOAD_DB_FILE);
        BackgroundDeviceEventService.startDeviceEventService("Database Backup Start");
        intent.putExtra(FILE_TYPE, OPERATION_TYPE_BACKUP_DATABASE);
        PushService.enqueueWork(IQMobile.appMobile.getApplicationContext(), PushService.class, Constants.JOB_ID_PUSHSERVICE, intent);

    }

    /**
     * Same pattern as the database starter, but tagged as a device data backup with code 3.
     */
    public static void startUploadingConentFile(Context context) {
        Intent intent = new Intent(context, PushService.class);
        intent.setAction(ACTION_UPLOAD_CONTENT_FILE);
        BackgroundDeviceEventService.startDeviceEventService("Device Data Backup Start");
        intent.putExtra(FILE_TYPE, OPERATION_TYPE_BACKUP_DEVICE);
        PushService.enqueueWork(IQMobile.appMobile.getApplicationContext(), PushService.class, Constants.JOB_ID_PUSHSERVICE, intent);
    }

    /**
     * Sends no start event; handleActionUploadDbOrLogFile shows a toast for this code instead.
     */
    public static void startUploadingLogFile(Context context) {
        Intent intent = new Intent(context, PushService.class);
        intent.setAction(ACTION_UPLOAD_LOG_FILE);
        intent.putExtra(FILE_TYPE, OPERATION_TYPE_UPLOAD_LOG);
        PushService.enqueueWork(IQMobile.appMobile.getApplicationContext(), PushService.class, Constants.JOB_ID_PUSHSERVICE, intent);
    }

    public PushService() {
        super();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Negative values are more urgent than the default of 0, so the upload runs slightly above
        // normal thread priority.
        android.os.Process.setThreadPriority(-1);
        if (intent != null) {
            final String action = intent.getAction();
            Log.d(TAG, "Push Service action : " + action);
            if (ACTION_UPLOAD_DATA.equals(action)) {
                try {
                    //UPLOAD all operations
                    final String itemIds = intent.getStringExtra(ITEM_IDS);
                    handleActionUploadData(itemIds);
                } catch (Exception e) {
                    Log.e(TAG, "Exception", e);
                }
            } else if (ACTION_UPLOAD_DB_FILE.equals(action) || ACTION_UPLOAD_LOG_FILE.equals(action) || ACTION_UPLOAD_CONTENT_FILE.equals(action)) {
                // A missing FILE_TYPE extra makes any of the three file actions behave as a
                // database backup.
                int fileType = intent.getIntExtra(FILE_TYPE, OPERATION_TYPE_BACKUP_DATABASE);
                try {
                    //UPLOAD file to server
                    handleActionUploadDbOrLogFile(fileType);
                } catch (Exception e) {
                    Log.e(TAG, "Exception", e);
                }
            } else if (ACTION_INSTALLER.equals(action)) {
                // installer action has no work to do
            }
        }
    }

    @Override
    public boolean stopService(Intent name) {
        return super.stopService(name);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //---User defined methods---
    private void createNotification() {
        // The percentage is fixed: position is always 10, so the text reads 'Syncing data 10 %'.
        int position = 10;
        String s = String.valueOf(position);
        final CharSequence notificationText = "Syncing data " + s + " %";
        final String title = String.format("%s - AnyConnect progress", Configuration.getAppFlavorName(getApplicationContext()));
        // Not clearable and not auto-cancelled, so the in-progress notice stays until a later post
        // under the same id.
        final boolean clearable = false;
        final boolean autoCancel = false;
        buildNotification(notificationText.toString(), title, clearable, autoCancel);
    }

    /**
     * Callers differ only in the clearable and autoCancel flags.
     */
    private void buildNotification(String notificationText, String title, boolean clearable, boolean autoCancel) {
        AppNotificationHelper appNotificationHelper = AppNotificationHelper.getInstance(getApplicationContext());
        final Notification.Builder n = appNotificationHelper.getNotificationSynch(title, notificationText, clearable, autoCancel);
        appNotificationHelper.notify(MY_NOTIFICATION_ID, n);
    }

    /**
     * Posts a clearable message and broadcasts the hide-progress command. It runs after every
     * synced item as well as on completion, so progress is hidden and re-posted many times during
     * one sync.
     */
    private void notifyAfterSync(String message) {
        boolean clearable = true;
        boolean autoCancel = true;
        final String title = String.format("%s - AnyConnect progress", Configuration.getAppFlavorName(getApplicationContext()));
        buildNotification(message, title, clearable, autoCancel);

        showProgress(this, false);
    }

    /**
     * Starts the data download and the transaction-status pull one after the other without waiting
     * for either to finish.
     */
    private void downloadDataAfterSync() {

        PullService.startDownloadingData(IQMobile.appMobile);

        //start pulling transactions status
        SyncTransactionStatusFromServer.startIntentService(getApplicationContext());
    }

    /**
     * Failure counterpart of notifyAfterSync; the parameter becomes the notification body, and the
     * formatted string is the title.
     */
    private void syncFailed(String title) {

        boolean clearable = true;
        boolean autoCancel = true;
        final String notificationTitle = String.format("%s - AnyConnect progress", Configuration.getAppFlavorName(getApplicationContext()));
        buildNotification(title, notificationTitle, clearable, autoCancel);

        showProgress(this, false);
    }

    //---Service Metthods---
    @Override
    public void onCreate() {
        // Code to execute when the service is first created
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    //---User defined methods---
    private void handleActionUploadData(final String itemIds) throws Exception {
        // The show-progress broadcast and the sticky 10% notice go out before any queue work
        // starts.
        showProgress(this, true);
        createNotification();

        getApplicationContext();
        SyncQueueRepo syncQueueRepo = new SyncQueueRepo();

        // When the repository reports zero or fewer operations, it announces the sync status
        // first; buildQueue is still called afterwards.
        if (syncQueueRepo.getOperationsArrayCount() <= 0) {
            syncQueueRepo.notifyOperationSyncStatus();
        }

        // buildQueue drives this callback. The anonymous object keeps its counter and id list
        // across onItemSynced calls for this one run only.
        SyncQueueBuilder.buildQueue(itemIds, new SyncQueueExecutionCallback() {
            List<String> _itemIds = new ArrayList<String>();
            int _progressCounter = 0;

            @Override
            public void onCompleted() {
                final String message = String.format("Sync completed!");
                notifyAfterSync(message);

                downloadDataAfterSync();
            }

            @Override
            public void onItemSynced(JSONObject object) {
                try {
                    // The count rises before any parsing, so an item whose name read fails still
                    // counts. For example, after three items the notice reads 'No of items
                    // uploaded : 3'.
                    _progressCounter++;

                    String objId = object.optString("ObjectId");
                    // Items without an ObjectId are counted but not added to _itemIds.
                    if (!TextUtils.isEmpty(objId)) {
                        _itemIds.add(objId);
                    }

                    // A missing name gives an empty string, so the log line reads "Item '' updated
                    // Successfully!".
                    String itemName = (object.has("name")) ? object.getString("name") : "";
                    String message = "Item '" + itemName + "' updated Successfully!";
                    Log.d("Syncing", message);
                    String notificationMessage = String.format("No of items uploaded : %s", _progressCounter);
                    notifyAfterSync(notificationMessage);
                } catch (JSONException ex) {
                    Log.e(TAG, "JSONException", ex);
                }
            }

            @Override
            public void onFailed(Throwable ex) {
                Log.e("IQSYNC-Data", "Failed to sync data", ex);
                syncFailed("Failed to sync !");
            }
        }, TAG);
    }

    /**
     * Only the log upload shows a start toast here. Backup starts were already reported by the
     * static starters before the job was queued.
     */
    private void handleActionUploadDbOrLogFile(int fileType) throws FileNotFoundException {

        if (fileType == OPERATION_TYPE_UPLOAD_LOG) {
            showToast("Log upload started...");
        }
        FileUploadService.uploadAppFile(new SyncQueueExecutionCallback() {
            @Override
            public void onCompleted() {
                // Completion events go out only for codes 3 and 1; a log upload sends none.
                if (fileType == OPERATION_TYPE_BACKUP_DEVICE) {
                    BackgroundDeviceEventService.startDeviceEventService("Device Data Backup Complete");
                } else if (fileType == OPERATION_TYPE_BACKUP_DATABASE) {
                    BackgroundDeviceEventService.startDeviceEventService("Database Backup Complete");
                }

                if (fileType == OPERATION_TYPE_UPLOAD_LOG) {
                    String msg = IQMobile.appMobile.getString(R.string.upload_log_success_msg);
                    String errorText = "";
                    IQUtils.updateProgressMessage(msg, errorText, -1, false, true, IQMobile.appMobile);
                }

                // Codes 1 and 3 get the backup success message, and code 2 already got its log
                // message above. Every code except 4 then relabels the button of the
                // 'fileUploadOperation' ProgressDialogFragment to 'Ok', so that fragment is
                // expected to be attached.
                if (fileType != OPERATION_TYPE_REFRESH_DATABASE) {
                    if (fileType != OPERATION_TYPE_BACKUP_REINITILIZATION && fileType != OPERATION_TYPE_UPLOAD_LOG) {
                        if (fileType == OPERATION_TYPE_BACKUP_DEVICE || fileType == OPERATION_TYPE_BACKUP_DATABASE) {
                            String msg = IQMobile.appMobile.getString(R.string.Backup_success_msg);
                            String errorText = "";
                            IQUtils.updateProgressMessage(msg, errorText, -1, false, true, IQMobile.appMobile);
                        }
                    }

                    ProgressDialogFragment progressDialogFragment = (ProgressDialogFragment) IQMobile.appMobile.getFragmentManager().findFragmentByTag("fileUploadOperation");
                    progressDialogFragment.setButtonLabel("Ok");
                }
            }

            @Override
            public void onItemSynced(JSONObject object) {
            }

            @Override
            public void onFailed(Throwable ex) {
                if (fileType == OPERATION_TYPE_BACKUP_DEVICE) {
                    BackgroundDeviceEventService.startDeviceEventService("Device Data Backup Failed");
                } else if (fileType == OPERATION_TYPE_BACKUP_DATABASE) {
                    BackgroundDeviceEventService.startDeviceEventService("Database Backup Failed");
                }

                // A failed log upload gets only a toast. Any other code except 4 writes the
                // backup-failed and caching-error texts to the progress display.
                if (fileType == OPERATION_TYPE_UPLOAD_LOG) {
                    showToast("Log File Backup Failed!");
                } else if (fileType != OPERATION_TYPE_REFRESH_DATABASE) {
                    String msg = IQMobile.appMobile.getString(R.string.Backup_failed_msg);
                    String subMsg = IQMobile.appMobile.getString(R.string.progress_cachingError_msg);
                    IQUtils.updateProgressMessage(msg, subMsg, -1, false, true, IQMobile.appMobile);
                }

            }
        }, fileType);
    }

    /**
     * Logs the text under TAG, then defers to IQMobile's own toast helper.
     */
    private void callToastMessage(String message) {

        Log.d(TAG, message);
        IQMobile.appMobile.callToastMessage(message);
    }

    /**
     * Broadcasts action 'com.weltavia.iqmobile.uimessage' in the default category, with extra
     * action 'command' and msg 1 to show progress or 2 to hide it.
     */
    public static void showProgress(Context context, boolean showProgress) {
        Log.d("IQNOTIFY", "show progress notification");
        Intent intent = new Intent();
        intent.setAction("com.weltavia.iqmobile.uimessage");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        int progressType = (showProgress) ? 1 : 2;
        intent.putExtra("msg", progressType);
        intent.putExtra("action", "command");
        context.sendBroadcast(intent);
    }

    public static void showToast(final String msg) {
        // Empty text is ignored, and msg must be non-null. Posting to IQMobile.appMobile's UI
        // thread keeps Toast off the worker thread that calls this.
        if (msg.length() <= 0) return;
        IQMobile.appMobile.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(IQMobile.appMobile, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
