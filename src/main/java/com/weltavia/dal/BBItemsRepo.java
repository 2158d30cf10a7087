/*
 * Reads and writes rows of the SQLite table "bbitems", where each item has a 36-character id, a
 * numeric objectid, parent, state, JSON data and a last-access time. Several methods start from
 * getTD, which names the table and lists its columns, and update uses that list to build one
 * upsert per row map. invalidateItems merges transaction results into each stored item's JSON,
 * writes them all back through one update call, and returns the change records built from them.
 * doHouseKeeping deletes items whose last access is older than a given age and passes their ids to
 * BBSetsRepo.purge. The lookup methods map between UUID and objectid, list pending items under a
 * parent, and build SmartItemDetails from an item's JSON joined with smartapps and folder
 * permission data.
 */
package com.weltavia.dal;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.Constants;
import com.weltavia.clientmodel.SmartItemDetails;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.FilesModeFolder;
import com.weltavia.service.BBChangeInfo;
import com.weltavia.service.JsonHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BBItemsRepo extends BaseRepo {
    public static final String TABLE_NAME = "bbitems";
    public static final String ID_PROP = "id";
    public static final String OBJECT_ID_PROP = "objectid";
    public static final String PARENT_PROP = "parent";
    public static final String NAME_PROP = "name";
    public static final String DESCRIPTION_PROP = "description";
    public static final String TYPE_PROP = "type";
    public static final String OBJECTTYPE_PROP = "objecttype";
    public static final String STATE_PROP = "state";
    public static final String DATA_PROP = "data";
    public static final String LASTACCESS_PROP = "lastaccessed";
    public static final long LASTACCESS_MINVAL = 1;


    /**
     * These column names are added by getTD only after a probe of the live table finds them.
     */
    public static final String FILE_NAME = "filename";
    public static final String FOLDER_ID = "folderid";
    public static final String FILESMODE_FILETYPE = "filesmodefiletype";
    public static final String INSTANCEID = "instanceid";
    public static final String ORGINAL_FILE_NAME = "originalfilename";
    public static final String IS_EXCLUDED_DRAWING = "isexcludeddrawing";

    public static final String TAG = "BBItemsRepo";

    /**
     * Builds a new table description on each call, so every caller runs the four isFieldExist
     * probes against the database. The mapped columns can differ between databases whose bbitems
     * tables have different columns.
     */
    BBTableInfo getTD() {
        BBTableInfo td = new BBTableInfo();
        td.setName(TABLE_NAME);
        td.add(new BBColumnInfo(ID_PROP, "varchar(36)", false, null, null, true));
        td.add(new BBColumnInfo(OBJECT_ID_PROP, "integer", true));
        td.add(new BBColumnInfo(PARENT_PROP, "varchar (36)", true));
        td.add(new BBColumnInfo(NAME_PROP, "nvarchar (256)", true));
        td.add(new BBColumnInfo(DESCRIPTION_PROP, "nvarchar (512)", true));
        td.add(new BBColumnInfo(TYPE_PROP, "varchar (36)", true));
        td.add(new BBColumnInfo(OBJECTTYPE_PROP, "varchar (36)", true, "0"));
        td.add(new BBColumnInfo(STATE_PROP, "varchar (20)", true));
        td.add(new BBColumnInfo(DATA_PROP, "text (128)", true));
        td.add(new BBColumnInfo("createdbyid", "integer", true));
        td.add(new BBColumnInfo("modifiedbyid", "integer", true));
        td.add(new BBColumnInfo("createddate", "integer (128)", true));
        td.add(new BBColumnInfo("modifieddate", "integer (128)", true));
        // optional columns are only mapped when present in the existing table
        if (IQUtils.isFieldExist(getReadableDb(),TABLE_NAME, FILE_NAME)){
            // The filename probe decides all three files-mode columns. When filename exists,
            // folderid and filesmodefiletype are mapped too, without being probed.
            td.add(new BBColumnInfo(FILE_NAME, "varchar (36)", true));
            td.add(new BBColumnInfo(FOLDER_ID, "varchar (36)", true));
            td.add(new BBColumnInfo(FILESMODE_FILETYPE, "varchar (36)", true));
        }
        if(IQUtils.isFieldExist(getReadableDb(), TABLE_NAME, INSTANCEID)){
            td.add(new BBColumnInfo(INSTANCEID, "varchar (36)", true));
        }
        if(IQUtils.isFieldExist(getReadableDb(), TABLE_NAME, ORGINAL_FILE_NAME)){
            td.add(new BBColumnInfo(ORGINAL_FILE_NAME, "varchar (36)", true));
        }
        if (IQUtils.isFieldExist(getReadableDb(),TABLE_NAME, IS_EXCLUDED_DRAWING)){
            td.add(new BBColumnInfo(IS_EXCLUDED_DRAWING, "BIT", true));
        }
        return td;
    }

    /**
     * Writes every map inside one transaction. If any statement throws, setTransactionSuccessful
     * is skipped and endTransaction rolls back the whole batch. An empty collection commits with
     * no writes.
     */
    public void update(Collection<Map<String, Object>> maps) {
        BBTableInfo td = getTD();
        SQLiteDatabase db = getWritableDb();
        db.beginTransaction();
        try {
            for (Map<String, Object> map : maps) {
                Set<String> columns = map.keySet();
                // The upsert is compiled again for each map because each map may carry a different
                // key set. This lets rows with different columns share one batch.
                SQLiteStatement stmt = db.compileStatement(td.getUpsert(columns));
                // Only columns picked for this map's key set are bound. A column whose key is
                // absent from the map is bound as NULL.
                Iterable<BBColumnInfo> cis = td.getColumnsForInsert(columns);
                for (BBColumnInfo ci : cis) {
                    Object value = null;
                    String name = ci.getName();
                    if (map.containsKey(name)) {
                        value = map.get(name);
                    }
                    // ci.getInd() + 1 because SQLite statement parameters are numbered from 1.
                    DatabaseUtils.bindObjectToProgram(stmt, ci.getInd() + 1, value);
                }
                stmt.execute();
                stmt.close();
                stmt = null;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns without touching the database for null or empty input. Otherwise it deletes with one
     * bound parameter per id; for example, three ids give "in (?,?,?)".
     */
    public void delete(Collection<String> idCol) {
        if (idCol == null) return;
        if (idCol.isEmpty()) return;

        BBTableInfo td = getTD();
        SQLiteDatabase db = getWritableDb();
        final String deleteSql = String.format("delete from %1$s where [%2$s] in (%3$s) ",
                td.getName(),
                ID_PROP,
                makePlaceholders(idCol.size()));
        db.execSQL(deleteSql, idCol.toArray(new Object[0]));
    }

    /**
     * Same as the other delete, except that idProperty is written into the SQL text as the column
     * name rather than bound. It must therefore be an actual column of the table.
     */
    public void delete(Collection<String> idCol, String idProperty) {
        if (idCol == null) return;
        if (idCol.isEmpty()) return;

        BBTableInfo td = getTD();
        SQLiteDatabase db = getWritableDb();
        final String deleteSql = String.format("delete from %1$s where [%2$s] in (%3$s) ",
                td.getName(),
                idProperty,
                makePlaceholders(idCol.size()));
        db.execSQL(deleteSql, idCol.toArray(new Object[0]));
    }

    /**
     * Returns NewPending's value when no row matches or the state is NULL. If several rows match,
     * the state of the last row read wins. A null id is turned into the text "null" by
     * String.valueOf.
     */
    public int getItemState(String id) {
        int value = BBServerSyncOperationStatus.NewPending.getValue();
        BBTableInfo td = getTD();
        String sql = String.format("select [%1$s], [%2$s] from %3$s where [%1$s] = ?",
                ID_PROP,
                STATE_PROP,
                td.getName());

        Cursor cursor = getReadableDb().rawQuery(sql, new String[]{String.valueOf(id)});
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    if (!cursor.isNull(1)) {
                        value = cursor.getInt(1);
                    }
                }
            } finally {
                cursor.close();
                cursor = null;
            }
        }
        return value;
    }

    /**
     * Does nothing for null or empty input. A null value is replaced with the current time in
     * whole epoch seconds; for example, 1,700,000,000,123 ms becomes 1700000000. The timestamp is
     * written into the SQL text, and the ids are bound one placeholder each.
     */
    public void setLastAccessed(Collection<String> guidCol, Long value) {
        if (guidCol == null) return;
        if (guidCol.isEmpty()) return;

        Long lastAccessed = value;
        if (lastAccessed == null) {
            lastAccessed = new Date().getTime() / 1000;
        }
        BBTableInfo td = getTD();
        SQLiteDatabase db = getWritableDb();
        String sql = String.format("update %1$s set [%2$s]=%3$s where [%4$s] in (%5$s) ",
                td.getName(),
                LASTACCESS_PROP,
                lastAccessed,
                ID_PROP,
                makePlaceholders(guidCol.size()));
        db.execSQL(sql, guidCol.toArray(new Object[0]));
    }

    /**
     * Stamps the given ids with the current time in seconds.
     */
    public void setLastAccessed(Collection<String> guidCol) {
        setLastAccessed(guidCol, null);
    }

    /**
     * Rebuilds every stored item named in txDataMap from its transaction result and returns one
     * change record per item rebuilt. An item whose JSON fails to parse or update is logged and
     * skipped, and the rest still go ahead. Any other exception is logged instead of thrown, and
     * the records collected so far are returned. Those records are added before the batch write,
     * so they are returned even when the write fails.
     */
    public List<BBChangeInfo> invalidateItems(HashMap<String, BBTxData> txDataMap) {
        List<BBChangeInfo> bbChanges = new ArrayList<BBChangeInfo>();

        try {
            String syncStattusProp = "syncStatus";
            String statePropsSetValue = "|syncStatus|status||data||data.metaData|";
            String stateValue = "state",
                    updateProp = "update",
                    newProp = "new";

            Set<String> ids = txDataMap.keySet();
            // Only ids that still have a row in bbitems are loaded. A transaction whose item has
            // been removed produces no change record.
            Collection<BBItemData> items = BBQuery.getItems(ids);

            List<Map<String, Object>> changedItems = new ArrayList<Map<String, Object>>();
            for (BBItemData item : items) {
                try {
                    String id = item.getId();
                    JSONObject itemJsonObj = new JSONObject(item.getData());
                    String type = JsonHelper.getTypeVal(itemJsonObj);
                    int state = 0;
                    if (itemJsonObj.has(stateValue)) {
                        // An empty or non-numeric state gives null here, which counts as state 0.
                        Integer parsedState = tryParseInt(itemJsonObj.optString(stateValue));
                        // state becomes 1 only when the stored state was NewPending or NewSyncing.
                        // This turns the change kind into "new"; any other stored state gives
                        // "update".
                        state = (parsedState != null && (parsedState.equals(BBServerSyncOperationStatus.NewPending.getValue())
                                || parsedState.equals(BBServerSyncOperationStatus.NewSyncing.getValue()))) ? 1 : 0;
                    }
                    BBTxData txData = txDataMap.get(id);
                    JSONObject dataToMerge = txData.getData();
                    // With no transaction data, the stored JSON is kept as it is, and only its
                    // state and syncStatus are replaced below.
                    if (dataToMerge != null) {
                        JsonHelper.mergeInto(dataToMerge, itemJsonObj);
                    }
                    JsonHelper.initForIn(itemJsonObj, null, null, JsonHelper.getDefaultInCopyRule(type), type);

                    // Both fields are set after the merge, so data merged in from the transaction
                    // cannot override the transaction's status.
                    itemJsonObj.put(stateValue, txData.getStatus());
                    itemJsonObj.put(syncStattusProp, txData.getStatus());
                    changedItems.add(JsonHelper.initForDBSave(itemJsonObj, type));

                    BBChangeInfo bbci = new BBChangeInfo(id, type, statePropsSetValue, state == 0 ? updateProp : newProp);

                    bbChanges.add(bbci);
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException", e);
                }
            }

            if (!changedItems.isEmpty()) {
                // All rebuilt items go through a single update call and so share one transaction.
                new BBItemsRepo().update(changedItems);
            }

        } catch (UnsupportedOperationException ex) {
            Log.e(TAG, ex.getMessage());
        } catch (Exception ee) {
            Log.e(TAG, "Exception", ee);
        }

        return bbChanges;
    }

    /**
     * Builds a comma-separated list of "?" placeholders; for example, count 3 gives "?,?,?" and
     * count 0 gives an empty string.
     */
    private static String makePlaceholders(int count) {
        return TextUtils.join(",", Collections.nCopies(count, "?"));
    }

    /**
     * Returns null for null or empty text, and for text that is not an integer. The
     * NumberFormatException for the latter is logged, not thrown.
     */
    private static Integer tryParseInt(String in) {
        Integer parsed = null;
        try {
            if (!TextUtils.isEmpty(in)) {
                parsed = Integer.parseInt(in);
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "NumberFormatException", e);
        }
        return parsed;
    }

    /**
     * Deletes items whose lastaccessed value is below now minus the given number of seconds. For
     * example, now = 1,000,000 s and 86,400 give a cutoff of 913,600. Rows with a NULL
     * lastaccessed never satisfy "<" in SQL, so they are kept. The deletes run without an explicit
     * transaction, so each chunk is applied on its own.
     */
    public void doHouseKeeping(long timeToLeaveInCacheLocalToSet) {
        BBTableInfo td = getTD();
        long lastAccessedLessThan = new Date().getTime() / 1000 - (timeToLeaveInCacheLocalToSet);
        SQLiteDatabase db = getWritableDb();
        List<String> guidsCol = new ArrayList<String>();
        String sql = String.format("select [%1$s] from %2$s where [%3$s] < %4$s",
                ID_PROP, td.getName(), LASTACCESS_PROP, lastAccessedLessThan);
        // The ids are read out first so the delete can be split into chunks and so the same ids
        // can be handed to the sets purge.
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    guidsCol.add(id);
                }
            } finally {
                cursor.close();
                cursor = null;
            }
        }
        // The ids are joined with "','" between them and no outer quotes; for example, ["a","b"]
        // gives a','b and an empty list gives "". This text is what BBSetsRepo.purge receives, and
        // purge is called even when nothing was deleted.
        String ids = TextUtils.join("','", guidsCol);
        // SQLite before 3.32 allows at most 999 bound variables per statement.
        for (int i = 0; i < guidsCol.size(); i += 999) {
            // Example: 2,500 ids are deleted in chunks of 999, 999 and 502.
            List<String> chunk = guidsCol.subList(i, Math.min(i + 999, guidsCol.size()));
            String deleteSql = String.format("delete from %1$s where [%2$s] in (%3$s)", td.getName(), ID_PROP, makePlaceholders(chunk.size()));
            db.execSQL(deleteSql, chunk.toArray(new Object[0]));
        }
        (new BBSetsRepo()).purge(ids, db);
    }

    /**
     * Get Item UUID from given numeric Id of item
     *
     * @param itemID
     * @return UUID
     */
    public String getItemUUID(long itemID) {
        // Returns the id of the last row whose objectid matches, or null when none does. The
        // number is written into the SQL as a quoted literal. Because objectid is declared
        // integer, SQLite applies numeric affinity to that literal, so '42' matches 42.
        String selectQuery = String.format("SELECT id FROM %s WHERE objectid = '%d'", TABLE_NAME, itemID);
        SQLiteDatabase database = getWritableDb();
        Cursor cursor = database.rawQuery(selectQuery, null);
        String itemIDs = null;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                itemIDs = cursor.getString(0);
            }
            cursor.close();
        }
        return itemIDs;

    }



    /**
     * Get Item long Id from given UUId
     *
     * @param UUId
     * @return Item Id
     */
    public long getItemIDForUUId(String UUId) {
        // Matches the id case-insensitively by lowering both sides. Returns 0 when no row matches;
        // with several matches, the last row read wins.
        long itemId = 0;
        String selectQuery = String.format("SELECT objectid FROM %s WHERE lower(id) = lower(?)", TABLE_NAME);
        SQLiteDatabase database = getWritableDb();
        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(UUId)});
        if (cursor != null) {
            while (cursor.moveToNext()) {
                itemId = cursor.getLong(0);
            }
            cursor.close();
        }
        return itemId;

    }

    /**
     * get all dirty items list
     *
     * @param parentItem
     * @return
     */
    public List<JSONObject> getDirtyItemsList(JSONObject parentItem) {
        // The parent id is taken from the given item's "parent" field, not its id. optString
        // yields "" for a missing field, so the query is skipped only for a null item. Each result
        // pairs an item's parsed data with its operations row; rows whose data is not valid JSON
        // are logged and left out. Zero matches return an empty list.
        String parentId = null;
        if (parentItem != null) {
            parentId = parentItem.optString("parent");
        }
        List<JSONObject> items = new ArrayList<JSONObject>();
        if (parentId != null) {
            // The pending state values are written into the SQL text as quoted strings, while the
            // parent id is bound.
            String raw = String.format("select bb.data, op.operation from operations op " +
                            "join bbitems bb on op.itemid = bb.id " +
                            "where bb.parent = ? and bb.state in ('%s')",
                    TextUtils.join("','", getDirtyStatusValues()));

            Cursor cursor = getReadableDb().rawQuery(raw, new String[]{parentId});
            try {
                if (cursor.moveToFirst()) {
                    do {
                        try {
                            JSONObject objectItemData = new JSONObject();
                            objectItemData.put("data", new JSONObject(cursor.getString(0)));
                            objectItemData.put("operation", cursor.getString(1));
                            items.add(objectItemData);
                        } catch (JSONException ex) {
                            Log.d("bbitems getItemData", ex.getMessage());
                        }

                    } while (cursor.moveToNext());
                }

            } finally {
                cursor.close();
            }
        }

        return items;
    }

    /**
     * Returns a one-element list holding NewPending's value, which getDirtyItemsList uses as its
     * state filter.
     */
    private List<Integer> getDirtyStatusValues() {
        int[] values = new int[]{BBServerSyncOperationStatus.NewPending.getValue()};
        List<Integer> result = new ArrayList<Integer>();
        for (int v : values) {
            result.add(v);
        }

        return result;
    }

    /**
     * Returns null when uuid is null, when the table has no filename column, or when no row
     * matches; otherwise only the first matching row is used. The parent value comes from the
     * instanceid column. The smartapp fields are null when the left join finds no smartapps row
     * whose uniqueid equals the item's parent.
     */
    public SmartItemDetails getBBItemsDetails(String uuid) throws JSONException {
        SmartItemDetails bbItems = null;
        if (uuid != null && IQUtils.isFieldExist(getReadableDb(), TABLE_NAME, "filename")) {
            String selectQuery = "select bb.id, bb.objectid, bb.createddate, bb.modifieddate, bb.name, bb.instanceid as parent, bb.description ,  sa.id as smartapp, sa.uniqueid, bb.folderid , bb.data as itemjson from bbitems bb " +
                    " left join smartapps sa on sa.uniqueid = bb.parent " +
                    " where lower(bb.id) like lower(?)";
            Cursor cursor = getReadableDb().rawQuery(selectQuery, new String[]{uuid});
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    bbItems = new SmartItemDetails();
                    bbItems.setId(cursor.getString(0));
                    bbItems.setObjectId(cursor.getString(1));
                    bbItems.setCreatedDate(IQUtils.convertToDate(cursor.getLong(2)));
                    bbItems.setModifiedDate(IQUtils.convertToDate(cursor.getLong(3)));
                    bbItems.setName(cursor.getString(4));
                    bbItems.setParent(cursor.getString(5));
                    bbItems.setDescription(cursor.getString(6));
                    bbItems.setSmartApp(cursor.getString(7));
                    bbItems.setSmartAppUniqueId(cursor.getString(8));
                    bbItems.setFolderId(cursor.getString(9));
                    // The item JSON must hold data.systemData, with modifiedBy.value and
                    // createdBy.value inside it. If any of these is missing, a JSONException
                    // escapes the method, and the finally block still closes the cursor.
                    JSONObject systemData = new JSONObject(cursor.getString(cursor.getColumnIndex("itemjson")));
                    JSONObject folderData = systemData.getJSONObject("data");
                    JSONObject jsonObjectSystemData = folderData.getJSONObject("systemData");
                    bbItems.setData(folderData.toString());
                    bbItems.setStage(jsonObjectSystemData.optString("stage"));
                    bbItems.setPath(jsonObjectSystemData.optString("path"));
                    bbItems.setStamp(jsonObjectSystemData.optString("stamp"));
                    bbItems.setModifiedBy(jsonObjectSystemData.getJSONObject("modifiedBy").getString("value"));
                    bbItems.setCreatedBy(jsonObjectSystemData.getJSONObject("createdBy").getString("value"));
                    // fileType falls back to ".png" when the key is absent or JSON null.
                    bbItems.setFileType(jsonObjectSystemData.has("fileType") && !jsonObjectSystemData.isNull("fileType") ? jsonObjectSystemData.getString("fileType") : ".png");
                    bbItems.setItemType(Constants.ItemType.fromInt(jsonObjectSystemData.optInt("itemType")));
                    bbItems.setFileName(jsonObjectSystemData.optString("fileName"));
                    // filesModeType is read from the top-level item JSON, not from systemData like
                    // the neighbouring fields.
                    bbItems.setFilesModeFileType(systemData.optString("filesModeType"));
                    bbItems.setVersion(jsonObjectSystemData.optInt("version"));

                    JSONObject jsonObjectProjectData = jsonObjectSystemData.optJSONObject("project");
                    if (jsonObjectProjectData != null && jsonObjectProjectData.length() > 0) {
                        // Runs only when a non-empty project object exists. A missing or
                        // non-numeric pmoId then gives an empty or invalid string, and
                        // Long.parseLong throws NumberFormatException.
                        bbItems.setPmoId(Long.parseLong(jsonObjectProjectData.optString("pmoId")));
                        bbItems.setProjectSmartFolderId(String.valueOf(jsonObjectProjectData.optLong("id")));
                    }

                    // Folder permissions are attached only for a non-blank folderId; the folder
                    // info's view, edit and manage flags are copied into a JSON object.
                    if (bbItems.getFolderId() != null && bbItems.getFolderId().trim().length() > 0) {
                        FilesModeFoldersRepo folderRepo = new FilesModeFoldersRepo();
                        JSONObject securityPermission = new JSONObject();
                        FilesModeFolder folder = folderRepo.getFilesModeFolderInfo(bbItems.getFolderId(), true);
                        securityPermission.put("canView", folder.getCanView());
                        securityPermission.put("canEdit", folder.getCanEdit());
                        securityPermission.put("canManage", folder.getCanManage());
                        bbItems.setDriveSecurity(securityPermission);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // The sync status comes from OperationsRepo, after the cursor is closed, and only for
            // an item that was found.
            if (bbItems != null) {
                int syncStatus = new OperationsRepo().getItemStatus(uuid);
                bbItems.setServerSyncStatus(Constants.SyncOperationStatus.fromInt(syncStatus));
            }
            return bbItems;
        }
        return bbItems;
    }
}
