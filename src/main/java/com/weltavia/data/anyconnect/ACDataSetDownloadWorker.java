/*
 * Schedules and runs a background WorkManager job that fetches one data-set group, either as a
 * server-built database file or as a JSON payload, and reports each stage to AnyConnectDataManager
 * through onStatusChanged. startOneTimeRequest packs the response type and group name into the
 * work input, and doWork reads them back to choose downloadFileData or downloadJSONData. The file
 * path chains three asynchronous steps: getDataBaseRequestId posts to the datasync endpoint, the
 * inherited getDataBaseRequestStatus polls until the server reports completion, and the inherited
 * downloadDatabaseFile writes the zip locally. A failure callback at any of these steps reports
 * FAILURE with progress 0 and the error message.
 */
package com.weltavia.data.anyconnect;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.AppUser;
import com.weltavia.service.AnyConnectRestClient;
import com.weltavia.service.Configuration;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Date;

import org.json.JSONObject;

public class ACDataSetDownloadWorker extends ACDownloadWorker {
    /**
     * Serves both as the unique work name and as the work tag, so the enqueue in
     * startOneTimeRequest and the cancel in cancelDataSetDownloadPendingRequests address the same
     * jobs.
     */
    private final static String TAG = ACDataSetDownloadWorker.class.getSimpleName();
    /**
     * The shared singleton manager; every status report from this worker goes through its
     * onStatusChanged.
     */
    private final AnyConnectDataManager anyConnectDataManager;

    public ACDataSetDownloadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        anyConnectDataManager = AnyConnectDataManager.getInstance(context);
    }

    /**
     * The input keys "responseType" and "groupName" must match the keys doWork reads back. The
     * enum is stored by name, because Data holds only simple values.
     */
    public static Operation startOneTimeRequest(Context context, IAnyConnectData.DataResponseType dataResponseType, String dataSetGroupName) {
        Data inputData = new Data.Builder()
                .putString("responseType", dataResponseType.name())
                .putString("groupName", dataSetGroupName)
                .build();
        OneTimeWorkRequest uploadWorkRequest =
                new OneTimeWorkRequest.Builder(ACDataSetDownloadWorker.class).addTag(TAG).setInputData(inputData)
                        .build();

        // APPEND_OR_REPLACE puts a new request for this name after any pending or running one, so
        // group downloads run one after another. If the existing chain failed or was cancelled,
        // the new request replaces it.
        return WorkManager.getInstance(context)
                .enqueueUniqueWork(TAG, ExistingWorkPolicy.APPEND_OR_REPLACE, uploadWorkRequest);
    }

    @Override
    public Result doWork() {
        // The response type is compared to FILE by name, ignoring case; any other value, JSON
        // included, takes the JSON path.
        if (getInputData().getString("responseType").equalsIgnoreCase(IAnyConnectData.DataResponseType.FILE.name())) {
            // File downloads started from the worker always use the FULL_SYNC event type.
            downloadFileData(IAnyConnectData.EventType.FULL_SYNC, getInputData().getString("groupName"));
        } else {
            downloadJSONData(getInputData().getString("groupName"));
        }
        // Success is returned whatever the downloads later do; their outcome reaches the app only
        // through onStatusChanged.
        return Result.success();
    }

    @Override
    public void downloadFileData(IAnyConnectData.EventType eventType, String dataSetGroupName) {
        getDataBaseRequestId(eventType, dataSetGroupName, new IAnyConnectData.AnyConnectCallBack<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                // optString returns an empty string when requestId is absent, and that value is
                // still passed on to status polling.
                String dbRequestId = result.optString("requestId");
                // This callback fires only after polling sees Completed or Error, or when a
                // request fails.
                getDataBaseRequestStatus(dbRequestId, new IAnyConnectData.AnyConnectCallBack<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        // The temporary zip path comes from the DATA_SET_DB request type and the
                        // event type passed in.
                        downloadDatabaseFile(dbRequestId, Configuration.getCompressedTempZipFilePath(IAnyConnectData.RequestType.DATA_SET_DB, eventType), new IAnyConnectData.IDataCallBack<String>() {
                            @Override
                            public void onSuccess(String data) {
                                // The file's absolute path goes into both filePath and result. The
                                // manager reads filePath to import the database.
                                anyConnectDataManager.onStatusChanged(IAnyConnectData.AnyConnectStatusType.SUCCESS, IAnyConnectData.EventType.FULL_SYNC, IAnyConnectData.RequestType.DATA_SET_DB, IAnyConnectData.DataResponseType.FILE, ACDownloadWorker.buildResponse(dataSetGroupName, null, 100, data, data));
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                anyConnectDataManager.onStatusChanged(IAnyConnectData.AnyConnectStatusType.FAILURE, IAnyConnectData.EventType.FULL_SYNC, IAnyConnectData.RequestType.DATA_SET_DB, IAnyConnectData.DataResponseType.FILE, ACDownloadWorker.buildResponse(dataSetGroupName, null, 0, null, throwable.getMessage()));
                            }

                            @Override
                            public void onProgress(int progress) {
                                // The progress value arrives already scaled to 2..60 by
                                // downloadDatabaseFile.
                                anyConnectDataManager.onStatusChanged(IAnyConnectData.AnyConnectStatusType.IN_PROGRESS, IAnyConnectData.EventType.FULL_SYNC, IAnyConnectData.RequestType.DATA_SET_DB, IAnyConnectData.DataResponseType.FILE, ACDownloadWorker.buildResponse(dataSetGroupName, null, progress, null, null));
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // A status-check failure, including a server "Error" status, is reported
                        // the same way as a download failure.
                        anyConnectDataManager.onStatusChanged(IAnyConnectData.AnyConnectStatusType.FAILURE, IAnyConnectData.EventType.FULL_SYNC, IAnyConnectData.RequestType.DATA_SET_DB, IAnyConnectData.DataResponseType.FILE, ACDownloadWorker.buildResponse(dataSetGroupName, null, 0, null, throwable.getMessage()));
                    }
                });
            }

            @Override
            public void onFailure(Throwable throwable) {
                // The request-id call failed, so neither polling nor the download starts.
                anyConnectDataManager.onStatusChanged(IAnyConnectData.AnyConnectStatusType.FAILURE, IAnyConnectData.EventType.FULL_SYNC, IAnyConnectData.RequestType.DATA_SET_DB, IAnyConnectData.DataResponseType.FILE, ACDownloadWorker.buildResponse(dataSetGroupName, null, 0, null, throwable.getMessage()));
            }
        });
    }

    @Override
    public void downloadJSONData(String dataSetGroupName) {
        try {
            JSONObject requestJSON = new JSONObject();
            requestJSON.put("userId", AppUser.getCurrentUser().getUserId());
            requestJSON.put("deviceId", Configuration.DeviceId);
            requestJSON.put("group", dataSetGroupName);
            requestJSON.put("pagingCount", Configuration.PageLimit);
            requestJSON.put("sessionId", AppUser.getCurrentUser().getSessionId());
            requestJSON.put("deviceDetails", IQUtils.getDeviceDetails());
            // Progress 50 is stored and shown before the request goes out, with an empty result
            // string.
            anyConnectDataManager.onStatusChanged(IAnyConnectData.AnyConnectStatusType.IN_PROGRESS, IAnyConnectData.EventType.FULL_SYNC, IAnyConnectData.RequestType.DATA_SET_DB, IAnyConnectData.DataResponseType.JSON, buildResponse(dataSetGroupName, null, 50, null, ""));
            // The request time is saved before posting, so it is recorded even if the call later
            // fails.
            IQUtils.saveSyncTimeValue("Sketch_DB_REQ_TimeStamp", new Date().getTime());
            AnyConnectRestClient.postJson(Configuration.ApiEndPoints.buildUrl("palettesymbols"), requestJSON, null,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            // The whole JSON response is serialized into result. The manager
                            // parses it back into a JSONObject for import.
                            anyConnectDataManager.onStatusChanged(IAnyConnectData.AnyConnectStatusType.SUCCESS, IAnyConnectData.EventType.FULL_SYNC, IAnyConnectData.RequestType.DATA_SET_DB, IAnyConnectData.DataResponseType.JSON, buildResponse(dataSetGroupName, null, 100, null, response.toString()));
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            // The library's default failure handling runs before the manager is
                            // told.
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            anyConnectDataManager.onStatusChanged(IAnyConnectData.AnyConnectStatusType.FAILURE, IAnyConnectData.EventType.FULL_SYNC, IAnyConnectData.RequestType.DATA_SET_DB, IAnyConnectData.DataResponseType.JSON, buildResponse(dataSetGroupName, null, 0, null, throwable.getMessage()));
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            anyConnectDataManager.onStatusChanged(IAnyConnectData.AnyConnectStatusType.FAILURE, IAnyConnectData.EventType.FULL_SYNC, IAnyConnectData.RequestType.DATA_SET_DB, IAnyConnectData.DataResponseType.JSON, buildResponse(dataSetGroupName, null, 0, null, throwable.getMessage()));
                        }
                    });
        } catch (Exception ex) {
            // Any exception while building or sending the request becomes a FAILURE report with
            // progress 0.
            anyConnectDataManager.onStatusChanged(IAnyConnectData.AnyConnectStatusType.FAILURE, IAnyConnectData.EventType.FULL_SYNC, IAnyConnectData.RequestType.DATA_SET_DB, IAnyConnectData.DataResponseType.JSON, buildResponse(dataSetGroupName, null, 0, null, ex.getMessage()));
        }
    }

    @Override
    public void getDataBaseRequestId(IAnyConnectData.EventType type, String dataSetGroupName, IAnyConnectData.AnyConnectCallBack<JSONObject> callBack) {
        try {
            // Progress 1 marks the start of the file path and is reported as FULL_SYNC with FILE,
            // whatever event type is passed.
            anyConnectDataManager.onStatusChanged(IAnyConnectData.AnyConnectStatusType.IN_PROGRESS, IAnyConnectData.EventType.FULL_SYNC, IAnyConnectData.RequestType.DATA_SET_DB, IAnyConnectData.DataResponseType.FILE, buildResponse(dataSetGroupName, null, 1, null, null));
            JSONObject requestJSON = new JSONObject();
            requestJSON.put("userId", AppUser.getCurrentUser().getUserId());
            requestJSON.put("deviceId", Configuration.DeviceId);
            requestJSON.put("group", dataSetGroupName);
            requestJSON.put("pagingCount", Configuration.PageLimit);
            requestJSON.put("sessionId", AppUser.getCurrentUser().getSessionId());
            requestJSON.put("deviceDetails", IQUtils.getDeviceDetails());
            // The datasync response is handed to the callback unchanged; the caller reads its
            // requestId.
            AnyConnectRestClient.postJson(Configuration.ApiEndPoints.buildUrl("datasync"), requestJSON, null,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            callBack.onSuccess(response);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            callBack.onFailure(throwable);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            callBack.onFailure(throwable);
                        }
                    });
        } catch (Exception ex) {
            // An exception while building the request goes to the same failure callback as an HTTP
            // error.
            callBack.onFailure(ex);
        }
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }

    /**
     * Cancels every queued or running job tagged with TAG, whichever group each was started for.
     */
    public static void cancelDataSetDownloadPendingRequests(Context context) {
        WorkManager.getInstance(context).cancelAllWorkByTag(TAG);
    }
}
