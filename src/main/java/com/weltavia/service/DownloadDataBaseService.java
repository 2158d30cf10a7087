/*
 * Asks the server for a database download UUID and, on a usable reply, hands off to PollingHandler
 * to poll the creation status. Every failure path logs to the install log, uploads that log and
 * shows the database error dialog. The caller's callback hears only of success, after polling has
 * started.
 */
package com.weltavia.service;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.iqmobile.core.GenericCallBackHandler;

import org.json.JSONObject;

public class DownloadDataBaseService {

    public static final String TAG = "DownloadDataBaseService";

    private boolean mIsInitialDataBaseStatusRequest;
    /**
     * The last dbStatus read from a reply, or 0 if none was parsed. The error dialog receives this
     * value.
     */
    private int dbStatus;
    /**
     * Static, so the UUID from the latest reply is shared across all uses of the class.
     */
    public static String mDataBaseDownloadUUID;

    // Starts the database download flow by requesting a download UUID.
    public void normalDataBaseDownloadFlow(boolean isInitialDBRequest, GenericCallBackHandler genericCallback) {

        this.mIsInitialDataBaseStatusRequest = isInitialDBRequest;
        Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.DB_download_uuid_making_req));

        // This method will make request for download UUID and then in sendDBStatus we make request for downloading database.
        // Downloading of database is not done in this method.
        downLoadDataBaseUUIDRequest(genericCallback);

    }


    public void downLoadDataBaseUUIDRequest(final GenericCallBackHandler callBackHandler) {

        try {
            new ClientService.AnyConnectService().getDataBaseUUIDRequest(new GenericCallBackHandler() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    try {
                        // optString and optInt return an empty string and 0 for missing keys. So a
                        // reply without requestId fails the empty-UUID check below.
                        mDataBaseDownloadUUID = jsonObject.optString("requestId");
                        dbStatus = jsonObject.optInt("dbStatus");
                        // Getting uuid of database; a missing uuid or dbStatus 5 is reported as an error
                        if (IQUtils.empty(mDataBaseDownloadUUID) || dbStatus == 5) {
                            ShowErrorMessage(dbStatus, null, null);
                            return;
                        }

                        // Make a request for polling
                        PollingHandler pollingHandler = new PollingHandler();
                        Configuration.writeAppInstallLog("Making request to get DB creation status for UUID->" + mDataBaseDownloadUUID);
                        // Polling starts before the caller is told of success. An exception here
                        // goes to the catch instead, and the caller is never called.
                        pollingHandler.SendDBStatusRequest(mIsInitialDataBaseStatusRequest);
                        callBackHandler.onSuccess(null);

                    } catch (Exception ex) {
                        Log.e(TAG, "JSONException", ex);
                        ShowErrorMessage(dbStatus, ex, null);

                    }
                }

                @Override
                public void onFailed(Throwable throwable) {
                    ShowErrorMessage(dbStatus, null, throwable);
                }
            }, "databaserequest");
        } catch (Exception exception) {
            Log.e(TAG, "Exception", exception);
            ShowErrorMessage(dbStatus, exception, null);

        }

    }

    /**
     * Writes the failure text and any exception messages to the install log, uploads it, then
     * shows the dialog for the given status.
     */
    private void ShowErrorMessage(int dbStatus, Exception exception, Throwable throwable) {

        Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.Failed_DB_UUID_req));
                if (exception != null)
                    Configuration.writeAppInstallLog(exception.getMessage());
                if (throwable != null)
                    Configuration.writeAppInstallLog(throwable.getMessage());
                // Upload the app install log file.
        IQUtils.uploadAppInstallLogFile();
        IQUtils.showDBErrorDialog(IQMobile.appMobile, dbStatus);
    }
}
