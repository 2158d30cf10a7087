/*
 * Imports sync queue operations from a JSON array into an OperationsRepo, one SyncQueueDetails row
 * per element, then flushes and closes the repo in a finally block. Each element needs "objectId",
 * "name", "operation", "transactionId" and an operation id, while timestamps and status are
 * optional with defaults. run logs any exception, so a bad element stops the rest of the import
 * without the caller seeing it.
 */
package com.weltavia.service.ImportServices;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.OperationsRepo;
import com.weltavia.servermodel.SyncQueueDetails;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncqueueItemsRunnable  extends BaseRunnable {

    public static final String TAG = "SyncqueueItemsRunnable";
    JSONArray itemsNode = null;

    public SyncqueueItemsRunnable(JSONArray itemsNode) {
        this.itemsNode = itemsNode;


    }

    public void run() {
        try {
            importItemsFromJson();
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);

        }
    }

    private void importItemsFromJson()
            throws JSONException, IOException {
        OperationsRepo operationsRepo = new OperationsRepo();

        try {
            for (int i = 0; i < itemsNode.length(); i++) {
                JSONObject jsonObject = itemsNode.getJSONObject(i);

                // The id comes from "operationId" and falls back to "id" when that is missing or
                // empty. optString yields an empty string for a missing key, so with neither key
                // present the id ends up empty rather than null.
                String opearationId = jsonObject.optString("operationId");
                if (opearationId == null || opearationId.isEmpty())
                    opearationId = jsonObject.optString("id");

                // The id is lowercased before it is stored, so "AB-12" is stored as "ab-12".
                opearationId = opearationId.toLowerCase();
                String objectId = jsonObject.getString("objectId");

                String name = jsonObject.getString("name");
                String operation = jsonObject.getString("operation");
                String transactionId = jsonObject.getString("transactionId");
                // Absent timestamps default to 0 and an absent status defaults to -1. A key that
                // is present but holds null, or a value that can't be read as a number, still
                // throws.
                long updateOn = jsonObject.has("updatedOn") ? jsonObject.getLong("updatedOn") : 0;
                long receivedOn = jsonObject.has("receivedOn") ? jsonObject.getLong("receivedOn") : 0;
                int status = jsonObject.has("status") ? jsonObject.getInt("status") : -1;

                SyncQueueDetails syncQueueDetails = new SyncQueueDetails();
                syncQueueDetails.setOpeartionId(opearationId);
                syncQueueDetails.setUpdatedOn(updateOn);
                syncQueueDetails.setStatus(status);
                syncQueueDetails.setName(name);
                syncQueueDetails.setObjectId(objectId);
                syncQueueDetails.setOperation(operation);
                syncQueueDetails.setTransactionId(transactionId);
                syncQueueDetails.setReceivedOn(receivedOn);

                if(syncQueueDetails.getObjectId()!=null && syncQueueDetails.getName()!=null && syncQueueDetails.getOperation()!=null&& syncQueueDetails.getTransactionId()!=null)
                    operationsRepo.addSyncQueues(syncQueueDetails);
            }

        } finally {
            operationsRepo.flushRows();
            operationsRepo.close();
        }
    }
}
