/*
 * Uploads dirty sync-queue operations in three phases tracked through SyncQueueRepo statuses:
 * stream-independent metadata, then queued files, then stream-dependent metadata. buildQueue picks
 * the phase from what the repository still holds. Each successful metadata batch marks its
 * operations Syncing and calls buildQueue again, so the cycle repeats until no phase has work; it
 * then clears force sync and calls onCompleted. File uploads run through an ICloudStorage callback
 * that moves each operation from Syncing_Stream back to IsDirty and re-enters uploadStreams.
 * getStreamsStatus requeues Syncing_Stream rows left behind when the uploader is idle.
 */
package com.weltavia.service;

import android.content.Intent;
import android.os.AsyncTask;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.Constants;
import com.weltavia.cloud.ICloudStorage;
import com.weltavia.cloud.StorageService;
import com.weltavia.dal.SyncQueueRepo;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.iqmobile.SyncQueueExecutionCallback;
import com.weltavia.iqmobile.UploadOperationDataCallback;
import com.weltavia.iqmobile.core.GenericCallBackHandler;
import com.weltavia.servermodel.AppUser;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncQueueBuilder extends RuntimeException {


    public static final String TAG = "SyncQueueBuilder";

    /***
     * Uploads dirty sync operations: independent metadata first, then streams,
     * then stream dependent metadata, and reports completion when nothing is left.
     */
    public static synchronized void buildQueue(String itemUniqueId, final SyncQueueExecutionCallback callback, final String classTag)
            throws Exception {
        Log.d("UploadDataLog", "Fetching operation data to upload");
        final SyncQueueRepo syncQueueRepo = new SyncQueueRepo();
        // itemUniqueId narrows only this first query; every recursive call passes null, so later
        // rounds cover all items.
        JSONArray array = syncQueueRepo.getOperationsArray(itemUniqueId, Constants.SyncOperationType.STREAM_INDEPENDENT, Constants.SyncOperationStatus.IsDirty);

        // Streams and dependent metadata are reached only when no independent metadata is dirty
        // and Configuration.canPushData() allows pushing. Dirty independent operations are
        // uploaded whether or not pushing is allowed. An empty list with pushing disallowed
        // returns without any callback.
        if ((array == null || array.length() < 1) && Configuration.canPushData()) {
            syncQueueRepo.notifyOperationSyncStatus();
            array = syncQueueRepo.getOperationsArray(itemUniqueId, Constants.SyncOperationType.STREAMS, Constants.SyncOperationStatus.IsDirty);
            // Streams run when this item has dirty stream operations, or when any item still has
            // one pending or mid-upload, so a file interrupted in an earlier round is picked up
            // again.
            if ((array != null && array.length() > 0)
                    || syncQueueRepo.getOperationsArray(null, Constants.SyncOperationType.STREAMS, Constants.SyncOperationStatus.Pending_Stream).length() > 0
                    || syncQueueRepo.getOperationsArray(null, Constants.SyncOperationType.STREAMS, Constants.SyncOperationStatus.Syncing_Stream).length() > 0) {
                uploadStreams(new GenericCallBackHandler() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        try {
                            // Dependent metadata is queried only after streams finish, so it is
                            // sent after the files it refers to.
                            JSONArray array = syncQueueRepo.getOperationsArray(itemUniqueId, Constants.SyncOperationType.STREAM_DEPENDENT, Constants.SyncOperationStatus.IsDirty);
                            if (array != null && array.length() > 0) {
                                uploadMetadata(array, onAfterUploadOperationData(callback, syncQueueRepo, classTag));
                            } else {
                                Configuration.setForceSyncEnabled(false);
                                callback.onCompleted();
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, ex.getMessage());
                            callback.onFailed(ex);
                        }
                    }

                    @Override
                    public void onFailed(Throwable errorResponse) {
                        try {
                            // Restarts the whole build for all items; an exception from that
                            // restart is only printed, and the callback is not told.
                            buildQueue(null, callback, classTag);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } else {
                // Without stream work, dependent metadata may still be dirty. It is uploaded, and
                // the return skips completion, which the next buildQueue round reports instead.
                if (syncQueueRepo.getOperationsArray(itemUniqueId, Constants.SyncOperationType.STREAM_DEPENDENT, Constants.SyncOperationStatus.IsDirty).length() > 0) {
                    try {
                        array = syncQueueRepo.getOperationsArray(itemUniqueId, Constants.SyncOperationType.STREAM_DEPENDENT, Constants.SyncOperationStatus.IsDirty);
                        if (array != null && array.length() > 0) {
                            uploadMetadata(array, onAfterUploadOperationData(callback, syncQueueRepo, classTag));
                            return;
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage());
                    }
                }
                // Reached when nothing is left or the dependent query threw. Force sync is turned
                // off before the caller hears of completion.
                Configuration.setForceSyncEnabled(false);
                callback.onCompleted();
            }
        } else if (array.length() > 0) {
            uploadMetadata(array, onAfterUploadOperationData(callback, syncQueueRepo, classTag));
        }
    }

    private static UploadOperationDataCallback onAfterUploadOperationData(final SyncQueueExecutionCallback callBack,
                                                                          final SyncQueueRepo drivingSyncQueueRepo, final String classTag) {
        return new UploadOperationDataCallback() {
            @Override
            public void onSuccess(JSONArray array) throws Exception {
                JSONObject currentData;
                Log.d("UploadDataLog", "Update operation status for Uploaded Operations");
                // Each uploaded operation is marked Syncing and reported through onItemSynced in
                // array order. A File_Uploaded operation linked to SketchReference_Create is first
                // removed from the queue.
                for (int index = 0; index < array.length(); index++) {
                    currentData = array.getJSONObject(index);
                    String transactionId = currentData.getString("TransactionId");
                    if (currentData.getString("Operation").equalsIgnoreCase("File_Uploaded") && currentData.getJSONObject("Data").getString("LinkedOperation").equalsIgnoreCase("SketchReference_Create")) {
                        drivingSyncQueueRepo.deleteOperationForTransactionId(transactionId);
                    }
                    drivingSyncQueueRepo.updateOperation(transactionId, Constants.SyncOperationStatus.Syncing);
                    Log.d("UploadDataLog", "operation status updated for transtactionId : " + transactionId);
                    callBack.onItemSynced(currentData);
                }
                // One progress broadcast goes out per successful batch, before the next round
                // starts.
                SendBroadCastUploadOperation(classTag);
                // A null item id moves on to whatever is dirty next. An exception thrown here
                // reaches uploadMetadata's handler and becomes callBack.onFailed.
                buildQueue(null, callBack, classTag);
            }

            @Override
            public void onFailed(Throwable exceptionCode) {
                callBack.onFailed(exceptionCode);
            }
        };
    }

    /**
     * Posts {UserId, DeviceId, Operations}. On success the callback gets the original operations,
     * not the server response. Exceptions thrown by the callback are logged and passed to its onFailed.
     */
    private static void uploadMetadata(final JSONArray metaData, final UploadOperationDataCallback callback) throws Exception {
        // The body is {UserId, DeviceId, Operations}, with the operations array sent exactly as
        // read from the queue.
        JSONObject payload = new JSONObject();
        payload.put("UserId", AppUser.getCurrentUser().getUserId());
        payload.put("DeviceId", Configuration.DeviceId);
        payload.put("Operations", metaData);
        Log.d("UploadDataLog", "Upload operation metadata");
        Log.d("UploadDataLog", "metaData : " + metaData.toString());
        // Configuration.SyncService resolves the relative path. The response text is only logged,
        // never parsed.
        Configuration.SyncService.postJson("enterprisedesktop/syncqueue/syncqueue.mvc/add", payload, null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d("UploadDataLog", "Failed to upload operation metadata ");
                callback.onFailed(throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    Log.d("UploadDataLog", "Successfully uploaded operation metadata : " + responseString);
                    callback.onSuccess(metaData);
                } catch (Exception ex) {
                    Log.e(TAG, "Exception", ex);
                    callback.onFailed(ex);
                }
            }
        });

    }

    private static void uploadStreams(final GenericCallBackHandler callBackHandler) throws JSONException {
        // The pending and syncing lists come from one snapshot taken on entry; each upload success
        // re-enters this method and takes a fresh one.
        final StreamInfo streamsStatus = getStreamsStatus();
        final SyncQueueRepo syncQueueRepo = new SyncQueueRepo();
        JSONArray streams = streamsStatus.getPendingStreams();
        // With nothing pending, uploads still in flight make this return silently and leave
        // re-entry to their callbacks. Only when none are in flight is the handler called, with
        // null, on an AsyncTask background thread.
        if (streams.length() == 0) {
            if (streamsStatus.getSyncingStreams().length() > 0) {
                return;
            }

            if (callBackHandler != null) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        callBackHandler.onSuccess(null);
                    }
                });
            } else {
                // Without a handler, the app's uploader is notified instead.
                IQMobile.appMobile.notifyUploader();
            }
            return;
        }
        final ICloudStorage uploadService = StorageService.getUploadService(IQMobile.appMobile);
        uploadService.setStorageCallBack(new ICloudStorage.StorageCallBack() {
            @Override
            public void onSuccess(String awsFileKeyName) {
                try {
                    String transactionId = awsFileKeyName.split("_")[1];
                    syncQueueRepo.updateOperation(transactionId, Constants.SyncOperationStatus.IsDirty);
                    IQUtils.deleteFile(Configuration.getQueuedFilePath(awsFileKeyName.split("_")[0]));
                    uploadStreams(callBackHandler);
                } catch (JSONException ex) {
                    Log.d(TAG, ex.getMessage());
                }
            }

            @Override
            public void onError(String awsFileKeyName, String errorMessage) {
                // A failed upload goes back to Pending_Stream for a later pass. uploadStreams is
                // not re-entered here, so this path never calls the handler.
                try {
                    String transactionId = awsFileKeyName.split("_")[1];
                    syncQueueRepo.updateOperation(transactionId, Constants.SyncOperationStatus.Pending_Stream);
                } catch (Exception ex) {
                    Log.d(TAG, ex.getMessage());
                }
            }
        });


        for (int index = 0; index < streams.length(); index++) {
            JSONObject currentItem = streams.getJSONObject(index);
            String transActionId = currentItem.getString("TransactionId");
            String fileId = currentItem.getJSONObject("Data").getString("FileID");
            Log.d("S3Upload","uploading file with id :" + fileId);
            File uploadedFile = new File(Configuration.getQueuedFilePath(fileId));
            // The status becomes Syncing_Stream before the upload starts, so a re-entry from
            // another upload's callback does not pick up the same file again. If uploadStream
            // throws, the exception is only logged, and the row stays Syncing_Stream until
            // getStreamsStatus requeues or invalidates it.
            syncQueueRepo.updateOperation(transActionId, Constants.SyncOperationStatus.Syncing_Stream);
            try {
                uploadService.uploadStream(uploadedFile, String.format("%s_%s", fileId, transActionId));

            } catch (Exception ex) {
                Log.d(TAG, ex.getMessage());
            }
        }

    }

    private static StreamInfo getStreamsStatus() throws JSONException {
        SyncQueueRepo syncQueueRepo = new SyncQueueRepo();
        StreamInfo streamInfo = new StreamInfo();
        // Pending streams take precedence: Syncing_Stream rows are examined only when nothing is
        // pending.
        JSONArray pending = syncQueueRepo.getOperationsArray(null, Constants.SyncOperationType.STREAMS, Constants.SyncOperationStatus.Pending_Stream);
        streamInfo.setPendingStreams(pending);

        if (pending.length() == 0) {
            JSONArray syncingItems = syncQueueRepo.getOperationsArray(null, Constants.SyncOperationType.STREAMS, Constants.SyncOperationStatus.Syncing_Stream);
            if (syncingItems.length() > 0) {
                // When no upload is running, requeue syncing items whose file still exists and invalidate the rest
                ICloudStorage uploadService = StorageService.getUploadService(IQMobile.appMobile);
                Log.d("S3Upload", "getInProgressUploadCount : " + uploadService.getQueueCount());
                // With an idle uploader and an empty queue, syncing rows are treated as stranded.
                // Those whose queued file still exists return to Pending_Stream and join this
                // pending list; the rest become NoLongerValid. For example, two stranded rows with
                // one file present yield one pending stream and one invalid row.
                if (!uploadService.isUploadInProgress() && uploadService.getQueueCount() == 0) {
                    JSONObject currentItem;
                    for (int index = 0; index < syncingItems.length(); index++) {
                        currentItem = syncingItems.getJSONObject(index);
                        String fileId = currentItem.getJSONObject("Data").getString("FileID");
                        File f = new File(Configuration.getQueuedFilePath(fileId));
                        if (f.exists()) {
                            syncQueueRepo.updateOperation(currentItem.getString("TransactionId"), Constants.SyncOperationStatus.Pending_Stream);
                            pending.put(currentItem);
                        } else {
                            syncQueueRepo.updateOperation(currentItem.getString("TransactionId"), Constants.SyncOperationStatus.NoLongerValid);
                        }
                        streamInfo.setPendingStreams(pending);
                    }

                } else {
                    // While uploads are active, the rows are reported as syncing, which makes
                    // uploadStreams wait instead of signalling completion.
                    streamInfo.setSyncingStreams(syncingItems);
                }
            }
        }
        return streamInfo;
    }

    /**
     * Both arrays start empty, so a status with no work reports length 0 for each list.
     */
    private static class StreamInfo {
        private JSONArray pendingStreams;
        private JSONArray syncingStreams;

        public StreamInfo() {
            this.pendingStreams = new JSONArray();
            this.syncingStreams = new JSONArray();
        }

        public JSONArray getPendingStreams() {

            return pendingStreams;
        }

        public void setPendingStreams(JSONArray pendingStreams) {
            this.pendingStreams = pendingStreams;
        }

        public JSONArray getSyncingStreams() {
            return syncingStreams;
        }

        public void setSyncingStreams(JSONArray syncingStreams) {
            this.syncingStreams = syncingStreams;
        }
    }

    public static void SendBroadCastUploadOperation(String classTag){
        // Only these two tags get a "percentage" progress broadcast; any other tag sends nothing.
        if(classTag.equals("AppZoneReInitializeService") || classTag.equals("RefreshZoneDataBase")){
            Intent intent = new Intent();
            intent.setAction("com.weltavia.iqmobile.uimessage");
            intent.putExtra("action", "percentage");
            intent.putExtra("tag", classTag);
            IQMobile.appMobile.sendBroadcast(intent);
        }
    }
}
