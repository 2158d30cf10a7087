/*
 * Keeps the local operations table, where each change made on the device is stored as a JSON row
 * with an id and a transaction id, and applies each incoming operation to the other local tables
 * straight away. processOperation first stores the row through addOperation. It then merges system
 * properties and metadata fields into the item's stored metadata and picks a branch by operation
 * name, which calls the smart item, workflow, comment, markup, symbol, folder or other
 * repositories. updateOperations writes server status codes back per transaction.
 * getTransactionIdsOfPendingItems and getOperationDataForType read rows that are still waiting to
 * sync.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;

import com.common.pos.api.util.PosUtil;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.Constants;
import com.weltavia.clientmodel.Operation;
import com.weltavia.iq3dviewer.common.data.repo.GeometricLinkRepo;
import com.weltavia.iq3dviewer.common.data.repo.GeometricMarkupRepo;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.iqmobile.settings.AppSettings;
import com.weltavia.pinnedItem.SavePinnedItemData;
import com.weltavia.servermodel.AppUser;
import com.weltavia.servermodel.DailyViewReport;
import com.weltavia.servermodel.Links;
import com.weltavia.servermodel.MappedEntity;
import com.weltavia.servermodel.SketchReference;
import com.weltavia.servermodel.SketchRevision;
import com.weltavia.servermodel.SyncQueueDetails;
import com.weltavia.servermodel.TimeLog;
import com.weltavia.servermodel.WaypointDetailData;
import com.weltavia.servermodel.WorkFlow;
import com.weltavia.service.Configuration;
import com.weltavia.service.SmartAppStorageService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows live in the operations table, and the KEY_ constants below are its column names, used both
 * in ContentValues inserts and inside the raw SQL strings; getTableName returns the same table
 * name.
 */
public class OperationsRepo extends SyncBaseRepo {
    public static final String TAG = "OperationsRepo";
    private static final String TABLE_OPERATION = "operations";
    private static final String KEY_ID = "id";
    private static final String KEY_ITEMID = "itemid";
    private static final String KEY_JSON = "json";
    private static final String KEY_UPDATEDON = "updatedon";
    private static final String KEY_TRANSACTIONID = "transactionid";
    private static final String KEY_SERVERSTATUS = "serverstatus";
    private static final String KEY_ISDELETED = "isdeleted";
    private static final String KEY_OPERATION = "operation";
    private static final String KEY_DEVICE_MODE = "devicemode";
    /**
     * Server version read once when the repository is built; processOperation uses this cached
     * value to decide on latitude and longitude for new smart item rows, while addOperation reads
     * the version again on every call.
     */
    private Double mServerVersion;
    /**
     * Name list checked by isOperationSupported. processOperation does not consult it, and
     * dispatches on several names, such as TimeLog_Created or GeometricMarkup_Updated, that do not
     * appear here.
     */
    private String[] supportedOperations = new String[]{
            "SmartItem_Create",
            "SmartItem_Delete",
            "SmartItem_Update",
            "SubItem_Create",
            "SubItem_Update",
            "SubItem_Delete",
            "Workflow_Action",
            "Attachment_Create",
            "ExecuteScript",
            "Attachment_Update",
            "CommentThread_Create",
            "Comment_Create",
            "Markups_Save",
            "MappedEntity_Update",
            "Link_Create",
            "Link_Delete",
            "SketchCustomPage_Create",
            "SketchCustomPage_Update",
            "SketchPreferences_Update",
            "ClippedItem_Update",
            "PrivateSymbol_Create",
            "PrivateSymbol_Delete",
            "PersonalSymbol_Create",
            "PersonalSymbol_Delete",
            "SketchReference_Create",
            "SketchReference_Delete",
            "TimeLog",
            "ContentPage_Update",
            "File_Create",
            "Folder_Create",
            "Folder_Update",
            "File_Update",
            "Album_Create",
            "Album_Update",
            "pinnedItem_Create",
            "pinnedItem_Delete",
            "Manpower",
            "Journal_Entry_Created",
            "Daily_Impact_Created",
            "Request_More_Time",
            "DailyReport",
            "EditorWorkspace",
            "Constraint_Or_Issue",
            "Comment",
            "Reply",
            "Sync_Markups",
            "SketchLink_Create",
            "SketchLink_Delete",
            "EditorUserPreferences_Update",
            "MapLink_Update",
            "APS_Tag_Created",
            "PrivateSymbol_Update",
            "Symbol_Update",
            "File_Delete",
            "Folder_Delete",
            "Album_Delete",
            "SmartContract_UserRegister",
            "SmartContract_Approve",
            "SketchTransmitter_Upsert",
            "SketchTransmitter_Delete",
            "SketchRecentItem_Added",
            "AddSTALog",
            "Comment_Created",
            "SmartAccess_Authentication"
    };

    public OperationsRepo() {
        mServerVersion = IQUtils.GetServerVersionAsDouble();
    }

    /**
     * Checks if the operation is supported
     *
     * @param operation operation name
     * @return true for supported operation
     */
    public boolean isOperationSupported(String operation) {
        // Exact, case-sensitive match against supportedOperations, so smartitem_create returns
        // false. A null operation throws NullPointerException as soon as the method reference is
        // bound, before any element is compared.
        return Arrays.stream(supportedOperations).anyMatch(operation::equals);
    }


    /**
     * Builds a queue row from sync queue details rather than from an Operation, so no json or
     * devicemode column is written; the row is marked not deleted and handed to the base class
     * through addRowToQueue.
     */
    public void addSyncQueues(SyncQueueDetails item) {
        ContentValues values = new ContentValues();
        values.put(KEY_ID, item.getOpeartionId());
        values.put(KEY_ITEMID, item.getObjectId());
        values.put(KEY_TRANSACTIONID, item.getTransactionId());
        values.put(KEY_UPDATEDON, item.getUpdatedOn());
        values.put(KEY_ISDELETED, Constants.OperationDeleteStatus.IS_NOT_DELETED.ordinal());
        values.put(KEY_SERVERSTATUS, item.getStatus());
        values.put(KEY_OPERATION, item.getOperation());
        super.addRowToQueue(values);
    }

    /**
     * Add operation item to database.
     */
    public void addOperation(Operation item) {
        // updatedon is the device's current time when the row is written, which is what
        // getItemStatus orders by. CONFLICT_REPLACE deletes any existing row that clashes on a
        // unique constraint and inserts this one, so re-adding an operation replaces it wholesale,
        // server status included.
        ContentValues values = new ContentValues();
        values.put(KEY_ID, item.getId());
        values.put(KEY_ITEMID, item.getItemId());
        values.put(KEY_TRANSACTIONID, item.getTransactionId());
        values.put(KEY_JSON, item.getJson().toString());
        values.put(KEY_UPDATEDON, Calendar.getInstance().getTimeInMillis());
        values.put(KEY_ISDELETED, Constants.OperationDeleteStatus.IS_NOT_DELETED
                .ordinal());
        values.put(KEY_SERVERSTATUS, item.getServerStatus());
        values.put(KEY_OPERATION, item.getOperation());
        // The devicemode column is written only when the server version is 17.3 or later; for
        // older servers it is left out of the insert altogether.
        if (IQUtils.GetServerVersionAsDouble() >= 17.3f) {
            values.put(KEY_DEVICE_MODE, item.getMode());
        }
        getWritableDb().insertWithOnConflict(TABLE_OPERATION, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // We process incoming item in this function.
    public void processOperation(Operation item) throws JSONException, IOException {
        // The operation row is stored before any local change is applied, so it exists even if a
        // later step throws a JSONException or IOException part way through this method.
        Log.d("Operation", item.toString());
        addOperation(item);
        ContentValues values = new ContentValues();
        SmartItemRepo smartitemrepo = new SmartItemRepo();
        JSONObject metaData = null;
        // Data is required; a missing Data node throws here, after the operation row has been
        // stored but before any other table is changed.
        JSONObject operationData = item.getJson().getJSONObject("Data");
        String GUID;
        // Taken from Data.Stamp when present, otherwise the item id; it is used only as the stamp
        // column when a new smart item row is inserted in the final insert branch.
        if (operationData.has("Stamp")) {
            GUID = operationData.getString("Stamp");
        } else {
            GUID = item.getItemId();
        }
        boolean newItem = false;
        JSONObject metaDataTmp;
        // Create operations, plus ClippedItem_Update and File_Uploaded, start from empty metadata.
        // Others start from the item's stored metadata; when none exists, newItem is set, which
        // later turns the operation into an insert. For example, a SmartItem_Update for an item
        // not yet on the device skips the update branch and is inserted with version 1.
        if (item.getOperation().equalsIgnoreCase("SmartItem_Create") ||
                item.getOperation().equalsIgnoreCase("SubItem_Create") || item.getOperation().equalsIgnoreCase("ClippedItem_Update") ||
                item.getOperation().equalsIgnoreCase("File_Uploaded")) {
            metaDataTmp = new JSONObject();
        } else {
            // CHECK IF ITEM EXIST
            String metaDataStr = smartitemrepo.getMetadataForItem(item.getItemId());
            if (metaDataStr != null && metaDataStr.length() > 0) {
                metaDataTmp = new JSONObject(metaDataStr);
            } else {
                metaDataTmp = new JSONObject();
                newItem = true;
            }
        }
        metaData = metaDataTmp;

        // the system properties can have name and description.
        if (!operationData.isNull("SystemProperties")) {
            JSONObject systemProps = operationData.getJSONObject("SystemProperties");
            Iterator<String> systemPropsKeyIterator = systemProps.keys();
            // The do-while reads a key before testing, hence the hasNext guard; an empty
            // SystemProperties object leaves systemData untouched and adds no systemData node.
            if (systemPropsKeyIterator != null && systemPropsKeyIterator.hasNext()) {
                JSONObject systemData;
                if (metaData.has("systemData")) {
                    systemData = metaData.getJSONObject("systemData");
                } else {
                    systemData = null;
                }

                if (systemData == null) {
                    systemData = new JSONObject();
                    metaData.put("systemData", systemData);
                }

                do {
                    String tempKey = systemPropsKeyIterator.next();
                    if (systemData.has(tempKey)) {
                        systemData.remove(tempKey);
                    }

                    systemData.put(tempKey, systemProps.get(tempKey));

                    // handling name description
                    String field = tempKey.toLowerCase();
                    switch (field) {
                        case "name":
                            values.put("name", systemProps.getString(tempKey));
                            break;
                        case "description":
                            values.put("description", systemProps.getString(tempKey));
                            break;
                    }

                } while (systemPropsKeyIterator.hasNext());
            }
        }

        // Only the template's Name is kept, as checklisttemplatename; optString gives an empty
        // string when Template has no Name.
        if (operationData.has("ChecklistData")) {
            JSONObject checklistData = operationData.optJSONObject("ChecklistData");
            if (checklistData != null) {
                JSONObject template = checklistData.optJSONObject("Template");
                if (template != null) {
                    values.put("checklisttemplatename", template.optString("Name"));
                }
            }
        }
        // handling attachment update
        if (item.getOperation().equalsIgnoreCase("Attachment_Update")) {
            // For Attachment_Update, the smart item's version is bumped by one in SQL only when
            // the first entry in Files carries this operation's item id; later entries are not
            // looked at. Attaching a waypoint also needs selectedAttachmentId, ObjectId and
            // waypointVersion in Data, or getString and getInt throw.
            if (operationData.has("Files") && !operationData.isNull("Files")) {
                JSONArray filesarray = operationData.getJSONArray("Files");

                if (filesarray.length() > 0) {
                    JSONObject file = filesarray.getJSONObject(0);
                    if (file.getString("id").equalsIgnoreCase(item.getItemId())) {
                        String query = "update smartitems set version = version + 1 where id = ?";
                        getWritableDb().execSQL(query, new Object[]{item.getItemId()});
                    }
                }

                if (operationData.has("isAttachingWaypoint") && operationData.getBoolean("isAttachingWaypoint")) {
                    String waypointId = operationData.getString("selectedAttachmentId");
                    String objectId = operationData.getString("ObjectId");
                    int version = operationData.getInt("waypointVersion");
                    updateAndInsertWaypointData(objectId, waypointId, version);
                }
            }
        }


        // MetadataFields takes precedence: when present, a lower-case metaData node in the same
        // Data is ignored. Either way each incoming key replaces the same key in metaData.metaData
        // and keys not sent keep their stored values, e.g. stored {a:1, b:2} merged with incoming
        // {b:3} gives {a:1, b:3}.
        if (operationData.has("MetadataFields")) {
            JSONObject metadataFields = operationData.getJSONObject("MetadataFields");
            if (metadataFields != null && metadataFields.length() > 0) {
                Iterator<String> metadataFieldsKeyIterator = metadataFields.keys();
                if (metadataFieldsKeyIterator != null && metadataFieldsKeyIterator.hasNext()) {
                    JSONObject metaDataTmpInner = null;
                    if (metaData.has("metaData")) {
                        metaDataTmpInner = metaData.getJSONObject("metaData");
                    }
                    if (metaDataTmpInner == null) {
                        metaDataTmpInner = new JSONObject();
                        metaData.put("metaData", metaDataTmpInner);
                    }
                    final JSONObject metaDataFinal = metaDataTmpInner;
                    do {
                        String tempKey = metadataFieldsKeyIterator.next();
                        if (metaDataFinal.has(tempKey)) {
                            metaDataFinal.remove(tempKey);
                        }
                        metaDataFinal.put(tempKey, metadataFields.get(tempKey));
                    } while (metadataFieldsKeyIterator.hasNext());
                }
            }
        } else if(operationData.has("metaData")){
            // Same key-by-key merge as above, for payloads that send their fields under metaData
            // instead of MetadataFields.
            JSONObject metadataFields = operationData.getJSONObject("metaData");
            if (metadataFields != null && metadataFields.length() > 0) {
                Iterator<String> metadataFieldsKeyIterator = metadataFields.keys();
                if (metadataFieldsKeyIterator != null && metadataFieldsKeyIterator.hasNext()) {
                    JSONObject metaDataTmpInner = null;
                    if (metaData.has("metaData")) {
                        metaDataTmpInner = metaData.getJSONObject("metaData");
                    }
                    if (metaDataTmpInner == null) {
                        metaDataTmpInner = new JSONObject();
                        metaData.put("metaData", metaDataTmpInner);
                    }
                    final JSONObject metaDataFinal = metaDataTmpInner;
                    do {
                        String tempKey = metadataFieldsKeyIterator.next();
                        if (metaDataFinal.has(tempKey)) {
                            metaDataFinal.remove(tempKey);
                        }
                        metaDataFinal.put(tempKey, metadataFields.get(tempKey));
                    } while (metadataFieldsKeyIterator.hasNext());
                }
            }
        }

        // The merged metadata becomes the data column, so every branch below that updates or
        // inserts a smart item from values rewrites the whole data blob, not just the changed
        // keys.
        values.put("data", metaData.toString());

        // Branch order matters because several tests use contains: SketchLink_Create must be
        // tested before contains Link_Create, and CommentThread_Create and Comment_Create before
        // contains Comment, which also catches names such as Comment_Created. contains is
        // case-sensitive, while most other tests use equalsIgnoreCase.
        if (values.size() > 0) {
            // we make change to the smart item
            if (item.getOperation().equalsIgnoreCase("Workflow_Action")) {
                // Workflow actions mark the item read-only with workflow edits and save the merged
                // values before any workflow table is touched, so that save stands even if reading
                // the action fields below throws.
                values.put("viewMode", Constants.ViewMode.READONLY_WFEDITED.ordinal());
                smartitemrepo.updateSmartItem(values, item.getItemId());
                WorkFlowRepo workFlowRepo = new WorkFlowRepo();
                JSONObject json = item.getJson();
                JSONObject workerData;
                JSONObject Data = json.getJSONObject("Data");
                String Action = Data.getString("Action");
                String Outcome = Data.getString("Outcome");
                String ObjectId = Data.getString("ObjectId");
                // ActionData is optional; without it isMultiDay reads false, so the partialStart
                // and partialEnd fields are never needed.
                if (Data.has("ActionData")) {
                    workerData = Data.getJSONObject("ActionData");
                } else {
                    workerData = new JSONObject();
                }

                WorkFlow workFlow = new WorkFlow();
                workFlow.setActivityid(Data.getLong("ActivityId"));
                workFlow.setUniqueId(ObjectId);
                // The WorkFlow object only carries keys for the workflow repository calls: the
                // activity id from Data.ActivityId and the unique id from ObjectId.
                workFlow.setId("0");
                if (Action.equalsIgnoreCase("Start") || Action.equalsIgnoreCase("Finish")) {
                    boolean isMultiDay = workerData.optBoolean("isMultiDay");
                    // Start hides the start action for the activity; for a multi-day task it also
                    // records an intermediate start at partialStart with an end date of zero.
                    if (Action.equalsIgnoreCase("Start")) {
                        workFlow.setShowStart(Constants.WorkPlannerWorkflowAction.HIDE.ordinal());
                        workFlowRepo.updateScheduledStartState(workFlow);
                        if (isMultiDay) {
                            String partialStart = workerData.getString("partialStart");
                            workFlow.setPartialEndDate(0);
                            workFlow.setPartialStartDate(IQUtils.convertToUTCLong(partialStart));
                            workFlowRepo.addIntermediateStartDate(workFlow);
                        }
                    } else if (Action.equalsIgnoreCase("Finish")) {
                        // Outcome Finish ends the activity: finish is hidden, the end is stamped
                        // with the current time and all workflow rows for the activity are
                        // deleted. Any other outcome only disables finish and, for multi-day
                        // tasks, sets the end of today's intermediate record to partialEnd.
                        if (Outcome.equalsIgnoreCase("Finish")) {
                            workFlow.setShowFinish(Constants.WorkPlannerWorkflowAction.HIDE.ordinal());
                            workFlow.setPartialEndDate(Calendar.getInstance().getTimeInMillis());
                            workFlowRepo.updateScheduledFinishState(workFlow);
                            workFlowRepo.deleteWorkFlowForActivity(workFlow.getActivityid());

                        } else {
                            workFlow.setShowFinish(Constants.WorkPlannerWorkflowAction.DISABLE.ordinal());
                            workFlowRepo.updateScheduledFinishState(workFlow);
                            if (isMultiDay) {
                                String partialEnd = workerData.getString("partialEnd");
                                workFlow.setPartialStartDate(0);
                                workFlow.setPartialEndDate(IQUtils.convertToUTCLong(partialEnd));
                                workFlowRepo.updateIntermediateEndDate(workFlow, IQUtils.getTodaysZeroHourTimeStamp());
                            }
                        }
                    }
                } else if (Action.equalsIgnoreCase("IntermediateDay")) {
                    // we must query the intermediate flows and get the latest date and update the flow that
                    // way.
                    WorkFlow activeMultiDayTask = workFlowRepo.getActiveMultiDayTaskRecord(workFlow.getActivityid(), IQUtils.getTodaysZeroHourTimeStamp());

                    // Today's intermediate record, looked up from the start of today, picks the
                    // path below: none found adds a new intermediate start, one found gets its end
                    // date updated. Each partial date is copied only when sent, so a missing one
                    // stays unset.
                    if (workerData != null && workerData.has("partialEnd")) {
                        workFlow.setPartialEndDate(IQUtils.convertToUTCLong(workerData.getString("partialEnd")));
                    }

                    if (workerData != null && workerData.has("partialStart")) {
                        workFlow.setPartialStartDate(IQUtils.convertToUTCLong(workerData.getString("partialStart")));
                    }

                    if (activeMultiDayTask == null) {
                        // not found add an intermediate start date.
                        workFlowRepo.addIntermediateStartDate(workFlow);
                    } else {
                        // it has a transaction within todays time zone, we update the end date
                        workFlowRepo.updateIntermediateEndDate(workFlow, IQUtils.getTodaysZeroHourTimeStamp());
                    }
                } else if (Action.equalsIgnoreCase("AcknowledgeSafetyTaskAnalysis")) {

                    // Acknowledged STA action
                    JSONObject worker = workerData.getJSONObject("logRecordSTA");
                    // logRecordSTA.categories and the top-level scheduleData node are both
                    // required; if either is missing the exception ends processOperation after the
                    // smart item update above has already been saved.
                    JSONObject categories = worker.getJSONObject("categories");
                    JSONObject scheduleData = json.getJSONObject("scheduleData");
                    // The span is counted in whole days, truncated: start and end 36 hours apart
                    // give 1, so the flag passed below is false, while 72 hours give 3 and it is
                    // true. abs makes the order of the two times irrelevant.
                    long durationInMillis = Math.abs(scheduleData.getLong("startDateTime") - scheduleData.getLong("endDateTime"));
                    long duration = TimeUnit.DAYS.convert(durationInMillis, TimeUnit.MILLISECONDS);
                    Iterator<String> sets = categories.keys();
                    while (sets.hasNext()) {
                        String name = sets.next();
                        String uniqueId = Data.getString("ObjectId");
                        SmartItemRepo smartItemRepo = new SmartItemRepo();
                        // workFlow's id is always "0" at this point, and every category name in
                        // logRecordSTA gets its own call.
                        smartItemRepo.updateScheduleCategoryApproved(uniqueId, workFlow.getId(), name, workFlow.getActivityid(), duration > 1);
                    }
                } else if (Action.equalsIgnoreCase("Approved") || Action.equalsIgnoreCase("Pass")) {
                } else if (Action.equalsIgnoreCase("Fail")) {
                    // we can stay same for this action.
                }
            } else if ((item.getOperation().equalsIgnoreCase("SmartItem_Update") &&
                    newItem == false) || item.getOperation().equalsIgnoreCase("SubItem_Update") == true && newItem == false) {
                // An update to an item already on the device keeps it editable and overwrites its
                // columns with the merged values; the same operation for an item with no stored
                // metadata falls through to the insert branch instead.
                values.put("viewMode", Constants.ViewMode.CANEDIT.ordinal());
                smartitemrepo.updateSmartItem(values, item.getItemId());
            } else if (item.getOperation().equalsIgnoreCase("CommentThread_Create")) {
                // A new thread is stored together with its first comment, which reuses the
                // thread's Subject and Message and takes CommentId as its own id. Both get the
                // device's current time, and the comment is attributed to the signed-in user.
                JSONObject Data = item.getJson().getJSONObject("Data");
                ContentValues values1 = new ContentValues();
                values1.put("id", Data.getString("Id"));
                // 1 for a private thread, 0 otherwise.
                values1.put("type", Data.getBoolean("IsPrivate") ? 1 : 0);
                values1.put("subject", Data.getString("Subject"));
                values1.put("createddate", Calendar.getInstance().getTimeInMillis());
                values1.put("message", Data.getString("Message"));
                values1.put("itemid", Data.getString("ParentId"));
                CommentThreadsRepo commentThreadsRepo = new CommentThreadsRepo();
                commentThreadsRepo.insertCommentThread(values1);

                //insertcomment
                ContentValues values2 = new ContentValues();
                values2.put("commentid", Data.getString("CommentId"));
                values2.put("subject", Data.getString("Subject"));
                values2.put("comment", Data.getString("Message"));
                values2.put("createdon", Calendar.getInstance().getTimeInMillis());
                values2.put("parentid", Data.getString("ParentId"));
                values2.put("threadid", Data.getString("Id"));
                values2.put("userid", AppUser.getCurrentUser().getUserId());
                CommentsRepo commentsRepo = new CommentsRepo();
                commentsRepo.insertComments(values2);
            } else if (item.getOperation().equalsIgnoreCase("Comment_Create")) {

                // Adds one comment to the existing thread named by ThreadId; Data.Id becomes the
                // comment id and the signed-in user its author.
                ContentValues values3 = new ContentValues();
                JSONObject Data = item.getJson().getJSONObject("Data");
                values3.put("commentid", Data.getString("Id"));
                values3.put("subject", Data.getString("Subject"));
                values3.put("comment", Data.getString("Message"));
                values3.put("createdon", Calendar.getInstance().getTimeInMillis());
                values3.put("parentid", Data.getString("ParentId"));
                values3.put("threadid", Data.getString("ThreadId"));
                values3.put("userid", AppUser.getCurrentUser().getUserId());
                CommentsRepo commentsRepo = new CommentsRepo();
                commentsRepo.insertComments(values3);
            } else if (item.getOperation().equalsIgnoreCase("SketchLink_Create")) {
                // A sketch link is written to two tables: the sketch link row from Data, and a
                // general link that LinksRepo builds from the whole operation JSON.
                JSONObject data = item.getJson().getJSONObject("Data");
                SketchLinksRepo sketchLinksRepo = new SketchLinksRepo();
                sketchLinksRepo.addOrReplace(data);
                LinksRepo linksRepo = new LinksRepo();
                linksRepo.addLinks(item.getJson());
            } else if (item.getOperation().equalsIgnoreCase("SketchLink_Delete")) {
                JSONObject data = item.getJson().getJSONObject("Data");
                SketchLinksRepo sketchLinksRepo = new SketchLinksRepo();
                sketchLinksRepo.deleteSketchLinks(data.getString("MarkupId"));
            } else if (item.getOperation().contains("Link_Create")) {
                // Reached for the remaining names containing Link_Create, Link_Create itself among
                // them; only FromItemId and ToItemId are kept, each an empty string when absent.
                JSONObject data = item.getJson().getJSONObject("Data");
                Links links = new Links();
                links.setItemId(data.optString("FromItemId"));
                links.setToId(data.optString("ToItemId"));
                LinksRepo linksRepo = new LinksRepo();
                linksRepo.addLinks(links);
            } else if (item.getOperation().contains("Markups_Save")) {
                // ClientDate, when the operation carries one, is handed to the queued pinned item
                // operations as their mobile update date; otherwise they receive null.
                String mobileUpdatedDate = null;

                if (item.getJson().has("ClientDate")) {
                    mobileUpdatedDate = item.getJson().getString("ClientDate");
                }

                JSONObject data = item.getJson().getJSONObject("Data");

                // Data maps each sketch id to one page's markup entry, and each entry is written
                // to its own markup file independently of the others.
                Iterator<String> keys = data.keys();
                while (keys.hasNext()) {
                    String id = keys.next();
                    Log.d("mark_up data for id : ", id);
                    JSONObject mobileupdate_mapup_object = data.getJSONObject(id);

                    // Page wins over ActualPageNumber; optInt yields 0 when the chosen key holds
                    // no number.
                    int page = 0;
                    if (mobileupdate_mapup_object.has("Page")) {
                        page = mobileupdate_mapup_object.optInt("Page");
                    } else {
                        page = mobileupdate_mapup_object.optInt("ActualPageNumber");
                    }


                    // if a pageId key exists it is used as the markup id.
                    String pageId = null;
                    if (mobileupdate_mapup_object.has("PageId"))
                        pageId = mobileupdate_mapup_object.getString("PageId");

                    String markupId = mobileupdate_mapup_object.has("MarkupId") ? mobileupdate_mapup_object.getString("MarkupId") : null;

                    String mupid = pageId;
                    // No page id: look up the markup id and store the revision.
                    if (pageId == null) {
                        SketchRevisionsRepo sketchrevRepo = new SketchRevisionsRepo();
                        mupid = sketchrevRepo.getMarkupId(id, page);
                        boolean isCustomPage = sketchrevRepo.isCustomPage(id, page);
                        // When the revision table has no markup id for this sketch and page, the
                        // entry's own MarkupId is used, and it may itself be null. The revision is
                        // stored with item id 0 and the custom-page flag read back from the table.
                        if (IQUtils.empty(mupid))
                            mupid = markupId;
                        SketchRevision sketchRevision = new SketchRevision();
                        sketchRevision.setItemId(0);
                        sketchRevision.setMarkupId(mupid);
                        sketchRevision.setIsCustomPage(isCustomPage ? 1 : 0);
                        sketchRevision.setPage(page);
                        sketchRevision.setUniqueId(id);
                        sketchrevRepo.addOrUpdate(sketchRevision);
                    }


                    // The sketch id is upper-cased both for this read path and for the save call
                    // below, so the file read and the file written are the same one.
                    String filePath = Configuration.getSketchMarkupFilePath(id.toUpperCase(), mupid, page);
                    File markupFileData = new File(filePath);

                    String mupDataStr = "";
                    if (markupFileData.exists())
                        mupDataStr = IQUtils.readFile(markupFileData);

                    JSONObject saved_markup_objectcomplete = null;
                    // An existing file keeps its other fields, such as Revision, CreatedBy and
                    // UniqueId, and only Data, Settings, Page and a non-blank MD5 are replaced.
                    // With no file, or a blank one, a fresh record starts at Revision 1 owned by
                    // the current user. Data and Settings arrive as JSON text and are parsed here,
                    // so malformed text throws JSONException.
                    if (mupDataStr.trim().length() > 0) {
                        saved_markup_objectcomplete = new JSONObject(mupDataStr);
                        saved_markup_objectcomplete.put("Data", new JSONObject(mobileupdate_mapup_object.getString("Data")));
                        saved_markup_objectcomplete.put("Settings", new JSONObject(mobileupdate_mapup_object.getString("Settings")));
                        saved_markup_objectcomplete.put("Page", page);

                        if (!mobileupdate_mapup_object.isNull("MD5") && mobileupdate_mapup_object.getString("MD5").trim().length() != 0) {
                            saved_markup_objectcomplete.put("MD5", mobileupdate_mapup_object.getString("MD5"));
                        }
                    } else {
                        saved_markup_objectcomplete = new JSONObject();
                        saved_markup_objectcomplete.put("Revision", 1);
                        saved_markup_objectcomplete.put("CreatedBy", AppUser.getCurrentUser().getUserId());
                        saved_markup_objectcomplete.put("Page", page);
                        saved_markup_objectcomplete.put("Settings", new JSONObject(mobileupdate_mapup_object.getString("Settings")));
                        saved_markup_objectcomplete.put("Data", new JSONObject(mobileupdate_mapup_object.getString("Data")));
                        if (!mobileupdate_mapup_object.isNull("MD5") && mobileupdate_mapup_object.getString("MD5").trim().length() != 0) {
                            saved_markup_objectcomplete.put("MD5", mobileupdate_mapup_object.getString("MD5"));
                        }
                        saved_markup_objectcomplete.put("itemId", "");
                        saved_markup_objectcomplete.put("CreatedDate", Calendar.getInstance().getTimeInMillis());
                        saved_markup_objectcomplete.put("UniqueId", item.getItemId());
                    }
                    SmartAppStorageService.saveSketchMarkupData(id.toUpperCase(), mupid, page, saved_markup_objectcomplete.toString());


                    // Symbols and pins are read from a second parse of the Data text, so neither
                    // step changes the markup file already saved above.
                    if (mobileupdate_mapup_object.has("Data")) {
                        JSONObject markupData = new JSONObject(mobileupdate_mapup_object.getString("Data"));
                        if (markupData.has("extraData") && markupData.getJSONObject("extraData").has("symbolData")) {
                            JSONObject extraData = markupData.getJSONObject("extraData").getJSONObject("symbolData");
                            SymbolTokenDataRepo symbrepo = new SymbolTokenDataRepo();
                            // The repository stores the symbol tokens found in symbolData and
                            // returns a list that the next call uses when deleting symbol
                            // instances for this sketch.
                            List<String> symbolData = symbrepo.addSymbolTokenData(extraData, item.getItemType(), id, item.getItemId());

                            // delete symbol instance
                            symbrepo.deleteSymbolInstances(symbolData, id);
                        }

                        //PINNED ITEMS
                        if (markupData.has("extraData") && markupData.getJSONObject("extraData").has("pinnedItems")) {
                            JSONObject extraData = markupData.getJSONObject("extraData").getJSONObject("pinnedItems");
                            // Added and deleted pins are queued as separate pinned item
                            // operations, then pinnedItems and waypoints are stripped from this
                            // entry's Data text. The strip changes only the in-memory operation
                            // JSON: the operation row was stored at the start of this method and
                            // the markup file was written from a separate parse.
                            updatePinnedItemData(extraData, page, item.getMode(), id, pageId, mobileUpdatedDate);
                            removePinnedItems(mobileupdate_mapup_object);
                        }
                    }
                }

            } else if (item.getOperation().equalsIgnoreCase("pinnedItem_Create")) {
                // Pins sent as their own operations are applied directly; deletion is keyed by
                // Data.uniqueId.
                JSONObject data = item.getJson().getJSONObject("Data");
                PinneditemsRepo pinnedRep = new PinneditemsRepo();
                pinnedRep.addOrUpdateFromJson(data);
            } else if (item.getOperation().equalsIgnoreCase("pinnedItem_Delete")) {
                JSONObject data = item.getJson().getJSONObject("Data");
                PinneditemsRepo pinnedRep = new PinneditemsRepo();
                pinnedRep.deleteItem(data.getString("uniqueId"));
            } else if (item.getOperation().contains("Constraint_Or_Issue") || item.getOperation().contains("Comment")) {

                JSONObject data = item.getJson().getJSONObject("Data");

                // Only the Created, Resolved and Deleted forms of Comment and Constraint_Or_Issue
                // change the collaborative comments table; any other name reaching this branch
                // does nothing. Resolving sets the resolved flag to true for Data.id.
                CollaborativeServiceCommentsRepo repo = new CollaborativeServiceCommentsRepo();
                if (item.getOperation().equalsIgnoreCase("Constraint_Or_Issue_Created") || item.getOperation().equalsIgnoreCase("Comment_Created")) {
                    repo.addOrUpdateCommentDataFromJson(data);

                } else if (item.getOperation().equalsIgnoreCase("Comment_Resolved") || item.getOperation().equalsIgnoreCase("Constraint_Or_Issue_Resolved")) {
                    repo.updateResolvedStatus(data.getString("id"), true);

                } else if (item.getOperation().equalsIgnoreCase("Constraint_Or_Issue_Deleted") || item.getOperation().equalsIgnoreCase("Comment_Deleted")) {
                    repo.deleteComment(data.getString("id"));
                }

            } else if (item.getOperation().contains("Reply")) {
                {
                    // Reply names are compared case-sensitively, and names other than Reply_Added
                    // and Reply_Deleted change nothing.
                    JSONObject data = item.getJson().getJSONObject("Data");
                    CollaborativeServiceRepliesRepo repo = new CollaborativeServiceRepliesRepo();
                    if (item.getOperation().equals("Reply_Added")) {
                        repo.addOrUpdateClientCollaborativeServiceReply(data);
                    } else if (item.getOperation().equals("Reply_Deleted")) {
                        repo.deleteReply(data.getString("id"));
                    }
                }
            } else if (item.getOperation().equalsIgnoreCase("PrivateSymbol_Create")) {
                // In the project central zone the markup is taken out of Data and passed to the
                // repository separately, so it is not kept inside the stored symbol JSON, and a
                // missing markup key throws. In other zones the symbol is added with a null markup
                // and Data unchanged.
                JSONObject data = item.getJson().getJSONObject("Data");
                String privateSymbol = null;
                if (Configuration.isProjectCentralZone()) {
                    privateSymbol = data.getString("markup");
                    data.remove("markup");
                }
                PrivateSymbolRepo symbolRepo = new PrivateSymbolRepo();
                symbolRepo.addPrivateSymbol(data, privateSymbol);
            } else if (item.getOperation().equalsIgnoreCase("PrivateSymbol_Delete")) {
                JSONObject data = item.getJson().getJSONObject("Data");
                PrivateSymbolRepo repo = new PrivateSymbolRepo();
                repo.deletePrivateSymbol(data);
            } else if (item.getOperation().equalsIgnoreCase("PersonalSymbol_Create")) {
                JSONObject data = item.getJson().getJSONObject("Data");
                PersonalSymbolRepo symbolRepo = new PersonalSymbolRepo();
                symbolRepo.addPersonalSymbol(data);
            } else if (item.getOperation().equalsIgnoreCase("PersonalSymbol_Delete")) {
                JSONObject data = item.getJson().getJSONObject("Data");
                PersonalSymbolRepo repo = new PersonalSymbolRepo();
                repo.deletePersonalSymbol(data);
            } else if (item.getOperation().equalsIgnoreCase("SketchCustomPage_Create")) {
                JSONObject data = item.getJson().getJSONObject("Data");
                SketchRevisionsRepo sketchRevRepo = new SketchRevisionsRepo();
                // increment pagenumbers and add the custom page.
                String itemId = data.getString("itemId");
                data.put("iscustompage", 1);

                // add the filetype
                String fileType;
                // A custom page sent without a filetype, or with a null one, is stored as .png.
                if (!data.has("filetype") || data.isNull("filetype")) {
                    fileType = ".png";
                } else {
                    fileType = data.getString("filetype");
                }

                data.put("filetype", fileType);

                // The sketch's existing content pages are renumbered from pageNumber before the
                // new page row is written, and pinned item page numbers get the same shift just
                // after, so the new page number is free when it is stored.
                sketchRevRepo.incrementContentPageNumber(data.getString("itemId"),
                        data.getInt("pageNumber"));
                sketchRevRepo.addOrUpdate(data);
                PinneditemsRepo pinnedItemRepo = new PinneditemsRepo();
                pinnedItemRepo.incrementContentPageNumbers(data.getString("itemId"),
                        data.getInt("pageNumber"));

                // Delete image tiles

                String smartItemType = smartitemrepo.getFileType(itemId);
                // For a PDF source, written pdf or .pdf, the cached image tile folder is emptied
                // except for files whose names contain _P, since page numbering has just changed;
                // other file types keep their tiles.
                if (smartItemType != null && (smartItemType.equalsIgnoreCase("pdf") || smartItemType.equalsIgnoreCase(".pdf"))) {
                    String pdfTilesFolderPath = Configuration.getCurrentZoneImageTilesFolder(itemId);
                    if (IQUtils.checkIfFileExist(pdfTilesFolderPath)) {
                        File pdfTilesFolderFile = new File(pdfTilesFolderPath);
                        IQUtils.deleteFolderContentExceptFileName(pdfTilesFolderFile, "_P");
                    }
                }
            } else if (item.getOperation().equalsIgnoreCase("SketchPreferences_Update")) {
                JSONObject data = item.getJson().getJSONObject("Data");

                // Preferences arrives as JSON text and is saved parsed, beside the numeric user
                // id, through the editor preferences storage.
                long UserId = data.getLong("UserId");
                String preference_data = data.getString("Preferences");

                JSONObject sketch_preferences = new JSONObject();
                sketch_preferences.put("userId", UserId);
                sketch_preferences.put("preferences", new JSONObject(preference_data));
                SmartAppStorageService.saveEditorUserPreferencesData(sketch_preferences);
            } else if (item.getOperation().equalsIgnoreCase("SketchCustomPage_Delete")) {
            } else if (item.getOperation().contains("Manpower")) {
                // The Manpower sub-operation decides the two flags passed with Data: SavedDraft
                // and SentBack pass true then false, Submit passes false then true, Verify and
                // Delete pass false and false. Only SavedDraft also adds a smart item. Tests use
                // contains, so the first matching name in this order wins.
                JSONObject data = item.getJson().getJSONObject("Data");
                ProjectManPowerDetailsRepo projectManPowerDetailsRepo = new ProjectManPowerDetailsRepo();
                if (item.getOperation().contains("Manpower_SavedDraft")) {
                    projectManPowerDetailsRepo.addProjectManPowerDetails(data, true, false);
                    projectManPowerDetailsRepo.addSmartItem(data);
                } else if (item.getOperation().contains("Manpower_Submit")) {
                    projectManPowerDetailsRepo.addProjectManPowerDetails(data, false, true);
                } else if (item.getOperation().contains("Manpower_Verify")) {
                    projectManPowerDetailsRepo.addProjectManPowerDetails(data, false, false);
                } else if (item.getOperation().contains("Manpower_SentBack")) {
                    projectManPowerDetailsRepo.addProjectManPowerDetails(data, true, false);
                } else if (item.getOperation().contains("Manpower_Delete")) {
                    projectManPowerDetailsRepo.addProjectManPowerDetails(data, false, false);
                }
            } else if (item.getOperation().contains("DailyReport")) {
                // A daily report change sets both review and verify permissions to 0. comments
                // stays null when sent as JSON null, status defaults to 0 when absent, and Data.id
                // must be numeric or getLong throws.
                JSONObject data = item.getJson().getJSONObject("Data");
                DailyViewReportRepo dailyViewReportRepo = new DailyViewReportRepo();
                DailyViewReport dailyViewReport = new DailyViewReport();
                dailyViewReport.setObjectId(data.getLong("id"));
                dailyViewReport.setComment(data.isNull("comments") ? null : data.getString("comments"));
                dailyViewReport.setStatus(data.optInt("status"));
                dailyViewReport.setCanReview(0);
                dailyViewReport.setCanVerify(0);
                dailyViewReportRepo.updateDailyViewReportData(dailyViewReport);
            } else if (item.getOperation().equalsIgnoreCase("SketchReference_Create")) {
                SketchReferenceRepo sketchRedRepo = new SketchReferenceRepo();
                SketchReference ref = new SketchReference();
                JSONObject data = item.getJson().getJSONObject("Data");
                String uniqueId = data.optString("UniqueId");
                String copyFrom = data.optString("CopyFrom");
                ref.setParentId(data.optString("ParentId"));
                ref.setUniqueId(uniqueId);
                // A reference created without CopyFrom gets a thumbnail made here from its stream,
                // scaled to 72 DPI; a copied reference skips this step.
                if (IQUtils.empty(copyFrom)) {
                    IQUtils.scaleImageToNewDPI(Configuration.getCurrentZoneSmartItemStreamPath(uniqueId), Configuration.getCurrentZoneThumbnailCache(uniqueId), 72);
                }
                sketchRedRepo.addOrReplace(ref);
            } else if (item.getOperation().equalsIgnoreCase("SketchReference_Delete")) {
                SketchReferenceRepo sketchRedRepo = new SketchReferenceRepo();
                JSONObject data = item.getJson().getJSONObject("Data");
                // Every id in UniqueIds is deleted one call at a time; an empty array deletes
                // nothing.
                JSONArray array = data.getJSONArray("UniqueIds");
                for (int index = 0; index < array.length(); index++) {
                    sketchRedRepo.deleteSketchReference(array.getString(index));
                }
            } else if (item.getOperation().equalsIgnoreCase("MappedEntity_Update")) {
                JSONObject data = item.getJson().getJSONObject("Data");
                // Stored as a point entity with entity id 0. Missing optional fields take org.json
                // defaults: 0 for the integer and long fields, NaN for cx and cy.
                MappedEntityRepo mReoo = new MappedEntityRepo();
                MappedEntity mE = new MappedEntity();
                mE.setEntityId(0);
                mE.setEntityType(Constants.MapEntityType.POINT.getValue());
                mE.setItemId(data.getString("ObjectId"));
                mE.setObjectType(data.optInt("ObjectType"));
                mE.setObjectAppId(data.optLong("ObjectAppId"));
                mE.setCx(data.optDouble("cx"));
                mE.setCy(data.optDouble("cy"));
                mE.setMinZoom(data.optInt("MinZoom"));
                mE.setMaxZoom(data.optInt("MaxZoom"));
                mReoo.addMappedEntity(mE);

            } else if (item.getOperation().equalsIgnoreCase("MapLink_Update")) {
                JSONObject data = item.getJson().getJSONObject("Data");
                MapLinksRepo mapLinksRepo = new MapLinksRepo();
                mapLinksRepo.addOrUpdateFromJson(data);
            } else if (item.getOperation().equalsIgnoreCase("TimeLog_Created")) { // Time log
                // Created time logs are inserted or updated from the whole Data object; the update
                // and delete branches below work by Data.uniqueId.
                JSONObject data = item.getJson().getJSONObject("Data");
                TimeLogRepo timeLogRepo = new TimeLogRepo();
                timeLogRepo.insertOrUpdateTimeLog(data);
            } else if (item.getOperation().equalsIgnoreCase("TimeLog_Updated")) { // Time log
                JSONObject data = item.getJson().getJSONObject("Data");
                TimeLog timeLog = new TimeLog();
                timeLog.setUniqueId(data.getString("uniqueId"));
                timeLog.setStartTime(IQUtils.convertToUTCLong(data.optString("startTime")));
                timeLog.setEndTime(IQUtils.convertToUTCLong(data.optString("endTime")));
                timeLog.setDuration(data.optLong("duration"));
                // A time log update without a status counts as completed.
                int status = data.has("status") ? data.getInt("status") : Constants.TimeLogStatus.COMPLETED.getTimeLogStatus();
                timeLog.setStatus(status);
                timeLog.setModifiedBy(AppUser.getCurrentUser().getUserId());
                timeLog.setModifiedDate(IQUtils.getCurrentUTCLong());
                timeLog.setNotes(data.optString("notes"));
                TimeLogRepo repo = new TimeLogRepo();
                // Which update runs depends on what arrived: both times positive rewrites the log
                // in full; otherwise a positive duration updates only the duration, e.g. no
                // startTime with duration 3600 takes the second path; with neither, nothing is
                // written.
                if (timeLog.getStartTime()> 0 && timeLog.getEndTime()> 0 ) {
                    repo.updateTimeLog(timeLog);
                } else if (timeLog.getDuration() > 0) {
                    repo.updateTimeLogDuration(timeLog);
                }
            } else if (item.getOperation().equalsIgnoreCase("TimeLog_Deleted")) { // Time log
                JSONObject data = item.getJson().getJSONObject("Data");
                TimeLogRepo timeLogRepo = new TimeLogRepo();
                timeLogRepo.deleteTimeLog(data.getString("uniqueId"));
            } else if (item.getOperation().equalsIgnoreCase("Journal_Entry_Created") || item.getOperation().equalsIgnoreCase("Daily_Impact_Created")
                    || item.getOperation().equalsIgnoreCase("Request_More_Time")) {

            } else if (item.getOperation().equalsIgnoreCase("GeometricMarkup_Updated")) { // geometric markup
                GeometricMarkupRepo geometricMarkupRepo = new GeometricMarkupRepo();
                geometricMarkupRepo.addOrUpdateGeometricMarkup(item.getJson().getJSONObject("Data"));
            } else if (item.getOperation().equalsIgnoreCase("GeometricMarkup_Deleted")) { // geometric markup
                JSONObject data = item.getJson().getJSONObject("Data");
                GeometricMarkupRepo geometricMarkupRepo = new GeometricMarkupRepo();
                geometricMarkupRepo.deleteGeometricMarkup(data.getString("id"));
            } else if (item.getOperation().equalsIgnoreCase("GeometricLink_Updated")) { // geometric link update
                // A geometric link update first upserts the geometric markup from the same Data
                // and then the link; a link delete likewise removes both the link and the markup
                // with the same id.
                GeometricMarkupRepo geometricMarkupRepo = new GeometricMarkupRepo();
                geometricMarkupRepo.addOrUpdateGeometricMarkup(item.getJson().getJSONObject("Data"));

                GeometricLinkRepo geometricLinkRepo = new GeometricLinkRepo();
                geometricLinkRepo.addOrUpdateGeometricLink(item.getJson().getJSONObject("Data"));
            } else if (item.getOperation().equalsIgnoreCase("GeometricLink_Deleted")) { // geometric link delete
                JSONObject data = item.getJson().getJSONObject("Data");
                GeometricLinkRepo repo = new GeometricLinkRepo();
                repo.deleteGeometricLink(data.getString("id"));

                data = item.getJson().getJSONObject("Data");
                GeometricMarkupRepo markupRepo = new GeometricMarkupRepo();
                markupRepo.deleteGeometricMarkup(data.getString("id"));
            } else if (item.getOperation().equalsIgnoreCase("ContentPage_Update")) { // page update event.
                // Each entry in actions runs through a new ContentPageHelper, in array order, with
                // its action code mapped by ContentPageAction.fromInt and all entries applied to
                // the same contentId.
                JSONObject data = item.getJson().getJSONObject("Data");
                String uniqueId = data.getString("contentId");
                JSONArray actions = data.getJSONArray("actions");

                for (int index = 0; index < actions.length(); index++) {
                    JSONObject action = actions.getJSONObject(index);
                    ContentPageHelper helper = new ContentPageHelper();
                    helper.execute(ContentPageHelper.ContentPageAction.fromInt(action.getInt("action"))
                            , uniqueId, action);

                }
            } else if (item.getOperation().equalsIgnoreCase("Folder_Create") ||
                    item.getOperation().equalsIgnoreCase("Folder_Update") || item.getOperation().equalsIgnoreCase("Album_Create")
                    || item.getOperation().equalsIgnoreCase("Album_Update")) {
                // Folder and album creates and updates share one path; permissions come from
                // folderPermissions at the top level of the operation JSON, not from Data, and a
                // missing node throws.
                JSONObject data = item.getJson().getJSONObject("Data");
                JSONObject permissions = item.getJson().getJSONObject("folderPermissions");
                new FilesModeFoldersRepo().addOrReplaceFolder(data, permissions);
            } else if (item.getOperation().equals("EditorWorkspace_Create")) {
                // EditorWorkspace names are compared case-sensitively, unlike most other branches
                // here.
                JSONObject data = item.getJson().getJSONObject("Data");
                SketchWorkSpaceRepo workspaceRepo = new SketchWorkSpaceRepo();
                workspaceRepo.addWorkSpace(data);
            } else if (item.getOperation().equals("EditorWorkspace_Update")) {
                JSONObject data = item.getJson().getJSONObject("Data");
                SketchWorkSpaceRepo workspaceRepo = new SketchWorkSpaceRepo();
                workspaceRepo.updateWorkSpace(data);
            } else if (item.getOperation().equals("EditorWorkspace_Delete")) {
                JSONObject data = item.getJson().getJSONObject("Data");
                SketchWorkSpaceRepo workspaceRepo = new SketchWorkSpaceRepo();
                workspaceRepo.deleteWorkSpace(data.getString("uniqueId"));
            } else if (item.getOperation().equalsIgnoreCase("File_Create")) {
                // File creates and updates only record the file as a recent item by its ObjectId;
                // no smart item row is written for them.
                JSONObject data = item.getJson().getJSONObject("Data");
                RecentItemRepo recentItemRepo = new RecentItemRepo();
                recentItemRepo.addRecentItem(data.getString("ObjectId"));
            } else if (item.getOperation().equalsIgnoreCase("File_Update")) {
                JSONObject data = item.getJson().getJSONObject("Data");
                RecentItemRepo recentItemRepo = new RecentItemRepo();
                recentItemRepo.addRecentItem(data.getString("ObjectId"));
            } else if (item.getOperation().equalsIgnoreCase("EditorUserPreferences_Update")) {
                JSONObject data = item.getJson().getJSONObject("Data");
                long UserId = data.getLong("UserId");
                String preference_data = data.getString("Preferences");
                int type = data.getInt("Type");

                JSONObject sketch_preferences = new JSONObject();
                sketch_preferences.put("userId", UserId);
                // Type picks, through EditorUserPreferences.fromInt, the key under which the
                // parsed preferences are stored, instead of the fixed preferences key used by
                // SketchPreferences_Update.
                sketch_preferences.put(Constants.EditorUserPreferences.fromInt(type), new JSONObject(preference_data));
                SmartAppStorageService.saveEditorUserPreferencesData(sketch_preferences);
            } else if (item.getOperation().equalsIgnoreCase("APS_Tag_Created") || item.getOperation().equals("Constraint_Or_Issue_Created")) {

            } else if (item.getOperation().equalsIgnoreCase("Sync_Markups")) {
            } else if (item.getOperation().equalsIgnoreCase("Symbol_Update")) {
                JSONObject data = item.getJson().getJSONObject("Data");
                // Symbol_Update sends a numeric id that is turned into text here;
                // PrivateSymbol_Update already sends text. Both update the same private symbol
                // store.
                long id = data.getLong("id");
                PrivateSymbolRepo repo = new PrivateSymbolRepo();
                repo.updateSymbolData(String.valueOf(id), data.getJSONObject("data"));
            } else if (item.getOperation().equalsIgnoreCase("PrivateSymbol_Update")) {
                JSONObject data = item.getJson().getJSONObject("Data");
                String id = data.getString("id");
                PrivateSymbolRepo repo = new PrivateSymbolRepo();
                repo.updateSymbolData(id, data.getJSONObject("data"));
            } else if (item.getOperation().equalsIgnoreCase("File_Delete")) {
                JSONObject data = item.getJson().getJSONObject("Data");
                JSONArray items = data.getJSONArray("Ids");

                BBItemsRepo bbItemsRepo = new BBItemsRepo();
                // Ids is turned into a list of strings and the matching items are deleted in one
                // call.
                bbItemsRepo.delete(IQUtils.getStringList(items));
            } else if (item.getOperation().equalsIgnoreCase("Folder_Delete") || item.getOperation().equalsIgnoreCase("Album_Delete")) {
                // Removes the folder rows first and then every item whose folderid is in the same
                // id list.
                JSONObject data = item.getJson().getJSONObject("Data");
                JSONArray items = data.getJSONArray("Ids");

                FilesModeFoldersRepo folderRepo = new FilesModeFoldersRepo();
                folderRepo.delete(IQUtils.getStringList(items));

                BBItemsRepo bbItemsRepo = new BBItemsRepo();
                bbItemsRepo.delete(IQUtils.getStringList(items), "folderid");

            } else if (item.getOperation().equalsIgnoreCase("SmartContract_UserRegister")
                    || item.getOperation().equalsIgnoreCase("SmartContract_Approve")
                    || item.getOperation().equalsIgnoreCase("SketchTransmitter_Upsert")
                    || item.getOperation().equalsIgnoreCase("SketchTransmitter_Delete")
                    || item.getOperation().equalsIgnoreCase("AddSTALog")) {
            } else if (item.getOperation().equalsIgnoreCase("SmartAccess_Authentication")) {
                JSONObject data = item.getJson().getJSONObject("Data");
                // The relay switches on only when NFC is enabled and the server did not deny
                // access. This runs on the UI thread, so the Handler made there posts to the main
                // looper. A return of 0 from setRelayPower schedules switching the relay off after
                // the configured time in seconds, e.g. 5 gives 5000 ms; any other return schedules
                // nothing.
                if (AppSettings.getInstance().isNFCEnabled() == true && data.getBoolean("accessDenied") == false) {
                    IQMobile.appMobile.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                int r = PosUtil.setRelayPower(1); // 1- Turn on relay 0- Turn off relay
                                if (r == 0) {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            PosUtil.setRelayPower(0);// Turn off relay
                                        }
                                    }, Configuration.getSmartGateRelayTime() * 1000);
                                }
                            } catch (Exception e) {
                                // Failures are logged by message and not rethrown, since this runs
                                // in a posted Runnable after processOperation has returned.
                                Log.d("OperationsRepo", e.getMessage());
                            }
                        }
                    });
                }
            } else if (item.getOperation().equalsIgnoreCase("SketchRecentItem_Added")) {
            } else {
                // insert case
                if ((newItem == true || item.getOperation().equalsIgnoreCase("SmartItem_Create")) ||
                        item.getOperation().equalsIgnoreCase("Attachment_Create") ||
                        item.getOperation().equalsIgnoreCase("SubItem_Create")) {
                    // Reached for names matched by no earlier branch. A new smart item row is
                    // built when newItem is set or the operation is SmartItem_Create,
                    // Attachment_Create or SubItem_Create; otherwise the merged values update the
                    // existing row.
                    values.put("id", item.getItemId());
                    values.put("createddate", Calendar.getInstance().getTimeInMillis());
                    values.put("modifieddate", Calendar.getInstance().getTimeInMillis());
                    // A name taken from SystemProperties wins; the operation's own name is used
                    // only when none came or it was blank.
                    if (values.getAsString("name") == null || values.getAsString("name").trim().length() == 0) {
                        values.put("name", item.getName());
                    }
                    values.put("modifiedby", AppUser.getCurrentUser().getDisplayName());
                    values.put("issubitem", 0);
                    values.put("createdby", AppUser.getCurrentUser().getDisplayName());
                    values.put("parent", item.getSmartAppInstance());
                    values.put("stamp", GUID);
                    values.put("itemtype", item.getItemType().ordinal());
                    values.put("mainitemid", item.getMainItemId());
                    // New rows start at version 1, as top-level rows (issubitem 0) created and
                    // last modified by the current user's display name.
                    values.put("version", 1);
                    // File type defaults to .png unless SystemProperties.fileType is sent.
                    String fileType = ".png";
                    JSONObject jsonData = item.getJson().getJSONObject("Data");
                    if (jsonData.has("SystemProperties")) {
                        JSONObject sysProps = jsonData.getJSONObject("SystemProperties");
                        if (sysProps.has("fileType")) {
                            fileType = sysProps.getString("fileType");
                        }
                    }
                    values.put("filetype", fileType);

                    // insert geo location stamp, if exists
                    if (IQUtils.isFieldExist(getWritableDb(), "smartitems", "latitude") == true) {
                        // Coordinates are written only when the smartitems table has the column
                        // and the cached server version is 17.3 or later.
                        if (mServerVersion >= 17.3f) {
                            values.put("latitude", item.getLatitude());
                        }
                    }

                    if (IQUtils.isFieldExist(getWritableDb(), "smartitems", "longitude") == true) {
                        if (mServerVersion >= 17.3f) {
                            values.put("longitude", item.getLongitude());
                        }
                    }

                    values.put("viewMode", Constants.ViewMode.CANEDIT.ordinal());

                    // For inserts other than SmartItem_Create and SubItem_Create the operation's
                    // own smartApp is stored first. Whenever a smart app instance is set, smartApp
                    // is replaced by that folder's smartapp from getSmartAppId, which is 0 when no
                    // folder matches.
                    if (item.getOperation().equalsIgnoreCase("SmartItem_Create") == false && (item.getOperation().equalsIgnoreCase("SubItem_Create")) == false) {
                        values.put("smartApp", item.getSmartApp());
                    }

                    if (item.getSmartAppInstance() != null) {
                        values.put("smartApp", getSmartAppId(item));
                    }
                    // we insert it for the first time
                    smartitemrepo.insertSmartItem(values);

                    //Update waypoint details
                    processWaypointDetails(item.getJson());

                    // we can update it (non initial update)
                } else {
                    smartitemrepo.updateSmartItem(values, item.getItemId());
                }
            }
        }

        // After an Attachment_Create whose main item mode is 1, related sync queue rows are marked
        // dirty in two steps, first by this item id and then by the ids that first call returns,
        // and the main item's markup status is refreshed.
        if (item.getMainItemMode() == 1 && item.getOperation().equalsIgnoreCase("Attachment_Create")) {
            SyncQueueRepo rep = new SyncQueueRepo();
            List<String> ids = rep.setItemAsDirtyByMainItemId(item.getItemId());
            if (ids.size() > 0) {
                rep.setItemAsDirtyByMainItemId(ids);
            }

            if (item.getOperation().equalsIgnoreCase("Attachment_Create")) {
                rep.updateMarkupStatusForExistingItem(item.getMainItemId());
            }
        }

        // Main item creates, and any SmartItem_Update, mark dependent queue rows dirty in the same
        // two steps. The test reads as MAINITEM with SmartItem_Create, or SmartItem_Update for any
        // item type.
        if ((item.getItemType() == Constants.ItemType.MAINITEM && (item.getOperation().equalsIgnoreCase("SmartItem_Create"))) || item.getOperation().equalsIgnoreCase("SmartItem_Update")) {
            SyncQueueRepo rep = new SyncQueueRepo();
            List<String> ids = rep.setItemAsDirtyByMainItemId(item.getItemId());
            if (ids.size() > 0) {
                rep.setItemAsDirtyByMainItemId(ids);
            }
        }

        // By Java operator precedence this runs for a SubItem_Create on a SUBITEM or for any
        // SubItem_Update, and then only if the main item is found locally.
        if ((item.getItemType() == Constants.ItemType.SUBITEM && (item.getOperation().equalsIgnoreCase("SubItem_Create")) || item.getOperation().equalsIgnoreCase("SubItem_Update"))) {
            if (new SmartItemRepo().getSmartItemDetails(item.getMainItemId()) != null) {
                SyncQueueRepo rep = new SyncQueueRepo();
                List<String> ids = rep.setItemAsDirtyByMainItemId(item.getItemId());
                if (ids.size() > 0) {
                    rep.setItemAsDirtyByMainItemId(ids);
                }
            }
        }
    }

    /**
     * Returns the server status of the newest operation for the item, leaving out markup saves and
     * content page updates, or -1 when there is none or its status is null. SQLite's LIKE compares
     * ASCII letters case-insensitively, and limit 1 means the loop reads at most one row.
     */
    public int getItemStatus(String ItemGUID) {

        int ItemStatus = -1;

        String query = "select serverstatus from operations " +
                " where itemid  like ? and " +
                "operation not like '%Markups_Save%'  and operation not like " +
                "'%ContentPage_Update%' order by updatedon desc  limit 1  ";
        SQLiteDatabase db = getReadableDb();
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(ItemGUID)});
        try {
            if (c.moveToFirst()) {
                do {
                    if (!c.isNull(0))
                        ItemStatus = c.getInt(0);
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return ItemStatus;
    }

    /**
     * Reads the smartapp column of the folder whose id is the operation's smart app instance; with
     * several matches the last row read wins, with none the result stays 0.
     */
    public int getSmartAppId(Operation item) {
        int smartappID = 0;
        String query = "select f.smartapp from folders f" +
                " where f.id = ?";
        SQLiteDatabase db = getReadableDb();
        Cursor c = db.rawQuery(query, new String[]{String.valueOf(item.getSmartAppInstance())});
        try {
            if (c.moveToFirst()) {
                do {
                    smartappID = c.getInt(0);
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }

        return smartappID;
    }

    /**
     * Deletes every operation whose transaction id, compared case-insensitively, is shared with an
     * operation on smart items whose main item is id, on smart items tied to comments in threads
     * of id, or on id itself. Whole transactions go, so other operations in the same transaction
     * are removed as well. The same id fills all three placeholders; then symbol tokens discarded
     * for id are deleted and id is returned.
     */
    public String deleteOperation(String id) {
        Log.d("delete by id", id);
        String query_inner_item_id = "select lower(o.transactionid) from operations o " +
                " where lower(o.itemid) = lower(?)";
        String query_inner_thread_item_id = "select lower(o.transactionid) from operations o" +
                " join smartitems s on o.itemid=s.id " +
                " join comments c on c.commentid = s.mainitemid " +
                " join commentthreads ct on c.threadid = ct.id " +
                " where lower(ct.itemid) =lower(?)";
        String query_inner_mainitemid_id = "select lower(o.transactionid) from operations o" +
                " join smartitems s on o.itemid=s.id  " +
                " where lower(s.mainitemid) =lower(?) ";

        String query = "delete from operations " +
                " where lower(transactionid) in (" +
                query_inner_mainitemid_id + " union " +
                query_inner_thread_item_id + " union " +
                query_inner_item_id + ")";

        String idArg = String.valueOf(id);
        getWritableDb().execSQL(query, new Object[]{idArg, idArg, idArg});
        SymbolTokenDataRepo symbolrepo = new SymbolTokenDataRepo();
        symbolrepo.deleteDiscardedSymbolTokens(id);
        return id;
    }

    /**
     * Collects transaction ids of rows still Pending or Syncing, lower-cased and without repeats,
     * in first-seen order; ABC and abc give one entry. A null readable database gives an empty
     * array.
     */
    public JSONArray getTransactionIdsOfPendingItems() {
        JSONArray txnArray = new JSONArray();
        String query = "select o.transactionid from operations o " +
                "where serverstatus = '" + Constants.SyncOperationStatus.Pending.getValue() + "' or serverstatus = '" + Constants.SyncOperationStatus.Syncing.getValue() + "'";
        SQLiteDatabase db = getReadableDb();
        if (db != null) {
            Cursor c = db.rawQuery(query, null);
            List<String> ids = new ArrayList<>();
            try {
                if (c.moveToFirst()) {
                    do {
                        String txt = c.getString(0).toLowerCase();
                        if (!ids.contains(txt)) {
                            ids.add(txt);
                            txnArray.put(txt);
                        }
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }
        return txnArray;
    }

    /**
     * statuses maps transaction ids to a bare integer status or to an object with Status and
     * optional ItemData. Every row of a transaction gets the status and one shared updatedon time,
     * and ItemData, when sent, also updates the smart item. -100 marks an entry with no usable
     * status, which is skipped.
     */
    public void updateOperations(JSONObject statuses) throws JSONException {

        Iterator<String> statusesTransactionIterator = statuses.keys();
        SmartItemRepo smartitemrepo = new SmartItemRepo();

        long updatedOn = Calendar.getInstance().getTimeInMillis();

        while (statusesTransactionIterator.hasNext()) {
            String id = statusesTransactionIterator.next();
            JSONObject statusObj;
            Object statusObject = statuses.get(id);

            int status;
            JSONObject itemData = null;
            if (statusObject != null && statusObject instanceof JSONObject) {
                statusObj = ((JSONObject) statusObject);
                if (statusObj.has("Status") == true) {
                    status = statusObj.getInt("Status");
                    itemData = statusObj.optJSONObject("ItemData");
                } else {
                    status = -100;
                }
            } else if (statusObject != null && statusObject instanceof Integer) {
                status = statuses.getInt(id);
            } else {
                status = -100;
            }

            if (status != -100) {

                // Status and time are integers produced in this method and go straight into the
                // SQL text; the transaction id is bound and matched with LIKE, so ASCII letter
                // case does not matter.
                String query = "update operations set "
                        + " serverstatus = " + status + ","
                        + " updatedon = " + updatedOn
                        + "  where transactionid like ?";
                Log.d("IQSYNC_STATUS", "Updating txn query= " + query);

                getWritableDb().execSQL(query, new Object[]{id});

                if (itemData != null) {
                    smartitemrepo.updateSmartItemFromSyncQueueNode(itemData);
                }
            }
        }
    }

    /**
     * CONFLICT_IGNORE keeps a clashing existing row instead of replacing it as addOperation does.
     * The follow-up update changes serverstatus only, so that row's json, updatedon and other
     * columns stay as they were, and -1 is still what the caller receives.
     */
    @Override
    protected long writeValuesToDatabase(SQLiteDatabase db, String tableName, ContentValues values) {
        long row = db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        // if row is -1, it means insert failed
        if (row == -1) {
            // the row already exists, so only its server status is updated
            String query = "update operations set "
                    + " serverstatus = " + values.getAsInteger("serverstatus") + ""
                    + "  where id like ?";
            Log.d("IQSYNC_STATUS", " Existing TXN runnable - updating txn query= " + query);

            db.execSQL(query, new Object[]{String.valueOf(values.getAsString("id"))});

        }
        return row;
    }

    @Override
    public String getTableName() {
        return TABLE_OPERATION;
    }

    /**
     * Splits a sketch page's pinnedItems change into its added and deleted lists and queues each
     * list as its own pinned item operation. Missing or empty lists are skipped, and JSON errors
     * are printed rather than thrown, so markup handling in processOperation carries on.
     */
    public void updatePinnedItemData(JSONObject jsonObject, int pageNumber, int mode, String sketchId, String pageId, String mobileUpdatedDate) {
        if (jsonObject != null) {
            try {
                JSONArray addedItems = jsonObject.has("added") ? jsonObject.getJSONArray("added") : null;
                if (addedItems != null && addedItems.length() > 0) {
                    addPinnedItemData(pageNumber, sketchId, addedItems, mode, pageId, mobileUpdatedDate);
                }
                JSONArray deletedItems = jsonObject.has("deleted") ? jsonObject.getJSONArray("deleted") : null;
                if (deletedItems != null && deletedItems.length() > 0) {
                    deletePinnedItemData(pageNumber, sketchId, deletedItems, pageId, mobileUpdatedDate);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Queues a pinnedItem_Create operation for the added pins with the operation's mode, page,
     * page id and client date; JSON and IO errors are printed and swallowed.
     */
    private void addPinnedItemData(int pageNumber, String sketchId, JSONArray addedItems, int mode, String pageId, String mobileUpdatedDate) {
        try {
            SavePinnedItemData.addOperation(addedItems, "pinnedItem_Create", sketchId, pageNumber, mode, pageId, mobileUpdatedDate);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each deleted entry is a bare id wrapped here as an object with a uniqueId key; an entry that
     * cannot be read as a string is skipped. Mode -1 is passed for deletions, and a list whose
     * entries all fail still queues an empty operation.
     */
    private void deletePinnedItemData(int pageNumber, String sketchId, JSONArray deletedItems, String pageId, String mobileUpdatedDate) {
        JSONArray deletedItemsArray = new JSONArray();
        for (int index = 0; index < deletedItems.length(); index++) {
            JSONObject object = new JSONObject();
            try {
                object.put("uniqueId", deletedItems.getString(index));
                deletedItemsArray.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            SavePinnedItemData.addOperation(deletedItemsArray, "pinnedItem_Delete", sketchId, pageNumber, -1, pageId, mobileUpdatedDate);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the entry's Data text, deletes pinnedItems and waypoints from its extraData and
     * writes the text back into the entry. Keys whose value is JSON null, which reads back as the
     * text null, are left in place. Without Data or extraData the entry is unchanged and the
     * problem is only logged.
     */
    public void removePinnedItems(JSONObject item) {
        if (item == null) {
            Log.e("OperationsRepo", "Invalid Data --Markup data is null.");
            return;
        }
        String dataStr = null;
        try {
            dataStr = item.getString("Data");
        } catch (JSONException e) {
            Log.e("OperationsRepo", "JSONException", e);
        }
        if (!IQUtils.empty(dataStr)) {
            try {
                JSONObject data = new JSONObject(dataStr);
                JSONObject extraData = data.getJSONObject("extraData");
                if (extraData != null && extraData.has("pinnedItems") && !extraData.getString("pinnedItems").equals("null")) {
                    extraData.remove("pinnedItems");
                    item.put("Data", data.toString());
                }
                if (extraData != null && extraData.has("waypoints") && !extraData.getString("waypoints").equals("null")) {
                    extraData.remove("waypoints");
                    item.put("Data", data.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("OperationsRepo", "Invalid Data--Markup Data node is nil.");
        }
    }

    /**
     * Applies one waypoint attachment to three stores in turn: the waypoint smart item, its
     * linkers and its markups, each given the same object id, waypoint id and version.
     */
    private static void updateAndInsertWaypointData(String objectId, String waypointId, int waypointVersion) {
        WayPointSmartItemRepo wayPointSmartItemRepo = new WayPointSmartItemRepo();
        wayPointSmartItemRepo.updateAndInsertWaypointSmartItem(objectId, waypointId, waypointVersion);
        WaypointLinkerRepo waypointLinkerRepo = new WaypointLinkerRepo();
        waypointLinkerRepo.updateAndInsertWaypointLinkers(objectId, waypointId, waypointVersion);
        WaypointMarkupRepo markupRepo = new WaypointMarkupRepo();
        markupRepo.updateAndInsertWaypointMarkups(objectId, waypointId, waypointVersion);
    }

    /**
     * Expects the whole operation JSON. A detail row holding Data.AttachmentId and Data.Color is
     * added or replaced only when Name contains .iq360 and both of those keys are present;
     * anything else is logged. A missing Name throws JSONException, which is caught and logged.
     */
    public void processWaypointDetails(JSONObject data) {
        try {
            if (data == null) {
                // Handle the case where 'data' is null (invalid data)
                Log.e(TAG, "Invalid operation data.");
                return;
            }

            if (data.getString("Name").contains(".iq360")) {
                // Create an WaypointDetailData object
                WaypointDetailsRepo repo = new WaypointDetailsRepo();
                WaypointDetailData detailData = new WaypointDetailData();
                if (data.has("Data")) {
                    JSONObject dataObj = data.getJSONObject("Data");
                    if (dataObj.has("AttachmentId") && dataObj.has("Color")) {
                        detailData.setId(dataObj.getString("AttachmentId"));
                        detailData.setColor(dataObj.getString("Color"));
                        repo.addOrReplace(detailData);
                    }
                }
            } else {
                // Handle the case where the item is not a waypoint item
                Log.e(TAG, "Invalid Data processWaypointDetails has no Data node.");
            }
        } catch (JSONException ex) {
            Log.e(TAG, "processWaypointDetails exception - %@");
        }
    }

    /**
     * Returns the parsed json of each operation whose name matches operationType with LIKE, so %
     * and _ in the argument act as wildcards, and whose status is IsDirty, Pending or Syncing.
     * Rows whose json fails to parse are logged and skipped, so the rest are still returned.
     */
    public List<JSONObject> getOperationDataForType(String operationType) {
        List<JSONObject> jsonArray = new ArrayList<>();
        String query = String.format("select json from operations where operation like ? and (serverstatus = %d or serverstatus = %d or serverstatus = %d) ",
                Constants.SyncOperationStatus.IsDirty.getValue(),
                Constants.SyncOperationStatus.Pending.getValue(),
                Constants.SyncOperationStatus.Syncing.getValue());
        Cursor c = getReadableDb().rawQuery(query, new String[]{String.valueOf(operationType)});

        try {
            if (c.moveToFirst()) {
                do {
                    try {
                        jsonArray.add(new JSONObject(c.getString(0)));
                    } catch (JSONException e) {
                        Log.d("getOperationDataForType", e.getMessage());
                    }

                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return jsonArray;
    }
}
