/*
 * Starts a file download of a stream object through AnyConnectDataManager and returns the outcome
 * as a task result. The first task data element must hold streamId and objectId. objectId is
 * passed as the object to fetch, with an empty data set name, the FILE response type and the
 * STREAM request type, and the callback fills in the returned ExecutionResult.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.data.anyconnect.AnyConnectDataManager;
import com.weltavia.data.anyconnect.IAnyConnectData;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * The DownloadStream task type is used for downloading Stream file from server.
 * </p>
 */
public class DownloadStream extends BaseTask
{
    @SuppressWarnings("NullableProblems")
    @Override
    protected ExecutionResult executeCommand(TaskParam pTaskParam) throws Exception
    {
        JSONArray wData = pTaskParam.getData();
        ExecutionResult wExecutionResult = new ExecutionResult();
        wExecutionResult.setStatus(ExecutionStatus.FAIL);
        wExecutionResult.setMessage("Unknown");
        if(wData != null)
        {
            JSONObject wParams = wData.getJSONObject(0);
            if(wParams != null)
            {
                // the stream id is required but not used for the request
                wParams.getString("streamId");
                // getString throws when objectId is absent, so no download starts without one.
                String streamObjId = wParams.getString("objectId");

                IAnyConnectData.DataResponseType dataResponseType = IAnyConnectData.DataResponseType.FILE;

                // Pull the data
                AnyConnectDataManager anyConnectDataManager = AnyConnectDataManager.getInstance(pTaskParam.plugin.cordova.getContext());
                anyConnectDataManager.downloadData(IAnyConnectData.EventType.FULL_SYNC, dataResponseType, IAnyConnectData.RequestType.STREAM, "", streamObjId, new IAnyConnectData.AnyConnectCallBack<Boolean>() {
                    @Override
                    public void onSuccess(Boolean pData) {
                        // As with DownloadData, the callback runs before downloadData returns.
                        wExecutionResult.setData(pData);
                        wExecutionResult.setStatus(ExecutionStatus.SUCCESS);
                    }

                    @Override
                    public void onFailure(Throwable pThrowable) {
                        // Failure leaves the status at FAIL and sets data to false; the message
                        // stays Unknown in both outcomes.
                        wExecutionResult.setData(false);
                    }
                });
            }
        }

        return wExecutionResult;
    }
}
