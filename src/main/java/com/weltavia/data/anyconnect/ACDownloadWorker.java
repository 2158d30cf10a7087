/*
 * Base WorkManager worker for the steps a server-side database export download needs: a response
 * builder, a status poller and a file downloader. getDataBaseRequestStatus fetches the state of a
 * request id, and while the server answers Processing it schedules itself again after a growing
 * delay. It calls back only on Completed, Error, or a transport or parse failure.
 * downloadDatabaseFile then streams the finished database into a local file and reports scaled
 * progress. mExponentialPollingCount is per-worker state shared by all polls, and subclasses
 * supply the request-id call and the two download entry points.
 */
package com.weltavia.data.anyconnect;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.weltavia.service.AnyConnectRestClient;
import com.weltavia.service.Configuration;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ACDownloadWorker extends Worker {

    /**
     * Starts at 1 and is only incremented, so the first re-poll waits 2 s. Every Processing reply
     * seen by this worker instance raises it, across all request ids.
     */
    private int mExponentialPollingCount = 1;

    public ACDownloadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Copies its arguments into a new response object; any of them may be null.
     */
    public static AnyConnectResponse buildResponse(String dataSetName, String objectId, int progress, String filePath, String result) {
        AnyConnectResponse response = new AnyConnectResponse();
        response.dataSetName = dataSetName;
        response.objectId = objectId;
        response.progress = progress;
        response.filePath = filePath;
        response.result = result;
        return response;
    }

    /**
     * Synchronized on the worker instance, so a delayed re-poll waits while another status or
     * download call holds the lock.
     */
    protected synchronized void getDataBaseRequestStatus(String dbRequestId, IAnyConnectData.AnyConnectCallBack<JSONObject> callBack) {
        try {
            // The id is URL-encoded as UTF-8 and appended as a path segment; for example, "a b"
            // becomes "a+b".
            String apiAddress = String.format("%s/%s", Configuration.ApiEndPoints.buildUrl("databaserequeststatus"), URLEncoder.encode(dbRequestId, "UTF-8"));
            AnyConnectRestClient.get(apiAddress, null, null,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                // A missing dbStatus makes getString throw, which ends in the
                                // JSONException handler as a failure.
                                String dbStatus = response.getString("dbStatus");
                                // Any status string other than the three below produces no
                                // callback and no further poll.
                                switch (dbStatus) {
                                    case "Processing":
                                        // Poll again after an increasing delay
                                        setPollingHandler(mExponentialPollingCount, new PollingHandlerCallBack() {
                                            @Override
                                            public void startPolling() {
                                                try {
                                                    getDataBaseRequestStatus(dbRequestId, callBack);
                                                } catch (Exception ex) {
                                                    callBack.onFailure(ex);
                                                }
                                            }
                                        });

                                        // The count is raised after scheduling, so the poll just
                                        // scheduled uses the old value: delays run 2, 4, 8, 16, 32
                                        // s, then 15 s each time.
                                        mExponentialPollingCount++;
                                        break;
                                    case "Completed":
                                        // The full status response is passed on; the file path
                                        // ignores it and uses dbRequestId.
                                        callBack.onSuccess(response);
                                        break;
                                    case "Error":
                                        callBack.onFailure(new Throwable("dbStatus Error"));
                                        break;
                                }
                            } catch (JSONException jsonException) {
                                callBack.onFailure(jsonException);
                            }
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
        } catch (UnsupportedEncodingException ex) {
            callBack.onFailure(ex);
        }
    }

    /**
     * Creates the target file if it is missing, so the response handler always has a file to write
     * into.
     */
    protected synchronized void downloadDatabaseFile(String dbRequestId, String tempZipFilePath, IAnyConnectData.IDataCallBack<String> callBack) {
        try {
            File downloadFile = new File(tempZipFilePath);
            if (!downloadFile.exists())
                downloadFile.createNewFile();
            // The download URL is built from the request id by Configuration.
            AnyConnectRestClient.get(Configuration.apiToDownLoadDatabase(dbRequestId), null, null,
                    new FileAsyncHttpResponseHandler(downloadFile) {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                            callBack.onFailure(throwable);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, File response) {
                            // The absolute path of the written file is what callers receive as
                            // data.
                            callBack.onSuccess(response.getAbsolutePath());
                        }

                        @Override
                        public void onProgress(long bytesWritten, long totalSize) {
                            // Download progress is scaled to the range 0..60
                            int progress = (int) ((bytesWritten * 1.0f / totalSize) * 60);
                            // With 512 of 1024 bytes written, progress is 0.5 × 60 = 30. Values 0
                            // and 1 are not reported.
                            if (progress > 1)
                                callBack.onProgress(progress);
                        }
                    });
        } catch (Exception ex) {
            callBack.onFailure(ex);
        }
    }

    /**
     * Starts the file-based download for a group.
     */
    public abstract void downloadFileData(IAnyConnectData.EventType eventType, String dataSetGroupName);

    /**
     * Starts the JSON-based download for a group.
     */
    public abstract void downloadJSONData(String dataSetGroupName);

    /**
     * Obtains the server request id for a group's database export and reports it through the
     * callback.
     */
    public abstract void getDataBaseRequestId(IAnyConnectData.EventType type, String dataSetGroupName, IAnyConnectData.AnyConnectCallBack<JSONObject> callBack) throws Exception;

    /**
     * The delay runs on the main looper; when it fires, AsyncTask.execute hands the poll to a
     * background thread.
     */
    private void setPollingHandler(int pollingCount, PollingHandlerCallBack pollingHandlerCallBack) {
        // The delay is fixed from the count at scheduling time.
        final int pollingTime = calculatePollingTime(pollingCount);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            pollingHandlerCallBack.startPolling();
                        }
                    });
                } catch (Exception ex) {
                    // If the task cannot be submitted, the exception is only printed, and the
                    // callback never hears about it.
                    ex.printStackTrace();
                }
            }
        }, pollingTime);
    }

    // Exponential delay in milliseconds; 15 seconds once it exceeds 32 seconds
    private int calculatePollingTime(int pollingCount) {
        // Math.pow(2, n) is rounded and scaled to milliseconds; n = 5 gives 32000, which is still
        // allowed, while n = 6 gives 64000 and returns 15000.
        double duration = Math.round(Math.pow(2, pollingCount)) * 1000.0;
        if (duration > 32 * 1000)
            return 15 * 1000;
        return (int) duration;
    }

    /**
     * Lets setPollingHandler re-run the status request without knowing its arguments.
     */
    public interface PollingHandlerCallBack {
        void startPolling();
    }
}
