/*
 * Starts a full-sync download of a named data set and returns whether it was enqueued. The first
 * task data element supplies dataSetId, groupname and an optional responseType. The data set's
 * requested-on time is stamped before the download call, and the download callback fills in the
 * ExecutionResult that is then returned.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.DataSetsRepo;
import com.weltavia.data.anyconnect.AnyConnectDataManager;
import com.weltavia.data.anyconnect.IAnyConnectData;
import com.weltavia.iqmobile.IQUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * The DownloadData task type is used for downloading arbitrary data from server.
 * </p>
 */
public class DownloadData extends BaseTask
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
                // Both keys are required: getString throws before anything is written if either is
                // missing.
                String dataSetId = wParams.getString("dataSetId");
                String datasetName = wParams.getString("groupname");

                // optString gives an empty string when responseType is absent, and that is what
                // fromString receives.
                IAnyConnectData.DataResponseType dataResponseType = IAnyConnectData.DataResponseType.fromString(wParams.optString("responseType"));

                // Update the requested on value immediately
                DataSetsRepo dataSetsRepo = new DataSetsRepo();
                // Stamped before the download, so the time is recorded even when the download then
                // fails.
                dataSetsRepo.updateRequestedOn(dataSetId, datasetName, IQUtils.getCurrentUTCLong());

                // Pull the data
                AnyConnectDataManager anyConnectDataManager = AnyConnectDataManager.getInstance(pTaskParam.plugin.cordova.getContext());
                // downloadData calls the callback before it returns, once the download is enqueued.
                anyConnectDataManager.downloadData(IAnyConnectData.EventType.FULL_SYNC, dataResponseType, IAnyConnectData.RequestType.DATA_SET_DB, datasetName, "", new IAnyConnectData.AnyConnectCallBack<Boolean>() {
                    @Override
                    public void onSuccess(Boolean pData) {
                        // Only onSuccess sets SUCCESS; on failure the result stays FAIL with data
                        // false, and the message stays Unknown either way.
                        wExecutionResult.setData(pData);
                        wExecutionResult.setStatus(ExecutionStatus.SUCCESS);
                    }

                    @Override
                    public void onFailure(Throwable pThrowable) {
                        wExecutionResult.setData(false);
                    }
                });
            }
        }

        return wExecutionResult;
    }
}
