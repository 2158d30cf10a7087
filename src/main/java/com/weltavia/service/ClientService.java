/*
 * Sends the app's sync requests to the server and turns the answers into local state. JSON goes
 * out through AnyConnectRestClient or Configuration's SyncService and AsyncService, and each
 * answer reaches a DefaultRootCallback, GenericCallBackHandler, CallBackHandler or
 * TaskExecutionCallback, or is parsed by SyncService.DefaultSyncService. getInitialData posts the
 * main data request and, in the same call, starts four more requests on their own threads; each is
 * guarded by a public static flag that its onFinish clears. Database files go in steps:
 * getDataBaseUUIDRequest asks the server to build one, getDataBaseStatusRequest checks on it, and
 * dataBaseDownloadRequest downloads, extracts and reopens it, then chains checklist and cache
 * downloads.
 */
package com.weltavia.service;

import android.content.Context;

import com.weltavia.BackgroundTask.BackgroundDeviceEventService;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.clientmodel.ClientProject;
import com.weltavia.clientmodel.Constants;
import com.weltavia.dal.BaseRepo;
import com.weltavia.dal.ProjectRepo;
import com.weltavia.dal.SyncHistoryRepo;
import com.weltavia.iqmobile.DefaultRootCallback;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.iqmobile.core.CallBackHandler;
import com.weltavia.iqmobile.core.GenericCallBackHandler;
import com.weltavia.iqmobile.core.NetworkUtils;
import com.weltavia.iqmobile.core.PullServiceDependantData;
import com.weltavia.iqmobile.core.PullServiceDownloadStreams;
import com.weltavia.iqmobile.core.TaskExecutionCallback;
import com.weltavia.servermodel.AppUser;
import com.weltavia.servermodel.SyncHistory;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.StatusLine;
import cz.msebera.android.httpclient.client.HttpResponseException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;

import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The interface's fields are implicitly public static final, so TAG and currentTime are shared by
 * every implementation, including the nested AnyConnectService and AppzoneConnectService.
 */
public interface ClientService {
    String TAG = "ClientService";
    /**
     * Created once, when the interface is initialized, so every currentTime.getTime() below
     * returns that same instant. The initial-data, grid-view and project-events requests all
     * record it as their last sync time, however much later they run.
     */
    Date currentTime = new Date();

    /**
     * Builds a throwaway AnyConnectService with a callback that only logs, so the caller learns
     * nothing of success or failure except through the logs. The result is whatever
     * AnyConnectService.getInitialData returns, and every return path there returns null.
     */
    default JSONObject getInitialData(android.app.Activity activity) throws Exception {
        // The DefaultRootCallback is created from the activity, and its overrides only log, so
        // nothing on screen reacts to the outcome.
        return new AnyConnectService().getInitialData(new DefaultRootCallback(activity) {
            public void onInitialized(String state) { Log.d(TAG, "getInitialData: " + state); }
            public void onFailed(Throwable throwable) { Log.e(TAG, "getInitialData", throwable); }
        }, activity);
    }

    /* Get and db operations from Remote */
    class AnyConnectService implements ClientService {
        /**
         * These flags are static, so they are shared across every AnyConnectService instance. Each
         * one is set true just before its request is sent and cleared when that request finishes
         * or fails, so a second call in the meantime skips the request instead of sending a
         * duplicate.
         */
        public static boolean isSyncingData;
        public static boolean isSyncingSketch;
        public static boolean isSyncingGridViews;
        public static boolean isSyncingUsersAndCompanies;
        public static boolean isSyncingProjectEventsAndMembers;

        /**
         * Holds the local millisecond time taken when a full-database request is built in
         * getDataBaseUUIDRequest; the same value goes to the server, converted by
         * IQUtils.getCurrentUTCTime, as requestedAt.
         */
        public static long mMainDBUUIDReqUTCTime;


        /**
         * Downloads the whole zone database as a gzip stream with isPartialData false, extracts it
         * to filePath and then reports success. Without a current user it calls onFailed(null);
         * without a network it calls ErrorType(2). In both cases nothing is sent.
         */
        public void getZoneCompressedDataBase(final DefaultRootCallback act, final Context context, final String filePath) throws Exception {
            Log.d("IQM-PER", new Date() + " getZoneDataBase called ");
            if (AppUser.getCurrentUser() == null) {
                act.onFailed(null);
                return;
            }
            if (NetworkUtils.isConnected() == false) {
                act.ErrorType(2);
                return;
            }

            // The body carries the user and session ids, the device id, the page limit and the
            // device details, the same keys the other data requests send.
            final JSONObject jsonParams = new JSONObject();
            jsonParams.put("userId", AppUser.getCurrentUser().getUserId());
            jsonParams.put("deviceId", Configuration.DeviceId);
            jsonParams.put("isPartialData", false);
            jsonParams.put("pagingCount", Configuration.PageLimit);
            jsonParams.put("sessionId", AppUser.getCurrentUser().getSessionId());
            jsonParams.put("deviceDetails", IQUtils.getDeviceDetails());
            Log.d("IQM-PER", new Date() + " sync db file");
            try {
                // The FileAsyncHttpResponseHandler writes into this file, so it is created up
                // front when missing.
                final File dbFile = new File(Configuration.getCurrentZoneCompressedDbFile());
                if (dbFile.exists() == false) {
                    dbFile.createNewFile();
                }
                final String url = Configuration.ApiEndPoints.buildUrl("CompressedDb");
                // Created before the request so that onSuccess can call updateOnInitialDbSync once
                // the file has been extracted.
                final SyncService.DefaultSyncService defaultSyncService = new SyncService.DefaultSyncService() ;
                Log.d("download db file++++", "userID :" + AppUser.getCurrentUser().getUserId());
                // A null timeout argument is passed, as the inline note says, for a download that
                // can be large.
                AnyConnectRestClient.postJson(url, jsonParams, null /* without timeout */, new FileAsyncHttpResponseHandler(dbFile) {

                    // Network errors and, through sendResponseMessage, any status of 300 or more
                    // arrive here and go straight to the caller.
                    @Override
                    public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
                        act.onFailed(throwable);
                    }

                    // Extracts the gzip into filePath, deletes the downloaded file and calls
                    // onInitialized before updateOnInitialDbSync. An exception from any of these
                    // steps is logged and passed to onFailed.
                    @Override
                    public void onSuccess(int i, Header[] headers, File file) {
                        try {
                            IQUtils.extractGZipFile(new FileInputStream(file.getAbsolutePath()), filePath);
                            file.delete();
                            act.onInitialized("");
                            Log.d("IQM-PER",new Date() + " db download completed ");
                            defaultSyncService.updateOnInitialDbSync(act);
                        } catch (Exception e) {
                            Log.e(TAG, "Exception", e);
                            act.onFailed(e);
                        }
                    }

                    // Replaces the library's dispatch so the body is streamed to disk by the
                    // getResponseData below. A thread interrupted before or during the read sends
                    // neither a success nor a failure message.
                    @Override
                    public void sendResponseMessage(HttpResponse response) throws IOException {
                        if (!Thread.currentThread().isInterrupted()) {
                            StatusLine status = response.getStatusLine();
                            byte[] responseBody = null;
                            responseBody = getResponseData(response.getEntity(), response);
                            if (!Thread.currentThread().isInterrupted()) {
                                // Status 300 or higher becomes an HttpResponseException and is
                                // routed to onFailure; anything lower is a success.
                                if (status.getStatusCode() >= 300) {
                                    Throwable e = new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
                                    sendFailureMessage(status.getStatusCode(), response.getAllHeaders(), responseBody, e);
                                } else {
                                    sendSuccessMessage(status.getStatusCode(), response.getAllHeaders(), responseBody);
                                }
                            }
                        }
                    }

                    // Writes the body to the target file and reports progress between 50 and 100 percent
                    protected byte[] getResponseData(HttpEntity httpEntity, HttpResponse response) throws IOException {
                        byte[] responseBody = null;
                        if (httpEntity != null) {
                            InputStream instream = httpEntity.getContent();
                            long headerLength = 0;
                            long currentCount = 0;
                            // The Content-Length header gives the total used for the percentage.
                            // Without it, headerLength stays 0 and the else branch reports 99 on
                            // every chunk.
                            Header countHeader = response.getFirstHeader("Content-Length");
                            if (countHeader != null)
                                headerLength = Long.parseLong(countHeader.getValue());
                            long contentLength = httpEntity.getContentLength();
                            // Opened with the handler's own append flag, on the same target file
                            // the handler later passes to onSuccess.
                            FileOutputStream buffer = new FileOutputStream(this.getTargetFile(), this.append);
                            if (instream != null) {
                                try {
                                    byte[] tmp = new byte[4096];
                                    int count;
                                    // Reads 4096-byte chunks until end of stream, or until the
                                    // thread is interrupted, which stops the copy early.
                                    while ((count = instream.read(tmp)) != -1 && !Thread.currentThread().isInterrupted()) {
                                        currentCount += count;
                                        buffer.write(tmp, 0, count);
                                        if (countHeader != null) {
                                            // Maps the download to 50–100 percent, the second half
                                            // of the progress bar. For example, 500,000 of
                                            // 1,000,000 bytes gives 0.5 × 50 = 25, reported as 75.
                                            // context must be an IQMobile, or this cast throws
                                            // ClassCastException.
                                            int downloadProgress = (int) ((currentCount / (float) headerLength) * 50f);
                                            downloadProgress = 50 + downloadProgress;
                                            IQUtils.updateProgressPercentage(downloadProgress, (IQMobile) context);
                                        } else {
                                            IQUtils.updateProgressPercentage(99, (IQMobile) context);
                                        }
                                        // The byte count is cast to int here, so a count above
                                        // 2,147,483,647 bytes wraps to a negative value in the
                                        // progress message.
                                        sendProgressMessage((int) currentCount, contentLength);
                                    }
                                } finally {
                                    AsyncHttpClient.silentCloseInputStream(instream);
                                    buffer.flush();
                                    AsyncHttpClient.silentCloseOutputStream(buffer);
                                }
                            }
                        }
                        // Always null, because the bytes live only in the target file. The success
                        // and failure messages above therefore carry a null body.
                        return responseBody;
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
        }

        /**
         * Returns null on every path. If a sync is already running, or there is no current user,
         * it returns at once and calls no callback at all. Otherwise it posts the main data
         * request and then starts the sketch, grid-view, users-and-companies and project-events
         * syncs, each only if its own flag is clear.
         */
        public  JSONObject getInitialData(final DefaultRootCallback act, final Context context) throws Exception {
            Log.d("IQM-PER", currentTime.getTime() + " getInitialData called ");
            if (!isSyncingData) {
                if (AppUser.getCurrentUser() != null) {
                    // Refreshes the cached device id before the request body is built from it.
                    Configuration.DeviceId = Configuration.getCurrentDeviceId();

                    //Set thread priority high
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                    JSONObject jsonParams = new JSONObject();
                    jsonParams.put("userId", AppUser.getCurrentUser().getUserId());
                    jsonParams.put("deviceId", Configuration.DeviceId);
                    // A device whose database is not empty asks for partial data, starting from
                    // the lastSyncedOn time stored for APPZONE_DATA.
                    jsonParams.put("isPartialData", !Configuration.IsDatabaseEmpty);
                    jsonParams.put("pagingCount", Configuration.PageLimit);
                    jsonParams.put("sessionId", AppUser.getCurrentUser().getSessionId());
                    jsonParams.put("deviceDetails", IQUtils.getDeviceDetails());
                    // SyncHistoryRepo keeps one last-sync time per request id. This request and
                    // getScheduledItemsToComplete read the APPZONE_DATA time, and onSuccess below
                    // writes it.
                    jsonParams.put("lastSyncedOn", SyncHistoryRepo.getLastDeviceSyncTime(Constants.DeviceSyncRequest.APPZONE_DATA.getRequestId()));


                    Log.d("IQM-PER", new Date() + " Before fetching data ");
                    try {

                        // Set before posting, so a second call arriving while this request is in
                        // flight stops at the check above.
                        isSyncingData = true;


                        AnyConnectRestClient.postJson(Configuration.ApiEndPoints.buildUrl("AnyConnect"), jsonParams, null /* without timeout */, new JsonHttpResponseHandler() {

                            @Override
                            public void onFinish() {
                                super.onFinish();
                                Log.d("IQM-PER",new Date()+" After fetching data ");
                            }

                            // The last-sync time is stored and onInitialized is called before
                            // parsing. Both have already happened if initializeDataFromJson then
                            // throws, in which case onFailed follows. The finally block clears the
                            // flag whatever the outcome.
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                try {
                                    Log.d("IQM-PER",new Date()+" Before parsing data ");
                                    // Stores the interface-wide currentTime, which is fixed when
                                    // the interface loads, rather than the moment this response
                                    // arrived.
                                    SyncHistoryRepo.setLastDeviceSyncTime(Constants.DeviceSyncRequest.APPZONE_DATA.getRequestId(), currentTime.getTime());

                                    act.onInitialized("");

                                    SyncService.DefaultSyncService defaultSyncService = new SyncService.DefaultSyncService();
                                    defaultSyncService.initializeDataFromJson(response, act, context);
                                    Log.d("IQM-PER",new Date()+" After parsing data ");
                                } catch (Exception e) {
                                    Log.e("Data sync XXX ", "Failed to sync initial data", e);
                                    act.onFailed(e);
                                } finally {
                                    isSyncingData = false;
                                }
                            }

                            // The three onFailure overloads cover an error body that parses as a
                            // JSON object, as a JSON array, or not as JSON at all. Each one clears
                            // the flag and passes the throwable to act.
                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                isSyncingData = false;
                                Log.d("IQM-PER***FAILED", new Date() + " failed fetching data ");
                                act.onFailed(throwable);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                isSyncingData = false;
                                Log.d("IQM-PER***FAILED", new Date() + " failed fetching data ");
                                act.onFailed(throwable);
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                super.onFailure(statusCode, headers, responseString, throwable);
                                isSyncingData = false;
                                Log.d("IQM-PER***FAILED", new Date() + " failed fetching data ");
                                act.onFailed(throwable);
                            }
                        });

                        // These four syncs start right after the main request is posted, not after
                        // its response, so they run alongside it. Each one is skipped while its
                        // own flag shows an earlier run in progress.
                        if(!isSyncingSketch) {
                            isSyncingSketch = true;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        getSketchData();
                                    } catch (Exception e) {
                                        // Only a failure while building or sending the sketch
                                        // request lands here. Otherwise getSketchData's onFinish
                                        // clears the flag.
                                        isSyncingSketch = false;
                                        Log.e("Sketch sync XXX ", "Failed to sync sketch data", e);
                                    }
                                }
                            }).start();
                        }
                        if(!isSyncingGridViews) {
                            isSyncingGridViews = true;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        getGridViewData();
                                        // Cleared once getGridViewData returns, and again in that
                                        // request's onFinish.
                                        isSyncingGridViews = false;
                                    } catch (Exception e) {
                                        Log.e("gridView sync XXX ", "Failed to sync gridView data", e);
                                    }
                                }
                            }).start();

                        }
                        if(!isSyncingUsersAndCompanies) {
                            isSyncingUsersAndCompanies = true;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        getUsersAndCompaniesData();
                                        // Cleared once getUsersAndCompaniesData returns, and again
                                        // in its onFinish.
                                        isSyncingUsersAndCompanies = false;
                                    } catch (Exception e) {
                                        Log.e("UsersAndCompanies :", "Failed to sync UsersAndCompanies data", e);
                                    }
                                }
                            }).start();
                        }
                        if(!isSyncingProjectEventsAndMembers) {
                            isSyncingProjectEventsAndMembers = true;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        getProjectEventsAndMembers();
                                        // Cleared once getProjectEventsAndMembers returns, and
                                        // again in its onFinish.
                                        isSyncingProjectEventsAndMembers = false;
                                    } catch (Exception e) {
                                        Log.e("ProjectEventsAndMembers :", "Failed to sync ProjectEventsAndMembers data", e);
                                    }
                                }
                            }).start();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        isSyncingData = false;
                        return null;
                    }
                }
            }
            return null;
        }

        /**
         * Requests sketch data changed since the last SKETCH_DATA sync. The request time is saved
         * before sending, and only a successful parse makes that saved time the new last-sync
         * time.
         */
        public void getSketchData() throws Exception {

            // Save local equest time in configuration value for further use in db sync
            IQUtils.saveSyncTimeValue("Sketch_DB_REQ_TimeStamp", new Date().getTime());
            // The request uses AppUser.getCurrentUser() directly with no null check; the caller,
            // getInitialData, has already checked it.
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("userId", AppUser.getCurrentUser().getUserId());
            jsonParams.put("deviceId", Configuration.DeviceId);
            jsonParams.put("isPartialData", !Configuration.IsDatabaseEmpty);
            jsonParams.put("pagingCount", Configuration.PageLimit);
            jsonParams.put("sessionId", AppUser.getCurrentUser().getSessionId());
            jsonParams.put("deviceDetails", IQUtils.getDeviceDetails());
            jsonParams.put("lastSyncedOn", SyncHistoryRepo.getLastDeviceSyncTime(Constants.DeviceSyncRequest.SKETCH_DATA.getRequestId()));
            // Writes a line from the Making_req_getsketch_data resource string to the install log
            // before the request goes out.
            Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.Making_req_getsketch_data));
            AnyConnectRestClient.postJson(Configuration.ApiEndPoints.buildUrl("Sketch"), jsonParams, null /* without timeout */, new JsonHttpResponseHandler() {

                // onFinish runs after success or failure, so the sketch flag is cleared either
                // way.
                @Override
                public void onFinish() {
                    super.onFinish();
                    isSyncingSketch = false;
                }

                @Override
                public void onSuccess(int i, Header[] headers, JSONObject response) {
                    try {
                        SyncService.DefaultSyncService defaultSyncService = new SyncService.DefaultSyncService();
                        defaultSyncService.initializeSketchDataFromJson(response);
                        // Reads back the time saved before the request, so the next sync asks for
                        // changes from the moment this request was sent.
                        SyncHistoryRepo.setLastDeviceSyncTime(Constants.DeviceSyncRequest.SKETCH_DATA.getRequestId(), IQUtils.getSyncTimeValue("Sketch_DB_REQ_TimeStamp").longValue());
                    } catch (Exception e) {
                        Log.e(TAG, "Exception", e);
                    }
                }

                // Only a JSON-object error body writes the failure line to the install log; the
                // other failure overloads fall to the library defaults.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.Making_req_getsketch_data_failed));
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }
            });

        }

        /**
         * Same request shape as getSketchData, for grid-view data, keyed by GRIDVIEW_DATA in the
         * sync history.
         */
        private void getGridViewData() throws Exception {

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("userId", AppUser.getCurrentUser().getUserId());
            jsonParams.put("deviceId", Configuration.DeviceId);
            jsonParams.put("isPartialData", !Configuration.IsDatabaseEmpty);
            jsonParams.put("pagingCount", Configuration.PageLimit);
            jsonParams.put("sessionId", AppUser.getCurrentUser().getSessionId());
            jsonParams.put("deviceDetails", IQUtils.getDeviceDetails());
            jsonParams.put("lastSyncedOn", SyncHistoryRepo.getLastDeviceSyncTime(Constants.DeviceSyncRequest.GRIDVIEW_DATA.getRequestId()));

            AnyConnectRestClient.postJson(Configuration.ApiEndPoints.buildUrl("GridView"), jsonParams, null /* without timeout */, new JsonHttpResponseHandler() {

                // Clears the grid-view flag after success or failure.
                @Override
                public void onFinish() {
                    super.onFinish();
                    isSyncingGridViews = false;
                }

                @Override
                public void onSuccess(int i, Header[] headers, JSONObject response) {
                    try {

                        // The sync time is stored before parsing, so it stays stored even if
                        // initializeGridViewDataFromJson throws and the exception is only logged.
                        SyncHistoryRepo.setLastDeviceSyncTime(Constants.DeviceSyncRequest.GRIDVIEW_DATA.getRequestId(), currentTime.getTime());
                        SyncService.DefaultSyncService defaultSyncService = new SyncService.DefaultSyncService();
                        defaultSyncService.initializeGridViewDataFromJson(response);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception", e);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }
            });

        }

        /**
         * Requests users and companies changed since the last USERCOMPANYDATA sync.
         */
        private void getUsersAndCompaniesData() throws Exception {

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("userId", AppUser.getCurrentUser().getUserId());
            jsonParams.put("deviceId", Configuration.DeviceId);
            jsonParams.put("isPartialData", !Configuration.IsDatabaseEmpty);
            jsonParams.put("pagingCount", Configuration.PageLimit);
            jsonParams.put("sessionId", AppUser.getCurrentUser().getSessionId());
            jsonParams.put("deviceDetails", IQUtils.getDeviceDetails());
            jsonParams.put("lastSyncedOn", SyncHistoryRepo.getLastDeviceSyncTime(Constants.DeviceSyncRequest.USERCOMPANYDATA.getRequestId()));
            // This local Date shadows the interface constant. The stored sync time is therefore
            // the moment this request was built, not the time the interface loaded.
            final Date currentTime = new Date();
            AnyConnectRestClient.postJson(Configuration.ApiEndPoints.buildUrl("UsersAndCompanies"), jsonParams, null /* without timeout */, new JsonHttpResponseHandler() {

                // Clears the users-and-companies flag after success or failure.
                @Override
                public void onFinish() {
                    super.onFinish();
                    isSyncingUsersAndCompanies = false;
                }

                @Override
                public void onSuccess(int i, Header[] headers, JSONObject response) {
                    try {

                        // Stored before parsing, so a parse failure still advances the last-sync
                        // time.
                        SyncHistoryRepo.setLastDeviceSyncTime(Constants.DeviceSyncRequest.USERCOMPANYDATA.getRequestId(), currentTime.getTime());
                        SyncService.DefaultSyncService defaultSyncService = new SyncService.DefaultSyncService();
                        defaultSyncService.initializeUserAndCompaniesDataFromJson(response);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception", e);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }
            });

        }

        /**
         * Requests project events and members changed since the last PROJECTTEAM_DATA sync. It
         * follows the same pattern as the grid-view request.
         */
        private void getProjectEventsAndMembers() throws Exception {

            JSONObject jsonParams = new JSONObject();
            jsonParams.put("userId", AppUser.getCurrentUser().getUserId());
            jsonParams.put("deviceId", Configuration.DeviceId);
            jsonParams.put("isPartialData", !Configuration.IsDatabaseEmpty);
            jsonParams.put("pagingCount", Configuration.PageLimit);
            jsonParams.put("sessionId", AppUser.getCurrentUser().getSessionId());
            jsonParams.put("deviceDetails", IQUtils.getDeviceDetails());
            jsonParams.put("lastSyncedOn", SyncHistoryRepo.getLastDeviceSyncTime(Constants.DeviceSyncRequest.PROJECTTEAM_DATA.getRequestId()));

            AnyConnectRestClient.postJson(Configuration.ApiEndPoints.buildUrl("ProjectEventsAndMembers"), jsonParams, null /* without timeout */, new JsonHttpResponseHandler() {

                // Clears the project-events flag after success or failure.
                @Override
                public void onFinish() {
                    super.onFinish();
                    isSyncingProjectEventsAndMembers = false;
                }

                @Override
                public void onSuccess(int i, Header[] headers, JSONObject response) {
                    try {

                        // Uses the interface-wide currentTime, unlike getUsersAndCompaniesData,
                        // which takes a fresh time.
                        SyncHistoryRepo.setLastDeviceSyncTime(Constants.DeviceSyncRequest.PROJECTTEAM_DATA.getRequestId(), currentTime.getTime());
                        SyncService.DefaultSyncService defaultSyncService = new SyncService.DefaultSyncService();
                        defaultSyncService.initializeProjectEventsAndMembersDataFromJson(response);

                    } catch (Exception e) {
                        Log.e(TAG, "Exception", e);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                    super.onFailure(statusCode, headers, throwable, errorResponse);
                }
            });

        }

        /**
         * Asks the server to prepare a database and passes its JSON answer to the handler. The
         * endpoint is requestName itself, and the body depends on it: a delta request, a
         * smart-items database, or, for any other name, the main database. With no current user it
         * calls onFailed(null) and sends nothing.
         */
        public void getDataBaseUUIDRequest(final GenericCallBackHandler handler, String requestName) throws Exception {
            Log.d("IQM-PER", new Date() + " getZoneDataBase called ");
            if (AppUser.getCurrentUser() == null) {
                handler.onFailed(null);
                return;
            }

            // Save local equest time in configuration value for further use in db sync
            IQUtils.saveSyncTimeValue("Delta_DB_REQ_TimeStamp", new Date().getTime());
            // The request time saved just above is used for every requestName, not only the delta
            // request.
            Log.d("IQM-PER", String.valueOf(new Date().getTime()) + " getZoneDataBase called ");

            final JSONObject jsonParams = new JSONObject();
            jsonParams.put("userId", AppUser.getCurrentUser().getUserId());
            jsonParams.put("deviceId", Configuration.DeviceId);


            //If request is delta DB, isPartialData is given as true.
            if (requestName.compareToIgnoreCase("deltadatabaserequest") == 0) {
                // A delta request always asks for partial data since the APPZONE_DATA last-sync
                // time.
                jsonParams.put("isPartialData", true);
                jsonParams.put("lastSyncedOn", SyncHistoryRepo.getLastDeviceSyncTime(Constants.DeviceSyncRequest.APPZONE_DATA.getRequestId()));
                Log.d("Make sure Current time and last sync time are correct in the second:", currentTime.getTime()  + " getZoneDataBase called ");
            } else if (requestName.compareToIgnoreCase("smartitems") == 0) {
                jsonParams.put("isPartialData", false);
                // The saved SMARTITEMDB history entry, if there is one, supplies the previous
                // initialization request id and its time. A stored sync date of 0 or less sends an
                // empty requestedAt.
                SyncHistory synchStatus = new SyncHistoryRepo().getSynchStatusOfSmartItemDB(Constants.DeviceSyncRequest.SMARTITEMDB.getRequestId());
                if (synchStatus != null) {
                    jsonParams.put("initializationRequestId", synchStatus.getMessage());
                    long syncTime = synchStatus.getSyncDate();
                    jsonParams.put("requestedAt", syncTime > 0 ? IQUtils.getCurrentUTCTime(syncTime) : "");
                }
            } else {
                // Any other request name is treated as the main database. Partial data is asked
                // for only when the local database is not empty, and smart items are excluded from
                // it.
                jsonParams.put("isPartialData", !Configuration.IsDatabaseEmpty);
                // The same millisecond value is kept in the static field and, converted to UTC
                // text, sent as requestedAt.
                mMainDBUUIDReqUTCTime = new Date().getTime();
                jsonParams.put("requestedAt", IQUtils.getCurrentUTCTime(mMainDBUUIDReqUTCTime));
                jsonParams.put("excludeSmartItems", true);
            }
            jsonParams.put("pagingCount", Configuration.PageLimit);
            jsonParams.put("sessionId", AppUser.getCurrentUser().getSessionId());
            jsonParams.put("deviceDetails", IQUtils.getDeviceDetails());
            Log.d("IQM-PER", new Date() + " sync db file");
            try {

                AnyConnectRestClient.postJson(Configuration.ApiEndPoints.buildUrl(requestName), jsonParams, null /* without timeout */, new JsonHttpResponseHandler() {

                    // The server's JSON object goes to the handler unchanged; a success body that
                    // is not a JSON object falls to the library defaults.
                    @Override
                    public void onSuccess(int i, Header[] headers, JSONObject response) {
                        handler.onSuccess(response);

                    }

                    // Every failure variant, whatever the error body's format, ends in
                    // handler.onFailed with the throwable.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        handler.onFailed(throwable);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        handler.onFailed(throwable);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                        super.onFailure(statusCode, headers, response, throwable);
                        handler.onFailed(throwable);
                    }
                });

            } catch (Exception e) {
                handler.onFailed(e);
                Log.e(TAG, "Exception", e);
            }
        }

        // Checks the status of a requested database on the server
        public void getDataBaseStatusRequest(final GenericCallBackHandler handler, String requestId) throws Exception {
            Log.d("IQM-PER", new Date() + " getZoneDataBase called ");
            // With no current user, handler.onFailed(null) is called and no request is sent.
            if (AppUser.getCurrentUser() == null) {
                handler.onFailed(null);
                return;
            }
            Log.d("IQM-PER", new Date() + " sync db file");
            try {

                // Plain GET to the status URL that Configuration builds from requestId; there are
                // no parameters and no extra options.
                AnyConnectRestClient.get(Configuration.apiToCheckDatabaseStatus(requestId), null, null, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int i, Header[] headers, JSONObject response) {
                        handler.onSuccess(response);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        handler.onFailed(throwable);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        handler.onFailed(throwable);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                        super.onFailure(statusCode, headers, response, throwable);
                        handler.onFailed(throwable);
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
        }


        // download db file----------------------------------------------------------
        public void dataBaseDownloadRequest(final DefaultRootCallback act, final Context context, final String filePath, final boolean isReqTypeRefreshDB) throws Exception {
            // Downloads a prepared database into the zone's compressed-db file, extracts it to
            // filePath and reopens the zone database from the extracted file. It then downloads
            // checklist data and, only after that succeeds, caches the app definitions and reports
            // act.onInitialized. The user and network checks behave as in
            // getZoneCompressedDataBase.
            Log.d("IQM-PER", new Date() + " getZoneDataBase called ");
            if (AppUser.getCurrentUser() == null) {
                act.onFailed(null);
                return;
            }
            if (NetworkUtils.isConnected() == false) {
                act.ErrorType(2);
                return;
            }
            Log.d("IQM-PER", new Date() + " sync db file");
            try {
                final File dbFile = new File(Configuration.getCurrentZoneCompressedDbFile());
                if (dbFile.exists() == false) {
                    dbFile.createNewFile();
                }
                // isReqTypeRefreshDB chooses the download URL and also turns on the 0–100 percent
                // updates in onProgress.
                final String url = Configuration.apiToDownLoadDatabaseStatus(isReqTypeRefreshDB);
                final SyncService.DefaultSyncService defaultSyncService = new SyncService.DefaultSyncService() ;
                Log.d("download db file++++", "userID :" + AppUser.getCurrentUser().getUserId());
                AnyConnectRestClient.get(url, null, null, new FileAsyncHttpResponseHandler(dbFile) {

                    // Network errors and statuses of 300 or more, passed on from
                    // sendResponseMessage, go straight to act.onFailed.
                    @Override
                    public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
                        act.onFailed(throwable);
                    }

                    // Fed by sendProgressMessage in getResponseData below. During a refresh, both
                    // this and the 50–90 updates in getResponseData set the same progress bar. For
                    // example, 250 of 1000 bytes gives 25. A negative total, such as -1 for an
                    // unknown size, gives a negative percentage, which is clamped to 0.
                    @Override
                    public void onProgress(long byteWritten, long totalSize) {
                        if (isReqTypeRefreshDB) {
                            double percentage = (byteWritten * 1.0 / totalSize) * 100;
                            int progress = (int) percentage;
                            if (progress <= 0) {
                                progress = 0;
                            }
                            IQUtils.updateProgressPercentage(progress, IQMobile.appMobile);
                        }
                    }

                    // The steps here must follow in order. The archive is extracted to filePath,
                    // the repository is reopened on the zone database file, and the compressed
                    // file is deleted, which frees its path for downloadListManagerData. Only then
                    // are the checklists downloaded.
                    @Override
                    public void onSuccess(int i, Header[] headers, final File file) {
                        try {
                            IQUtils.extractGZipFile(new FileInputStream(file.getAbsolutePath()), filePath);
                            BaseRepo.initiate(IQMobile.appMobile, Configuration.getCurrentZoneDatabaseFile());
                            file.delete();
                            // Runs only while delta-database support is still UNKNOWN. It clears
                            // the refresh-executing setting if a backup folder exists, then starts
                            // the probe in validateDeltaDBDownloadAPI.
                            if (Configuration.getDeltaDBSupportedStatus() == Constants.DeltaDBSupportedStatus.UNKNOWN.ordinal()) {
                                if (IQUtils.isDirExists(Configuration.getCurrentAppBackUpFolder())) {
                                    Configuration.setDatabaseRefreshExecuting(false);
                                }
                                new AnyConnectService().validateDeltaDBDownloadAPI();
                            }
                            // Everything after the download waits for the checklist data. Its
                            // onFailed below is empty, so if the checklist download fails, act
                            // receives neither onInitialized nor onFailed.
                            defaultSyncService.downloadCheckListData(new GenericCallBackHandler() {
                                @Override
                                public void onSuccess(JSONObject jsonObject) {
                                    try {

                                        Log.d("IQM-PER", new Date() + " db download completed ");
                                        SmartAppStorageService.updateInitializedOn();
                                        defaultSyncService.downloadAndSaveJWTApiSecretKey();
                                        defaultSyncService.cacheAppDefinitions();
                                        // Template JSON is cached only when the server version,
                                        // read as a double, is 18.6 or higher.
                                        if (IQUtils.GetServerVersionAsDouble() >= 18.6) {
                                            defaultSyncService.cacheTemplateJson();
                                        }
                                        if (IQUtils.is20AndAboveZone()) {
                                            // Downloads into the same compressed-db path, which
                                            // the delete above has already freed.
                                            AnyConnectService.this.downloadListManagerData();
                                            // dwonload list manager data source
                                        }

                                        if (Configuration.isProjectCentralZone()) {
                                            // updating other data for project central to session config just like table view
                                            ProjectRepo projectRepo = new ProjectRepo();
                                            // The first project returned by getProjectList(0, 1,
                                            // "") is serialized to JSON and written to the session
                                            // config. If the list is empty, the config is left
                                            // unchanged.
                                            Iterator<ClientProject> projectIterator = projectRepo.getProjectList(0, 1, "").iterator();
                                            if (projectIterator.hasNext()) {
                                                JSONObject jsonProject = projectIterator.next().toJson();
                                                Configuration.updateSessionConfig(jsonProject.toString());
                                            }
                                        }
                                        // Progress stops at 99 before onInitialized is reported.
                                        IQUtils.updateProgressPercentage(99, IQMobile.appMobile);
                                        act.onInitialized("");
                                        defaultSyncService.updateOnInitialDbSync(act);
                                        // Dependent data is pulled only when delta databases are
                                        // known to be supported. The callback's methods are empty;
                                        // it is created only so its context can be passed to
                                        // startActionFileDependantData.
                                        if(Configuration.getDeltaDBSupportedStatus()==Constants.DeltaDBSupportedStatus.SUPPORTED.ordinal()) {
                                            PullServiceDependantData.startActionFileDependantData(new DefaultRootCallback(IQMobile.appMobile) {
                                                @Override
                                                public void onInitialized(String message) {

                                                }

                                                @Override
                                                public void onFailed(Throwable t) {

                                                }
                                            }.context,"InitialDependentDB");
                                        }

                                    } catch (Exception e) {
                                        // A failure in any follow-up step goes to act.onFailed,
                                        // even though the database itself is already extracted and
                                        // open.
                                        act.onFailed(e);
                                    }
                                }

                                @Override
                                public void onFailed(Throwable t) {

                                }
                            });
                        } catch (Exception e) {
                            Log.e(TAG, "Exception", e);
                            act.onFailed(e);
                        }
                    }

                    // Same dispatch as in getZoneCompressedDataBase: the body is streamed to disk
                    // by the getResponseData below, and a status of 300 or more becomes an
                    // HttpResponseException.
                    @Override
                    public void sendResponseMessage(HttpResponse response) throws IOException {
                        if (!Thread.currentThread().isInterrupted()) {
                            StatusLine status = response.getStatusLine();
                            byte[] responseBody = null;
                            responseBody = getResponseData(response.getEntity(), response);
                            if (!Thread.currentThread().isInterrupted()) {
                                if (status.getStatusCode() >= 300) {
                                    Throwable e = new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
                                    sendFailureMessage(status.getStatusCode(), response.getAllHeaders(), responseBody, e);
                                } else {
                                    sendSuccessMessage(status.getStatusCode(), response.getAllHeaders(), responseBody);
                                }
                            }
                        }
                    }


                    // Writes the body to the target file and reports progress between 50 and 90 percent
                    protected byte[] getResponseData(HttpEntity httpEntity, HttpResponse response) throws IOException {
                        byte[] responseBody = null;
                        if (httpEntity != null) {
                            InputStream instream = httpEntity.getContent();
                            long headerLength = 0;
                            long currentCount = 0;
                            // Without a Content-Length header, each chunk reports 99 instead of a
                            // computed percentage.
                            Header countHeader = response.getFirstHeader("Content-Length");
                            if (countHeader != null)
                                headerLength = Long.parseLong(countHeader.getValue());
                            long contentLength = httpEntity.getContentLength();
                            FileOutputStream buffer = new FileOutputStream(this.getTargetFile(), this.append);
                            if (instream != null) {
                                try {
                                    byte[] tmp = new byte[4096];
                                    int count;
                                    while ((count = instream.read(tmp)) != -1 && !Thread.currentThread().isInterrupted()) {
                                        currentCount += count;
                                        buffer.write(tmp, 0, count);
                                        if (countHeader != null) {
                                            // Takes 40 percent of the bar instead of 50. For
                                            // example, 500,000 of 1,000,000 bytes gives 0.5 × 40 =
                                            // 20, reported as 70, and a complete download reports
                                            // 90. context must be an IQMobile for this cast.
                                            int downloadProgress = (int) ((currentCount / (float) headerLength) * 40f);
                                            downloadProgress = 50 + downloadProgress;
                                            IQUtils.updateProgressPercentage(downloadProgress, (IQMobile) context);
                                        } else {
                                            IQUtils.updateProgressPercentage(99, (IQMobile) context);
                                        }
                                        // This call also drives onProgress above. The byte count
                                        // is cast to int, as in the other download.
                                        sendProgressMessage((int) currentCount, contentLength);
                                    }
                                } finally {
                                    AsyncHttpClient.silentCloseInputStream(instream);
                                    buffer.flush();
                                    AsyncHttpClient.silentCloseOutputStream(buffer);
                                }
                            }
                        }
                        // Always null; the downloaded bytes are read from the target file in
                        // onSuccess.
                        return responseBody;
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
        }

        //CompletableBoadDownload...start----------------------------------------------------------
        public void getScheduledItemsToComplete(String apiName, String filePath, final CallBackHandler<File> callBackHandler) throws Exception {
            // Posts the user and session ids and the APPZONE_DATA last-sync time to apiName and
            // streams the response into filePath. Unlike the other data requests, this one passes
            // 5 as its timeout argument.
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("userId", AppUser.getCurrentUser().getUserId());
            jsonParams.put("sessionId", AppUser.getCurrentUser().getSessionId());
            jsonParams.put("lastSyncedOn", SyncHistoryRepo.getLastDeviceSyncTime(Constants.DeviceSyncRequest.APPZONE_DATA.getRequestId()));
            // The file is created first if missing; it is not emptied when it already exists.
            File offlineItemsFile = new File(filePath);
            if (!offlineItemsFile.exists()) {
                offlineItemsFile.createNewFile();
            }

            AnyConnectRestClient.postJson(Configuration.ApiEndPoints.buildUrl(apiName), jsonParams, 5, new FileAsyncHttpResponseHandler(offlineItemsFile) {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    callBackHandler.onFailed(throwable);
                }

                // Only status 200 with a non-null file reaches callBackHandler. Any other success
                // status produces no callback at all.
                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    if (statusCode == 200 && file != null) {
                        callBackHandler.onSuccess(file);
                    }
                }
            });
        }

        //CompletableBoadDownload...end-----------------------------------------------------------

        //Download Checklist Template Data
        public void getCheckListTemplatesData(JSONArray versionIdList, final GenericCallBackHandler callBackHandler) {
            // Downloads a compressed stream of the checklist templates named in versionIdList and
            // unzips it into the zone's checklist folder. Success calls onSuccess(null); any
            // failure, during setup, transfer or unzip, calls onFailed.
            try {
                String requestPath = "enterprisedesktop/ChecklistTemplate/GetCompressedTemplateStream";
                StringBuilder uri = new StringBuilder(requestPath);
                uri.append("?");
                uri.append("sessionId");
                uri.append("=");
                uri.append(Configuration.getCurrentZoneData().getSession());

                // Any zip left from an earlier download is deleted and an empty file created, so
                // the handler always writes into a fresh file.
                final File zipFile = new File(Configuration.getCurrentZoneTempCheckListTemplateZipFile());
                if (zipFile.exists()) {
                    zipFile.delete();
                }
                zipFile.createNewFile();
                JSONObject obj = new JSONObject();

                obj.put("templateVersionIds", versionIdList);
                Configuration.SyncService.postJson(uri.toString(), obj, null, new FileAsyncHttpResponseHandler(zipFile) {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable error, File file) {
                        callBackHandler.onFailed(error);
                    }

                    // Maps this download to 90–99 percent, the end of the bar. For example, 500 of
                    // 1000 bytes gives 0.5 × 9 = 4.5, truncated to 4 and reported as 94. A
                    // negative result, from an unknown total, is clamped to 0, giving 90.
                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {
                        double percentage = (bytesWritten / (float) totalSize) * 9;
                        int progress = (int) percentage;
                        if (progress < 0) {
                            progress = 0;
                        }
                        progress = 90 + progress;
                        IQUtils.updateProgressPercentage(progress, IQMobile.appMobile);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, File file) {
                        try {
                            // Unzipping file
                            UnzipUtility unzipUtility = new UnzipUtility();
                            // Unzips using the CHECKLIST_TEMPLATES source mode.
                            unzipUtility.unzip(UnzipUtility.SupportedSources.CHECKLIST_TEMPLATES, file.getAbsolutePath(), Configuration.getCurrentAppZoneCheckListFolder());
                            callBackHandler.onSuccess(null);
                        } catch (IOException e) {
                            e.getMessage();
                            callBackHandler.onFailed(e);
                        }

                    }
                });

            } catch (Exception e) {
                e.getMessage();
                callBackHandler.onFailed(e);
            }

        }

        /**
         * Fetches a single template's JSON and passes it to the callback. templateVersionId is
         * appended to the query string as given, with no encoding.
         */
        public void getCheckListTemplateData(String templateVersionId, final GenericCallBackHandler callBackHandler) {

            try {
                String requestPath = "enterprisedesktop/ChecklistTemplate/GetJson?templateVersionId=";
                StringBuilder uri = new StringBuilder(requestPath);
                uri.append(templateVersionId);

                Configuration.SyncService.get(uri.toString(), null, new JsonHttpResponseHandler() {
                    // super.onSuccess is called first, then the response goes to the callback.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                        super.onSuccess(statusCode, headers, response);
                        callBackHandler.onSuccess(response);
                    }

                    // A JSON-object or plain-text error reaches onFailed. A JSON-array error is
                    // not overridden, so it falls to the library default and the callback is not
                    // called.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        callBackHandler.onFailed(throwable);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {

                        super.onFailure(statusCode, headers, response, throwable);
                        callBackHandler.onFailed(throwable);
                    }
                });
            } catch (Exception e) {
                e.getMessage();
                callBackHandler.onFailed(e);
            }
        }

        /**
         * Downloads the list-manager data source as a gzip into the shared compressed-db path and
         * extracts it to the list-manager database file. That database is opened only if the
         * extracted file exists. Failures are only logged, and no caller is notified.
         */
        public void downloadListManagerData() {
            try {
                String responsePath = "listmanager";
                String listManagerSourceUrl = Configuration.ApiEndPoints.buildUrl(responsePath);
                // Shares its file path with the database downloads, so it must not overlap one.
                // dataBaseDownloadRequest calls it only after deleting its own copy.
                final File dbFile = new File(Configuration.getCurrentZoneCompressedDbFile());
                if (dbFile.exists() == false) {
                    dbFile.createNewFile();
                }
                AnyConnectRestClient.get(listManagerSourceUrl, null, null, new FileAsyncHttpResponseHandler(dbFile) {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                        LOG.e(TAG, "Failed to download data source zip file");
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, File file) {
                        try {
                            IQUtils.extractGZipFile(new FileInputStream(file.getAbsoluteFile()), Configuration.getCurrentZoneListManagerDataDbFile());
                            File isExist = new File(Configuration.getCurrentZoneListManagerDataDbFile());
                            if(isExist.exists()) {
                                BaseRepo.initiateListManagerDB(IQMobile.appMobile, Configuration.getCurrentZoneListManagerDataDbFile());
                            }
                            file.delete();
                        } catch (Exception e) {
                            Log.e(TAG, "Exception", e);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
        }

        /**
         * Probes whether an older server can serve delta databases. Servers at version 18.1 or
         * later return at once, as the inline note says, as does a missing user. A 200 response
         * with a body marks the status SUPPORTED; a failure changes nothing.
         */
        public void validateDeltaDBDownloadAPI() {

            if(IQUtils.GetServerVersionAsDouble() >= 18.1){ //Newer servers support DeltaDB, exit from here.
                return;
            }
            if (AppUser.getCurrentUser() == null) {
                return;
            }
            try {
                final JSONObject jsonParams = new JSONObject();
                jsonParams.put("userId", AppUser.getCurrentUser().getUserId());
                jsonParams.put("deviceId", Configuration.DeviceId);
                jsonParams.put("isPartialData", true);
                // An empty lastSyncedOn is sent with isPartialData true, so the request only tests
                // whether the delta endpoint answers.
                jsonParams.put("lastSyncedOn", "");
                jsonParams.put("pagingCount", Configuration.PageLimit);
                jsonParams.put("sessionId", AppUser.getCurrentUser().getSessionId());
                jsonParams.put("deviceDetails", IQUtils.getDeviceDetails());
                String requestName="deltadatabaserequest";
                AnyConnectRestClient.postJson(Configuration.ApiEndPoints.buildUrl(requestName), jsonParams, null /* without timeout */, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        if(statusCode == 200 && responseBody != null) {
                            Configuration.setDeltaDBSupportedStatus(Constants.DeltaDBSupportedStatus.SUPPORTED.ordinal());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
        }

        /**
         * Downloads the database named by requestId into filePath and passes that file's path to
         * act.onInitialized. Unlike the other downloads, it does not check for a current user or a
         * network before sending.
         */
        public void getAppSyncDataBase(final DefaultRootCallback act, String filePath, String requestId) throws Exception {
            Log.d("IQM-PER", new Date() + " getInitialData called ");
            Configuration.DeviceId = Configuration.getCurrentDeviceId();
            // Raises the calling thread to maximum priority before the download, as getInitialData
            // does.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            File dbFile = new File(filePath);
            if (!dbFile.exists()) {
                dbFile.createNewFile();
            }
            try {
                // Errors raised while sending are printed and also passed to act.onFailed.
                AnyConnectRestClient.get(Configuration.apiToDownLoadDatabase(requestId), null, null, new FileAsyncHttpResponseHandler(dbFile) {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                        act.onFailed(throwable);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, File file) {
                        try {
                            act.onInitialized(file.toString());
                        } catch (Exception e) {
                            Log.e(TAG, "Exception", e);
                            act.onFailed(e);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                act.onFailed(e);
            }
        }

        /**
         * Downloads the smart-items database for requestId into filePath and passes the file path
         * to act.onInitialized. It refuses first, as the other downloads do, when there is no user
         * (onFailed(null)) or no network (ErrorType(2)).
         */
        public void SyncSmartItemsDBDownloadRequest(final DefaultRootCallback act, String filePath, String requestId) throws Exception {
            if (AppUser.getCurrentUser() == null) {
                act.onFailed(null);
                return;
            }
            if (NetworkUtils.isConnected() == false) {
                act.ErrorType(2);
                return;
            }
            try {
                File dbFile = new File(filePath);
                if (!dbFile.exists()) {
                    dbFile.createNewFile();
                }
                AnyConnectRestClient.get(Configuration.apiToDownLoadSmartItemDBDatabase(requestId), null, null, new FileAsyncHttpResponseHandler(dbFile) {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                        act.onFailed(throwable);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, File file) {
                        try {
                            act.onInitialized(file.toString());
                        } catch (Exception e) {
                            Log.e(TAG, "Exception", e);
                            act.onFailed(e);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
        }

        /**
         * Posts caller-built parameters to requestName and passes the JSON answer, or the
         * failure's throwable, to the handler. Errors raised while sending also reach
         * handler.onFailed.
         */
        public void getDBCreationStatusForDeltaDB(final GenericCallBackHandler handler, String requestName, JSONObject jsonParams) throws Exception {
            try {
                AnyConnectRestClient.postJson(Configuration.ApiEndPoints.buildUrl(requestName), jsonParams, null /* without timeout */, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int i, Header[] headers, JSONObject response) {
                        handler.onSuccess(response);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        handler.onFailed(throwable);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        handler.onFailed(throwable);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                        super.onFailure(statusCode, headers, response, throwable);
                        handler.onFailed(throwable);
                    }
                });
            } catch (Exception e) {
                handler.onFailed(e);
                Log.e(TAG, "Exception", e);
            }
        }

        /**
         * Nested static class whose requests go through Configuration.SyncService or AsyncService,
         * with paths relative to the zone and the session id in the query string. The download
         * methods report through TaskExecutionCallback.onCompleted, always with 0 and null as the
         * last two arguments.
         */
        public static class AppzoneConnectService implements ClientService {

            /**
             * Posts the icon ids and unzips the returned archive into the zone's smart-app images
             * folder. Every outcome calls onCompleted once, with true and the ids on success, or
             * false on transfer, unzip or setup errors. isAsync chooses between AsyncService and
             * SyncService.
             */
            public void downloadIcons(final JSONObject ids, final String typeReq, boolean isAsync, final TaskExecutionCallback callBack) throws Exception {
                try {
                    // downloadIcons, downloadMbTiles and downloadDefaultMbTiles all delete and
                    // recreate this same temporary zip path, so their downloads must not run at
                    // the same time.
                    File zipFile = new File(Configuration.getCurrentZoneTempImagesZipFile());
                    if (zipFile.exists()) {
                        zipFile.delete();
                    }
                    zipFile.createNewFile();

                    StringBuilder sb = new StringBuilder();
                    sb.append("/enterprisedesktop/anyconnect/download");
                    sb.append("?");
                    sb.append("sessionId");
                    sb.append("=");
                    sb.append(Configuration.getCurrentZoneData().getSession());

                    String requestUrl = sb.toString();

                    Log.d("dowload strms+++ ", String.format("downloadIcons for ids %s type %s", ids.toString(), typeReq));

                    FileAsyncHttpResponseHandler handler = new FileAsyncHttpResponseHandler(zipFile) {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                            // The partial file is removed before the failure is reported, so no
                            // stale zip remains for the next download.
                            if (file.exists()) {
                                file.delete();
                            }
                            callBack.onCompleted(false, ids,0,null);

                            Log.d("dowload strms***", String.format("downloadIcons failed for ids %s error %s", ids.toString(), throwable.getMessage()));
                            Log.e("dowload strms***", throwable.getMessage(), throwable);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, File file) {
                            try {
                                Log.d("dowload strms+++", String.format("downloadIcons success for ids %s type %s", ids.toString(), typeReq));
                                ImagesUnzipUtility unzipUtility = new ImagesUnzipUtility();
                                // Unzips with the last argument false; both tile downloads below
                                // pass true.
                                unzipUtility.unzip(file.getAbsolutePath(), Configuration.getCurrentZoneSmartAppImagesFolder(),false);
                                file.delete();
                                callBack.onCompleted(true, ids,0,null);
                            } catch (IOException e) {
                                Log.e("dowload strms***", e.getMessage(), e);
                                if (file.exists()) {
                                    file.delete();
                                }
                                callBack.onCompleted(false, ids,0,null);
                            }
                        }
                    };

                    if (isAsync) {
                        Configuration.AsyncService.postJson(requestUrl, ids, null, handler);
                    } else {
                        Configuration.SyncService.postJson(requestUrl, ids, null, handler);
                    }
                } catch (Exception exp) {

                    Log.e("****ERROR DWNLD", exp.getMessage(), exp);
                    callBack.onCompleted(false, ids,0,null);
                }
            }

            /**
             * Posts the tile request ids and unzips the returned archive into the zone's MBTiles
             * folder. When tileStatus is given, the file size is added to its running total, and
             * time-sync events report a failed download or a completed one. Each outcome calls
             * onCompleted once.
             */
            public void downloadMbTiles(final JSONObject ids, final String option, boolean isAsync, final PullServiceDownloadStreams.MapTileStatus tileStatus, final TaskExecutionCallback callBack) throws Exception {
                try {
                    File zipFile = new File(Configuration.getCurrentZoneTempImagesZipFile());
                    if (zipFile.exists()) {
                        zipFile.delete();
                    }
                    zipFile.createNewFile();
                    String requestPath = "/enterprisedesktop/OfflineCache/GetMBTiles";
                    StringBuilder URISB = new StringBuilder(requestPath);
                    URISB.append("?");
                    URISB.append("sessionId");
                    URISB.append("=");
                    URISB.append(Configuration.getCurrentZoneData().getSession());
                    String requestUrl = URISB.toString();
                    FileAsyncHttpResponseHandler handler = new FileAsyncHttpResponseHandler(zipFile) {
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                            if (tileStatus != null) {
                                // A failure event is sent only when tileStatus is present;
                                // onCompleted(false) follows either way.
                                BackgroundDeviceEventService.sendTimeSyncEvent(10, "DownloadFailed", tileStatus.requestId, tileStatus.mTileKey, 0);
                            }
                            callBack.onCompleted(false, ids,0,null);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, File file) {
                            try {
                                String key = null;
                                try {
                                    // A missing key is logged and treated as null, which selects
                                    // the else branch below.
                                    key = ids.getString("key");
                                } catch (JSONException e) {
                                    Log.e("****ERROR DWNLD", e.getMessage(), e);
                                }

                                // For this one fixed key, the default-region tiles folder is
                                // created before unzipping. Both branches unzip into the same
                                // MBTiles folder.
                                if (key != null && key.equalsIgnoreCase("0b52fb2b-b3d5-e711-a546-065cdbb7dfd5.zip")) {
                                    File tileFolder = new File(Configuration.getCurrentZoneDefaultRegionTilesPath());
                                    if (tileFolder.exists() == false) {
                                        tileFolder.mkdir();
                                    }
                                    ImagesUnzipUtility unzipUtility = new ImagesUnzipUtility();
                                    unzipUtility.unzip(file.getAbsolutePath(), Configuration.getCurrentZoneMBTilesFolder(), true);
                                } else {
                                    ImagesUnzipUtility unzipUtility = new ImagesUnzipUtility();
                                    unzipUtility.unzip(file.getAbsolutePath(), Configuration.getCurrentZoneMBTilesFolder(), true);
                                }
                                if(tileStatus != null) {
                                    // The sizes of successive chunk files add up in
                                    // tileStatus.fileSize. The completed event, carrying that
                                    // total, is sent only while totalNoOfChunks is 0.
                                    tileStatus.fileSize = tileStatus.fileSize + file.length();
                                    if (tileStatus.totalNoOfChunks == 0)
                                        BackgroundDeviceEventService.sendTimeSyncEvent(10, "DownloadCompleted", tileStatus.requestId, tileStatus.mTileKey, tileStatus.fileSize);
                                }
                                file.delete();
                                callBack.onCompleted(true, ids,0,null);
                            } catch (IOException e) {
                                if (file.exists()) {
                                    file.delete();
                                }
                                callBack.onCompleted(false, ids,0,null);
                            }
                        }
                    };

                    if (isAsync) {
                        Configuration.AsyncService.postJson(requestUrl, ids, null, handler);
                    } else {
                        Configuration.SyncService.postJson(requestUrl, ids, null, handler);
                    }
                } catch (Exception exp) {
                    Log.e("****ERROR DWNLD", exp.getMessage(), exp);
                    callBack.onCompleted(false, ids,0,null);
                }
            }

            /**
             * Fetches the default map tiles as raw bytes. A response that parses as JSON is passed
             * back as the failure payload; any other response is treated as a zip, written to the
             * temporary file and unzipped into the MBTiles folder, and then onCompleted(true,
             * null) is called.
             */
            public void downloadDefaultMbTiles(boolean isAsync, final TaskExecutionCallback callBack) throws Exception {
                try {
                    final File defaultTilesFile = new File(Configuration.getCurrentZoneTempImagesZipFile());
                    if (defaultTilesFile.exists()) {
                        defaultTilesFile.delete();
                    }
                    defaultTilesFile.createNewFile();
                    StringBuilder sb = new StringBuilder();
                    String requestPath = "enterprisedesktop/Mapping/OfflineCache/DefaultMBTiles";
                    sb.append(requestPath);
                    sb.append("?");
                    sb.append("sessionId");
                    sb.append("=");
                    sb.append(Configuration.getCurrentZoneData().getSession());

                    String requestUrl = sb.toString();

                    AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                            try {
                                // The body is decoded as UTF-8 only to test whether it is JSON;
                                // the original bytes are what get written.
                                String jsondata = new String(binaryData, "UTF-8");
                                JSONObject obj;
                                try {
                                    obj = new JSONObject(jsondata);
                                    if (defaultTilesFile.exists()) {
                                        defaultTilesFile.delete();
                                    }

                                    // A JSON body means no tiles were sent, so the temporary file
                                    // is dropped and the parsed object goes to onCompleted with
                                    // false.
                                    callBack.onCompleted(false, obj,0,null);
                                } catch (JSONException exp) {
                                    // Response is not JSON, so it is the zipped tiles
                                    BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(defaultTilesFile));
                                    // The whole body is written in one call, since it is already
                                    // held in memory.
                                    fos.write(binaryData);
                                    fos.flush();
                                    fos.close();
                                    File tileFolder = new File(Configuration.getCurrentZoneDefaultRegionTilesPath());
                                    if (tileFolder.exists() == false) {
                                        tileFolder.mkdir();
                                    }
                                    ImagesUnzipUtility unzipUtility = new ImagesUnzipUtility();
                                    unzipUtility.unzip(defaultTilesFile.getAbsolutePath(), Configuration.getCurrentZoneMBTilesFolder(), true);

                                    if (defaultTilesFile.exists()) {
                                        defaultTilesFile.delete();
                                    }
                                    callBack.onCompleted(true, null,0,null);
                                }
                            } catch (Exception exp) {
                                // Any error in writing or unzipping reports onCompleted(false,
                                // null).
                                callBack.onCompleted(false, null,0,null);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable throwable) {
                            if (defaultTilesFile.exists()) {
                                defaultTilesFile.delete();
                            }
                            callBack.onCompleted(false, null,0,null);
                        }
                    };

                    if (isAsync) {
                        Configuration.AsyncService.get(requestUrl, null, handler);
                    } else {
                        Configuration.SyncService.get(requestUrl, null, handler);
                    }
                } catch (Exception exp) {
                    Log.e("****ERROR DWNLD", exp.getMessage(), exp);
                    callBack.onCompleted(false, null,0,null);
                }
            }

            /**
             * Fetches the server config for sessionId. A JSON object goes straight to the handler;
             * a JSON array passes its first element. A plain-text body counts as a failure, with a
             * null throwable.
             */
            public void getServerConfig(String sessionId, final GenericCallBackHandler handler) throws Exception {
                try {
                    String requestPath = "iqmobile/session/getserverconfig?sessionid=";
                    StringBuilder builder = new StringBuilder();
                    builder.append(requestPath);
                    builder.append(sessionId);

                    String sessionValidatePath = builder.toString();

                    Configuration.SyncService.get(sessionValidatePath, null, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, JSONObject response) {
                            Log.d("Callback", "onSuccess JSONObject");
                            handler.onSuccess(response);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                            Log.d("Callback", "onSuccess  JSONArray");
                            try {
                                // An empty array makes getJSONObject(0) throw JSONException, which
                                // is reported through onFailed.
                                handler.onSuccess(response.getJSONObject(0));
                            } catch (JSONException e) {
                                Log.e(TAG, "JSONException", e);
                                handler.onFailed(e);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            Log.d("Callback", "onFailure JSONObject");
                            handler.onFailed(throwable);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                            Log.d("Callback", "onFailure JSONArray");
                            handler.onFailed(throwable);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
                            Log.d("Callback", "onFailure String");
                            handler.onFailed(throwable);
                        }

                        // A successful response that is not JSON is reported as a failure with no
                        // throwable.
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                            Log.d("Callback", "onSuccess String");
                            handler.onFailed(null);
                        }
                    });
                } catch (Exception e) {
                    handler.onFailed(e);
                    Log.e(TAG, "Exception", e);
                }
            }

            /**
             * Static, so it can be called without an instance. Asks the server whether the session
             * id is still valid and passes the JSON answer to the handler. Every failure variant,
             * and errors raised while sending, reach onFailed.
             */
            public static void validateSession(String sessionId, final GenericCallBackHandler handler) throws Exception {
                try {
                    String requestPath = "iqmobile/session/IsSessionCookieStillValid?id=";
                    StringBuilder builder = new StringBuilder();
                    builder.append(requestPath);
                    builder.append(sessionId);

                    String sessionValidatePath = builder.toString();

                    Configuration.SyncService.get(sessionValidatePath, null, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int i, Header[] headers, JSONObject response) {
                            handler.onSuccess(response);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            handler.onFailed(throwable);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            handler.onFailed(throwable);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            super.onFailure(statusCode, headers, responseString, throwable);
                            handler.onFailed(throwable);
                        }
                    });
                } catch (Exception e) {
                    handler.onFailed(e);
                    Log.e(TAG, "Exception", e);
                }
            }

            /**
             * Builds the editor key path with the current zone session and gives the caller's own
             * TextHttpResponseHandler directly to SyncService. The response is not handled here at
             * all.
             */
            public void downloadJWTApiSecreteKey(TextHttpResponseHandler callBackHandler) {
                StringBuilder sb = new StringBuilder();
                String requestPath = "enterprisedesktop/realtime/iqeditor/GetEditorRTCKey";

                sb.append(requestPath);
                sb.append("?");
                sb.append("sessionId");
                sb.append("=");
                sb.append(Configuration.getCurrentZoneData().getSession());
                Configuration.SyncService.get(sb.toString(), callBackHandler, 30000);
            }

            /**
             * Fetches the client app JSON for sessionId. Only status 200 with a non-null object
             * counts as success; a non-JSON text body, or a missing object, is reported as a
             * failure with a fixed message.
             */
            public void getAllAppsJSON(String sessionId, final GenericCallBackHandler callBackHandler){
                String apiName = String.format("EnterpriseDesktop/appgovernance/appgovernance/clientappjson?sessionId=%s",sessionId);
                Configuration.SyncService.get(apiName, null, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject json) {

                        if(statusCode== HttpStatus.SC_OK && json!=null){
                            callBackHandler.onSuccess(json);
                        }else{
                            callBackHandler.onFailed(new Throwable("Failed to get app json"));
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        callBackHandler.onFailed(new Throwable("Failed to get app json"));
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        callBackHandler.onFailed(throwable);
                    }
                });
            }


            /**
             * Fetches a template image as plain text for id and wraps it in a new JSON object
             * under templateImageStr before passing it on. If building that object throws, neither
             * callback method is called.
             */
            public void downloadOCRTemplates(long id, final GenericCallBackHandler callBackHandler) {

                // The numeric id is appended with %d, giving a query such as id=42 for an id of
                // 42.
                String apiName = String.format("%s%d","admin/OCRFile/GetBase64Image?id=",id);
                Configuration.SyncService.get(apiName, null, new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                           callBackHandler.onFailed(throwable);
                    }

                    @Override
                    public void onSuccess(int i, Header[] headers, String s) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("templateImageStr", s);
                            callBackHandler.onSuccess(jsonObject);
                        } catch (JSONException e) {

                        }
                    }
                });
            }
        }
    }
}
