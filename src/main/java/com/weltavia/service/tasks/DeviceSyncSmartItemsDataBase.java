/*
 * Fetches a smart items delta database from the server and merges it into the current zone's
 * SQLite database as a background job. startSyncSmartItemsDataBase checks connectivity, app state
 * and the zone file, then enqueues the job. onHandleWork asks the server for a request id,
 * dataBaseStatusRequest polls until the server reports the database ready,
 * downloadSyncSmartItemsDatabase fetches the gzip file, and onSuccessTempDBDownload extracts it
 * and copies three tables across. The static flag mIsSyncSmartItemDBProcessGoingOn makes a new job
 * return at once while a run is in progress. StartPolling retries by clearing that flag and
 * enqueueing the job again, so every retry starts over from the request-id step.
 */
package com.weltavia.service.tasks;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import androidx.core.app.JobIntentService;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.Constants;
import com.weltavia.dal.BaseRepo;
import com.weltavia.dal.DbHelper;
import com.weltavia.dal.LocalDatabase;
import com.weltavia.dal.SyncHistoryRepo;
import com.weltavia.iqmobile.DefaultRootCallback;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.iqmobile.core.GenericCallBackHandler;
import com.weltavia.iqmobile.core.NetworkUtils;
import com.weltavia.service.ClientService;
import com.weltavia.service.Configuration;
import com.weltavia.service.PollingHandler;

import cz.msebera.android.httpclient.client.HttpResponseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSyncSmartItemsDataBase extends JobIntentService
{
    public static final String TAG = "DeviceSyncSmartItemsDataBase";
    /**
     * Static, so it is shared by every job instance. It is set when a run starts and cleared when
     * the run ends, stops early or is re-queued.
     */
    private static boolean mIsSyncSmartItemDBProcessGoingOn;

    /**
     * Request id returned by the server; it is sent with both the status request and the download
     * request, so it must be set before either of them runs.
     */
    public String mSmartItemsDBUId;
    DefaultRootCallback deltaDBCallback = null;
    /**
     * Count handed to PollingHandler on each Processing reply; starts at 1, rises by one per
     * Processing reply and is put back to 1 by StartPolling.
     */
    private int mExponentialPollingCount = 1;

    /**
     * Gate for every first start and every retry: a failed check returns silently with nothing
     * queued, so a retry from StartPolling is also dropped while offline, in express mode, on the
     * zone-central or login state after install, or when the zone database file is missing.
     */
    public static void startSyncSmartItemsDataBase(Context context)
    {
        // Don't call any web requests in extended express mode
        if(!NetworkUtils.isConnected() || Configuration.isExpressMode()){
            return;
        }

        if(Configuration.getAppInstallState() == Constants.AppInstallState.INSTALL_STATE_COMPLETE.ordinal()
                && (SetAppState.APP_STATE == Constants.AppState.ZONECENTRAL.getValue() || SetAppState.APP_STATE == Constants.AppState.LOGIN.getValue())){
            return;
        }

        // The merge writes into this file, so no job is queued until it exists.
        boolean wFileExist = IQUtils.checkIfFileExist(Configuration.getCurrentZoneDatabaseFile());
        if(wFileExist)
        {
            Intent intent = new Intent(context, DeviceSyncSmartItemsDataBase.class);
            // The application context is used, not the one passed in.
            enqueueWork(IQMobile.appMobile.getApplicationContext(), DeviceSyncSmartItemsDataBase.class, Constants.JOB_ID_DEVICESYNCSMARTITEMSDATABASE, intent);
        }

    }

    /**
     * @return true if Sync smart-Item FullDB sqlite download process is going on else return false
     */
    public static boolean isSmartItemDBProcessGoingOn()
    {
        return mIsSyncSmartItemDBProcessGoingOn;
    }

    @Override
    protected void onHandleWork(Intent intent)
    {
        // A job arriving while a run is in progress stops here; StartPolling clears the flag
        // before it re-enqueues, so its own retry is not blocked.
        if (isSmartItemDBProcessGoingOn())
            return;

        if(intent != null)
        StartDbUUIdReq();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    /**
     * <p>
     *     Returns download path of delta DB file of a Zone in a Node
     * </p>
     * @param pFileName name of the file inside the zone temp folder
     * @return full path of the file
     */
    public static String getDownloadPathForDeltaDatabase(String pFileName)
    {
        // Example: for "appzone_smartitems.db" the result is the zone temp folder, the platform
        // file separator, then that name.
        String wDownloadPath = String.format("%s%s%s", Configuration.getCurrentZoneTempFolder(), File.separator,
                pFileName);

        return wDownloadPath;
    }

    public void StartDbUUIdReq()
    {
        // The run goes on only when sync history returns a time for the SMARTITEMDB request id,
        // the same id whose entry resetDBDownloadProcess deletes after a merge.
        String wLastSyncTime = SyncHistoryRepo.getLastDeviceSyncTime(Constants.DeviceSyncRequest.SMARTITEMDB.getRequestId());
        if (wLastSyncTime == null)
        {
            mIsSyncSmartItemDBProcessGoingOn = false;
            return;
        }
        //set flag
        mIsSyncSmartItemDBProcessGoingOn = true;

        GenericCallBackHandler wCallbackHandler = new GenericCallBackHandler()
        {
            @Override
            public void onSuccess(JSONObject pResponse)
            {
                //get full db status request
                if (pResponse.has("requestId"))
                {
                    try
                    {
                        // A JSONException here is only logged, leaving mSmartItemsDBUId at its
                        // earlier value or null; the emptiness check below then picks the status
                        // request or a retry.
                        mSmartItemsDBUId = pResponse.getString("requestId");
                    } catch (JSONException pE)
                    {
                        Log.e(TAG, pE.getMessage());
                    }
                    if (!IQUtils.empty(mSmartItemsDBUId))
                    {
                       dataBaseStatusRequest();
                    } else
                    {
                        StartPolling();
                    }
                }
                else
                {
                    // A reply without requestId ends the run without a retry.
                    mIsSyncSmartItemDBProcessGoingOn = false;
                }
            }

            @Override
            public void onFailed(Throwable pThrowable)
            {
                Log.e(TAG, pThrowable.getMessage());
                //if mobile status api returns 404 then exit the process
                if(pThrowable instanceof HttpResponseException && ((HttpResponseException) pThrowable).getStatusCode() == 404)
                {
                    // A 404 ends the run for good; any other failure is retried through
                    // StartPolling.
                    mIsSyncSmartItemDBProcessGoingOn = false;
                }
                else {
                    StartPolling();
                }
            }
        };
        try
        {
            ClientService.AnyConnectService wService = new ClientService.AnyConnectService();
            // An exception thrown while issuing the request is handled like a failed reply and
            // retried.
            wService.getDataBaseUUIDRequest(wCallbackHandler, "smartitems");
        } catch (Exception wE)
        {
            Log.e(TAG, wE.getMessage());
            StartPolling();
        }
    }

    public void dataBaseStatusRequest()
    {
        try
        {

            ClientService.AnyConnectService wService1 = new ClientService.AnyConnectService();

            wService1.getDataBaseStatusRequest(new GenericCallBackHandler()
            {
                @Override
                public void onSuccess(JSONObject pResponse)
                {
                    try
                    {
                        // getString throws when dbStatus is missing, which lands in the catch
                        // below and retries.
                        String wStatus = pResponse.getString("dbStatus");

                        if (wStatus != null && wStatus.equals("Completed"))
                        {
                            // Completed moves on to the download using the same request id.
                            downloadSyncSmartItemsDatabase();
                        } else if (wStatus != null && wStatus.equals("Processing"))
                        {
                            // While Processing, the run ends without a retry if install is
                            // complete and the app is on zone central, or if the database has been
                            // refreshed; otherwise the status request is rescheduled.
                            if(Configuration.getAppInstallState() == Constants.AppInstallState.INSTALL_STATE_COMPLETE.ordinal()
                                    && SetAppState.APP_STATE == Constants.AppState.ZONECENTRAL.getValue()){
                                mIsSyncSmartItemDBProcessGoingOn = false;
                                return;
                            }

                            if(Configuration.isDatabaseRefreshed())
                            {
                                mIsSyncSmartItemDBProcessGoingOn = false;
                                return;
                            }
                            //start polling
                            PollingHandler.handleInProcessingStatus(mExponentialPollingCount, new PollingHandler.PollingCallBack() {
                                @Override
                                public void execute() {
                                    // The scheduled callback repeats this status request with the
                                    // same mSmartItemsDBUId; because the count is raised after
                                    // handleInProcessingStatus returns, it receives 1 on the first
                                    // Processing reply, 2 on the next, and so on.
                                    dataBaseStatusRequest();
                                }
                            });

                            //increment by one
                            mExponentialPollingCount++;
                        } else if (wStatus != null && wStatus.equals("Error"))
                        {
                            // Error from the server restarts the whole sequence, including asking
                            // for a new request id.
                            Log.e(TAG, "Full DB status is error");
                            StartPolling();
                        }
                    } catch (JSONException pE)
                    {
                        Log.e(TAG, pE.getMessage());
                        StartPolling();
                    }
                }

                @Override
                public void onFailed(Throwable pThrowable)
                {
                    // The flag is cleared on every failure; only a socket timeout also re-queues
                    // the job, so any other failure ends the run.
                    mIsSyncSmartItemDBProcessGoingOn = false;
                    // API can fail with exception SocketTimeoutexception hence match the exception
                    // and if the failure is because of timeout then call startpolling directly
                    if (pThrowable instanceof SocketTimeoutException)
                        StartPolling();
                }
            }, mSmartItemsDBUId);
        } catch (Exception wE)
        {
            Log.e(TAG, wE.getMessage());
            StartPolling();
        }
    }

    /**
     * Retry path used throughout the class: resets the polling count, clears the flag so the new
     * job is not turned away in onHandleWork, then goes through the same checks as a first start.
     */
    public void StartPolling()
    {
        mExponentialPollingCount = 1;
        mIsSyncSmartItemDBProcessGoingOn = false;
        DeviceSyncSmartItemsDataBase.startSyncSmartItemsDataBase(IQMobile.appMobile);
    }

    /**
     * <p>
     * Downloads Sync smart-Item sqlite Database GZip file and then invokes onSuccessTempDBDownload() if
     * successful
     * </p>
     */
    private void downloadSyncSmartItemsDatabase()
    {
        // The file lands in the zone temp folder; onSuccessTempDBDownload rebuilds the same path
        // to find it.
        String wDownloadPath = getDownloadPathForDeltaDatabase("appzone_smartitems.db.gz");

        // Kept in a field so onInitialized can hand this same callback object on.
        deltaDBCallback = new DefaultRootCallback(IQMobile.appMobile)
        {
            @Override
            public void onInitialized(String pData)
            {
                // onInitialized is taken as the download being complete.
                onSuccessTempDBDownload(deltaDBCallback);
            }

            @Override
            public void onFailed(Throwable pThrowable)
            {
                Log.e(TAG, pThrowable.getMessage());
                StartPolling();
            }

            @Override
            public void ErrorType(int pErrorType)
            {
                // An error type ends the run without a retry, unlike onFailed.
                mIsSyncSmartItemDBProcessGoingOn = false;
            }
        };

        try
        {
            ClientService.AnyConnectService wService = new ClientService.AnyConnectService();
            wService.SyncSmartItemsDBDownloadRequest(deltaDBCallback, wDownloadPath,
                    mSmartItemsDBUId);
        } catch (Exception wE)
        {
            Log.e(TAG, wE.getMessage());
            StartPolling();
        }
    }

    /**
     * <p>
     * Extracts the downloaded delta database and merges its smart item, bb item and md hash
     * tables into the current zone database
     * </p>
     *
     * @param pCallback download callback
     */
    private void onSuccessTempDBDownload(DefaultRootCallback pCallback)
    {
        String wGzFile = getDownloadPathForDeltaDatabase("appzone_smartitems.db.gz");

        String wTempDBPath = getDownloadPathForDeltaDatabase("appzone_smartitems.db");
        try
        {
            File wDBFile = new File(wGzFile);
            // Without the gzip file there is nothing to merge, and the else branch ends the run
            // without touching sync history.
            if (wDBFile.exists())
            {
                boolean wExists = IQUtils.checkIfFileExist(Configuration.getCurrentZoneDatabaseFile());
                if(!wExists){
                    mIsSyncSmartItemDBProcessGoingOn = false;
                    return;
                }

                // Reinitiate
                BaseRepo.initiate(IQMobile.appMobile, Configuration.getCurrentZoneDatabaseFile());
                // Extract file
                IQUtils.extractGZipFile(new FileInputStream(wDBFile.getAbsolutePath()), wTempDBPath);
                //delete the gz file
                wDBFile.delete();

                boolean wFileExist = checkDataBase();
                LocalDatabase localDatabase = new LocalDatabase();
                localDatabase.initiate(IQMobile.appMobile, wTempDBPath);

                DbHelper dbHelper = new DbHelper(IQMobile.appMobile, Configuration.getCurrentZoneDatabaseFile());

                // The zone file was confirmed above, so only a missing extracted temp file can
                // stop the run here.
                if(!wFileExist || !wExists){
                    mIsSyncSmartItemDBProcessGoingOn = false;
                    return;
                }

                // The temp database is attached under the alias deltaDBSmartItem so one statement
                // per table can copy rows across.
                SQLiteDatabase wDatabase = dbHelper.getWritableDatabase();
                wDatabase.execSQL("ATTACH DATABASE '" + wTempDBPath + "' AS deltaDBSmartItem");
                String wTableName = "smartitems";

                // SELECT * copies columns by position, so each delta table must match the zone
                // table's column count and order; INSERT OR REPLACE overwrites zone rows that
                // clash on a primary key or unique column and adds the rest.
                String wInsertOrReplaceQuery =
                        String.format("INSERT OR REPLACE INTO %s SELECT * FROM deltaDBSmartItem.%s",
                                wTableName, wTableName);
                // Each table is copied in its own try, so a failure on one, such as a table
                // missing from the delta file, is logged and the other two are still copied.
                try{
                    wDatabase.execSQL(wInsertOrReplaceQuery);
                }catch (SQLException pE){
                    Log.e(TAG, pE.getMessage());
                }

                String wTableBBName = "bbitems";
                String wInsertOrReplaceBBItemQuery =
                        String.format("INSERT OR REPLACE INTO %s SELECT * FROM deltaDBSmartItem.%s",
                                wTableBBName, wTableBBName);
                try{
                    wDatabase.execSQL(wInsertOrReplaceBBItemQuery);
                }catch (SQLException pE){
                    Log.e(TAG, pE.getMessage());
                }

                String wTableMdHashName = "mdhashes";
                String wInsertOrReplaceMdHashQuery =
                        String.format("INSERT OR REPLACE INTO %s SELECT * FROM deltaDBSmartItem.%s",
                                wTableMdHashName, wTableMdHashName);

                try{
                    wDatabase.execSQL(wInsertOrReplaceMdHashQuery);
                }catch (SQLException pE){
                    Log.e(TAG, pE.getMessage());
                }

                wDatabase.execSQL("DETACH deltaDBSmartItem");
                wDatabase.close();

                // create repos again to reinitiate with the newly attached database
                BaseRepo.initiate(IQMobile.appMobile, Configuration.getCurrentZoneDatabaseFile());
                // After a merge the flag is cleared and the sync history entry removed, then the
                // extracted temp file is deleted.
                resetDBDownloadProcess();
                File dir = new File(wTempDBPath);
                if (dir.exists())
                    dir.delete();//deleting SyncDB
            }
            else
            {
                mIsSyncSmartItemDBProcessGoingOn = false;
            }
        } catch (IOException pE)
        {
            // An IOException, such as from opening or extracting the gzip file, takes the same
            // reset path as a finished merge and does not retry.
            Log.e(TAG, pE.getMessage());
            resetDBDownloadProcess();
        }
    }
    /**
     * <p>
     * checks if the extracted delta database exists in internal-storage.
     * </p>
     *
     * @return boolean is true if exist else false.
     */
    public boolean checkDataBase()
    {
        // Same path the gzip is extracted to in onSuccessTempDBDownload.
        File dbFile = new File(getDownloadPathForDeltaDatabase("appzone_smartitems.db"));
        return dbFile.exists();
    }

    private void resetDBDownloadProcess()
    {

        mIsSyncSmartItemDBProcessGoingOn = false;
        //delete the SMARTITEMDB sync data from sync history
        SyncHistoryRepo wSyncHistoryRepo = new SyncHistoryRepo();
        // Removes the entry by the SMARTITEMDB id that StartDbUUIdReq reads first to decide
        // whether to run.
        wSyncHistoryRepo.deleteItem(Constants.DeviceSyncRequest.SMARTITEMDB.getRequestId());

    }
}
