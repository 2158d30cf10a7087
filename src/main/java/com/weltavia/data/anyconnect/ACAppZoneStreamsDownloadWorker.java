/*
 * Runs as a WorkManager worker that downloads zipped stream files from the sync service and
 * unpacks them into the current zone's images folder, while a foreground notification shows
 * progress. startOneTimeRequest packs the full-sync flag, objectId and groupName into the input
 * data and enqueues unique work named by the class tag. doWork takes one of two paths. A full sync
 * reads the group's cached dataset entries and downloads them in batches, and each batch's success
 * callback starts the next one. Otherwise a single item is fetched by objectId. Both paths use
 * downloadStreamFile, which writes a temp zip, records MD5 hash sync status and reports through
 * AnyConnectDataManager.onStatusChanged.
 */
package com.weltavia.data.anyconnect;

import static com.weltavia.data.anyconnect.ACDownloadWorker.buildResponse;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.weltavia.clientmodel.Constants;
import com.weltavia.clientmodel.Constants.DriveSetItemType;
import com.weltavia.dal.DataSetsRepo;
import com.weltavia.dal.MdHashRepo;
import com.weltavia.data.anyconnect.IAnyConnectData.AnyConnectStatusType;
import com.weltavia.data.anyconnect.IAnyConnectData.DataResponseType;
import com.weltavia.data.anyconnect.IAnyConnectData.EventType;
import com.weltavia.data.anyconnect.IAnyConnectData.IDataCallBack;
import com.weltavia.data.anyconnect.IAnyConnectData.RequestType;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.Md5HashItem;
import com.weltavia.service.Configuration;
import com.weltavia.service.ImagesUnzipUtility;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ACAppZoneStreamsDownloadWorker extends Worker {

    /**
     * Serves as both the work tag and the unique work name, so
     * cancelStreamsDownloadPendingRequests reaches every request enqueued by startOneTimeRequest.
     */
    private static final String TAG = ACAppZoneStreamsDownloadWorker.class.getSimpleName();
    /**
     * Only one of these is read from the input data: objectId on the single-item path and
     * groupName on the full-sync path. The other stays null and is passed to buildResponse as
     * null.
     */
    private String objectId, groupName;
    /**
     * Percentage points added for each finished batch, computed as 39 divided by the batch count.
     */
    private int streamDownloadProgress;
    /**
     * Most items per batch request, passed to IQUtils.split.
     */
    private final int BATCH_COUNT = 50;
    private static final String NOTIFICATION_CHANNEL_ID = "StreamsDownloadWorkerChannelID";
    private static final String NOTIFICATION_CHANNEL_NAME = "streams_download_channel";
    private final NotificationManager notificationManager;
    /**
     * Full-sync progress starts at 60 and each successful batch adds streamDownloadProgress to it.
     * The value lives on the instance, so it accumulates across the chained batch calls.
     */
    private int totalProgress = 60;
    /**
     * Every ForegroundInfo reuses this id, so each update replaces the same notification instead
     * of adding a new one.
     */
    private final int mNotificationID = 1;
    private final AnyConnectDataManager anyConnectDataManager;
    /**
     * Zero-based position of the batch to send next. It is kept on the instance because
     * downloadStreamsBatchWise splits the list again on every call and uses this value to pick its
     * batch.
     */
    private int index = 0;
    /**
     * Also read in doWork's catch block to choose the RequestType for the failure report.
     */
    private boolean isDriveFullSync;

    public ACAppZoneStreamsDownloadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.anyConnectDataManager = AnyConnectDataManager.getInstance(context);
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Singular unique work request. Enqueue a new downloading request with the latest updates.
     *
     * @param objectId the file will be downloaded using the specific objectId Only (Ad-Hoc).
     * @param isFullSync the full streams data downloading if true
     */
    public static Operation startOneTimeRequest(Context context, String objectId, String groupName, boolean isFullSync) {
        Data workContext = new Data.Builder()
                .putBoolean("isDriveFullSync", isFullSync)
                .putString("objectId", objectId)
                .putString("groupName", groupName)
                .build();
        final OneTimeWorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(ACAppZoneStreamsDownloadWorker.class)
                .addTag(ACAppZoneStreamsDownloadWorker.TAG)
                .setInputData(workContext)
                .build();
        // APPEND_OR_REPLACE queues the new request after any pending work with the same name, or
        // starts a new chain if the earlier work failed or was cancelled.
        return WorkManager.getInstance(context)
                .enqueueUniqueWork(ACAppZoneStreamsDownloadWorker.TAG, ExistingWorkPolicy.APPEND_OR_REPLACE, oneTimeWorkRequest);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {

            // two cases - 1) User Level Streams Download(Ad-Hoc) 2) Full sync

            ForegroundInfo pForegroundInfo = createForegroundInfo(1);  // create default notification
            // Promotes the worker to the foreground with a 1% notification before any download
            // begins.
            setForegroundAsync(pForegroundInfo);

            // Full streams sync just from the cached dataset information
            this.isDriveFullSync = getInputData().getBoolean("isDriveFullSync", false);
            if (isDriveFullSync) {
                this.groupName = getInputData().getString("groupName");
                // Each returned JSONObject becomes one entry in a batch request body.
                List<JSONObject> streamsDatasetItems = new DataSetsRepo().getDataSetObjectIds(this.groupName, DriveSetItemType.UNDEFINED.getValue());
                downloadStreamsBatchWise(streamsDatasetItems);

            } else {

                // download user specific file stream
                this.objectId = getInputData().getString("objectId");
                downloadUserSpecificFileStream(objectId);
            }

        } catch (Exception e) {
            // If the exception comes before the flag is read, isDriveFullSync is still false and
            // the failure is reported as STREAM.
            anyConnectDataManager.onStatusChanged(AnyConnectStatusType.FAILURE, EventType.FULL_SYNC, this.isDriveFullSync ? RequestType.DATA_SET_DB : RequestType.STREAM,
                    DataResponseType.FILE, buildResponse(this.groupName, this.objectId, Constants.ProgressStatus.PROGRESS_FAILURE.getValue(), "", e.getMessage()));
            ACAppZoneStreamsDownloadWorker.cancelStreamsDownloadPendingRequests(getApplicationContext());
        }
        // Returns success on every path, including after the catch block, so WorkManager never
        // sees a failed or retried result.
        return Result.success();
    }

    private ForegroundInfo createForegroundInfo(int progress) {
        // Notification channels exist only on API 26 and up. The channel is recreated on every
        // progress update, and Android keeps the existing channel with the same id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            mChannel.enableVibration(false);
            mChannel.setLightColor(Color.GREEN);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
            this.notificationManager.createNotificationChannel(mChannel);
        }

        // The progress value appears both as "N%" text and as a bar with a maximum of 100.
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle("Downloading Drive Files...")
                .setOngoing(true)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setSilent(true)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentText(progress + "%")
                .setProgress(100, progress, false);

        return new ForegroundInfo(mNotificationID, mBuilder.build());
    }

    /**
     * Download Datasets file stream Batch by Batch
     *
     * @param streamNames the stream items to download
     */
    private void downloadStreamsBatchWise(List<JSONObject> streamNames) {
        try {

            // The list is split again on each call, and the batch to send is picked by the index
            // field.
            List<List<JSONObject>> streamNameBatchs = IQUtils.split(streamNames, BATCH_COUNT);
            // The 39 points between 60 and 99 are shared across batches with integer division. For
            // example, 3 batches give 13 each: 60, 73, 86, 99, then 100. With more than 39 batches
            // each step is 0. If the split yields no batches, completion is reported right away.
            if (streamNameBatchs.isEmpty()) {
                anyConnectDataManager.onStatusChanged(AnyConnectStatusType.IN_PROGRESS, EventType.FULL_SYNC, RequestType.DATA_SET_DB,
                        DataResponseType.FILE, buildResponse(groupName, objectId, 100, "", ""));
                setForegroundAsync(createForegroundInfo(100));
                return;
            }
            this.streamDownloadProgress = 39 / streamNameBatchs.size();
            // onProgress is left empty here, so per-file progress is not reported during a full
            // sync, only the per-batch steps.
            IDataCallBack<String> iDataCallBack = new IDataCallBack<String>() {
                @Override
                public void onProgress(int progress) {
                }
                @Override
                public void onSuccess(String result) {
                    try {
                        // Example with 2 batches: the step is 39 / 2 = 19, so the reports are 79
                        // and then 98, followed by the final 100.
                        totalProgress = totalProgress + streamDownloadProgress;

                        anyConnectDataManager.onStatusChanged(AnyConnectStatusType.IN_PROGRESS, EventType.FULL_SYNC, RequestType.DATA_SET_DB,
                                DataResponseType.FILE, buildResponse(groupName, objectId, totalProgress, "", ""));
                        // Incremented before the comparison, so the recursive call below sends the
                        // next batch.
                        index++;

                        ForegroundInfo pForegroundInfo = createForegroundInfo(totalProgress);
                        setForegroundAsync(pForegroundInfo);

                        if (index < streamNameBatchs.size()) {
                            // The next batch is requested only from inside this success callback,
                            // so batches run one after another and a failure ends the chain.
                            downloadStreamsBatchWise(streamNames);
                        } else {
                            // Completion is reported as exactly 100 whatever totalProgress
                            // reached, since the integer steps can stop short of 99.
                            anyConnectDataManager.onStatusChanged(AnyConnectStatusType.IN_PROGRESS, EventType.FULL_SYNC, RequestType.DATA_SET_DB,
                                    DataResponseType.FILE, buildResponse(groupName, objectId, 100, "", ""));
                            ForegroundInfo foregroundInfo = createForegroundInfo(100);
                            setForegroundAsync(foregroundInfo);
                        }
                    } catch (Exception e) {
                        anyConnectDataManager.onStatusChanged(AnyConnectStatusType.FAILURE, EventType.FULL_SYNC, RequestType.DATA_SET_DB,
                                DataResponseType.FILE, buildResponse(groupName, objectId, Constants.ProgressStatus.PROGRESS_FAILURE.getValue(), "", ""));
                        ACAppZoneStreamsDownloadWorker.cancelStreamsDownloadPendingRequests(getApplicationContext());
                    }
                }
                @Override
                public void onFailure(Throwable ex) {
                    // Reports failure and cancels all tagged work, so no later batches are sent.
                    anyConnectDataManager.onStatusChanged(AnyConnectStatusType.FAILURE, EventType.FULL_SYNC, RequestType.DATA_SET_DB,
                            DataResponseType.FILE, buildResponse(groupName, objectId, Constants.ProgressStatus.PROGRESS_FAILURE.getValue(), "", ""));
                    ACAppZoneStreamsDownloadWorker.cancelStreamsDownloadPendingRequests(getApplicationContext());
                }
            };

            if (index < streamNameBatchs.size()) {
                JSONObject streamBatchNameRequestBean = new JSONObject();
                // List.toString joins each JSONObject's JSON text inside brackets with commas,
                // which parses back into a JSONArray.
                streamBatchNameRequestBean.put("Items", new JSONArray(streamNameBatchs.get(index).toString()));
                downloadStreamFile(streamBatchNameRequestBean, iDataCallBack);
            }

        } catch (Exception e) {
            anyConnectDataManager.onStatusChanged(AnyConnectStatusType.FAILURE, EventType.FULL_SYNC, RequestType.DATA_SET_DB,
                    DataResponseType.FILE, buildResponse(this.groupName, this.objectId, Constants.ProgressStatus.PROGRESS_FAILURE.getValue(), "", ""));
            ACAppZoneStreamsDownloadWorker.cancelStreamsDownloadPendingRequests(getApplicationContext());
        }
    }

    /**
     * Download the User Specific Streams Drive file
     *
     * @param objectId the streams file will be downloaded using the specific objectId Only
     */
    private void downloadUserSpecificFileStream(String objectId) {
        try {
            JSONObject streamRequestItem = new JSONObject();
            JSONArray streamItems = new JSONArray();
            JSONObject idObject = new JSONObject();
            // Builds a request body with one item: this Id, with IncludeFileMd set to false.
            idObject.put("Id", objectId);
            idObject.put("IncludeFileMd", false);
            streamItems.put(idObject);
            streamRequestItem.put("Items", streamItems);

            IDataCallBack<String> iDataCallBack = new IDataCallBack<String>() {
                @Override
                public void onSuccess(String result) {
                    // Reports SUCCESS here, while the batch path reports IN_PROGRESS at 100.
                    anyConnectDataManager.onStatusChanged(AnyConnectStatusType.SUCCESS, EventType.FULL_SYNC, RequestType.STREAM,
                            DataResponseType.FILE, buildResponse(groupName, objectId, 100, "", ""));
                    ForegroundInfo foregroundInfo = createForegroundInfo(100);
                    setForegroundAsync(foregroundInfo);
                }
                @Override
                public void onFailure(Throwable ex) {
                    // Unlike the full-sync failures, this path does not cancel pending tagged
                    // work.
                    anyConnectDataManager.onStatusChanged(AnyConnectStatusType.FAILURE, EventType.FULL_SYNC, RequestType.STREAM,
                            DataResponseType.FILE, buildResponse(groupName, objectId, Constants.ProgressStatus.PROGRESS_FAILURE.getValue(), "", ""));
                }
                @Override
                public void onProgress(int progress) {
                    // Forwards each handler progress value, from 1 up to 99, to both the manager
                    // and the notification.
                    anyConnectDataManager.onStatusChanged(AnyConnectStatusType.IN_PROGRESS, EventType.FULL_SYNC, RequestType.STREAM,
                            DataResponseType.FILE, buildResponse(groupName, objectId, progress, "", ""));
                    ForegroundInfo foregroundInfo = createForegroundInfo(progress);
                    setForegroundAsync(foregroundInfo);
                }
            };

            downloadStreamFile(streamRequestItem, iDataCallBack);
        } catch (Exception e) {
            // Catches errors from building the JSON or starting the download, which are reported
            // as a STREAM failure.
            anyConnectDataManager.onStatusChanged(AnyConnectStatusType.FAILURE, EventType.FULL_SYNC, RequestType.STREAM,
                    DataResponseType.FILE, buildResponse(this.groupName, objectId, Constants.ProgressStatus.PROGRESS_FAILURE.getValue(), "", ""));
        }
    }

    /**
     * @param streamObjectsTobeDownloaded the items to download
     * @param iDataCallBack               callback will have downloadProgress update, success/failure status
     * @throws Exception
     */
    private synchronized void downloadStreamFile(JSONObject streamObjectsTobeDownloaded, final IDataCallBack<String> iDataCallBack) throws Exception {
        MdHashRepo mdHashRepo = new MdHashRepo();
        // Marks the requested items INSYNC at 1% before the request is sent, matching the
        // onProgress(1) call that follows.
        mdHashRepo.updateProgressSyncStatus(streamObjectsTobeDownloaded, Md5HashItem.DownloadStatus.INSYNC.ordinal(), 1);// update the download progress status
        iDataCallBack.onProgress(1);

        // Every call uses the same temp zip path from Configuration. Any leftover file is deleted
        // and an empty one is created for the handler to write into.
        File tempZipStreamFile = new File(Configuration.getCurrentZoneTempImagesZipFile());
        if (tempZipStreamFile.exists()) {
            tempZipStreamFile.delete();
        }
        tempZipStreamFile.createNewFile(); // create temp cache file on the disk (VERY IMPORTANT)

        // Sends the current zone's session id as a query parameter.
        String apiEndPoint = "/enterprisedesktop/anyconnect/download?sessionId=" + Configuration.getCurrentZoneData().getSession();

        FileAsyncHttpResponseHandler downloadFileHandler = new FileAsyncHttpResponseHandler(tempZipStreamFile) {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File tempZipFile) {
                try {
                    // Records FAILURE with the failure progress value for all requested items,
                    // then deletes the partial zip.
                    mdHashRepo.updateProgressSyncStatus(streamObjectsTobeDownloaded, Md5HashItem.DownloadStatus.FAILURE.ordinal(), Constants.ProgressStatus.PROGRESS_FAILURE.getValue());
                    iDataCallBack.onFailure(throwable);
                    if (tempZipFile.exists()) tempZipFile.delete(); //delete the cached file on failure
                } catch (Exception exception) {
                    iDataCallBack.onFailure(exception);
                }
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, File downloadedStreamZipFile) {
                try {
                    ImagesUnzipUtility imagesUnzipUtility = new ImagesUnzipUtility();
                    // Unpacks into the current zone's smart app images folder.
                    imagesUnzipUtility.unzip(downloadedStreamZipFile.getAbsolutePath(), Configuration.getCurrentZoneSmartAppImagesFolder(), false);
                    downloadedStreamZipFile.delete(); // Delete the downloaded File post unZip

                    // Records SUCCESS at 100 before calling onSuccess, which may start the next
                    // batch.
                    mdHashRepo.updateProgressSyncStatus(streamObjectsTobeDownloaded, Md5HashItem.DownloadStatus.SUCCESS.ordinal(), 100); // update the download progress status
                    iDataCallBack.onSuccess("Success");

                } catch (Exception e) {
                    // An unzip or status-update error is sent to onFailure after the zip is
                    // removed.
                    if (downloadedStreamZipFile.exists()) downloadedStreamZipFile.delete(); //delete invalid file
                    iDataCallBack.onFailure(e);
                }
            }
            @Override
            public void onProgress(long bytesWritten, long totalSize) {

                // Scales the bytes written to 0 to 99, so 100 comes only from success. For
                // example, 512 of 1024 bytes gives 49. If totalSize is 0, the float quotient is
                // infinite or NaN, which casts to Integer.MAX_VALUE or 0.
                int downloadProgress = (int) ((float) bytesWritten / totalSize * 99);
                // Values 0 and 1 are skipped because 1% was already reported before the request.
                if (downloadProgress > 1) {
                    try {
                        mdHashRepo.updateProgressSyncStatus(streamObjectsTobeDownloaded, Md5HashItem.DownloadStatus.INSYNC.ordinal(), downloadProgress); // update the download progress status
                        iDataCallBack.onProgress(downloadProgress);
                    } catch (Exception e) {
                        iDataCallBack.onFailure(e);
                    }
                }
            }
        };

        // Posts the batch or item JSON, and the handler streams the response body into the temp
        // zip file.
        Configuration.SyncService.postJson(apiEndPoint, streamObjectsTobeDownloaded, null, downloadFileHandler);
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }

    /**
     * stop the Running Streams Download Workers Request
     * @param context
     */
    public static void cancelStreamsDownloadPendingRequests(Context context) {
        // Cancels all work with the class tag, including the worker that calls it and any requests
        // appended after it.
        WorkManager.getInstance(context).cancelAllWorkByTag(TAG);
    }
}
