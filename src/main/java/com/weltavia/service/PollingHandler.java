/*
 * Polls a server until a database build is ready, then downloads and activates it.
 * SendDBStatusRequest records whether this is the initial request and starts downloadDbStatus,
 * which keeps the status request off the main thread. The response then takes one of four paths:
 * it starts the download through DownloadDataBaseService, schedules another poll with a growing
 * delay via handleInProcessingStatus, retries after a socket timeout, or reports an error. The
 * static initial-request flag is shared by every instance. It decides whether a Completed status
 * leads to a download and whether failures reach the user, and
 * SetIntialStatusHilPkgDownloadCompleted clears it.
 */
package com.weltavia.service;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.clientmodel.Constants;
import com.weltavia.dal.SyncHistoryRepo;
import com.weltavia.iqmobile.DefaultRootCallback;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.iqmobile.core.BackgroundService;
import com.weltavia.iqmobile.core.GenericCallBackHandler;

import java.io.File;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class PollingHandler {

    /**
     * Holds the last dbStatus string from the server and is shared across instances; it is
     * assigned before the comparisons below read it.
     */
    public static String mDatabaseStatus = "";
    public static final String TAG = "PollingHandler";
    /**
     * Shared by all instances. While it is true, a Completed status starts no download, and
     * ShowErrorMessage only writes the generic failure line without uploading the log or showing a
     * dialog.
     */
    private static boolean mIsInitialDataBaseStatusRequest = false;

    /**
     * mRetryCount counts socket timeouts for this instance. mExponentialPollingCount is the step
     * passed to IQUtils.calculatePollingTime; it rises after each Processing reply and is reset to
     * 1 on every retry.
     */
    private int mRetryCount = 0, mExponentialPollingCount = 1;
    public static  int MAX_RETRY_ATTEMPTS = 5;

    /**
     * Single-method callback that handleInProcessingStatus runs on a background thread once the
     * delay has passed.
     */
    public interface PollingCallBack {
        public void execute();
    }

    public PollingHandler() {

    }

    /**
     * The shared flag is set before the first request goes out. Every response handled afterwards,
     * including delayed polls, sees this value unless it is changed again.
     */
    public void SendDBStatusRequest(boolean isInitialDBRequest) {

        mIsInitialDataBaseStatusRequest = isInitialDBRequest;
        downloadDbStatus();
    }

    /**
     * Background job started only when the server reports Completed and the flag is false; it
     * writes a log line and then runs the download request.
     */
    public class DownloadDataBaseService extends BackgroundService<Void, Void> {

        @Override
        protected Void startThread(Void mapping) {

            Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.DB_download_after_complete_status));
            dataBaseDownloadRequest();
            return null;
        }
    }

    private void dataBaseStatusRequest() {

        try {
            ClientService.AnyConnectService anyConnectService = new ClientService.AnyConnectService();
            GenericCallBackHandler callBackHandler = new GenericCallBackHandler() {
                @Override
                public void onSuccess(JSONObject result) {
                    try {
                        // getString throws JSONException when the key is absent, which sends
                        // control to the catch below and reports an error.
                        mDatabaseStatus = result.getString("dbStatus");
                        System.out.println(mDatabaseStatus + "--------" + mDatabaseStatus);
                        // Any status other than Completed, Processing or Error falls through all
                        // three branches without scheduling another poll, so polling stops.
                        if (mDatabaseStatus != null && mDatabaseStatus.equals("Completed")) {
                            Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.DB_status_completed));
                            if (!mIsInitialDataBaseStatusRequest) {
                                DownloadDataBaseService downloadDataBaseService = new DownloadDataBaseService();
                                downloadDataBaseService.execute(null);
                            }
                        } else if (mDatabaseStatus != null && mDatabaseStatus.equals("Processing")) {
                            Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.DB_status_processing));
                            // The current count is passed by value before the increment below. The
                            // first Processing reply therefore waits calculatePollingTime(1), the
                            // second calculatePollingTime(2), and so on.
                            handleInProcessingStatus(mExponentialPollingCount, new PollingCallBack() {
                                @Override
                                public void execute() {
                                    downloadDbStatus();
                                }
                            });
                            mExponentialPollingCount++;
                        } else if (mDatabaseStatus != null && mDatabaseStatus.equals("Error")) {
                            Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.DB_status_error));
                            ShowErrorMessage(null, null);
                        }

                    } catch (JSONException ex) {
                        Log.e(TAG, "JSONException", ex);
                        ShowErrorMessage(ex, null);
                    }
                }

                @Override
                public void onFailed(final Throwable error) {
                    // Only timeouts are retried; every other failure goes straight to the error
                    // path.
                    if (error instanceof SocketTimeoutException) {
                        System.out.println("Connection timeout !");
                        Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.DB_req_connection_time_out));
                        retryRequest();
                    } else {
                        ShowErrorMessage(null, error);
                    }
                }
            };
            // Sends the UUID of the pending download, held statically by the other
            // DownloadDataBaseService class in this package.
            anyConnectService.getDataBaseStatusRequest(callBackHandler, com.weltavia.service.DownloadDataBaseService.mDataBaseDownloadUUID);
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
            ShowErrorMessage(ex, null);
        }
    }

    private void dataBaseDownloadRequest() {
        try {
            ClientService.AnyConnectService anyConnectService = new ClientService.AnyConnectService();
            DefaultRootCallback callbackHandler = new DefaultRootCallback(IQMobile.appMobile) {
                @Override
                public void onInitialized(final String userName) {
                    // checkForValidFileUrl may block this thread for about ten seconds while it
                    // waits for the zone index file to appear.
                    if (IQUtils.checkForValidDb() && checkForValidFileUrl(new File(Configuration.getCurrentZoneIndexFilePath()))) {
                        Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.DB_download_Initilize_DB));
                        IQMobile.appMobile.onInitialized();
                        // APPZONE_DATA is stamped on every successful initialization. The
                        // SMARTITEMDB stamp below also needs the server version check, a positive
                        // request time and a stored UUID.
                        SyncHistoryRepo.setLastDeviceSyncTime(Constants.DeviceSyncRequest.APPZONE_DATA.getRequestId(), ClientService.AnyConnectService.mMainDBUUIDReqUTCTime);
                        /* Record the smart item DB sync time before the static values below are reset. */
                        if (IQUtils.GetServerVersionAsDouble() >= 16.9f && ClientService.AnyConnectService.mMainDBUUIDReqUTCTime > 0 && com.weltavia.service.DownloadDataBaseService.mDataBaseDownloadUUID != null)  {
                            SyncHistoryRepo.setLastDeviceSyncTime(Constants.DeviceSyncRequest.SMARTITEMDB.getRequestId(), ClientService.AnyConnectService.mMainDBUUIDReqUTCTime, com.weltavia.service.DownloadDataBaseService.mDataBaseDownloadUUID);
								/* Reset the static values once they have been recorded */
                            ClientService.AnyConnectService.mMainDBUUIDReqUTCTime = 0;
                            com.weltavia.service.DownloadDataBaseService.mDataBaseDownloadUUID = null;
                        }
                    } else {
                        // When the database or index file is not valid, the zone database file is
                        // removed so a later attempt starts without it.
                        IQUtils.deleteCurrentZoneDbFile(Configuration.getCurrentZoneDatabaseFile());
                        IQUtils.showErrorDialog(IQMobile.appMobile);// app load error message
                    }
                }

                @Override
                public void onFailed (final Throwable error){
                    ShowErrorMessage(null, error);
                }

                @Override
                public void ErrorType ( int errorType){
                    // Every error type is reported with the same No Network message, whatever
                    // errorType holds.
                    ShowErrorMessage(new Exception("No Network"), null);
                }

            };
            anyConnectService.dataBaseDownloadRequest(callbackHandler, IQMobile.appMobile, Configuration.getCurrentZoneDatabaseFile(), false);
        } catch (Exception ex) {
            ShowErrorMessage(ex, null);
            Log.e(TAG, "Exception", ex);
        }
    }

    /**
     * With MAX_RETRY_ATTEMPTS at 5, timeouts one to five each resend the status request and the
     * sixth shows the error. The counter only ever grows in this class, so timeouts add up over
     * the whole life of the instance.
     */
    private void retryRequest() {
        mRetryCount++;
        // The backoff returns to its shortest step after a retry.
        mExponentialPollingCount = 1;
        if (mRetryCount <= MAX_RETRY_ATTEMPTS) {
            downloadDbStatus();
        } else {
            ShowErrorMessage(null, null);
        }
    }

    private void downloadDbStatus() {

        // Network work may not run on the main thread, so from there the request goes to
        // AsyncTask's shared executor. From any other thread, including the delayed poll, it runs
        // directly.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    dataBaseStatusRequest();
                }
            });
        } else {
            dataBaseStatusRequest();
        }
    }

    /**
     * Either argument may be null; only non-null messages are added to the install log before it
     * is uploaded and the error dialog is shown.
     */
    private void ShowErrorMessage(Exception ex, Throwable error) {

        Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.DB_status_req_failed));
        if (!mIsInitialDataBaseStatusRequest) {
            if (ex != null) {
                Configuration.writeAppInstallLog(ex.getMessage());
            }
            if (error != null) {
                Configuration.writeAppInstallLog(((Throwable) error).getMessage());
            }
            IQUtils.uploadAppInstallLogFile();
            IQUtils.showErrorDialog(IQMobile.appMobile);
        }
    }

    /**
     * Clears the shared initial-request flag, so later Completed replies lead to a download and
     * failures are shown to the user.
     */
    public static void SetIntialStatusHilPkgDownloadCompleted() {
        mIsInitialDataBaseStatusRequest = false;
    }

    /**
     * Checks if the db file is available in local storage, waiting up to about ten seconds for it.
     *
     * @param dbFile the file to look for
     * @return boolean value if the file exists or not
     */
    public boolean checkForValidFileUrl(File dbFile) {
        boolean isFileExists = false;
        int currentRetryAttempt = 0;
        int maxRetryCount = 10;

        // Attempts 0 to 9 each sleep one second after a miss, and attempt 10 returns without
        // sleeping. A file that never appears therefore costs eleven checks and about ten seconds.
        while (currentRetryAttempt <= maxRetryCount) {
            if (dbFile.exists()) {
                isFileExists = true;
                Log.d("checkForValidFileUrl", "fileExists");
                return isFileExists;
            } else if (currentRetryAttempt == maxRetryCount) {
                return isFileExists;
            }
            try {
                Thread.sleep(1000);
                currentRetryAttempt++;
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and reports the file as absent.
                return isFileExists;
            }
        }

        return isFileExists;
    }

    /**
     * Posts to the main looper after pollingTime milliseconds and then hands off to AsyncTask's
     * executor. The callback therefore runs off the main thread, and the calling thread needs no
     * looper of its own.
     */
    public static void handleInProcessingStatus(final int mExponentialPollingCount, final PollingCallBack callBack) {
        int pollingTime = IQUtils.calculatePollingTime(mExponentialPollingCount);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        callBack.execute();
                    }
                });
            }
        }, pollingTime);
    }
}
