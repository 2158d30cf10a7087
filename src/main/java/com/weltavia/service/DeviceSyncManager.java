/*
 * Runs a device time sync. It polls the server for the build status of a delta database named by a
 * UUID, downloads the compressed delta once the status is Completed, and merges it into the local
 * zone database. Polling and retries come back into dataBaseStatusRequest through
 * downloadDbStatus, which reuses the stored UUID and the instance counters. After a merge, the
 * success path updates sync history and data-set progress, starts the map tile, stream and sketch
 * downloads, and posts a notification. The in-progress flag and the result callback are static,
 * and failures end in onInitializedFailed.
 */
package com.weltavia.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.BackgroundTask.BackgroundDeviceEventService;
import com.weltavia.HelperClass.AppNotificationHelper;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.clientmodel.Constants;
import com.weltavia.dal.BaseRepo;
import com.weltavia.dal.DataSetsRepo;
import com.weltavia.dal.SyncBaseRepo;
import com.weltavia.dal.SyncHistoryRepo;
import com.weltavia.iqmobile.DefaultRootCallback;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.iqmobile.core.CallBackHandler;
import com.weltavia.iqmobile.core.GenericCallBackHandler;
import com.weltavia.iqmobile.core.NetworkUtils;
import com.weltavia.iqmobile.core.PullServiceDownloadStreams;
import com.weltavia.servermodel.JobStatus;
import com.weltavia.service.tasks.DependentDBManager184;
import com.weltavia.service.tasks.SetAppState;

import java.io.File;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSyncManager extends SyncBaseRepo {

    public static final String TAG = "DeviceSyncManager";
    /**
     * Set when a status request starts. Cleared on Completed, Error, a parse failure, a
     * non-timeout failure or the final timeout. A Processing reply leaves it set.
     */
    public static boolean mIsDeviceSyncIsInProgress;
    DefaultRootCallback deltaDBCallback = null;
    /**
     * Static, so the callback from the latest setter call on any instance receives every delta
     * download result. It may be null, so each use checks it first.
     */
    public static GenericCallBackHandler syncMgrCallback;
    /**
     * Counts status requests that ended in a socket timeout. Reaching MAX_RETRY_ATTEMPTS fails the
     * sync.
     */
    private int mRetryCount;
    /**
     * Count of consecutive Processing replies, handed to PollingHandler for the next poll. It
     * starts at 1 and is reset to 1 on each timeout retry.
     */
    private int mExponentialPollingCount = 1;
    /**
     * Kept so downloadDbStatus can ask again for the same UUID, and so each time-sync event
     * carries it.
     */
    public String mSyncDataBaseDownloadUUID;
    public static int MAX_RETRY_ATTEMPTS = 5;

    /**
     * Joins the zone temp folder and the name with the platform separator; for example, /t and
     * appzone_delta.db.gz give /t/appzone_delta.db.gz.
     */
    public static String getDownloadPathForDeltaDatabase(String deltaFileName) {

        return String.format("%s%s%s", Configuration.getCurrentZoneTempFolder(), File.separator, deltaFileName);
    }

    public void setDownloadDataSyncManagerDatabaseCallBack(GenericCallBackHandler callback) {
        syncMgrCallback = callback;
    }

    /**
     * Branches on the dbStatus string in the reply. Completed starts the download, Processing
     * schedules another poll and Error fails the sync. Any other string matches no branch, so
     * nothing more happens for that reply.
     */
    public void dataBaseStatusRequest(final String dbUUID) {
        mSyncDataBaseDownloadUUID = dbUUID;
        mIsDeviceSyncIsInProgress = true;
        try {

            new ClientService.AnyConnectService().getDataBaseStatusRequest(new GenericCallBackHandler() {
                @Override
                public void onSuccess(JSONObject jsonObject) {

                    try {

                        // getString throws JSONException when dbStatus is absent. The catch below
                        // then fails the sync.
                        String dbStatusmsg = jsonObject.getString("dbStatus");
                        System.out.println("AnyConnectDeviceMngr:-status " + dbStatusmsg);

                        if (dbStatusmsg != null && dbStatusmsg.equals("Completed")) {
                            BackgroundDeviceEventService.sendTimeSyncEvent(8,
                                    "DownloadStarted",
                                    mSyncDataBaseDownloadUUID, 0);

                            downloadTimeSynDatabase(dbUUID);

                            mIsDeviceSyncIsInProgress = false;

                        } else
                            if (dbStatusmsg != null && dbStatusmsg.equals("Processing")) {
                                // && binds before ||, so polling stops when install is complete
                                // and the app state is zone central, or whenever the database has
                                // been refreshed, whatever the install state.
                                if (Configuration.getAppInstallState() == Constants.AppInstallState.INSTALL_STATE_COMPLETE.ordinal() && SetAppState.APP_STATE == Constants.AppState.ZONECENTRAL.getValue() || Configuration.isDatabaseRefreshed()) {
                                    // already installed in zone central or database refreshed: stop polling
                                } else {
                                    PollingHandler.handleInProcessingStatus(mExponentialPollingCount, new PollingHandler.PollingCallBack() {
                                        @Override
                                        public void execute() {
                                            downloadDbStatus();
                                        }
                                    });
                                    mExponentialPollingCount++;
                                }

                            } else if (dbStatusmsg != null && dbStatusmsg.equals("Error")) {

                                mIsDeviceSyncIsInProgress = false;
                                onInitializedFailed();

                            }


                    } catch (final JSONException e) {
                        mIsDeviceSyncIsInProgress = false;
                        onInitializedFailed();


                    }
                }

                @Override
                public void onFailed(Throwable throwable) {
                    if (throwable instanceof SocketTimeoutException) {

                        System.out.println("Connection timeout !");
                        Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.DB_req_connection_time_out));
                        retryRequest();
                    } else {

                        onInitializedFailed();
                        mIsDeviceSyncIsInProgress = false;
                    }
                }
            }, dbUUID);
        } catch (Exception exp) {
            mIsDeviceSyncIsInProgress = false;
            onInitializedFailed();

        }

    }

    /**
     * Counts a timeout and restarts polling from round 1. With MAX_RETRY_ATTEMPTS at 5, the first
     * four timeouts each send the status request again, and the fifth clears the flag and reports
     * failure. The check is an equality test, so the count must rise one step at a time.
     */
    private void retryRequest() {
        mRetryCount = mRetryCount + 1;
        mExponentialPollingCount = 1;
        if (mRetryCount == MAX_RETRY_ATTEMPTS) {
            mIsDeviceSyncIsInProgress = false;
            onInitializedFailed();
        } else {
            downloadDbStatus();
        }
    }

    public void downloadDbStatus() {
        dataBaseStatusRequest(mSyncDataBaseDownloadUUID);
    }

    /**
     * Builds the callback that merges a finished download, then asks the server to fetch this
     * UUID's delta into the zone temp folder. A failure when starting the request, or one reported
     * to the callback, deletes that temp file and posts the failure notification.
     */
    private void downloadTimeSynDatabase(final String dbUUID) {
        final String dbFilePath = getDownloadPathForDeltaDatabase("appzone_delta.db.gz");

        getWritableDb();

        deltaDBCallback = new DefaultRootCallback(IQMobile.appMobile) {
            @Override
            public void onInitialized(String jsonResult) {
                try {

                    // This local names the zone compressed-database path for timeSync and shadows
                    // the temp-folder path. onFailed still deletes the outer path.
                    final String dbFilePath = Configuration.getCurrentZoneCompressedDbPath("timeSync");
                    // The sync-history and data-set timestamps below are written only after this
                    // merge returns without throwing.
                    onDeltaDBDownload(dbFilePath);
                    SyncHistoryRepo.setLastDeviceSyncTime(Constants.DeviceSyncRequest.APPZONE_DATA.getRequestId(), IQUtils.getSyncTimeValue("Delta_DB_REQ_TimeStamp"));

                    DataSetsRepo dataSetsRepo = new DataSetsRepo();
                    dataSetsRepo.updateLastSyncedOnDeltaTimeSync(IQUtils.getSyncTimeValue("Delta_DB_REQ_TimeStamp"));
                    //resetting
                    dataSetsRepo.resetProgress();

                    SmartAppStorageService.saveAllAppsAsJson();

                    startMBTilesDownload();
                    startStreamDownload();

                    downloadSketchData();
					

                    onInitializedCompleted();

                    if (syncMgrCallback != null) {
                        syncMgrCallback.onSuccess(null);
                    }
                    SharedPreferences sharedPreferences = IQMobile.appMobile.getSharedPreferences("RoleChange", Context.MODE_PRIVATE);
                    sharedPreferences.getBoolean(Configuration.getCurrentZoneFolderName(), false);

                    // The flag is read and then cleared with a synchronous commit before the
                    // alert. So one set flag gives at most one role-change alert.
                    boolean isValidate = sharedPreferences.getBoolean("kValidateFirst", false);
                    //check if need to validate the reintilise popup
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean("kValidateFirst", false);
                    editor.commit();

                    if (isValidate) {

                        IQMobile.appMobile.validateReIntiliseAlertForUserRoleChange();

                    }


                } catch (Exception e) {
                    // Sends a failure in the merge or in any later step through the same onFailed
                    // path as a download failure.
                    deltaDBCallback.onFailed(e);
                }

            }

            @Override
            public void onFailed(Throwable exception) {
                IQUtils.deleteFile(dbFilePath);
                onInitializedFailed();

                if (syncMgrCallback != null) {
                    syncMgrCallback.onFailed(exception);
                }
            }
        };

        try {
            new ClientService.AnyConnectService().getAppSyncDataBase(deltaDBCallback, dbFilePath, dbUUID);
        } catch (Exception e) {
            IQUtils.deleteFile(dbFilePath);
            onInitializedFailed();
        }
    }

    /**
     * Only workplanner is handled. For any other type nothing happens and the callback is never
     * called.
     */
    public void downloadDbOnRequest(String type, GenericCallBackHandler callBackHandler) {
        switch (type) {
            case "workplanner":
                getWorkPlannerList(type, callBackHandler);
                break;
        }

    }

    /**
     * Downloads the scheduled-items database to the zone compressed path for the type and merges
     * it. A merge error goes only to the caller. A download failure also deletes the file and
     * posts the failure notification.
     */
    private void getWorkPlannerList(String type, final GenericCallBackHandler callBackHandler) {
        final String dbFilePath = Configuration.getCurrentZoneCompressedDbPath(type);
        CallBackHandler<File> callback = new CallBackHandler<File>() {

            @Override
            public void onSuccess(File file) {
                try {
                    onDeltaDBDownload(dbFilePath);
                    callBackHandler.onSuccess(null);

                } catch (Exception e) {
                    callBackHandler.onFailed(e);
                }
            }

            @Override
            public void onFailed(Throwable throwable) {
                IQUtils.deleteFile(dbFilePath);
                onInitializedFailed();
                throwable.printStackTrace();
                callBackHandler.onFailed(throwable);

            }
        };

        try {
            new ClientService.AnyConnectService().getScheduledItemsToComplete(type, dbFilePath, callback);
        } catch (Exception e) {
            IQUtils.deleteFile(dbFilePath);
            callBackHandler.onFailed(e);
        }

    }


    /**
     * Expects a compressed file whose extracted copy has the same path minus the last extension;
     * for example, appzone_delta.db.gz gives appzone_delta.db. The extracted database is attached
     * to the main database, merged and detached. For 20-and-above zones it is then attached to the
     * list manager database. Both files are deleted last. Synchronized, so merges on one instance
     * cannot interleave attach and detach.
     */
    public synchronized void onDeltaDBDownload(String filePath) throws Exception {
        // Database path.
        String dbPath = "";

        // With no dot, dbPath stays empty, the existence check below fails, and only the
        // DownloadCompleted event has been sent.
        if (filePath.contains(".")) {
            dbPath = filePath.substring(0, filePath.lastIndexOf('.'));
        }
        File file = new File(filePath);
        long compressedLength = file.length();

        BackgroundDeviceEventService.sendTimeSyncEvent(8,
                "DownloadCompleted", mSyncDataBaseDownloadUUID, compressedLength);

        // extract the file
        if (compressedLength > 0) {
            // An empty compressed file is not extracted. The method goes on only if an extracted
            // file already exists at dbPath.
            IQUtils.extractFile(filePath, dbPath);
        }
        file = new File(dbPath);

        if (!file.exists())
            return;

        SQLiteDatabase db = getWritableDb();

        attachDeltaDB(dbPath, db);
        // Deleted workflow activities are synced first, then updates are applied, then
        // main-database deletions, then the last-synced table and dependent data.
        // downloadDependentDetaData reads deltaDB.jobstatus, so it must stay inside this block.
        // The finally detaches even when a step throws; the exception then propagates and both
        // files are kept.
        try {


        DeviceSyncDeltaDBDataDelete deltaDBDataDelete = new DeviceSyncDeltaDBDataDelete();
        DeviceSyncDeltaDBDataUpdates deltaDBDataUpdates = new DeviceSyncDeltaDBDataUpdates();

        deltaDBDataDelete.syncDeletedWorkflowActivities(db);

        deltaDBDataUpdates.updateDataFromDeltaDB(db, getReadableDb());

        deltaDBDataDelete.deleteDataFromMainDB(db);

        DataSyncManager dataSyncManager = new DataSyncManager();
        dataSyncManager.updateLastSyncedTable(db);

        downloadDependentDetaData();
        } finally {
            detachDelteDB(db);
        }


        // updateListManagerDB attaches the extracted file again, so the deletes below must follow
        // it.
        if (IQUtils.is20AndAboveZone()) {
            updateListManagerDB(dbPath);
        }
        file = new File(dbPath);
        file.delete();

        file = new File(filePath);
        file.delete();


    }


    /**
     * Opens the current zone's list manager database, attaches the extracted delta to it, applies
     * updates and then deletions, and detaches.
     */
    public void updateListManagerDB(String dbPath) {
        Log.d(TAG, "updating list Manger DB");
        DeviceSyncDeltaDBDataDelete deltaDBDataDelete = new DeviceSyncDeltaDBDataDelete();
        DeviceSyncDeltaDBDataUpdates deltaDBDataUpdates = new DeviceSyncDeltaDBDataUpdates();

        BaseRepo.initiateListManagerDB(IQMobile.appMobile, Configuration.getCurrentZoneListManagerDataDbFile());
        attachDeltaDB(dbPath, getWritableListManagerDB());


        // update values from delta..
        deltaDBDataUpdates.updateListMangerDataFromDeltaDB();

        // delete list manager values
        deltaDBDataDelete.deleteLisManagerValues(getWritableListManagerDB());


        detachDelteDB(getWritableListManagerDB());


    }

    /**
     * While the static isSyncingSketch flag is set, calls return at once. Otherwise the flag is
     * set and a thread fetches the sketch data. Both the success path and the exception path clear
     * the flag, so a later call can start again.
     */
    public void downloadSketchData() {

        //Adding isSyncingSketch, which will make sure that once download thread is started,it will not be interrupted till it is completed.
        if (!ClientService.AnyConnectService.isSyncingSketch) {

            ClientService.AnyConnectService.isSyncingSketch = true;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        new ClientService.AnyConnectService().getSketchData();



                        ClientService.AnyConnectService.isSyncingSketch = false;

                    } catch (Exception exception) {
                        Log.e("Sketch sync XXX ", "Failed to sync sketch data", exception);
                        ClientService.AnyConnectService.isSyncingSketch = false;

                    }
                }
            }).start();
        }
    }

    /**
     * Runs only when the server version is 18.4 or higher. It passes along the job status from
     * getUpdatedJobStatusInfo, which may be null.
     */
    private void downloadDependentDetaData() {
        if (IQUtils.GetServerVersionAsDouble() >= 18.4f) {
            DependentDBManager184 dependentDBManager = new DependentDBManager184();

            JobStatus status = getUpdatedJobStatusInfo();

            dependentDBManager.syncDependentFieldData(status);
        }
    }

    /**
     * Does nothing when offline. Exceptions are caught and dropped, so the sync steps in the
     * caller carry on.
     */
    public void startStreamDownload() {
        final IQMobile iqMobile = IQMobile.appMobile;

        if (NetworkUtils.isConnected()) {
            Log.d("IQM-PER", new Date() + "downloading streams..");
            try {
                String dateFormat = "yyyy-MM-dd HH:mm:ss";
                SimpleDateFormat parser = new SimpleDateFormat(dateFormat);
                Date date = new Date();


                Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.App_log_date_time) + parser.format(date));
                Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.Making_req_download_stream));

                PullServiceDownloadStreams.startActionStreamDownload(iqMobile, Configuration.getConfigString());
            } catch (Exception ex) {
                ex.getMessage();
            }
        }
    }

    public void startMBTilesDownload() {
        final IQMobile iqMobile = IQMobile.appMobile;

        if (NetworkUtils.isConnected()) {
            Log.d("IQM-PER", new Date() + "downloading mbtiles..");
            try {

                PullServiceDownloadStreams.startActionMbTilesDownload(iqMobile, Configuration.getConfigString());
            } catch (Exception ex) {
                ex.getMessage();
            }
        }
    }

    @Override
    public String getTableName() {
        return null;
    }

    /**
     * Puts today's date in month/day/year form and uses the same notification id 1 as the failure
     * path.
     */
    public void onInitializedCompleted() {

        final String result = String.format("Sync completed : %s", new SimpleDateFormat("MM/dd/yyyy").format(new Date()));

        buildNotification(result, String.format("%s - AnyConnect progress", Configuration.getAppFlavorName(IQMobile.appMobile)), true, true);
    }

    private void buildNotification(String result, String heading, boolean autoCancel, boolean isDeviceSync) {
        AppNotificationHelper appNotificationHelper = AppNotificationHelper.getInstance(IQMobile.appMobile.getApplicationContext());
        appNotificationHelper.notify(1, appNotificationHelper.getNotificationSynch(heading, result, autoCancel, isDeviceSync));
    }


    private void onInitializedFailed() {
        final String result = "Failed to sync !";
        buildNotification(result, String.format("%s - AnyConnect progress", Configuration.getAppFlavorName(IQMobile.appMobile)), true, true);
        BackgroundDeviceEventService.sendTimeSyncEvent(8,
                "Failed", mSyncDataBaseDownloadUUID, 0);
        // A new Exception is logged so that the log holds a stack trace of the calling path.
        Log.e(TAG, "Exception", new Exception());
    }

    /**
     * Reads jobstatus from the main database and from the attached deltaDB. Each loop overwrites
     * one object, so the last row of each table wins. Call it only while deltaDB is attached.
     * Long.parseLong throws NumberFormatException on a lastrundate that is not numeric.
     */
    private JobStatus getUpdatedJobStatusInfo() {
        SQLiteDatabase db = getWritableDb();

        JobStatus jobStatus = new JobStatus();
        JobStatus deltaDBJobStatus = new JobStatus();
        JobStatus updatedJobStatus = null;
        final String sqlQuery = "select id, name, lastrundate, hash, backupdb from jobstatus";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sqlQuery, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    jobStatus.id = cursor.getInt(0);
                    jobStatus.name = cursor.getString(1);
                    jobStatus.lastrunDate = cursor.getString(2);
                    jobStatus.jobHash = cursor.getString(3);
                    jobStatus.backupDB = cursor.getInt(4);

                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }


        final String deltaDBquery = "select djs.id, djs.name, djs.lastrundate, djs.hash, djs.backupdb from deltaDB.jobstatus as djs";
        try {
            cursor = db.rawQuery(deltaDBquery, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    deltaDBJobStatus.id = cursor.getInt(0);
                    deltaDBJobStatus.name = cursor.getString(1);
                    deltaDBJobStatus.lastrunDate = cursor.getString(2);
                    deltaDBJobStatus.jobHash = cursor.getString(3);
                    deltaDBJobStatus.backupDB = cursor.getInt(4);

                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // null unless the delta DB carries a newer job run
        if ((jobStatus.lastrunDate != null || deltaDBJobStatus.lastrunDate != null)
                && (jobStatus.lastrunDate == null || deltaDBJobStatus.lastrunDate == null
                || Long.parseLong(jobStatus.lastrunDate) < Long.parseLong(deltaDBJobStatus.lastrunDate))) {
            // Traced cases: main 100 and delta 200 return the delta status; main 200 and delta 100
            // return null; main null and delta 5 return the delta; both null return null; main 5
            // with no delta row returns the delta object with unset fields.
            updatedJobStatus = deltaDBJobStatus;
        }
        return updatedJobStatus;
    }
}
