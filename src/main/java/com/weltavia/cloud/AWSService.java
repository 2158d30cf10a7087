/*
 * Uploads files to an S3 bucket through the AWS TransferUtility and reports each transfer back by
 * the caller's request reference. uploadStream starts a transfer and stores the mapping from
 * transfer id to request reference in shared preferences. UploadListener reads that reference back
 * to send progress to SyncQueueRepo and success or errors to the StorageCallBack, then removes the
 * entry. setStorageCallBack has to be called before a transfer completes or fails, because the
 * listener calls storageCallBack directly. The queue, pause, resume and cancel methods act on
 * every upload the TransferUtility tracks, not only on those started here.
 */
package com.weltavia.cloud;

import android.content.Context;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.dal.SyncQueueRepo;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;

import java.io.File;

public class AWSService implements ICloudStorage{
    private static final String TAG = AWSService.class.getSimpleName();
    private static AWSService instance;
    private Context context;
    private TransferUtility transferUtility;
    public StorageCallBack storageCallBack;
    private boolean fNotifyJS;


    private AWSService(Context context)
    {
        this.context = context;
        transferUtility = new CloudConfig.AWSSetting(context).getTransferUtility();
    }

    /**
     * Lazily creates one shared instance. The context from the first call is kept and later
     * contexts are ignored; building the TransferUtility reads CloudConfig, so a CloudConfig must
     * already have been constructed.
     */
    public static AWSService getInstance(Context context)
    {
        if(instance == null)
            instance = new AWSService(context);
        return instance;
    }

    @Override
    public void setStorageCallBack(StorageCallBack storageCallBack) {
        this.storageCallBack = storageCallBack;
    }

    @Override
    public void uploadStream(File file, String subDir, String requestReference) throws Exception  {
        // The object key is the sub-directory plus the file name, e.g. "docs" and
        // "a.pdf" give "docs/a.pdf". Files with the same name in the same sub-directory get the same key.
        String path = String.format("%s/%s",subDir,file.getName());
        TransferObserver transferObserver = transferUtility.upload(CloudConfig.getStorageBucket(),path, file);
        transferObserver.setTransferListener(new UploadListener());
        // Remember which request this transfer belongs to, keyed by transfer id
        IQUtils.saveDataToSharedPref(IQMobile.appMobile.getResources().getString(R.string.preference_file_key),
                String.valueOf(transferObserver.getId()), requestReference);
    }

    /**
     * Uses the storage path from CloudConfig as the sub-directory.
     */
    @Override
    public void uploadStream(File file, String requestReference) throws Exception {
        this.uploadStream(file,CloudConfig.getStoragePath(),requestReference);
    }

    /**
     * Counts uploads that are queued but not running: waiting, resumed-waiting and paused
     * transfers. For example, 2 waiting plus 1 paused gives 3; running and finished transfers do
     * not count.
     */
    @Override
    public int getQueueCount() {
        int count = transferUtility.getTransfersWithTypeAndState(TransferType.UPLOAD,TransferState.RESUMED_WAITING).size() +
        transferUtility.getTransfersWithTypeAndState(TransferType.UPLOAD,TransferState.WAITING).size() +
        transferUtility.getTransfersWithTypeAndState(TransferType.UPLOAD,TransferState.PAUSED).size();
        return count;
    }

    /**
     * True when at least one upload transfer is in the IN_PROGRESS state.
     */
    @Override
    public boolean isUploadInProgress() {
        return transferUtility.getTransfersWithTypeAndState(TransferType.UPLOAD,TransferState.IN_PROGRESS).size() > 0;
    }

    /**
     * Acts on all upload transfers at once, not on a single request.
     */
    @Override
    public void pauseUpload() {
        transferUtility.pauseAllWithType(TransferType.UPLOAD);
    }

    @Override
    public void resumeUpload() {
        transferUtility.resumeAllWithType(TransferType.UPLOAD);
    }

    @Override
    public void cancelUpload() {
        transferUtility.cancelAllWithType(TransferType.UPLOAD);
    }

    private class UploadListener implements TransferListener
    {

        /**
         * Reports the error under its request reference, then drops the mapping, so that id no
         * longer resolves afterwards.
         */
        @Override
        public void onError(int id, Exception e) {
            Log.e(TAG, "onError: " + id, e);
            storageCallBack.onError(getRequestId(id),e.getMessage());
            clearSharedPref(id);
        }

        /**
         * Progress is sent as a float percentage, so 512 of 2048 bytes gives 0.25 × 100 = 25.
         */
        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            Log.d(TAG, String.format("onProgressChanged: %s  total: %d, current: %d", getRequestId(id), bytesTotal, bytesCurrent));
            SyncQueueRepo.notifySyncProgress(getRequestId(id),(bytesCurrent/(float)bytesTotal) * 100);
        }

        /**
         * Only COMPLETED is acted on; other states are only logged. Progress is set to 100 before
         * success is reported, and the mapping is cleared last because both earlier steps still
         * look the reference up.
         */
        @Override
        public void onStateChanged(int id, TransferState state) {
            Log.d(TAG, "onStateChanged: " + id + ", " + state);
            if(state == TransferState.COMPLETED) {
                SyncQueueRepo.notifySyncProgress(getRequestId(id),100f);
                storageCallBack.onSuccess(getRequestId(id));
                clearSharedPref(id);
            }
        }
    }

    /**
     * Reads back the reference that uploadStream saved, using the transfer id as the key.
     */
    private String getRequestId(int transferId){
        return IQUtils.getDataFromSharedPref(
                IQMobile.appMobile.getResources().getString(R.string.preference_file_key),String.valueOf(transferId));
    }

    private void clearSharedPref(int transferId){
        IQUtils.removeDataFromSharedPref(
                IQMobile.appMobile.getResources().getString(R.string.preference_file_key),
                String.valueOf(transferId));
    }
}
