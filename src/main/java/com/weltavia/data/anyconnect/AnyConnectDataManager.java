/*
 * Singleton that starts download workers and receives their status reports, turning them into
 * database updates and UI events. downloadData enqueues a data-set or stream worker and blocks
 * until WorkManager records the enqueue before answering the caller. onStatusChanged routes each
 * report. Successful data-set files are imported through DeviceSyncManager and JSON payloads
 * through SyncService. Most paths end in postProgress, which stores progress in DataSetsRepo and
 * posts a DATA_SYNC_MANAGER event on the default EventBus.
 */
package com.weltavia.data.anyconnect;

import android.content.Context;

import androidx.work.Operation;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.ClientDataSet;
import com.weltavia.clientmodel.ClientDataSetItem;
import com.weltavia.dal.DataSetsRepo;
import com.weltavia.iqmobile.UIMessageEvent;
import com.weltavia.service.DeviceSyncManager;
import com.weltavia.service.SyncService;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class AnyConnectDataManager implements IAnyConnectData.AnyConnectDataCallBack {
    /**
     * Created lazily by getInstance without locking. The context from the first call is kept, and
     * later context arguments are ignored.
     */
    private static AnyConnectDataManager anyConnectDataManagerInstance;
    private static final String TAG = AnyConnectDataManager.class.getSimpleName();
    private Context mContext;

    private AnyConnectDataManager(Context context) {
        mContext = context;
    }

    public static AnyConnectDataManager getInstance(Context context) {
        if (anyConnectDataManagerInstance == null)
            anyConnectDataManagerInstance = new AnyConnectDataManager(context);
        return anyConnectDataManagerInstance;
    }

    /**
     * Exceptions from waiting on the enqueue result propagate to the caller. Request types other
     * than the two below do nothing and never call the callback.
     */
    public void downloadData(IAnyConnectData.EventType eventType, IAnyConnectData.DataResponseType dataResponseType, IAnyConnectData.RequestType requestType, String dataSetGroupName, String streamName, IAnyConnectData.AnyConnectCallBack<Boolean> callBack) throws Exception {
        switch (requestType) {
            case DATA_SET_DB:
                Operation operation = ACDataSetDownloadWorker.startOneTimeRequest(mContext, dataResponseType, dataSetGroupName);
                // getResult waits until the enqueue is recorded. Only SUCCESS or IN_PROGRESS counts as accepted.
                if (operation.getResult().get() != null) {
                    String state = operation.getResult().get().toString();
                    if (state.equalsIgnoreCase("SUCCESS") || state.equalsIgnoreCase("IN_PROGRESS"))
                        callBack.onSuccess(true);
                    else
                        callBack.onFailure(null);
                }
                break;
            case STREAM:
                // The stream worker is started with the stream name, an empty group and false, and
                // it uses the same acceptance check as data sets.
                Operation streamOperation = ACAppZoneStreamsDownloadWorker.startOneTimeRequest(mContext, streamName, "", false);
                if (streamOperation.getResult().get() != null) {
                    String state = streamOperation.getResult().get().toString();
                    if (state.equalsIgnoreCase("SUCCESS") || state.equalsIgnoreCase("IN_PROGRESS"))
                        callBack.onSuccess(true);
                    else
                        callBack.onFailure(null);
                }
                break;
        }
    }

    @Override
    public void onStatusChanged(IAnyConnectData.AnyConnectStatusType statusType, IAnyConnectData.EventType eventType, IAnyConnectData.RequestType requestType, IAnyConnectData.DataResponseType dataResponseType, AnyConnectResponse response) {
        switch (requestType) {
            case DATA_SET_DB:
                handleDataSetResponse(statusType, eventType, requestType, dataResponseType, response);
                break;
            case STREAM:
                postProgress(requestType, response);
                break;
        }
    }

    /**
     * SUCCESS imports the data by response type. IN_PROGRESS and FAILURE only store and post the
     * progress value, which is 0 on failure.
     */
    private void handleDataSetResponse(IAnyConnectData.AnyConnectStatusType statusType, IAnyConnectData.EventType eventType, IAnyConnectData.RequestType requestType, IAnyConnectData.DataResponseType dataResponseType, AnyConnectResponse response) {
        if (statusType == IAnyConnectData.AnyConnectStatusType.SUCCESS) {
            if (dataResponseType == IAnyConnectData.DataResponseType.FILE)
                processDataSetDBResponse(eventType, response);
            else if (dataResponseType == IAnyConnectData.DataResponseType.JSON)
                processDataSetJSONResponse(response);
        } else if (statusType == IAnyConnectData.AnyConnectStatusType.IN_PROGRESS || statusType == IAnyConnectData.AnyConnectStatusType.FAILURE) {
            postProgress(requestType, response);
        }
    }

    private void processDataSetDBResponse(IAnyConnectData.EventType eventType, AnyConnectResponse response) {
        try {
            DeviceSyncManager syncManager = new DeviceSyncManager();
            // Imports the downloaded database file at filePath.
            syncManager.onDeltaDBDownload(response.filePath);
            // The "drive" group, matched ignoring case, chains a stream download with the flag set
            // to true instead of posting progress here.
            if (response.dataSetName.equalsIgnoreCase("drive")) {
                ACAppZoneStreamsDownloadWorker.startOneTimeRequest(mContext, "", response.dataSetName, true);
            }else{
                postProgress(IAnyConnectData.RequestType.DATA_SET_DB, response);
            }
        } catch (Exception ex) {
            // Exceptions are only logged, so no failure event reaches the UI from this step.
            Log.d(TAG, ex.getMessage());
        }
    }

    private void processDataSetJSONResponse(AnyConnectResponse response) {
        try {
            SyncService.DefaultSyncService defaultSyncService = new SyncService.DefaultSyncService();
            // result holds the full response text set by downloadJSONData.
            defaultSyncService.initializeSketchDataFromJson(new JSONObject(response.result));
            postProgress(IAnyConnectData.RequestType.DATA_SET_DB, response);
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
    }

    private void postProgress(IAnyConnectData.RequestType requestType, AnyConnectResponse response) {
        try {
            JSONObject jsonObject = new JSONObject();
            DataSetsRepo dataSetsRepo;
            ClientDataSet clientDataSet;
            ClientDataSetItem clientDataSetItem;
            switch (requestType) {
                case DATA_SET_DB:
                    dataSetsRepo = new DataSetsRepo();
                    // Progress is saved first and then read back, so the event carries the stored
                    // data-set state.
                    dataSetsRepo.updateProgress("", response.dataSetName, response.progress);
                    clientDataSet = dataSetsRepo.getDataSetInfo("", response.dataSetName);
                    jsonObject.put("dataSyncManager", new JSONArray().put(clientDataSet.toJson()));
                    break;
                case STREAM:
                    dataSetsRepo = new DataSetsRepo();
                    // Stream items are looked up in the "drive" group by object id, and that id is
                    // set on the item before it is serialized.
                    clientDataSetItem = dataSetsRepo.getDataSetItemInfo("", "drive", response.objectId);
                    clientDataSetItem.setId(response.objectId);
                    jsonObject.put("streams", new JSONArray().put(clientDataSetItem.toJson()));
                    break;
            }
            // The payload holds a "dataSyncManager" or a "streams" array, depending on the request
            // type; for any other type it is empty.
            UIMessageEvent uiMessageEvent = new UIMessageEvent(UIMessageEvent.EventType.DATA_SYNC_MANAGER, jsonObject);
            EventBus.getDefault().post(uiMessageEvent);
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
    }
}
