/*
 * Builds sync operation records and stores or processes them through OperationsRepo. The ids and
 * client timestamp are created once per instance, so every operation made by the same instance
 * shares one transaction id, operation id and client date. getOperationObj assembles the JSON
 * envelope, buildOperationData fills its Data section, and getOperation copies the envelope fields
 * into an Operation. Failures are logged at debug level and dropped, so callers of add and process
 * get no signal that nothing was stored.
 */
package com.weltavia.service;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.Constants;
import com.weltavia.clientmodel.Operation;
import com.weltavia.cloud.CloudConfig;
import com.weltavia.dal.OperationsRepo;
import com.weltavia.iqmobile.IQUtils;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BuildOperationData {

    private static final String TAG = BuildOperationData.class.getSimpleName();

    private String transactionId = UUID.randomUUID().toString();
    private String operationId = UUID.randomUUID().toString();
    /**
     * The current time, formatted in GMT as weekday, day, month name, year and time of day.
     */
    private String clientDate = IQUtils.convertToUTCDateString(System.currentTimeMillis(),
            "E, dd MMM yyyy HH:mm:ss", "GMT");

    public void add(String operationName, JSONObject params, Constants.SyncOperationStatus serverStatus) {
        try {
            OperationsRepo opRepo = new OperationsRepo();
            opRepo.addOperation(getOperation(operationName, params, serverStatus));
        } catch (JSONException je) {
            Log.d(TAG, je.getMessage());
        }
    }

    public void process(String operationName, JSONObject params, Constants.SyncOperationStatus serverStatus) {
        try {
            OperationsRepo opRepo = new OperationsRepo();
            opRepo.processOperation(getOperation(operationName, params, serverStatus));
        } catch (JSONException | IOException exception) {
            Log.d(TAG, exception.getMessage());
        }
    }

    /**
     * Reads the fields back from the envelope by key, so the Operation and its stored JSON always
     * agree.
     */
    private Operation getOperation(String operationName, JSONObject params,
                                   Constants.SyncOperationStatus serverStatus) throws JSONException {
        JSONObject operationObj = getOperationObj(operationName, params);

        Operation op = new Operation();
        op.setId(operationObj.getString("OperationId"));
        op.setItemId(operationObj.getString("ObjectId"));
        op.setTransactionId(operationObj.getString("TransactionId"));
        op.setOperation(operationObj.getString("Operation"));
        op.setServerStatus(serverStatus.getValue());
        op.setJson(operationObj);

        return op;
    }

    private JSONObject getOperationObj(String operationName, JSONObject params) throws JSONException {
        JSONObject operationData = buildOperationData(operationName, params);

        JSONObject operationObj = new JSONObject();

        operationObj.put("OperationId", operationId);
        operationObj.put("Operation", operationName);
        operationObj.put("TransactionId", transactionId);
        operationObj.put("ClientDate", clientDate);
        operationObj.put("ObjectId",
                params.optString("ObjectId") != null ? params.optString("ObjectId")
                        : new UUID(0L, 0L));
        operationObj.put("Data", operationData);

        return operationObj;
    }

    private JSONObject buildOperationData(String operationName, JSONObject params) {
        JSONObject data = new JSONObject();

        try {
            // Only File_Uploaded fills any fields; any other name leaves Data as an empty object.
            switch (operationName) {
                case "File_Uploaded":
                    data.put("FileID", params.getString("FileId"));
                    data.put("OperationID", params.getString("OperationId"));
                    // Joins the storage path and the file id with a slash: path "uploads" and
                    // FileId "f1" give "uploads/f1".
                    data.put("S3ObjectKey",
                            String.format("%s/%s", CloudConfig.getStoragePath(), params.getString("FileId"))
                    );
                    data.put("LinkedOperation", params.optString("LinkedOperation"));
                    data.put("FileName", params.optString("FileName"));
                    data.put("ItemID", params.getString("ParentId"));
                    data.put("ParentItemName", params.optString("ParentItemName"));
                    break;
            }
        } catch (JSONException je) {
            Log.d(TAG, je.getMessage());
        }

        return data;
    }
}
