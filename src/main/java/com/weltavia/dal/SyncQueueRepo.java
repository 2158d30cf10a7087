/*
 * Reads and updates the local "operations" table, where each row is one queued change with its
 * JSON payload, status and timestamps. getAllSyncQueue joins that table with item, comment, folder
 * and app tables to build display rows, and records the row count in noItemsInSyncQueue.
 * getOperationsArray hands out the next batch of payloads in priority order, and updateOperation,
 * the delete methods and clearSyncedItems change or remove rows afterwards.
 * setItemAsDirtyByMainItemId resets the status of every operation linked to a main item, then
 * repeats for the child items it finds. getCurrentSyncStatus builds a per-transaction status map,
 * which notifySyncProgress enriches with upload progress and sends to IQMobile.
 */
package com.weltavia.dal;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.Constants.FilesModeFolderType;
import com.weltavia.clientmodel.Constants.OperationDeleteStatus;
import com.weltavia.clientmodel.Constants.SyncOperationStatus;
import com.weltavia.clientmodel.Constants.SyncOperationType;
import com.weltavia.clientmodel.SyncQueue;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.AppUser;
import com.weltavia.service.Configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every query here names the operations table directly; the connections come from getReadableDb
 * and getWritableDb in the base class.
 */
public class SyncQueueRepo extends SyncBaseRepo {

    private static final String TAG = SyncBaseRepo.class.getSimpleName();


    /**
     * Only getTableName returns this constant.
     */
    private static final String TABLE_OPERATION = "operations";

    private static final String KEY_ID = "id";
    private static final String KEY_OPERATION = "operation";
    private static final String KEY_MODIFIED = "modified";
    /**
     * getAllSyncQueue checks for this column name in its cursor to learn whether the query variant
     * it ran selected o.json.
     */
    private static final String KEY_JSON = "json";
    private static final String KEY_SERVERSTATUS = "serverstatus";
    private static final String KEY_UPDATEDON = "updatedon";
    /**
     * Read once when the repository is constructed.
     */
    private final double mServerVersion;
    /**
     * Set to the row count of the last getAllSyncQueue query on this instance, and 0 until that
     * method has run.
     */
    private int noItemsInSyncQueue = 0;

    public int getNoItemsInSyncQueue() {
        return noItemsInSyncQueue;
    }

    public void setNoItemsInSyncQueue(int noItemsInSyncQueue) {
        this.noItemsInSyncQueue = noItemsInSyncQueue;
    }

    public SyncQueueRepo() {
        mServerVersion = IQUtils.GetServerVersionAsDouble();
    }


    /**
     * Counts queued operations that are neither SyncCompleted nor PendingMainItem, leaving out
     * every name from getFilteredOperations, so hidden operation types never add to the count.
     */
    public int getSyncCount() {

        String sSql = "select count(1) from operations o where o.serverstatus != "
                + SyncOperationStatus.SyncCompleted.getValue()
                + " and  o.serverstatus != "
                + SyncOperationStatus.PendingMainItem.getValue();

        // getFilteredOperations joins its names with "','", so the quotes added here complete the
        // list, for example
        // ('pinnedItem_Create','pinnedItem_Delete',...,'SketchRecentItem_Added').
        sSql = sSql + " and o.operation not in ('"
                + getFilteredOperations()
                + "')";

        Cursor c = getReadableDb().rawQuery(sSql, null);
        try {
            if (c != null) {
                c.moveToFirst();
            }

            // A count(1) query without grouping returns exactly one row, so column 0 holds the
            // count even when no operations match.
            return c.getInt(0);
        } finally {
            c.close();
        }
    }


    /**
     * Builds a WHERE clause from search and status, then runs one of four SELECTs chosen by which
     * tables exist and by the server version. It returns one SyncQueue per row, ordered newest
     * update first. Worked example: with search null and status 3, the filter starts as "where
     * o.serverstatus=3 " and then gains the PendingMainItem and filtered-operation exclusions.
     * Rows whose JSON lacks a "Data" object raise JSONException; the cursor is still closed by the
     * finally block.
     */
    public Iterable<SyncQueue> getAllSyncQueue(int offSet, int resultSet, int status, String search) throws JSONException {
        String sSql = null;
        List<SyncQueue> syncQueueList = new LinkedList<>();
        String filter = null;

        // These two values make up the set that status 1 expands to in the filter below.
        Integer syncCompleted = 0;
        Integer pendingStream = 1;

        // Only a non-null search adds the soft-delete exclusion, so without a search the list also
        // contains operations whose isdeleted matches IS_SOFT_DELETED.
        if (search != null) {
            // The search value is bound as a query argument
            filter = "where sa.uniqueid like ?";
            // The ordinal of the enum constant is written as the number compared against
            // isdeleted.
            filter = filter + String.format(" and o.isdeleted != %d ",OperationDeleteStatus.IS_SOFT_DELETED.ordinal());
        }
        // -100 means no status filter; any other value narrows the rows by serverstatus.
        if (status != -100) {
            if (filter != null) {
                // Status 1 matches both 0 and 1, for example "... and (o.serverstatus=0 or
                // o.serverstatus=1)". Any other status is matched exactly.
                if (status == 1) {
                    filter = String.format("%s and (o.serverstatus=%d or o.serverstatus=%d)", filter, syncCompleted, pendingStream);
                } else {
                    filter = String.format("%s and o.serverstatus=%d ", filter, status);
                }
            } else {
                if (status == 1) {
                    filter = String.format("where (o.serverstatus=%d or o.serverstatus=%d )", syncCompleted, pendingStream);
                } else {
                    filter = String.format("where o.serverstatus=%d ", status);
                }
            }
        }

        String filteredOperation = getFilteredOperations();

        // After this step the filter always exists and starts with "where" or with an earlier
        // clause. It always excludes PendingMainItem rows and the filtered operation names, which
        // is why the later "filter == null" checks always take the filter branch.
        if (filter != null) {
            filter = String.format("%s and o.serverstatus != %d and o.operation not in ('" + filteredOperation + "') ", filter, SyncOperationStatus.PendingMainItem.getValue());
        } else {
            filter = String.format(" where o.serverstatus != %d and o.operation not in ('" + filteredOperation + "') ", SyncOperationStatus.PendingMainItem.getValue());
        }

        // Variants are checked in order: the projectmanpowerdetails table, then the files-mode
        // folders table, then server version 18.1 or above, else the oldest form. All four keep
        // columns 0 to 12 in the same order, so the reading loop can use fixed indexes.
        boolean bFmf = IQUtils.isTableExist(getReadableDb(), new FilesModeFoldersRepo().getTableName());
        boolean projectManPower = checkIfTableExists("projectmanpowerdetails");

        // Manpower variant: it adds foldertype (13), company name (14), receivedon (15), o.json
        // (16) and fileType (17). It joins bbitems on the operation's own item id and falls back
        // to bbitems name, description and id when no smart item matches.
        if (projectManPower) {
            sSql = String.format(
                    "select DISTINCT case when i.name is NULL THEN b.name else i.name end as name, " +
                            " case when b.folderid IS NOT NULL then fmfd.path else f.path end as path, " +
                            "case when  i.description is NULL THEN b.description else  i.description end as description, " +
                            "o.serverstatus, o.updatedon, " +
                            " case i.itemtype when 2 then i.mainitemid else (case when i.id  is NULL then b.id else i.id end) end as id, "+
                            "o.transactionid, i.smartapp, " +
                            " o.operation, sa.uniqueid,o.id as operationid, " +
                            " case o.operation when 'File_Create' then b.filename " +
                            " when 'Folder_Create' then fmfd.name " +
                            " when 'Album_Create' then fmfd.name " +
                            " else b.name end as bname, sa.type, fmfd.foldertype, c.name, pm.ason as receivedon, o.json, i.fileType "+
                            " from operations o " +
                            " left join comments c on c.commentid = o.itemid" +
                            " left join smartitemtimelog tl on o.itemid = tl.uniqueid" +
                            " left join commentthreads ct on o.itemid = ct.id or lower(ct.id) = lower(c.threadid)" +
                            " left outer join smartitems i on o.itemid = i.id or lower(i.id) = lower(ct.itemid) or lower(i.id) = lower(tl.itemguid) " +
                            " left join bbitems b on o.itemid = b.id " +
                            " left join smartapps sa on (sa.id = i.smartapp or sa.uniqueid = b.parent)" +
                            " left join filesmodefolders fmfd on (fmfd.uniqueid = o.itemid or b.folderid = fmfd.uniqueid) "+
                            " left join projectmanpowerdetails pm on pm.manpowerid = o.itemid " +
                            " left join users u on u.id = i.modifiedbyid"+
                            " left join company c on u.companyid = c.id "+
                            " left join folders f on f.id=i.parent %s " +
                            " order by o.updatedon desc",
                    (filter == null ? "" : filter));
        } else if (bFmf) {
            // Files-mode variant: for folder, file and album creation the path comes from
            // hiddenfolders instead of folders. It adds fmfd.foldertype as column 13.
            sSql = String.format(
                    "select DISTINCT case when i.name is NULL THEN b.name else i.name end as name, " +
                            "case o.operation when 'Folder_Create' then hf.path " +
                            "when 'File_Create' then hf.path " +
                            "when 'Album_Create' then hf.path " +
                            "else f.path end as path, " +
                            "i.description, " +
                            "o.serverstatus, o.updatedon, " +
                            " case i.itemtype when 2 then i.mainitemid else i.id end as id, " +
                            "o.transactionid, i.smartapp, " +
                            "o.operation, sa.uniqueid,o.id as operationid, " +
                            "case o.operation when 'File_Create' then b.filename " +
                            "when 'Folder_Create' then fmfd.name " +
                            "when 'Album_Create' then fmfd.name " +
                            "else b.name end as bname, sa.type, fmfd.foldertype "+
                            " from operations o " +
                            " left join comments c on c.commentid = o.itemid" +
                            " left join smartitemtimelog tl on o.itemid = tl.uniqueid" +
                            " left join commentthreads ct on o.itemid = ct.id or lower(ct.id) = lower(c.threadid)" +
                            " left outer join smartitems i on o.itemid = i.id or lower(i.id) = lower(ct.itemid) or lower(i.id) = lower(tl.itemguid) " +
                            " left join smartapps sa on sa.id = i.smartapp " +
                            " left join bbitems b on i.mainitemid = b.id " +
                            " left join filesmodefolders fmfd on fmfd.uniqueid = o.itemid " +
                            " left join hiddenfolders hf on hf.project = fmfd.projectid or hf.id = i.parent" +
                            " left join folders f on f.id=i.parent %s " +
                            " order by o.updatedon desc",
                    (filter == null ? "" : filter));
        } else if (IQUtils.GetServerVersionAsDouble() >= 18.1) {
            // For servers 18.1 and above, the smartitemtimelog join lets time-log operations
            // resolve to the smart item they belong to.
            sSql = String.format(
                    "select DISTINCT i.name, f.path, i.description, o.serverstatus, o.updatedon, " +
                            " case i.itemtype when 2 then i.mainitemid else i.id end as id, " +
                            "o.transactionid, i.smartapp, " +
                            "o.operation, sa.uniqueid,o.id as operationid, " +
                            "b.name as bname , sa.type "+
                            " from operations o " +
                            " left join comments c on c.commentid = o.itemid" +
                            " left join smartitemtimelog tl on o.itemid = tl.uniqueid" +
                            " left join commentthreads ct on o.itemid = ct.id or lower(ct.id) = lower(c.threadid)" +
                            " left outer join smartitems i on o.itemid = i.id or lower(i.id) = lower(ct.itemid) or lower(i.id) = lower(tl.itemguid) " +
                            " left join smartapps sa on sa.id = i.smartapp " +
                            " left join bbitems b on i.mainitemid = b.id " +
                            " left join folders f on f.id=i.parent %s " +
                            " order by o.updatedon desc",
                    (filter == null ? "" : filter));
        } else {
            // Older servers resolve operations to smart items only directly or through comments
            // and comment threads.
            sSql = String.format(
                    "select DISTINCT i.name, f.path, i.description, o.serverstatus, o.updatedon, " +
                            " case i.itemtype when 2 then i.mainitemid else i.id end as id, " +
                            "o.transactionid, i.smartapp, " +
                            "o.operation, sa.uniqueid,o.id as operationid, " +
                            "b.name as bname , sa.type "+
                            " from operations o " +
                            " left join comments c on c.commentid = o.itemid" +
                            " left join commentthreads ct on o.itemid = ct.id or lower(ct.id) = lower(c.threadid)" +
                            " left outer join smartitems i on o.itemid = i.id or lower(i.id) = lower(ct.itemid) " +
                            " left join smartapps sa on sa.id = i.smartapp " +
                            " left join bbitems b on i.mainitemid = b.id " +
                            " left join folders f on f.id=i.parent %s " +
                            " order by o.updatedon desc",
                    (filter == null ? "" : filter));
        }

        // The search text is the only bound argument, matching the single "?" placed in the
        // filter. The count is stored before the rows are read.
        Cursor c = getReadableDb().rawQuery(sSql, search != null ? new String[]{search} : null);
        setNoItemsInSyncQueue(c.getCount());
        try {
            if (c.moveToFirst()) {
                do {
                    // Column 8 is o.operation in every variant, and the Manpower and File_Uploaded
                    // checks below read it.
                    String operation = (c.getString(8));
                    SyncQueue syncQueue = new SyncQueue();
                    String name = c.getString(0);
                    syncQueue.setPath(c.getString(1));
                    String description = "";
                    // Operations whose name contains "Manpower" always get an empty description
                    // rather than the joined value.
                    if(!operation.contains("Manpower")) {
                        description = c.getString(2);
                    }
                    syncQueue.setDescription(description);
                    syncQueue.setStatus(SyncOperationStatus.fromInt(c.getInt(3)));
                    syncQueue.setUpdatedOn((c.getLong(4)));
                    syncQueue.setSmartItemId(c.getString(5));
                    syncQueue.setId(c.getString(6));
                    syncQueue.setSmartApp(c.getString(7));
                    syncQueue.setOperation(operation);
                    syncQueue.setSmartAppUniqueId(c.getString(9));
                    syncQueue.setOperationId(c.getString(10));
                    String bbItemName = c.getString(11);
                    syncQueue.setAppType(c.getString(12));
                    // Column 13 is read only when the files-mode table exists. A NULL folder type
                    // leaves the SyncQueue field at its default.
                    if (bFmf && !c.isNull(13)) {
                        int type = c.getInt(13);
                        syncQueue.setFolderType(FilesModeFolderType.fromInt(type));
                    }
                    if (projectManPower) {
                        // A missing company name falls back to the signed-in user's company.
                        // Columns 14 and 15 exist only in the manpower variant.
                        syncQueue.setCompanyName(c.isNull(14) ? AppUser.getCurrentUser().getCompanyname() : c.getString(14));
                        syncQueue.setReceivedDate(c.getLong(15));
                    }
                    // A non-blank bbitems name wins over the smart item name. The file type is
                    // then derived from whichever name was kept.
                    if (bbItemName != null && bbItemName.trim().length() != 0) {
                        name = bbItemName;
                    }
                    syncQueue.setName(name);
                    syncQueue.setFileType(IQUtils.getFileExtension(name));
                    // Upload rows are shown with ordinary statuses: Pending_Stream becomes
                    // Pending, while IsDirty and Syncing_Stream become Syncing.
                    // getCurrentSyncStatus applies the same mapping.
                    if (operation.equalsIgnoreCase("File_Uploaded") && (c.getInt(3) == SyncOperationStatus.IsDirty.getValue() || c.getInt(3) == SyncOperationStatus.Pending_Stream.getValue() || c.getInt(3) == SyncOperationStatus.Syncing_Stream.getValue())) {
                        syncQueue.setStatus(c.getInt(3) == SyncOperationStatus.Pending_Stream.getValue() ? SyncOperationStatus.Pending : SyncOperationStatus.Syncing);
                    }



                    // *** Getting the ID from the JSON record
                    if(operation.equals("File_Uploaded")) {
                        // Only the manpower variant selects o.json, at index 16, so other variants
                        // skip this block even for uploads.
                        if (c.getColumnIndex(SyncQueueRepo.KEY_JSON) != -1) {
                            String json = c.getString(16);
                            if (json != null) {
                                // The payload must hold a "Data" object or getJSONObject throws.
                                // Missing inner keys give empty strings through optString.
                                JSONObject obj = new JSONObject(json);
                                JSONObject posDataJson = obj.getJSONObject("Data");
                                syncQueue.setSmartItemId( posDataJson.optString("FileID"));
                                syncQueue.setFileType(IQUtils.getFileExtension(posDataJson.optString("FileName")));
                                syncQueue.setFileName(posDataJson.optString("FileName"));
                                syncQueue.setLinkedOperation(posDataJson.optString("LinkedOperation"));
                                // The name shown for an upload is its parent item's name, while
                                // the file type and file name come from FileName.
                                syncQueue.setName(posDataJson.optString("ParentItemName"));
                            }
                        }
                    }
                    syncQueueList.add(syncQueue);
                } while (c.moveToNext());
            }

        } finally {
            c.close();
        }
        return syncQueueList;
    }


    /**
     * Returns at most five JSON payloads whose status equals syncOperationStatus, optionally
     * limited to item ids. The ids argument is a JSON array string, and each entry is bound as its
     * own placeholder. Example: ["a","b"] gives "in (?,?)" with arguments a and b. An empty array
     * gives "in ()", which in SQLite matches nothing.
     */
    public JSONArray getOperationsArray(String ids, SyncOperationType syncOperationType, SyncOperationStatus syncOperationStatus) throws JSONException {
        String sSql;
        String itemIds;
        List<String> itemIdArgs = new ArrayList<>();
        if (ids != null) {
            JSONArray array = new JSONArray(ids);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < array.length(); i++) {
                builder.append("?");
                builder.append(",");
                itemIdArgs.add(array.getString(i));
            }
            // Drops the trailing comma left by the loop. The length check avoids deleting from an
            // empty builder.
            itemIds = builder.length() > 0 ? builder.deleteCharAt(builder.length() - 1).toString() : "";
        } else {
            itemIds = null;
        }
        String addCondition = "";
        if (itemIds != null) {
            addCondition = " where op.itemid in (" + itemIds + ") and op.serverstatus = '" + syncOperationStatus.getValue() + "' ";
        } else {
            addCondition = " where op.serverstatus = '" + syncOperationStatus.getValue() + "' ";
        }

        // STREAM_INDEPENDENT excludes the configured stream-dependent operations and
        // File_Uploaded. STREAMS keeps only File_Uploaded. Other types add no operation filter.
        if (syncOperationType == SyncOperationType.STREAM_INDEPENDENT) {
            addCondition = addCondition + " and op.operation not in ('" + getStreamDependentOperations() + "')";
        } else if (syncOperationType == SyncOperationType.STREAMS) {
            addCondition = addCondition + " and op.operation = 'File_Uploaded'";
        }

        // Creates come before updates, and uploads come last but one. Example: a pending
        // Comment_Create (4) is returned before a SmartItem_Update (6); equal priorities are
        // ordered by updatedon, oldest first.
        sSql = "select case operation " +
                " when 'SmartItem_Create' then 1" +
                " when 'SubItem_Create' then 2" +
                " when 'CommentThread_Create' then 3" +
                " when 'Comment_Create' then 4" +
                " when 'Attachment_Create' then 5" +
                " when 'SmartItem_Update' then 6" +
                " when 'File_Uploaded' then 7" +
                " else 8 " +
                " end as priority, " +
                " op.json from operations op" +
                addCondition +
                " order by priority, updatedon limit 5 ";

        JSONArray jsonArray = new JSONArray();
        // Without a database the method returns an empty array and skips the query.
        if (getReadableDb() == null)
            return jsonArray;

        Cursor c = getReadableDb().rawQuery(sSql, itemIdArgs.toArray(new String[0]));
        try {
            if (c.moveToFirst()) {
                do {
                    // Column 1 is op.json. A NULL or malformed payload makes the JSONObject
                    // constructor throw, ending the batch after the cursor closes.
                    JSONObject object = new JSONObject(c.getString(1));
                    jsonArray.put(object);
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }

        return jsonArray;
    }

    /**
     * Counts every IsDirty operation, including the names hidden by getFilteredOperations, and
     * returns 0 when no database is available.
     */
    public int getOperationsArrayCount() {
        int totalcount = 0;

        String sSql = String.format("select count(*) as totalCount from operations op where op.serverstatus = %d ", SyncOperationStatus.IsDirty.getValue());

        if (getReadableDb() == null)
            return totalcount;

        Cursor cursor = null;
        cursor = getReadableDb().rawQuery(sSql, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    totalcount = cursor.getInt(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return totalcount;
    }

    //Makes the item as dirty
    public void setItemAsDirtyByMainItemId(List<String> refIds) {

        // Stays null for an empty input, so the recursion guard below also covers that case.
        List<String> relatedItemList = null;

        if (refIds.size() > 0) {
            relatedItemList = new ArrayList<>();
            for (String refId : refIds) {
                relatedItemList.addAll(setItemAsDirtyByMainItemId(refId));
            }
        }

        if (relatedItemList != null && relatedItemList.size() > 0) {
            setItemAsDirtyByMainItemId(relatedItemList);

        }
    }

    /**
     * Update All related Item Sync Status to Is Dirty.
     *
     * @param refId id of the main item whose related operations are updated.
     */
    public List<String> setItemAsDirtyByMainItemId(String refId) {

        /*
    Select Related Operations by Main Item ID
     */
        Log.d("SaveItem", "setItemAsDirtyByMainItemId");
        // sqlEscapeString wraps the value in single quotes and doubles any embedded quote, so it
        // can be spliced into every subquery. String.valueOf turns null into the text "null".
        String quotedRefId = DatabaseUtils.sqlEscapeString(String.valueOf(refId));
        // Each subquery returns lowercased transaction ids of operations tied to refId through one
        // relationship. This one covers operations on comments whose thread id equals refId,
        // compared without regard to case.
        String commentThreads = "select lower(o.transactionid) from operations o " +
                " join comments c on lower(c.commentid) = lower(o.itemid)" +
                " where lower(c.threadid) = lower(" + quotedRefId + ")";

        // Covers operations on comment threads attached to the item refId.
        String comments = "select lower(o.transactionid) from operations o " +
                " join commentthreads ct on lower(ct.id) = lower(o.itemid) " +
                " where lower(ct.itemid) = lower(" + quotedRefId + ")";


        // Covers operations on smart items whose main item is a comment in the thread refId.
        String smartItems = "select lower(o.transactionid) from operations o " +
                "join smartitems s on o.itemid=s.id " +
                " join comments c on c.commentid = s.mainitemid " +
                " join commentthreads ct on c.threadid = ct.id " +
                " where lower(ct.id) =" + "lower(" + quotedRefId + ")";

        // Covers time-log entries recorded against refId.
        String timeLogs = "select lower(o.transactionid) from operations o " +
                " join smartitemtimelog tl on lower(tl.uniqueid) = lower(o.itemid)" +
                " where lower(tl.itemguid) = lower(" + quotedRefId + ")";

        // Covers pinned items whose parent is refId.
        String pinnedItems = "select lower(o.transactionid) from operations o " +
                " join pinneditems p on lower(p.id) = lower(o.itemid)" +
                " where lower(p.parentid) = lower(" + quotedRefId + ")";

        // Covers sketch links pointing at content pages whose parent is refId.
        String sketchLinks = "select lower(o.transactionid) from operations o " +
                " join sketchlinks sl on lower(sl.markupid) = lower(o.itemid) " +
                " join contentpages cp on lower(cp.contentuniqueid) = lower(sl.linkedto)" +
                " where lower(cp.parentid) = lower(" + quotedRefId + ")";

        // Covers uploads of refId's sub-items that are waiting in PendingMainItem, so they are
        // released once the main item is saved.
        String pendingMainItem = "select lower(o.transactionid) from operations o " +
                "join smartitems s on o.itemid=s.id " +
                " where lower(s.mainitemid) =" + "lower(" + quotedRefId + ")"+
                " and (operation like 'File_Uploaded' and serverstatus = '" + SyncOperationStatus.PendingMainItem.getValue() + "') ";

        // Covers operations on sub-items of refId, except smart item create or update,
        // IQ360_CreateSmartItem and File_Uploaded.
        String notSmartItem = "select lower(o.transactionid) from operations o " +
                "join smartitems s on o.itemid=s.id " +
                " where lower(s.mainitemid) =" + "lower(" + quotedRefId + ")" +
                " and operation not like '%SmartItem_Create%' and operation not like '%SmartItem_Update%' " +
                " and operation not like 'IQ360_CreateSmartItem' and operation not like 'File_Uploaded' ";


        String sSql;
        String serverStatus;
        // Servers 18.1 and above get all nine sets, and uploads are set to Pending_Stream instead
        // of IsDirty. Servers from 16.9 up add links to the four base sets. The float literal
        // 16.9f widens to about 16.8999996, so a version of exactly 16.9 passes that check.
        if (IQUtils.GetServerVersionAsDouble() >= 18.1) {
            String links = "select lower(o.transactionid) from operations o " +
                    " join links l on lower(l.toid) = lower(o.itemid) " +
                    " where lower(l.itemid) = lower(" + quotedRefId + ")";


            // updatedon is set to the current time in milliseconds, which moves these rows to the
            // top of the newest-first list and sets their order in getOperationsArray.
            serverStatus = "update operations set serverstatus =  CASE WHEN operation = 'File_Uploaded' THEN '" + SyncOperationStatus.Pending_Stream.getValue() + "' ELSE '" + SyncOperationStatus.IsDirty.getValue() + "' END, " +
                    " updatedon ='" + Calendar.getInstance().getTimeInMillis() + "'" +
                    " where lower(transactionid) in (" + notSmartItem + " union " + commentThreads + " union " + comments + " union " + links + " union "
                    + smartItems + " union " + pinnedItems + " union " + timeLogs + " union " + pendingMainItem + " union " + sketchLinks + ")";


        } else if (IQUtils.GetServerVersionAsDouble() >= 16.9f) {
            String links = "select lower(o.transactionid) from operations o " +
                    " join links l on lower(l.toid) = lower(o.itemid) " +
                    " where lower(l.itemid) = lower(" + quotedRefId + ")";
            serverStatus = "update operations set serverstatus = '" + SyncOperationStatus.IsDirty.getValue() + "', " +
                    " updatedon ='" + Calendar.getInstance().getTimeInMillis() + "'" +
                    " where lower(transactionid) in (" + notSmartItem + " union " + commentThreads + " union " + comments + " union " + links + " union "
                    + smartItems + ")";

        } else {
            serverStatus = "update operations set serverstatus = '" + SyncOperationStatus.IsDirty.getValue() + "', " +
                    " updatedon ='" + Calendar.getInstance().getTimeInMillis() + "'" +
                    " where lower(transactionid) in (" + notSmartItem + " union " + commentThreads + " union " + comments + " union "
                    + smartItems + ")";
        }

        // Appended after the IN list so the update skips operations that are completed, in flight,
        // no longer valid, incomplete, or waiting on resolution. Those rows keep their status.
        String sCondition = " and serverstatus != '" + SyncOperationStatus.SyncCompleted.getValue() + "'" + " and serverstatus != '" + SyncOperationStatus.Syncing.getValue() + "'" +
                " and serverstatus != '" + SyncOperationStatus.NoLongerValid.getValue()  + "'" + " and serverstatus != '" + SyncOperationStatus.RequiresResolution.getValue() + "'" +
                " and serverstatus != '" + SyncOperationStatus.SyncIncomplete.getValue()  + "'" + " and serverstatus != '" + SyncOperationStatus.PendingResolution.getValue()  + "'";
        sSql = serverStatus + sCondition;
        getWritableDb().execSQL(sSql);

        // Child ids come from the four base sets only. Items reached through links, pinned items,
        // time logs, sketch links or held uploads are not recursed into.
        return getChildIdsRelatedToMainItem(commentThreads, comments, notSmartItem, smartItems);
    }

    /**
     * Returns distinct item ids from the given subqueries, leaving out the same finished or
     * in-flight statuses. Markup, content page, mapped entity and time-log operations are left out
     * too, so their items start no further cascade. It runs after the update, so rows just set to
     * IsDirty or Pending_Stream pass the filter.
     */
    public List<String> getChildIdsRelatedToMainItem(String commentThreads, String comments, String notSmartItem, String smartItems) {
        String itemIdQuery = "select distinct itemid from operations o " +
                " where lower(transactionid) in (" + notSmartItem + " union " + commentThreads + " union " + comments + " union "
                + smartItems + ")";

        String sCondition = " and serverstatus != '" + SyncOperationStatus.SyncCompleted.getValue() + "'" + " and serverstatus != '" + SyncOperationStatus.SyncIncomplete.getValue() + "'" +
                " and serverstatus != '" + SyncOperationStatus.Syncing.getValue() + "'" + " and serverstatus != '" + SyncOperationStatus.PendingResolution.getValue() + "'" +
                " and serverstatus != '" + SyncOperationStatus.RequiresResolution.getValue() +"'"+ " and serverstatus != '" + SyncOperationStatus.NoLongerValid.getValue() + "'" +
                " and operation not like '%Markups_Save%' and operation not like '%ContentPage_Update%'"+
                "and operation not like 'MappedEntity_Update' and operation not like '%TimeLog%'";

        String query = itemIdQuery + sCondition;
        Cursor cursor = getReadableDb().rawQuery(query, null);
        List<String> relatedItem = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    relatedItem.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return relatedItem;
    }

    /**
     * Sets Markups_Save operations on refId's sub-items back to IsDirty and refreshes updatedon.
     * Only SyncCompleted and Syncing rows are left untouched.
     */
    public void updateMarkupStatusForExistingItem(String refId) {
        String smartItems = "select lower(o.transactionid) from operations o " +
                "join smartitems s on o.itemid=s.id " +
                " where lower(s.mainitemid) =" + "lower(" + DatabaseUtils.sqlEscapeString(String.valueOf(refId)) + ")"+
                " and operation like '%Markups_Save%'";

        String serverStatus = "update operations set serverstatus = '" + SyncOperationStatus.IsDirty.getValue() + "', " +
                " updatedon ='" + Calendar.getInstance().getTimeInMillis() + "'" +
                " where lower(transactionid) in (" + smartItems + ")";
        String sCondition = " and serverstatus != '" + SyncOperationStatus.SyncCompleted.getValue() + "'" + " and serverstatus != '" + SyncOperationStatus.Syncing.getValue() + "'";
        String sSql = serverStatus + sCondition;
        getWritableDb().execSQL(sSql);
    }


    /**
     * Marks the operations as deleted (isdeleted = 2) without removing them. The text built by
     * IQUtils.buildString goes inside ('%s'). The method returns 1 whatever the update affected.
     */
    public int deleteOperationForTransactionId(JSONArray transactionIds) {
        String sSql;
        String serverStatus = "update operations set isdeleted = 2 where transactionid in ('%s')";
        sSql = String.format(serverStatus, IQUtils.buildString(transactionIds));
        getWritableDb().execSQL(sSql);

        return 1;
    }

    /**
     * Removes the row outright, matching the transaction id exactly through a bound argument.
     */
    public int deleteOperationForTransactionId(String transactionId) {
        getWritableDb().execSQL("delete from operations where transactionid = ?", new Object[]{transactionId});

        return 1;
    }


    /**
     * Applies the same isdeleted = 2 marking, this time matched on item ids.
     */
    public int deleteOperationForItemId(JSONArray records) {
        String sSql;
        String serverStatus = "update operations set isdeleted = 2 where itemid in ('%s')";
        sSql = String.format(serverStatus, IQUtils.buildString(records));
        getWritableDb().execSQL(sSql);
        return 1;
    }

    /**
     * The bound id is compared with LIKE, so "%" or "_" inside it act as wildcards and ASCII
     * letters match without regard to case. Every matching row gets the new status and the current
     * timestamp.
     */
    public int updateOperation(String transactionId, SyncOperationStatus status) {
        String sSql = "update operations set serverstatus = '" + status.getValue() + "', updatedon = "
                + Calendar.getInstance().getTimeInMillis()
                + "   where transactionid like ? ";

        getWritableDb().execSQL(sSql, new Object[]{transactionId});
        return 1;
    }

    /**
     * Applies the same LIKE-based status update, keyed on the operation's own id.
     */
    public int updateOperationByOperationId(String operationId, SyncOperationStatus status) {
        String sSql = "update operations set serverstatus = '" + status.getValue() + "', updatedon = " + Calendar.getInstance().getTimeInMillis() +
                "    where id like ? ";
        getWritableDb().execSQL(sSql, new Object[]{operationId});
        return 1;
    }

    /**
     * Keeps only IsDirty rows. Every other status is deleted, including pending and syncing ones.
     */
    public int clearSyncedItems() {
        getWritableDb().execSQL("delete from operations where serverstatus!= " + SyncOperationStatus.IsDirty.getValue());
        return 1;
    }

    public boolean removeAllSyncQueueItems() {
        getWritableDb().execSQL("delete from operations");
        return true;
    }

    /**
     * Deletes the given operations from the sync queue.
     *
     * @param operationitems
     * @throws org.json.JSONException
     */
    public void deleteOperationsFromSync(JSONArray operationitems) throws JSONException {
        // Each element must carry "operationId", or getString throws. Rows deleted for earlier
        // elements stay deleted because no transaction wraps the loop.
        for (int i = 0; i < operationitems.length(); i++) {
            JSONObject item = operationitems.getJSONObject(i);
            String operationId = item.getString("operationId");
            getWritableDb().execSQL("delete from operations where id like ?", new Object[]{operationId});
        }
    }

    /**
     * Lists the operation names kept out of the count, the display list and the status map.
     * Joining with "','" lets callers wrap the result in "('" and "')".
     */
    private static String getFilteredOperations() {
        List<String> fileTypeOperation = Arrays.asList("pinnedItem_Create", "pinnedItem_Delete", "Link_Create",
                "Link_Delete", "ClippedItem_Update", "SketchReference_Create", "SketchReference_Delete",
                "PrivateSymbol_Delete", "SketchPreferences_Update",
                "ContentPage_Update", "Sync_Markups", "EditorUserPreferences_Update",
                "Attachment_Create", "Attachment_Update", "SketchLink_Create", "SketchLink_Delete", "AddSTALog", "File_Create", "SketchRecentItem_Added");

        return TextUtils.join("','", fileTypeOperation);
    }


    /**
     * Returns the configured stream-dependent operation names plus File_Uploaded, joined as for
     * getFilteredOperations. A null configuration or a JSONException yields an empty string.
     */
    private static String getStreamDependentOperations() {
        try {
            JSONArray streamDependentOperations = Configuration.getStreamDependentOperations();
            if (streamDependentOperations != null) {
                List<String> operations = new ArrayList();
                for (int i = 0; i < streamDependentOperations.length(); i++) {
                    operations.add(streamDependentOperations.getString(i));
                }
                // Add File_Uploaded also
                operations.add("File_Uploaded");
                return TextUtils.join("','", operations);
            }
        } catch (JSONException e) {
        }
        return "";
    }


    /**
     * Sends an "operationSyncStatus" event with an empty object, only in express mode.
     */
    public void notifyOperationSyncStatus() {
        if (Configuration.isExpressMode()) {
            IQUtils.notifyJavaScript("operationSyncStatus", new JSONObject());
        }
    }


    /**
     * Runs only when getNotifySyncStatus is positive, and builds a fresh status map each call.
     * requestId must contain an underscore, since the piece after the first one is used as the
     * transaction id: "upload_abc" gives "abc". The progress is stored on that transaction's
     * entry, and all entries are sent.
     */
    public static void notifySyncProgress(String requestId, float progressCount) {
        if (Configuration.getNotifySyncStatus() > 0) {
            try {
                Map<String, JSONObject> syncStatusList = new SyncQueueRepo().getCurrentSyncStatus();

                if (requestId != null) {
                    String transactionId = requestId.split("_")[1];

                    JSONObject obj = syncStatusList.get(transactionId);
                    if (obj != null) {
                        obj.put("progressCount", progressCount);
                        // Re-puts the object the map already holds under this key, so the map is
                        // unchanged apart from the added progressCount.
                        syncStatusList.put(transactionId, obj);
                    }
                }

                IQMobile.appMobile.sendFileUploadProgress(new JSONArray(syncStatusList.values()));
            } catch (JSONException e) {
                Log.e(TAG, "JSONException", e);
            }
        }
    }

    /**
     * Selects operations updated at or after the getNotifySyncStatus value, or sitting in one of
     * seven unfinished or failed statuses, leaving out the filtered names. The result maps each
     * transaction id to an object with id, transactionId and syncStatus.
     */
    public Map<String, JSONObject> getCurrentSyncStatus() throws JSONException {

        Map<String, JSONObject> syncStatusList = new HashMap();

        String sSql = String.format("select o.itemid, o.transactionid, o.serverstatus, o.operation from operations o" +
                " where (o.updatedon >= %d "
                + " OR o.serverstatus in (%d, %d, %d, %d, %d, %d, %d) "
                + ") "
                + " and o.operation not in ('" + getFilteredOperations() + "') "
            , Configuration.getNotifySyncStatus()
            , SyncOperationStatus.IsDirty.getValue()
            , SyncOperationStatus.Pending.getValue()
            , SyncOperationStatus.Syncing.getValue()
            , SyncOperationStatus.NoLongerValid.getValue()
            , SyncOperationStatus.SyncIncomplete.getValue()
            , SyncOperationStatus.Pending_Stream.getValue()
            , SyncOperationStatus.Syncing_Stream.getValue()
        );

        Cursor cursor = getReadableDb().rawQuery(sSql, null);

        try {
            if (cursor.moveToFirst()) {
                do {
                    JSONObject syncStatus = new JSONObject();
                    syncStatus.put("id", cursor.getString(0));
                    syncStatus.put("transactionId", cursor.getString(1));
                    syncStatus.put("syncStatus", cursor.getInt(2));

                    // Uploads are reported with ordinary statuses: Pending_Stream becomes Pending,
                    // while IsDirty and Syncing_Stream become Syncing.
                    if (cursor.getString(3).equalsIgnoreCase("File_Uploaded") && (cursor.getInt(2) == SyncOperationStatus.IsDirty.getValue() || cursor.getInt(2) == SyncOperationStatus.Pending_Stream.getValue() || cursor.getInt(2) == SyncOperationStatus.Syncing_Stream.getValue())) {
                        syncStatus.put("syncStatus", cursor.getInt(2) == SyncOperationStatus.Pending_Stream.getValue() ? SyncOperationStatus.Pending.getValue() : SyncOperationStatus.Syncing.getValue());
                    }


                    // Keyed by transaction id, so a later row with the same id replaces an earlier
                    // one.
                    syncStatusList.put(cursor.getString(1), syncStatus);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return syncStatusList;
    }

    /**
     * Gives the base repository the name of the table this class manages.
     */
    @Override
    public String getTableName() {
        return TABLE_OPERATION;
    }

}
