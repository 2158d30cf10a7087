/*
 * Applies one sync status to the sync-queue entries listed in the first element of the task's data
 * array, matching them by transaction id and then by operation id. The status comes from an
 * optional "status" field and defaults to Pause. Each id list is optional, and each gets its own
 * SyncQueueRepo, updated once per id in array order. The result is FAIL only when data is null;
 * otherwise it is SUCCESS with true, even if no entry was updated.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.Constants;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.SyncQueueRepo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class helps to update the synchronisation status of the items in the sync queue.
 * 
 */
public class UpdateStatusForSyncQueueItems extends BaseTask {

    @Override
    protected ExecutionResult<Boolean> executeCommand(TaskParam param) throws Exception {
        JSONArray data = param.getData();
        ExecutionResult<Boolean> result = new ExecutionResult<Boolean>();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        if (data != null) {
            if (data != null && data.length() > 0) {
                if (!data.isNull(0)) {
                    JSONObject jsonObject = data.getJSONObject(0);

                    Constants.SyncOperationStatus syncStatus = Constants.SyncOperationStatus.Pause;
                    if (jsonObject.has("status")) {
                        // optInt gives 0 when the field is not numeric, so a value such as "abc"
                        // is handed to fromInt as 0.
                        syncStatus = Constants.SyncOperationStatus.fromInt(jsonObject.optInt("status"));
                    }
                    // isNull is true for a missing key as well as a JSON null, so either id list
                    // may be left out; a non-array value makes getJSONArray throw out of
                    // executeCommand.
                    if (jsonObject != null && !jsonObject.isNull("transactionIds")) {
                        JSONArray transactionIds = jsonObject.getJSONArray("transactionIds");
                        if (null != transactionIds && transactionIds.length() > 0) {

                            SyncQueueRepo syncQueueRepo = new SyncQueueRepo();

                            for (int i = 0; i < transactionIds.length(); i++) {
                                // optString turns a numeric id into its text form, so 42 is looked
                                // up as "42".
                                String transactionId = transactionIds.optString(i);
                                syncQueueRepo.updateOperation(transactionId, syncStatus);
                            }

                        }
                    }

                    if (jsonObject != null && !jsonObject.isNull("operationIds")) {
                        JSONArray operationIds = jsonObject.getJSONArray("operationIds");
                        if (null != operationIds && operationIds.length() > 0) {

                            SyncQueueRepo syncQueueRepo = new SyncQueueRepo();

                            for (int i = 0; i < operationIds.length(); i++) {
                                String operationId = operationIds.optString(i);
                                syncQueueRepo.updateOperationByOperationId(operationId, syncStatus);
                            }

                        }
                    }
                }
            }
            // Reached for any non-null data, including an empty array or an object with no id
            // lists.
            result.setData(true);
            result.setStatus(ExecutionStatus.SUCCESS);
        }
        return result;

    }
}
