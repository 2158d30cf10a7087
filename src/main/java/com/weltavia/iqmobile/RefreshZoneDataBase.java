/*
 * Runs a device reinitialization or database refresh as a background task, starting by pushing the
 * pending sync queue to the server and then branching on the server version. At 16.9 or higher it
 * backs up the zone folder, deletes the local database and data sources, and hands over to the
 * zone central load. Below 16.9 it uploads the app database file, asks the server to build a
 * database under a request id, polls its status and downloads it into a temporary file that then
 * replaces the live database. Most failed server steps fall back to syncZoneDataBase, which
 * fetches a compressed zone database into that same temporary file. Outcomes are shared through
 * static flags, and the optional RefreshDatabaseScript listener is called as the work ends.
 */
package com.weltavia.iqmobile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.weltavia.BackgroundTask.BackgroundDeviceEventService;
import com.weltavia.DeviceEventTracking.AnyConnectDeviceManagerConstants;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.UpdateScripts.Scripts.RefreshDatabaseScript;
import com.weltavia.clientmodel.Constants;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.BaseRepo;
import com.weltavia.dal.SettingRepo;
import com.weltavia.iqmobile.core.GenericCallBackHandler;
import com.weltavia.iqmobile.core.NetworkUtils;
import com.weltavia.iqmobile.core.PullServiceDownloadStreams;
import com.weltavia.iqmobile.core.PushService;
import com.weltavia.service.ClientService;
import com.weltavia.service.Configuration;
import com.weltavia.service.PollingHandler;
import com.weltavia.service.SyncQueueBuilder;
import com.weltavia.service.SyncService;
import com.weltavia.service.tasks.BaseTask;
import com.weltavia.service.tasks.FileUploadService;
import com.weltavia.service.tasks.TaskParam;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RefreshZoneDataBase extends BaseTask {
    public final static String TAG = "RefreshZoneDataBase";
    private IQMobile mAppIqMobile;
    /**
     * Static, so a failure recorded by any instance's callbacks is seen by all instances;
     * executeCommand reads it after the upload step and resets it to false at the end.
     */
    private static boolean mIsRefreshDBOperationFailed;
    /**
     * Request id from getDataBaseUUIDRequest; dataBaseStatusRequest sends it to ask whether the
     * server-built database is ready.
     */
    public static String mDataBaseDownloadUUID;
    /**
     * Optional listener; when it is null, RefreshZoneDataBaseScriptCallBack does nothing.
     */
    private RefreshDatabaseScript mListnerObject;
    /**
     * Server version assigned in executeCommand. A value of 16.9 or higher selects the
     * reinitialization path through redirectToZoneCentral, and lower values select the upload,
     * request id and download path.
     */
    private Double mServerVersion;
    /**
     * Static flag set true when executeCommand starts. It is cleared when the temp database is
     * applied or deleted, or when the build request returns no requestId.
     */
    public static boolean IsRefreshOperationStarted;
    /**
     * Error codes compared in syncZoneDataBase's ErrorType, where codes 2 and 3 mark the run as
     * failed.
     */
    public static final int NOTIFICATION_SUCCESS = 1;
    public static final int NOTIFICATION_NO_NETWORK = 2;
    public static final int NOTIFICATION_FAILURE = 3;
    /**
     * Static flag cleared at the start of each executeCommand run.
     */
    public static boolean mIsReinitializeUplaodAnyOperationToServer;
    /**
     * Counts status polls that ended in a socket timeout; StartPolling switches to
     * syncZoneDataBase once it equals PollingHandler.MAX_RETRY_ATTEMPTS.
     */
    private int mPollingCount;

    /**
     * Keeps the application instance from IQMobile.appMobile, which is used for services, database
     * deletion and resources.
     */
    public RefreshZoneDataBase() {
        mAppIqMobile = IQMobile.appMobile;
    }

    /**
     * Starts with a FAIL result labelled Unknown, and a null request array returns it unchanged.
     * The result turns to SUCCESS with data true only if the static failure flag is still false
     * after UploadCurrentOperation returns. Because the later steps report through callbacks, the
     * flag holds only what those callbacks had set by then.
     */
    @Override
    protected ExecutionResult<Boolean> executeCommand(TaskParam param) throws Exception {
        JSONArray requestData = param.getData();

        ExecutionResult<Boolean> executionResult = new ExecutionResult<>();
        executionResult.setStatus(ExecutionStatus.FAIL);
        executionResult.setMessage("Unknown");

        if (requestData != null) {

            mServerVersion = IQUtils.GetServerVersionAsDouble();
            IsRefreshOperationStarted = true;
            PullServiceDownloadStreams.stopActionStreamDownload(mAppIqMobile);
            mIsReinitializeUplaodAnyOperationToServer = false;
            // Only a connected device talking to a 16.9 or newer server is shown the
            // reinitializing text; every other case gets the refresh text.
            if (NetworkUtils.isConnected() && mServerVersion >= 16.9f) {
                IQUtils.updateProgressMessage("Reinitializing this device...", "",
                        0, false, false, IQMobile.appMobile);

            } else {
                IQUtils.updateProgressMessage("Database refreshing.", "",
                        0, false, false, IQMobile.appMobile);
            }
            IQUtils.mPercentage = 0;
            BackgroundDeviceEventService.startDeviceEventService("Manual Re-initialize Start");
            UploadCurrentOperation();
            if (!mIsRefreshDBOperationFailed) {
                executionResult.setData(true);
                executionResult.setStatus(ExecutionStatus.SUCCESS);
            }
            // This is the negation of the earlier test. The progress view is closed here unless
            // the device is connected to a 16.9 or newer server.
            if (!NetworkUtils.isConnected() || !(mServerVersion >= 16.9f))
                IQUtils.cancelProgress(IQMobile.appMobile);
            // Clears the static flag so the next run does not start with this run's failure.
            mIsRefreshDBOperationFailed = false;
        }
        return executionResult;
    }

    /**
     * @param mListenerObject if user have call this script directly then  listener object have
     *                        no role
     * @throws Exception
     */
    public void RunRefreshDBScript(RefreshDatabaseScript mListenerObject) throws Exception {

        // The listener is stored before the thread starts so that callbacks fired during the
        // upload can reach it.
        this.mListnerObject = mListenerObject;
        PullServiceDownloadStreams.stopActionStreamDownload(mAppIqMobile);
        // Runs the upload on a new thread, so this method returns before the sync queue is built;
        // exceptions thrown there are only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    UploadCurrentOperation();
                } catch (Exception ex) {
                    Log.e(TAG, "Exception", ex);
                }
            }
        }).start();

    }


    /**
     * Sends pending sync items to the server before any database is touched. When that completes,
     * it goes to redirectToZoneCentral for 16.9 or newer servers and to UploadDataBaseFile
     * otherwise. A failure reported through onFailed, or an exception thrown while building the
     * queue, marks the run failed, writes the failure to the install log and calls the listener.
     */
    private void UploadCurrentOperation() {
        try {
            // Install log entries are written only on the reinitialization path.
            if (mServerVersion >= 16.9f) {
                Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().
                        getString(R.string.Reinitilization_from_setting));
                Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().
                        getString(R.string.Upload_current_operation));
            }
            SyncQueueBuilder.buildQueue(null, new SyncQueueExecutionCallback() {
                List<String> _itemIds = new ArrayList<>();

                public void onItemSynced(JSONObject syncItem) {

                }

                @Override
                public void onCompleted() {

                    try {
                        if (mServerVersion >= 16.9f) {
                            redirectToZoneCentral();
                        } else {

                            UploadDataBaseFile();
                        }
                    } catch (FileNotFoundException ex) {
                        // UploadDataBaseFile declares FileNotFoundException; if it is thrown, the
                        // progress view is closed, the run is marked failed and the listener is
                        // called.
                        IQUtils.cancelProgress(IQMobile.appMobile);
                        Log.e(TAG, "FileNotFoundException", ex);
                        mIsRefreshDBOperationFailed = true;
                        RefreshZoneDataBaseScriptCallBack();
                    }
                }

                @Override
                public void onFailed(Throwable t) {
                    mIsRefreshDBOperationFailed = true;
                    // Clears both the refresh-executing flag and the zone reinitialization flag,
                    // so the app is not left marked as refreshing after the queue fails.
                    com.weltavia.service.Configuration.setDatabaseRefreshExecuting(false);
                    Configuration.setAppZoneReInitializationFlag(false);
                    Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().
                            getString(R.string.Upload_current_operation_failed));
                    RefreshZoneDataBaseScriptCallBack();
                }
            }, TAG);
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
            mIsRefreshDBOperationFailed = true;
            Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().
                    getString(R.string.Upload_current_operation_failed));
            RefreshZoneDataBaseScriptCallBack();
        }
    }

    /**
     * Uploads the app database file with a push type chosen by server version: refresh-database
     * below 16.9, backup-reinitialization at 16.9 or higher. On success the same version test
     * picks either redirectToZoneCentral or the request id download chain. On failure it logs,
     * closes progress, marks the run failed, calls the listener and clears both refresh flags.
     */
    private void UploadDataBaseFile() throws FileNotFoundException {
        int pushType = PushService.OPERATION_TYPE_REFRESH_DATABASE;

        if (mServerVersion >= 16.9f) {
            pushType = PushService.OPERATION_TYPE_BACKUP_REINITILIZATION;
            Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.Upload_DB_server));
        }

        FileUploadService.uploadAppFile(new SyncQueueExecutionCallback() {
            @Override
            public void onItemSynced(JSONObject syncItem) {
            }

            @Override
            public void onCompleted() {
                if (mServerVersion >= 16.9f) {
                    redirectToZoneCentral();
                } else {

                    downLoadDataBaseUUIDRequest();
                }
            }

            @Override
            public void onFailed(Throwable t) {
                Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().
                        getString(R.string.Upload_DB_server_failed));
                IQUtils.cancelProgress(IQMobile.appMobile);
                mIsRefreshDBOperationFailed = true;
                RefreshZoneDataBaseScriptCallBack();
                com.weltavia.service.Configuration.setDatabaseRefreshExecuting(false);
                Configuration.setAppZoneReInitializationFlag(false);
            }
        }, pushType);
    }

    /**
     * If calls fails due to bad network or occur exception
     * than zone DB sync from AnyConnect
     */
    public void syncZoneDataBase() {
        try {

            // Downloads the compressed zone database straight into the temporary database path,
            // and on success createTempDBFile checks it and swaps it in. ErrorType always deletes
            // the temp file and calls the listener, but it marks the run failed only for codes 2
            // and 3. For example, any other code ends the run with the failure flag still false.
            new ClientService.AnyConnectService().getZoneCompressedDataBase(new DefaultRootCallback(mAppIqMobile) {


                @Override
                public void onInitialized(String result) {
                    createTempDBFile();
                    mAppIqMobile.stopService(new Intent(mAppIqMobile, RefreshZoneDataBase.class));
                }

                @Override
                public void onFailed(Throwable t) {
                    DeleteTempDBFile();
                    mIsRefreshDBOperationFailed = true;
                    RefreshZoneDataBaseScriptCallBack();
                }

                @Override
                public void ErrorType(int TypeOfError) {
                    if (TypeOfError == NOTIFICATION_NO_NETWORK ||
                            TypeOfError == NOTIFICATION_FAILURE) {
                        mIsRefreshDBOperationFailed = true;
                    }

                    DeleteTempDBFile();
                    RefreshZoneDataBaseScriptCallBack();
                }
            }, mAppIqMobile, com.weltavia.service.Configuration.getCurrentZoneTempDatabaseFile());
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        }
    }

    /**
     * Opens the downloaded temporary database and accepts it only when its stored build value is
     * above 0. In that case it replaces the live database, clears the started flag and records an
     * initial sync with status SUCCESS. A build value of 0 or less deletes the temp file and marks
     * the run failed. The listener is called whether the sync update succeeds or throws, and also
     * when the build value is rejected.
     */
    private void createTempDBFile() {

        BaseRepo.initiateTempDb(mAppIqMobile);

        SettingRepo settingRepo = new SettingRepo();

        if (settingRepo.getBuildValueForTempDb() > 0) {

            RenameTempDBFileToOrignalDBFIle();
            IsRefreshOperationStarted = false;
            SyncService.DefaultSyncService syncservice = new SyncService.DefaultSyncService();
            // The handlers are empty, so the outcome of updateOnInitialDbSync does not change what
            // happens next.
            DefaultRootCallback callback = new DefaultRootCallback(mAppIqMobile) {
                @Override
                public void onInitialized(String result) {
                }

                @Override
                public void onFailed(Throwable t) {
                }
            };

            try {
                IsRefreshOperationStarted = false;
                syncservice.updateOnInitialDbSync(callback);
                syncservice.updateSyncStatus(0, "SUCCESS");
                RefreshZoneDataBaseScriptCallBack();
            } catch (Exception ex) {
                RefreshZoneDataBaseScriptCallBack();
                Log.e(TAG, "Exception", ex);
            }
        } else {
            DeleteTempDBFile();
            RefreshZoneDataBaseScriptCallBack();
            mIsRefreshDBOperationFailed = true;
        }
    }

    /**
     * Swaps the temporary database in. The live database is deleted first so its path is free for
     * renameTo, then any temp file left behind is removed and BaseRepo is reopened on the live
     * path. Any remaining temp database is also deleted, and Configuration.IsDatabaseEmpty is set
     * to true.
     */
    private void RenameTempDBFileToOrignalDBFIle() {

        mAppIqMobile.deleteDatabase(Configuration.getCurrentZoneDatabaseFile());
        File tempDBFile = new File(Configuration.getCurrentZoneTempDatabaseFile());
        File orignalDBFile = new File(Configuration.getCurrentZoneDatabaseFile());
        tempDBFile.renameTo(orignalDBFile);

        if (tempDBFile.exists()) {
            tempDBFile.delete();
        }

        BaseRepo.initiate(mAppIqMobile, Configuration.getCurrentZoneDatabaseFile());

        mAppIqMobile.deleteDatabase(Configuration.getCurrentZoneTempDatabaseFile());
        Configuration.IsDatabaseEmpty = true;
    }

    /**
     * There is exceptioin occur while download or fixing DB file
     */
    public void DeleteTempDBFile() {
        // Clearing the started flag and closing progress here means every failure path that calls
        // this method also ends the visible refresh.
        IsRefreshOperationStarted = false;
        IQUtils.cancelProgress(IQMobile.appMobile);

        // Context.deleteDatabase removes the database together with its journal files, and the
        // File check then removes anything still left at the path.
        mAppIqMobile.deleteDatabase(com.weltavia.service.Configuration.getCurrentZoneTempDatabaseFile());
        File tempDBFile = new File(com.weltavia.service.Configuration.getCurrentZoneTempDatabaseFile());
        if (tempDBFile.exists()) {
            tempDBFile.delete();
        }


    }

    /**
     * If lisner object is initilize than lisner call back will be called otherwise nothing happen
     */
    private void RefreshZoneDataBaseScriptCallBack() {
        if (mListnerObject != null) {
            mListnerObject.RefreshDataBaseScriptOperationDoneOfFailed();
        }
    }


    /**
     * Asks the server to build a database and expects a requestId in the reply. With a requestId,
     * it stores the id and starts status polling. Without one, it shows the caching error, clears
     * the started flag, marks the run failed and calls the listener. A failed request falls back
     * to syncZoneDataBase.
     */
    public void downLoadDataBaseUUIDRequest() {
        try {
            new ClientService.AnyConnectService().getDataBaseUUIDRequest(new GenericCallBackHandler() {

                @Override
                public void onSuccess(JSONObject result) {

                    try {
                        if (result.has("requestId")) {
                            mDataBaseDownloadUUID = result.getString("requestId");
                            dataBaseStatusRequest();
                        } else {
                            ShowErrorDialog();
                            IsRefreshOperationStarted = false;
                            mIsRefreshDBOperationFailed = true;
                            RefreshZoneDataBaseScriptCallBack();
                        }
                    } catch (JSONException ex) {
                        ShowErrorDialog();
                        Log.e(TAG, "JSONException", ex);
                    }
                }

                @Override
                public void onFailed(Throwable t) {

                    syncZoneDataBase();
                }
            }, "databaserequest");

        } catch (Exception ex) {
            ShowErrorDialog();
            Log.e(TAG, "Exception", ex);
        }

    }

    /**
     * Reads dbStatus for the stored request id and acts on it. Completed starts the download,
     * Processing waits and then polls again through StartPolling, and Error falls back to
     * syncZoneDataBase. A socket timeout counts one failed poll and retries, while any other
     * failure falls back to syncZoneDataBase.
     */
    private void dataBaseStatusRequest() {
        try {
            new ClientService.AnyConnectService().getDataBaseStatusRequest(new GenericCallBackHandler() {
                @Override
                public void onSuccess(JSONObject responseObject) {

                    try {
                        String dbStatus = responseObject.getString("dbStatus");
                        if (dbStatus != null && dbStatus.equals("Completed")) {
                            dataBaseDownloadRequest();

                        } else if (dbStatus != null && dbStatus.equals("Processing")) {
                            // Resetting here means only timeouts with no Processing reply between
                            // them add up toward the retry limit.
                            mPollingCount = 0;
                            try {
                                Thread.sleep(PollingHandler.MAX_RETRY_ATTEMPTS);
                            } catch (InterruptedException ex) {
                                Log.e(TAG, "InterruptedException", ex);
                            }
                            StartPolling();
                        } else if (dbStatus != null && dbStatus.equals("Error")) {
                            syncZoneDataBase();
                        }
                    } catch (JSONException ex) {
                        ShowErrorDialog();
                        Log.e(TAG, "JSONException", ex);
                    }

                }

                @Override
                public void onFailed(Throwable t) {
                    // For example, with a limit of 3, three timeouts in a row raise the count to
                    // 1, 2 and then 3, and the third StartPolling call switches to
                    // syncZoneDataBase.
                    if (t instanceof SocketTimeoutException) {
                        System.out.println("Connection timeout !");
                        mPollingCount++;
                        StartPolling();
                    } else {
                        syncZoneDataBase();
                    }

                }
            }, mDataBaseDownloadUUID);
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        }
    }

    /**
     * The count starts at 0 and rises by one per timeout, so the equality test is met exactly when
     * the limit is reached. Below the limit, it sends another status request.
     */
    public void StartPolling() {
        if (mPollingCount == PollingHandler.MAX_RETRY_ATTEMPTS) {
            syncZoneDataBase();
        } else {
            dataBaseStatusRequest();
        }
    }

    /**
     * Downloads the server-built database into the temporary database path. Success hands over to
     * createTempDBFile and failure falls back to syncZoneDataBase. An exception thrown while
     * starting the request only closes the progress view and logs.
     */
    private void dataBaseDownloadRequest() {
        try {

            new ClientService.AnyConnectService().dataBaseDownloadRequest(new DefaultRootCallback(IQMobile.appMobile) {

                @Override
                public void onInitialized(String result) {
                    createTempDBFile();
                }

                @Override
                public void onFailed(Throwable t) {
                    syncZoneDataBase();
                }
            }, IQMobile.appMobile, com.weltavia.service.Configuration.getCurrentZoneTempDatabaseFile(), true);
        } catch (Exception ex) {
            IQUtils.cancelProgress(IQMobile.appMobile);
            Log.e(TAG, "Exception", ex);
        }
    }

    /**
     * Closes the current progress view and reopens it with the caching error message.
     */
    private void ShowErrorDialog() {
        IQUtils.cancelProgress(IQMobile.appMobile);
        IQUtils.updateProgressMessage(IQMobile.appMobile.getString(R.string.progress_cachingError_msg), "",
                -1, false, true, IQMobile.appMobile);
    }


    /**
     * Clears local zone state before the zone is loaded again. It empties the RoleChange
     * preferences and moves the zone root folder to the backup folder. It then records the
     * reinitialization state, deletes the zone database, sets refresh executing to true and loads
     * the zone central URL. After that it deletes the app state file, the data source contents and
     * any zone-dependent database, and then redirects. If NameNotFoundException is thrown, both
     * refresh flags are cleared, but the steps already done are not undone.
     */
    public void redirectToZoneCentral() {


        try {
            SharedPreferences sharedPref = IQMobile.appMobile.getSharedPreferences("RoleChange", 0);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.clear();
            // commit writes synchronously, so the cleared preferences are stored before the folder
            // move starts.
            editor.commit();

            IQUtils.renameDir(Configuration.getCurrentZoneRootDir(), Configuration.getCurrentAppBackUpFolder());
            AnyConnectDeviceManagerConstants.mApplicationInstallState = 4;
            Configuration.setAppReinitializeState(Constants.AppReinitializeState.STATE_REINITIALIZATION.
                    getReinitializeDeviceState());

            mAppIqMobile.deleteDatabase(Configuration.getCurrentZoneDatabaseFile());

            Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.Delete_Data_base));
            Configuration.setDatabaseRefreshExecuting(true);

            IQMobile.appMobile.loadZoneCentralUrlAfterRefreshData();
            IQUtils.deleteFile(Configuration.getCurrentAppStateFilePath());
            IQUtils.deleteFolderContent(new File(Configuration.getCurrentZoneDataSourceFolder()));
            Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.Delete_Data_source));

            File ZoneDependnetfld = new File(Configuration.getCurrentZoneDependentFldDbFile());
            if (ZoneDependnetfld.exists()) {
                mAppIqMobile.deleteDatabase(Configuration.getCurrentZoneDependentFldDbFile());
            }
            IQMobile.redirectToZoneCentralAndLoadZone();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "URL is not loaded");
            com.weltavia.service.Configuration.setDatabaseRefreshExecuting(false);
            Configuration.setAppZoneReInitializationFlag(false);
        }
    }
}
