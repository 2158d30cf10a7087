/*
 * Deletes sync queue entries named in the first argument, either by transaction id or by item id.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.SyncQueueRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoveSyncQueueItem extends BaseTask {

    @Override
    protected ExecutionResult<Boolean> executeCommand(TaskParam param) throws Exception {
        JSONArray rawData = param.getData();
        ExecutionResult<Boolean> executionResult = new ExecutionResult<>();

        executionResult.setStatus(ExecutionStatus.FAIL);
        executionResult.setMessage("Unknown");

        if (rawData != null) {

            if (rawData != null && rawData.length() > 0 && !rawData.isNull(0)) {
                JSONObject firstParam = rawData.getJSONObject(0);

                if (firstParam != null) {
                    JSONArray transactionIds = firstParam.optJSONArray("transactionIds");
                    JSONArray smartItemIds = firstParam.optJSONArray("itemIds");

                    SyncQueueRepo repo = new SyncQueueRepo();

                    // transactionIds win when non-empty; itemIds is used only otherwise, so
                    // sending both deletes by transaction id alone.
                    if (transactionIds != null && transactionIds.length() > 0) {
                        repo.deleteOperationForTransactionId(transactionIds);                       // Delete operation against transactionId
                    } else if (smartItemIds != null && smartItemIds.length() > 0) {
                        repo.deleteOperationForItemId(smartItemIds);                                        // Otherwise delete against smart item Id
                    }
                }
            }

            // SUCCESS with data true is set whenever an argument array was passed, including when
            // it is empty, its first entry is null or neither list had ids, so this does not show
            // that anything was deleted.
            executionResult.setData(true);
            executionResult.setStatus(ExecutionStatus.SUCCESS);
        }

        return executionResult;
    }
}
