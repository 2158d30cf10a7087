/*
 * Common contract for the S3 and Firebase uploaders. Callers register a StorageCallBack, start
 * uploads tagged with a request reference, and get that reference back on success or error.
 */
package com.weltavia.cloud;

import java.io.File;

public interface ICloudStorage {
    interface StorageCallBack{
        void onSuccess(String requestId);
        void onError(String requestId, String error);
    }

    void setStorageCallBack(StorageCallBack storageCallBack);
    void uploadStream(File file, String requestReference) throws Exception;
    void uploadStream(File file, String subDir, String requestReference) throws Exception;
    int getQueueCount();
    boolean isUploadInProgress();
    void pauseUpload();
    void resumeUpload();
    void cancelUpload();

}
