/*
 * Subclasses ACDownloadWorker and hands its constructor arguments to the base worker. Its static
 * startOneTimeRequest and its download overrides contain no statements.
 */
package com.weltavia.data.anyconnect;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import org.json.JSONObject;

public class ACSmartItemsDownloadWorker extends ACDownloadWorker {
    /**
     * WorkManager's default factory builds workers through this two-argument constructor.
     */
    public ACSmartItemsDownloadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void startOneTimeRequest() {

    }

    @Override
    public Result doWork() {
        return null;
    }

    @Override
    public void downloadFileData(IAnyConnectData.EventType eventType, String dataSetGroupName) {

    }

    @Override
    public void downloadJSONData(String dataSetGroupName) {

    }

    @Override
    public void getDataBaseRequestId(IAnyConnectData.EventType type, String dataSetGroupName, IAnyConnectData.AnyConnectCallBack<JSONObject> callBack) {

    }
}
