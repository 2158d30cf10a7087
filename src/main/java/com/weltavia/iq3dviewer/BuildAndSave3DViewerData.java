/*
 * Turns a 3D-viewer change, such as a markup, link or attachment edit, into a queued sync
 * operation. addOperation asks getOperationObj for a JSON envelope, which takes its payload from
 * getDataObj and, for attachments, from getSystemProperties. It then copies the envelope's fields
 * into an Operation, stores it through SaveItemData and notifies the uploader, so the record is
 * saved before upload is triggered.
 */
package com.weltavia.iq3dviewer;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.Constants;
import com.weltavia.clientmodel.Operation;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.tasks.SaveItemData;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BuildAndSave3DViewerData {

    public static final String TAG = "BuildAndSave3DViewerData";

    /**
     * Builds an operation record, queues it through SaveItemData and then wakes the uploader. Any
     * exception inside is logged and then passed on to the caller.
     */
    public static void addOperation(String objectId, String operation, JSONObject params, JSONObject attachment, IQMobile iqMobile)
            throws JSONException, IOException {
        try {
            JSONObject operationJson = getOperationObj(objectId, operation, params, attachment);

            Operation obj = new Operation();
            obj.setId(operationJson.getString("OperationId"));
            obj.setItemId(operationJson.getString("ObjectId"));
            obj.setTransactionId(operationJson.getString("TransactionId"));
            obj.setOperation(operationJson.getString("Operation"));
            // A new operation always starts with the IsDirty sync status.
            obj.setServerStatus(Constants.SyncOperationStatus.IsDirty.getValue());
            // optInt gives 0 when ItemType is absent, which is the case for every operation except
            // Attachment_Create, so fromInt(0) is used then.
            obj.setItemType(Constants.ItemType.fromInt(operationJson.optInt("ItemType")));
            // optString returns an empty string when smartAppInstanceId is missing from params.
            obj.setSmartAppInstance(params.optString("smartAppInstanceId"));
            obj.setJson(operationJson);

            // The operation is stored before notifyUploader runs, so the uploader can already find
            // it.
            SaveItemData.addOperation(obj);
            iqMobile.notifyUploader();
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            throw e;
        }
    }

    /**
     * OperationId and TransactionId come from two separate random UUIDs, so each call builds an
     * operation in its own transaction.
     */
    private static JSONObject getOperationObj(String objectId, String operation, JSONObject objJson, JSONObject attachment) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("OperationId", UUID.randomUUID().toString());
        json.put("ObjectId", objectId);
        json.put("Operation", operation);
        json.put("TransactionId", UUID.randomUUID().toString());
        json.put("Data", getDataObj(operation, objJson, attachment));

        // markup and link updates/deletes carry the client date
        if (operation != null && (operation.equalsIgnoreCase("GeometricMarkup_Updated")
                || operation.equalsIgnoreCase("GeometricMarkup_Deleted") ||
                operation.equalsIgnoreCase("GeometricLink_Updated")
                || operation.equalsIgnoreCase("GeometricLink_Deleted"))) {

            // ClientDate is added only for the four markup and link update and delete operations,
            // which are matched case-insensitively, and it is formatted in GMT.
            json.put("ClientDate", IQUtils.convertToUTCDateString(System.currentTimeMillis(), "E, dd MMM yyyy HH:mm:ss", "GMT"));
        }
        // Attachment_Create needs a non-null attachment that has a Name, or getString throws
        // JSONException.
        if (operation.equalsIgnoreCase("Attachment_Create")) {
            // ItemType is stored as the enum ordinal, which addOperation later turns back into the
            // enum with fromInt.
            json.put("ItemType", Constants.ItemType.ATTACHMENT.ordinal());
            json.put("Name", attachment.getString("Name"));
        }

        return json;
    }

    private static JSONObject getDataObj(String operation, JSONObject params, JSONObject attachment) throws JSONException {

        // Any other operation, or a null attachment, leaves params unchanged as the Data payload.
        if (attachment != null && operation.equalsIgnoreCase("Attachment_Create")) {
            JSONObject data = new JSONObject();
            data.put("ContentType", "9817FF12-5EF3-423C-B62E-4E4EA9D0E1D9");
            data.put("HasStream", true);
            // The attachment's ObjectId is written twice, as ObjectId and as AttachmentId.
            data.put("ObjectId", attachment.get("ObjectId"));
            // params must contain parentId, otherwise getString throws JSONException.
            data.put("ParentId", params.getString("parentId"));
            data.put("SaveMode", 1);
            data.put("SmartAppInstanceInternalId", params.optString("smartAppInstanceId"));
            data.put("AttachmentId", attachment.getString("ObjectId"));
            data.put("Color", attachment.getString("Color"));
            data.put("Files", attachment.getJSONArray("Files"));
            data.put("SystemProperties", getSystemProperties(attachment));

            // Replaces the caller's payload with the attachment record built above; the caller's
            // JSONObject is not modified.
            params = data;
        }

        return params;
    }

    private static JSONObject getSystemProperties(JSONObject attachment) throws JSONException {
        JSONObject json = new JSONObject();

        // name and filename both take the attachment's Name. When Description is missing, opt
        // returns null, and putting null leaves the key out.
        json.put("name", attachment.get("Name"));
        json.put("filename", attachment.get("Name"));
        json.put("description", attachment.opt("Description"));

        return json;
    }
}
