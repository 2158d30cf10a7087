/*
 * Queues pinned-item create and delete operations for upload. For each item, getOperationDataObj
 * builds a payload chosen by the operation name. addOperation wraps it with fresh task and
 * transaction UUIDs in an Operation, stores it through its own OperationsRepo, and notifies the
 * uploader once after the loop. Server versions from 17.3 also get location, device mode and the
 * parent item's name.
 */
package com.weltavia.pinnedItem;

import com.weltavia.IQLocationManger.IQLocationManager;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.Constants;
import com.weltavia.clientmodel.Operation;
import com.weltavia.dal.OperationsRepo;
import com.weltavia.dal.SmartItemRepo;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.Configuration;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavePinnedItemData {

    public static final String TAG = "SavePinnedItemData";


    public static void addOperation(final JSONArray items, final String operation,
                                    final String contentId, final int page, int isLocal,
                                    String pageId, String raiseDate) throws JSONException, IOException {
        for (int c = 0; c < items.length(); c++) {
            // Each item must yield a uniqueId; if not, getString below throws JSONException out of
            // addOperation, leaving earlier items stored and the uploader not notified.
            JSONObject pinnedDataObj = getOperationDataObj(items.getJSONObject(c), contentId, page, operation, pageId);
            String itemId = null;
            // Only create payloads carry parentId (the contentId); delete payloads use the key
            // contentId, so itemId stays null and the name lookup is skipped for deletes.
            if (pinnedDataObj.has("parentId")) {
                itemId = pinnedDataObj.getString("parentId");
            }
            if (pinnedDataObj == null) {
                Log.e(TAG, TAG + ":addOperation pinnedDataObj is null");
                return;
            }

            OperationsRepo repo = new OperationsRepo();
            try {
                Operation op = new Operation();

                int syncStatus = Constants.SyncOperationStatus.IsDirty.getValue();
                String taskId = UUID.randomUUID().toString().toLowerCase();
                String transactionId = UUID.randomUUID().toString().toLowerCase();

                String id = pinnedDataObj.getString("uniqueId");
                // isLocal 0 marks the operation PendingMainItem; any other value marks it IsDirty.
                int serverStatus = isLocal == 0 ? Constants.SyncOperationStatus.PendingMainItem.getValue() : Constants.SyncOperationStatus.IsDirty.getValue();
                op.setId(taskId);
                op.setItemId(id);
                op.setTransactionId(transactionId);
                op.setOperation(operation);
                op.setServerStatus(serverStatus);

                JSONObject dataObj = new JSONObject();
                dataObj.put("OperationId", taskId);
                dataObj.put("ObjectId", id);
                dataObj.put("Operation", operation);
                dataObj.put("TransactionId", transactionId);
                dataObj.put("Data", pinnedDataObj);
                dataObj.put("ClientDate",raiseDate);

                // 17.3f widens to about 17.2999992, so a version parsed as exactly 17.3 passes
                // this check.
                if (IQUtils.GetServerVersionAsDouble() >= 17.3f) {
                    //Adding Device Info
                    JSONObject deviceInfoObj = new JSONObject();
                    JSONObject locationObj = new JSONObject();
                    locationObj.put("Latitude", IQLocationManager.getInstance().getLatitude());
                    locationObj.put("Longitude", IQLocationManager.getInstance().getLongitude());
                    deviceInfoObj.put("Location", locationObj);
                    deviceInfoObj.put("Mode", Constants.DeviceMode.fromInt(Configuration.getDeviceMode()));
                    if (itemId != null) {
                        SmartItemRepo smartItemRepo = new SmartItemRepo();
                        // The name is placed at the top level of the operation data, not inside
                        // DeviceInfo.
                        dataObj.put("Name",  smartItemRepo.getSmartItemsName(itemId));
                    }
                    dataObj.put("DeviceInfo", deviceInfoObj);
                }
                op.setJson(dataObj);

                repo.processOperation(op);
            } finally {
                // Runs even when building or storing the operation throws, so each item's repo is
                // flushed and closed.
                repo.flushRows();
                repo.close();
            }

        }

        try {
            // An upload-notify failure is only logged; the operations are already stored.
            IQMobile.appMobile.notifyUploader();
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }


    /**
     * Returns an empty object for an unknown operation name or when create input lacks its ids; a
     * null operation throws NullPointerException.
     */
    public static JSONObject getOperationDataObj(JSONObject obj, String contentId, int page, String operation, String pageId) {
        JSONObject pinnedDataObj = new JSONObject();
        if (operation.equalsIgnoreCase("pinnedItem_Create")) {
            String smartItemId = null;
            String markupId = null;
            String clippedItemId = null;
            try {
                // If smartItemId is missing, the exception skips reading markupId as well, so the
                // null check below returns the empty object.
                smartItemId = obj.getString("smartItemId");
                markupId = obj.getString("markupId");
                // clippedItemId is optional; when present it adds the Files array built by
                // getFileData.
                if (obj.has("clippedItemId"))
                    clippedItemId = obj.getString("clippedItemId");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (markupId == null || smartItemId == null)
                return pinnedDataObj;

            try {
                pinnedDataObj.put("uniqueId", markupId);
                pinnedDataObj.put("smartItemId", smartItemId);
                pinnedDataObj.put("page", page);
                pinnedDataObj.put("parentId", contentId);
                pinnedDataObj.put("pageId", pageId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (clippedItemId != null) {
                try {
                    pinnedDataObj.put("clippedItemId", clippedItemId);
                    JSONArray filesArry = getFileData(clippedItemId);
                    pinnedDataObj.put("Files", filesArry);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else if (operation.equalsIgnoreCase("pinnedItem_Delete")) {
            if (obj != null) {
                try {
                    // Delete payloads hold only uniqueId, page and contentId; pageId is not
                    // included.
                    pinnedDataObj.put("uniqueId", obj.getString("uniqueId"));
                    pinnedDataObj.put("page", page);
                    pinnedDataObj.put("contentId", contentId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return pinnedDataObj;
    }

    static JSONArray getFileData(String clippedItemId) {
        JSONArray jsonArray = new JSONArray();
        // The file entry is added only when Configuration returns a stream for this id; otherwise
        // the array stays empty.
        if (Configuration.getFileStream(clippedItemId) != null) {
            JSONObject fileObj = new JSONObject();
            try {
                fileObj.put("id", clippedItemId);
                // Both id and itemId take the clipped item id, and name is left empty.
                fileObj.put("itemId", clippedItemId);
                fileObj.put("name", "");
                jsonArray.put(fileObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }


}
