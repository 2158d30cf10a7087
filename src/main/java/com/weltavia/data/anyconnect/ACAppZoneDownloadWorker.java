/*
 * Extends ACDownloadWorker and passes the WorkManager context and parameters straight to the
 * parent constructor. Both static start methods and the overridden download and request-id hooks
 * have empty bodies and do nothing. doWork returns null, so WorkManager receives no Result object
 * from this worker.
 */
package com.weltavia.data.anyconnect;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import org.json.JSONObject;

public class ACAppZoneDownloadWorker extends ACDownloadWorker {

    public ACAppZoneDownloadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void startOneTimeRequest() {
    }

    public static void startPeriodicRequest() {
    }

    @Override
    public Result doWork() {
        return null;
    }

    @Override
    public void downloadJSONData(String apiEnd) {
    }

    @Override
    public void downloadFileData(IAnyConnectData.EventType eventType, String dataSetType) {
    }

    @Override
    public void getDataBaseRequestId(IAnyConnectData.EventType eventType, String dataBaseId,
            IAnyConnectData.AnyConnectCallBack<JSONObject> anyConnectCallBack) {
    }
}
