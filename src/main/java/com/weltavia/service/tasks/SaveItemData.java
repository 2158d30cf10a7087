/*
 * Turns a batch of client-side item changes into queued sync operations and returns the
 * client-facing records for them. executeCommand reads the first element of the task data as an
 * array of entries. For each entry it fills in a missing ObjectId or OperationId, picks the id the
 * operation is keyed on, and works out a server sync status from the parent item's state and the
 * item modes. It then attaches device info and file upload operations and hands an Operation to
 * OperationsRepo through addOperation. Fields such as smartAppId, transactionId, name, the item
 * modes and location are declared outside the loop, so an entry that omits them reuses the
 * previous entry's values. The pendingData of each queued entry is collected under "result", and
 * the uploader is notified once after the loop.
 */
package com.weltavia.service.tasks;

import android.text.TextUtils;

import com.weltavia.IQLocationManger.IQLocationManager;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.Constants;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.clientmodel.Operation;
import com.weltavia.dal.BBItemsRepo;
import com.weltavia.dal.BBServerSyncOperationStatus;
import com.weltavia.dal.ContentPageHelper;
import com.weltavia.dal.DependentDBUpdateManagerRepo;
import com.weltavia.dal.FilesModeFoldersRepo;
import com.weltavia.dal.OperationsRepo;
import com.weltavia.dal.ProjectRepo;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.FilesModeFolder;
import com.weltavia.service.BuildOperationData;
import com.weltavia.service.Configuration;
import com.weltavia.service.FileStorageService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveItemData extends BaseTask {

    /**
     * Gives callers outside the task hierarchy direct access to executeCommand; it adds no
     * behaviour of its own.
     */
    public ExecutionResult<JSONObject> executeSync(TaskParam param) throws Exception {
        return executeCommand(param);
    }

    @Override
    protected ExecutionResult<JSONObject> executeCommand(TaskParam param) throws Exception {
        JSONArray data = param.getData();
        ExecutionResult<JSONObject> result = new ExecutionResult<JSONObject>();
        // The result stays FAIL with message "Unknown" unless at least one entry passes the
        // support check at the end of the loop. The smart app location break sets FAIL again, even
        // after earlier entries succeeded.
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        if (data != null) {

            // itemType and serverStatus are declared outside the loop. An entry that sets no
            // ItemType inherits the type from earlier entries in the same batch; serverStatus
            // starts again as IsDirty for each entry.
            Constants.ItemType itemType = Constants.ItemType.MAINITEM;
            int serverStatus = Constants.SyncOperationStatus.IsDirty.getValue();
            Log.d("OperationData", data.toString());
            OperationsRepo operationsRepo = new OperationsRepo();
            // The batch must sit at index 0; a JSON null there leaves the FAIL result, and a
            // non-array value makes getJSONArray throw.
            if (data != null && data.length() > 0 && !data.isNull(0)) {
                JSONArray itemsData = data.getJSONArray(0);
                if (itemsData != null && itemsData.length() > 0) {
                    // operationArray is put under "result" before it is filled; the responses
                    // appended to it later are what the caller reads from the result data.
                    JSONObject operationsList = new JSONObject();
                    // Coordinates start at 0.0 and are only overwritten by an entry whose Data has
                    // a Location.
                    double lat = 0.0;
                    double lng = 0.0;
                    JSONArray operationArray = new JSONArray();
                    operationsList.put("result", operationArray);
                    String smartAppId = null;
                    String smartAppInstanceId = null;
                    String transactionId = null;
                    // -1 marks a mode that no entry has supplied; the markup rule only tests for
                    // 0, so -1 never forces a pending status on its own.
                    int finalMainItemMode = -1;
                    String name = null;
                    int itemMode = -1;
                    // Records the ids of Attachment_Create entries already seen in this batch, so
                    // that a repeated id can be given a fresh one.
                    List<String> itemIdList = new ArrayList<>();
                    for (int index = 0; index < itemsData.length(); index++) {
                        JSONObject itemData = itemsData.getJSONObject(index);
                        // operationData is a copy made through a string round trip and is the JSON
                        // stored with the Operation, while itemData keeps being edited. A
                        // generated ObjectId therefore lands only in itemData, and OperationId is
                        // copied across explicitly below.
                        JSONObject operationData = new JSONObject(itemData.toString());
                        if (!itemData.has("ObjectId")) {
                            itemData.put("ObjectId", UUID.randomUUID().toString());
                        }
                        // An entry lacking Operation or Data, or holding JSON null in them, is
                        // skipped without a response and without changing the result status.
                        if (itemData == null || itemData.isNull("ObjectId") || itemData.isNull("Operation") || itemData.isNull("Data")) {
                            continue;
                        }
                        JSONObject dataObject = itemData.getJSONObject("Data");
                        String operation = itemData.getString("Operation");
                        String operationId;
                        // A generated id is already lower case. A supplied one is lowered only for
                        // the Operation id, so "ABC-1" gives an Operation id of "abc-1", while an
                        // OperationId already in operationData keeps "ABC-1".
                        if (!itemData.has("OperationId")) {
                            operationId = UUID.randomUUID().toString().toLowerCase();
                            itemData.put("OperationId", operationId);
                        } else {
                            operationId = itemData.getString("OperationId");
                        }
                        operationId = operationId.toLowerCase();
                        if (!operationData.has("OperationId")) {
                            operationData.put("OperationId", operationId);
                        }
                        // The dependent update gets the live Data object of itemData, not the
                        // stored copy in operationData.
                        if (dataObject.has("DependentSourceFields")) {

                            DependentDBUpdateManagerRepo dependentDBManager = new DependentDBUpdateManagerRepo();
                            dependentDBManager.updateDependentData(dataObject);
                        }
                        // The fresh uniqueId goes only into the stored copy. The itemId fallback
                        // below reads dataObject and so still sees the client's own uniqueId.
                        if (operation.equals("EditorWorkspace_Create")) {
                            JSONObject operationObj = operationData.getJSONObject("Data");
                            operationObj.put("uniqueId", UUID.randomUUID().toString());
                        }
                        String itemId = null;

                        // Order matters because most tests use contains(). CommentThread_Create
                        // and Comment_Create contain "Comment" but are excluded here, so they
                        // reach the branch that reads Data.Id. The operations listed first key on
                        // the entry's ObjectId; any other falls back to Data.ObjectId, then
                        // Data.uniqueId. A missing key makes getString throw, which aborts the
                        // whole batch.
                        if (operation.contains("Markups_Save") || operation.contains("ClippedItem_Update") || operation.contains("SketchCustomPage_Create") || operation.contains("SketchPreferences_Update"))
                            itemId = itemData.getString("ObjectId");
                        else if (operation.contains("SketchReference_Create") || operation.contains("SketchReference_Delete"))
                            itemId = itemData.getString("ObjectId");
                        else if (operation.contains("PrivateSymbol_Delete") || operation.contains("PersonalSymbol_Delete") || operation.contains("PersonalSymbol_Create"))
                            itemId = itemData.getString("ObjectId");
                        else if (operation.contains("ContentPage_Update"))
                            itemId = itemData.getString("ObjectId");
                        else if (operation.contains("TimeLog")) {
                            itemId = itemData.getString("ObjectId");
                            //pinned items
                        } else if (operation.equalsIgnoreCase("pinnedItem_Create") ||
                                operation.equalsIgnoreCase("pinnedItem_Delete"))
                            itemId = itemData.getString("ObjectId");
                        else if (operation.contains("Manpower")) {
                            itemId = itemData.getString("ObjectId");

                        } else if (operation.equalsIgnoreCase("Journal_Entry_Created") ||
                                operation.equalsIgnoreCase("Daily_Impact_Created") ||
                                operation.equalsIgnoreCase("Request_More_Time"))
                            itemId = itemData.getString("ObjectId");
                            //Daily_Report
                        else if (operation.contains("DailyReport"))
                            itemId = itemData.getString("ObjectId");
                        else if (operation.contains("Constraint_Or_Issue")
                                || (operation.contains("Comment") && !operation.equalsIgnoreCase("CommentThread_Create") && !operation.equalsIgnoreCase("Comment_Create"))
                                || operation.contains("Reply")) {
                            itemId = itemData.getString("ObjectId");
                            //mapLink
                        } else if (operation.equalsIgnoreCase("EditorUserPreferences_Update")
                                || operation.equalsIgnoreCase("MapLink_Update")) {
                            itemId = itemData.getString("ObjectId");
                            //files
                        } else if (operation.equalsIgnoreCase("File_Delete")
                                || operation.equalsIgnoreCase("Folder_Delete")
                                || operation.equalsIgnoreCase("Album_Delete")) {
                            itemId = itemData.getString("ObjectId");
                        } else if (operation.equalsIgnoreCase("SketchTransmitter_Upsert")
                                || operation.equalsIgnoreCase("SketchTransmitter_Delete")) {
                            itemId = itemData.getString("ObjectId");

                        } else if (operation.contains("CommentThread_Create") || operation.contains("Comment_Create")) {
                            itemId = dataObject.getString("Id");
                        } else if (operation.contains("PrivateSymbol_Create")) {
                            itemId = dataObject.getString("symbolId");
                        } else if (operation.equalsIgnoreCase("SketchLink_Create")
                                || operation.equalsIgnoreCase("SketchLink_Delete")) {
                            itemId = dataObject.getString("MarkupId");
                        } else if (dataObject.has("ObjectId")) {
                            itemId = dataObject.getString("ObjectId");
                        } else
                            itemId = dataObject.getString("uniqueId");


                        // Once an entry sets MainItemMode, later entries in the batch keep it
                        // unless they set their own.
                        if (itemData.has("MainItemMode")) {
                            finalMainItemMode = itemData.getInt("MainItemMode");
                        }
                        // The main item defaults to the entry's own ObjectId; a Data.ParentId
                        // replaces it, so a child operation is tied to its parent.
                        String finalMainItemId = itemData.getString("ObjectId");
                        if (dataObject.has("SmartAppId"))
                            smartAppId = dataObject.getString("SmartAppId");

                        if (itemData.has("TransactionId")) {
                            transactionId = itemData.getString("TransactionId");
                        }
                        if (itemData.has("ItemType")) {
                            itemType = Constants.ItemType.fromInt(itemData.getInt("ItemType"));
                        }

                        if (itemData.has("ItemMode")) {
                            itemMode = itemData.getInt("ItemMode");
                        }
                        if (itemData.has("Name")) {
                            name = itemData.getString("Name");
                        }

                        // A SmartItem_Create or SubItem_Create passes the location check further
                        // down if this entry or any earlier entry in the batch supplied
                        // SmartAppInstanceInternalId.
                        if (dataObject.has("SmartAppInstanceInternalId")) {
                            smartAppInstanceId = dataObject.getString("SmartAppInstanceInternalId");
                        }

                        if (dataObject.has("ParentId")) {
                            finalMainItemId = dataObject.getString("ParentId");
                        }

                        if (finalMainItemId == null) {
                            if (itemData.has("OwnerItemId")) {
                                finalMainItemId = itemData.getString("OwnerItemId");
                            }
                        }

                        // Lower-case keys take precedence when both spellings are present. A
                        // Location carrying only one coordinate leaves the other at the previous
                        // entry's value, and a non-numeric value reads as NaN through optDouble.
                        if (dataObject.has("Location")) {
                            // Mobile app is using "lng/lat" + server is using "Lng/Lat", so we need both to be compatible
                            if (dataObject.getJSONObject("Location").has("lat")) {
                                lat = dataObject.getJSONObject("Location").optDouble("lat");
                            } else if(dataObject.getJSONObject("Location").has("Lat")) {
                                lat = dataObject.getJSONObject("Location").optDouble("Lat");
                            }
                            if (dataObject.getJSONObject("Location").has("lng")) {
                                lng = dataObject.getJSONObject("Location").optDouble("lng");
                            } else if(dataObject.getJSONObject("Location").has("Lng")) {
                                lng = dataObject.getJSONObject("Location").optDouble("Lng");
                            }
                        }
                        // pendingData is dropped only from the stored copy; itemData still holds
                        // it for the response built after the operation is queued.
                        if (operationData.has("pendingData")) {
                            operationData.remove("pendingData");
                        }

                        // A missing SyncStatus reads as 0.
                        int mStatus = itemData.optInt("SyncStatus");
                        int deviceMode = Configuration.getDeviceMode();
                        // Three rules can override this default in order, and a later one wins. In
                        // the first, child creates, comment creates, TimeLog and
                        // ContentPage_Update operations whose main item is NewPending in
                        // BBItemsRepo copy the main item's queue status. The itemType tested there
                        // may be inherited from an earlier entry.
                        serverStatus = Constants.SyncOperationStatus.IsDirty.getValue();
                        // Status for the child operations = Pending if the parent item is in PendingMode
                        if (((itemType == Constants.ItemType.SUBITEM && (operation.equalsIgnoreCase("SubItem_Create"))
                                || (itemType == Constants.ItemType.ATTACHMENT && operation.equalsIgnoreCase("Attachment_Create"))
                                || operation.equalsIgnoreCase("CommentThread_Create") || operation.equalsIgnoreCase("Comment_Create")
                                || operation.contains("TimeLog")
                                || operation.contains("ContentPage_Update")
                                ))

                                && ((new BBItemsRepo()).getItemState(finalMainItemId) == BBServerSyncOperationStatus.NewPending.getValue())) {

                            int mainItemSyncStatus = operationsRepo.getItemStatus(finalMainItemId);
                            // The main item's status in the operation queue decides the child's:
                            // PendingMainItem or -1 gives PendingMainItem, Pause gives Pause, and
                            // anything else gives IsDirty.
                            if (mainItemSyncStatus == Constants.SyncOperationStatus.PendingMainItem.getValue() || mainItemSyncStatus == -1) {
                                serverStatus = Constants.SyncOperationStatus.PendingMainItem.getValue();
                            } else if (mainItemSyncStatus == Constants.SyncOperationStatus.Pause.getValue()) {
                                serverStatus = Constants.SyncOperationStatus.Pause.getValue();
                            } else {
                                serverStatus = Constants.SyncOperationStatus.IsDirty.getValue();
                            }
                        }

                        // A SubItem_Update or Attachment_Update sent with SyncStatus NewPending
                        // waits for its main item unless that item's BBItemsRepo state equals
                        // SyncCompleted.
                        if (mStatus == BBServerSyncOperationStatus.NewPending.getValue() && (operation.equalsIgnoreCase("SubItem_Update") || operation.equalsIgnoreCase("Attachment_Update"))
                                && ((new BBItemsRepo()).getItemState(finalMainItemId) != Constants.SyncOperationStatus.SyncCompleted.getValue())) {
                            serverStatus = Constants.SyncOperationStatus.PendingMainItem.getValue();
                        }

                        // Markup operations wait for the main item when either item mode is 0
                        if (operation.contains("Markups_Save") || operation.equalsIgnoreCase("Link_Create") || operation.contains("Sync_Markups") || operation.equalsIgnoreCase("SketchLink_Create")) {
                            // For example, itemMode 2 with a main item mode of 0 gives
                            // PendingMainItem, while both still at -1 gives IsDirty, replacing
                            // whatever the earlier rules chose.
                            if ((itemMode) == 0 || (finalMainItemMode) == 0) {
                                serverStatus = Constants.SyncOperationStatus.PendingMainItem.getValue();
                            } else {
                                serverStatus = Constants.SyncOperationStatus.IsDirty.getValue();
                            }
                        }
                        // Besides the repo's supported list, any name containing these substrings
                        // is queued; "Comment" also covers CommentThread_Create and
                        // Comment_Create. An unsupported entry produces no operation and no
                        // response.
                        if ((operation != null && operationsRepo.isOperationSupported(operation))
                                || (operation.contains("Markups_Save"))
                                || (operation.contains("TimeLog"))
                                || operation.contains("DailyReport")
                                || operation.contains("EditorWorkspace")
                                || operation.contains("Constraint_Or_Issue")
                                || operation.contains("Comment")
                                || operation.contains("Reply")) {
                            if (operation.equalsIgnoreCase("Attachment_Create")) {

                                // For two Attachment_Create entries both keyed X, the first adds X
                                // to the list. The second gets a new id Y: the queued file X is
                                // copied to Y, ObjectId becomes Y in both Data objects, and Files
                                // entries with id X are renamed to Y by index in both arrays. Y is
                                // not added to the list, so a third X gets yet another id.
                                if (itemIdList.contains(itemId)) {
                                    String newUniqueID = UUID.randomUUID().toString();
                                    FileStorageService.copyFileInQueue(itemId, newUniqueID);
                                    dataObject.put("ObjectId", newUniqueID);
                                    JSONObject storedData = operationData.getJSONObject("Data");
                                    storedData.put("ObjectId", newUniqueID);
                                    if (dataObject.has("Files")) {
                                        JSONArray files = dataObject.getJSONArray("Files");
                                        JSONArray storedFiles = storedData.getJSONArray("Files");
                                        for (int fcount = 0; fcount < files.length(); fcount++) {
                                            JSONObject fileObject = files.getJSONObject(fcount);
                                            String id = fileObject.getString("id");
                                            if (id.equalsIgnoreCase(itemId)) {
                                                fileObject.put("id", newUniqueID);
                                                storedFiles.getJSONObject(fcount).put("id", newUniqueID);
                                            }
                                        }
                                    }
                                    itemId = newUniqueID;

                                } else {
                                    itemIdList.add(itemId);

                                }
                            }
                            // This stops the batch at once with this message and a FAIL status.
                            // Operations already queued for earlier entries stay queued.
                            if ((operation.equalsIgnoreCase("SmartItem_Create") && smartAppInstanceId == null) ||
                                    (operation.equalsIgnoreCase("SubItem_Create") && smartAppInstanceId == null)) {
                                // By this point the file copy for a duplicate attachment has
                                // already run.
                                result.setMessage("Invalid smart app location!");
                                result.setStatus(ExecutionStatus.FAIL);
                                break;
                            }
                            // SERVER_VERSION_173 is 17.3 rounded to float precision, so a server
                            // version of exactly 17.3 passes. DeviceInfo carries the device's
                            // current fix from IQLocationManager, not the entry's Location.
                            if (IQUtils.GetServerVersionAsDouble() >= Constants.SERVER_VERSION_173)
                            {
                                // The device mode is read once per entry just above, and the same
                                // value is also stored as the Operation's mode.
                                JSONObject deviceInfo ;
                                deviceInfo =  new JSONObject();

                                JSONObject location = new JSONObject();
                                location.put("Latitude", IQLocationManager.getInstance().getLatitude());
                                location.put("Longitude", IQLocationManager.getInstance().getLongitude());
                                deviceInfo.put("Location",location);
                                deviceInfo.put("Mode", Constants.DeviceMode.fromInt(deviceMode));
                                operationData.put("DeviceInfo",deviceInfo);
                            }
                            // The files walked are those in the stored copy. Each one first gets
                            // its upload operation queued, then gets ContentPages added, so the
                            // stored JSON set below carries the pages. Upload operations are
                            // queued before the main Operation.
                            if ((dataObject.has("Files") && !dataObject.isNull("Files"))) {
                                JSONArray files = operationData.getJSONObject("Data").getJSONArray("Files");
                                for (int fcount = 0; fcount < files.length(); fcount++) {
                                    JSONObject fileObject = files.getJSONObject(fcount);
                                    addStreamOperation(fileObject, operationData, serverStatus);
                                    ContentPageHelper contentPageHelper = new ContentPageHelper();
                                    JSONArray contentPagesNode = contentPageHelper.buildContentPagesOperationData(fileObject.getString("id"));
                                    fileObject.put("ContentPages", contentPagesNode);
                                }
                            }
                            // The Operation carries the stored copy, including DeviceInfo and
                            // ContentPages, and the status chosen by the rules above.
                            Operation opr = new Operation();
                            opr.setId(operationId);
                            opr.setItemId(itemId);
                            opr.setJson(operationData);
                            opr.setTransactionId(transactionId);
                            opr.setOperation(operation);
                            opr.setSmartApp(smartAppId);
                            opr.setSmartAppInstance(smartAppInstanceId);
                            opr.setName(name);
                            opr.setItemType(itemType);
                            opr.setServerStatus(serverStatus);
                            opr.setMainItemId(finalMainItemId);
                            opr.setMainItemMode(finalMainItemMode);
                            opr.setMode(deviceMode);
                            opr.setLatitude(lat);
                            opr.setLongitude(lng);
                            opr.setItemMode(itemMode);
                            // The operation is persisted before its response is built. An
                            // exception here ends the batch with earlier entries already queued.
                            addOperation(opr);
                            JSONObject response = itemData.optJSONObject("pendingData");
                            if (response != null) {
                                if (operation != null) {
                                    // Creates are reported as NewPending, and SmartItem_Update or
                                    // a SubItem_Update not sent as NewPending as Pending. A
                                    // SubItem_Update sent as NewPending keeps the syncStatus it
                                    // came with.
                                    if (operation.equalsIgnoreCase("SmartItem_Create") ||
                                            operation.equalsIgnoreCase("SubItem_Create") ||
                                            operation.equalsIgnoreCase("Attachment_Create")) {
                                        response.put("syncStatus", BBServerSyncOperationStatus.NewPending.getValue());
                                        // The project name in the response is replaced by the name
                                        // ProjectRepo holds for that project id.
                                        if (response.has("data") && response.getJSONObject("data").has("systemData") && response.getJSONObject("data").getJSONObject("systemData").has("project")) {
                                            JSONObject projectJson = response.getJSONObject("data").getJSONObject("systemData").getJSONObject("project");
                                            ProjectRepo repo = new ProjectRepo();
                                            String plannerName = repo.getProjectName(projectJson.getLong("id"));
                                            projectJson.put("name", plannerName);
                                        }
                                    } else if (operation.equalsIgnoreCase("SmartItem_Update") || (operation.equalsIgnoreCase("SubItem_Update") &&
                                            mStatus != BBServerSyncOperationStatus.NewPending.getValue()))
                                        response.put("syncStatus", BBServerSyncOperationStatus.Pending.getValue());
                                    else if (operation.equalsIgnoreCase("File_Create")) {
                                        // File_Create responses must carry folderId and
                                        // data.systemData. The folder's stored permission values
                                        // map to booleans, with only 1 giving true.
                                        String folderId = response.getString("folderId");
                                        FilesModeFoldersRepo filesModeFoldersRepo = new FilesModeFoldersRepo();
                                        JSONObject data1 = response.getJSONObject("data");
                                        JSONObject systemData = data1.getJSONObject("systemData");

                                        FilesModeFolder folderInfo = filesModeFoldersRepo.getFilesModeFolderInfo(folderId, false);
                                        systemData.put("canView", folderInfo.getCanView() == 1);
                                        systemData.put("canEdit", folderInfo.getCanEdit() == 1);
                                        systemData.put("canManage", folderInfo.getCanManage() == 1);
                                    }

                                }
                                //if transactionId is available in this json
                                if (!TextUtils.isEmpty(transactionId)) {
                                    // The transactionId may come from this entry or an earlier one
                                    // in the batch.
                                    response.put("transactionId", transactionId);
                                }
                                // Only entries that sent pendingData add a record, so "result" can
                                // hold fewer records than operations queued.
                                operationArray.put(response);
                            }
                            // One queued entry is enough for SUCCESS, even if later entries are
                            // unsupported.
                            result.setStatus(ExecutionStatus.SUCCESS);
                        }
                    }
                    // The data is set whenever the batch array is non-empty, including on FAIL, so
                    // earlier responses still reach the caller.
                    result.setData(operationsList);

                    // The uploader is notified once per batch. A failure is only logged, so the
                    // operations stay queued and the result is still returned.
                    try {
                        IQMobile.appMobile.notifyUploader();

                    } catch (Exception e) {
                        Log.e("SaveItemData", "Exception", e);
                    }
                }
            }
        }
        return result;

    }

    /**
     * Each call uses a new OperationsRepo, so the method can be used on its own outside a batch.
     */
    public static void addOperation(Operation operation) throws IOException, JSONException {

        OperationsRepo repo = new OperationsRepo();

        repo.processOperation(operation);
    }

    private static void addStreamOperation(JSONObject fileObject, JSONObject operation, int serverStatus) throws JSONException {
        // An upload operation is created only when the queued file for this id exists on disk;
        // otherwise the file is skipped silently.
        File srcFile = new File(Configuration.getQueuedFilePath(fileObject.getString("id")));
        File fileObj = srcFile.getAbsoluteFile();
        if (fileObj.exists()) {
            JSONObject data = new JSONObject();
            data.put("FileId", fileObject.getString("id"));
            data.put("OperationId", operation.getString("OperationId"));
            data.put("LinkedOperation", operation.getString("Operation"));
            JSONObject dataNode = operation.getJSONObject("Data");
            // ObjectId and ParentId fall back to the operation's top-level ObjectId, and
            // ParentItemName falls back to its top-level Name.
            data.put("ObjectId", dataNode.has("ObjectId") ? dataNode.optString("ObjectId") : operation.optString("ObjectId"));
            data.put("FileName", fileObject.getString("name"));
            data.put("ParentId", dataNode.has("ParentId") ? dataNode.optString("ParentId") : operation.optString("ObjectId"));
            data.put("ParentItemName", dataNode.has("ParentItemName") ? dataNode.optString("ParentItemName") : operation.optString("Name"));
            // A parent waiting for its main item makes the upload wait too; any other status,
            // Pause included, gives Pending_Stream.
            new BuildOperationData().add("File_Uploaded", data, serverStatus != Constants.SyncOperationStatus.PendingMainItem.getValue() ? Constants.SyncOperationStatus.Pending_Stream : Constants.SyncOperationStatus.PendingMainItem);
        }

    }

}
