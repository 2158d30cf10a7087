/*
 * Uploads files to Firebase Storage and reports progress and results by request reference.
 * uploadStream builds a reference for the sub-directory and starts a putFile that stores the
 * request reference as "requestId" custom metadata. Its listeners read that value back from each
 * snapshot to update SyncQueueRepo and call the StorageCallBack. Only the latest upload task and
 * reference are kept in fields. So pause, resume, cancel and the progress check act on the latest
 * upload, and the queue count asks the latest reference. setStorageCallBack has to be called
 * before an upload finishes.
 */
package com.weltavia.cloud;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.SyncQueueRepo;

import java.io.File;

public class GCPService implements ICloudStorage{
    private static final String TAG = GCPService.class.getSimpleName();
    private static GCPService instance;
    private StorageReference storageReference;
    private Context context;
    private CloudConfig.GCPSetting gcpSetting;
    private UploadTask mUploadTask;
    public StorageCallBack storageCallBack;

    private GCPService(Context context)
    {
        this.context = context;
        this.gcpSetting = new CloudConfig.GCPSetting(context);
        // The reference for the configured path; uploadStream replaces it with the one for its
        // subDir.
        this.storageReference = gcpSetting.getStorageReference(CloudConfig.getStoragePath());
    }

    /**
     * Lazily creates the single instance. The constructor reads the storage path from CloudConfig,
     * so a CloudConfig must have been constructed first, and the first caller's context is the one
     * that is kept.
     */
    public static GCPService getInstance(Context context)
    {
        if(instance == null)
            instance = new GCPService(context);
        return instance;
    }

    @Override
    public void setStorageCallBack(StorageCallBack storageCallBack) {
        this.storageCallBack = storageCallBack;
    }

    /**
     * Uploads under the storage path from CloudConfig.
     */
    @Override
    public void uploadStream(File localFile, String requestReference) throws Exception{
        this.uploadStream(localFile,CloudConfig.getStoragePath(),requestReference);
    }

    @Override
    public void uploadStream(File localFile, String subDir, String requestReference) throws Exception{
        // A reference for subDir; GCPSetting builds it on every call.
        storageReference = gcpSetting.getStorageReference(subDir);
        // The object name is the file's last path segment, so /data/files/a.jpg is stored as a.jpg
        // under subDir.
        Uri file = Uri.fromFile(localFile);
        // The request reference travels in the upload metadata, so listeners get it from each
        // snapshot instead of from a lookup table.
        mUploadTask =
                storageReference
                    .child(file.getLastPathSegment())
                    .putFile(file, new StorageMetadata.Builder().setCustomMetadata("requestId",requestReference).build());

        mUploadTask
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        final String requestId = taskSnapshot.getMetadata().getCustomMetadata("requestId");
                        SyncQueueRepo.notifySyncProgress(requestId,100f);
                        storageCallBack.onSuccess(requestId);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        // Handle unsuccessful uploads
                        Log.d(TAG, exception.getMessage());
                    }
                })
                .addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                        Log.d(TAG, String.format("%d transferred out of %d",taskSnapshot.getBytesTransferred(),taskSnapshot.getTotalByteCount()));
                        // A float percentage, so 300 of 1200 bytes gives 25.
                        SyncQueueRepo.notifySyncProgress(taskSnapshot.getMetadata().getCustomMetadata("requestId"),
                            (taskSnapshot.getBytesTransferred()/(float)taskSnapshot.getTotalByteCount()) * 100);
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onComplete(Task<UploadTask.TaskSnapshot> task) {
                    if(!task.isSuccessful()) {
                        final String requestId = ((UploadTask)task).getSnapshot().getMetadata().getCustomMetadata("requestId");
                        storageCallBack.onError(requestId,task.getException().getMessage());
                    }
                }
            });
    }

    /**
     * Asks the latest stored reference: the subDir of the last upload, or the configured path if
     * nothing has been uploaded yet.
     */
    @Override
    public int getQueueCount() {
        return storageReference.getActiveUploadTasks().size();
    }

    @Override
    public boolean isUploadInProgress() {
        // False when no upload has been started yet.
        return (mUploadTask != null) ? mUploadTask.isInProgress() : false;
    }

    @Override
    public void pauseUpload() {
        // Pause applies only while the latest task is running; resume applies only while it is
        // not. Cancel applies while it is running or paused.
        if(mUploadTask != null && isUploadInProgress())
            mUploadTask.pause();
    }

    @Override
    public void resumeUpload() {
        if(mUploadTask != null && !isUploadInProgress())
            mUploadTask.resume();
    }

    @Override
    public void cancelUpload() {
        if(mUploadTask != null && (isUploadInProgress() || mUploadTask.isPaused()))
            mUploadTask.cancel();
    }
}
