/*
 * Keeps a "bbpendingchanges" table of locally written item JSON, keyed by item id and tagged with
 * the transaction id each write belongs to. update takes write results, saves those whose
 * syncStatus is NewPending into bbitems, then merges every result into its pending row.
 * syncFromTransactions takes a server status map keyed by transaction id and matches finished
 * transactions to pending rows. It has BBItemsRepo.invalidateItems fold the results into bbitems,
 * deletes those pending rows and fires change events. getTD's column order of id, data,
 * transactionid must match the positional binds in updateImpl.
 */
package com.weltavia.dal;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.Constants;
import com.weltavia.service.BBChangeInfo;
import com.weltavia.service.BBEvent;
import com.weltavia.service.BBWriteResultInfo;
import com.weltavia.service.JsonHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BBPendingChangesRepo extends BaseRepo implements IBBPersist {

    public static final String TAG = "BBPendingChangesRepo";
    private static final String ID_PROP = "id";
    private static final String DATA_PROP = "data";
    private static final String TRANSACTIONID_PROP = "transactionid";


    /**
     * The column order here is relied on by updateImpl, which binds parameters 1, 2 and 3 as id,
     * data and transactionid.
     */
    static BBTableInfo getTD() {

        BBTableInfo td = new BBTableInfo();
        td.setName("bbpendingchanges");
        td.add(new BBColumnInfo(ID_PROP, "varchar(36)", false, null, null, true));
        td.add(new BBColumnInfo(DATA_PROP, "text (128)", true));
        td.add(new BBColumnInfo(TRANSACTIONID_PROP, "varchar(36)", false));
        return td;
    }

    /**
     * With dropAndCreate the table and all its rows are removed first. Without it, an existing
     * table is left unchanged even if its columns differ from getTD.
     */
    public void initTable(boolean dropAndCreate) {
        BBTableInfo td = getTD();
        SQLiteDatabase db = getWritableDb();
        if (dropAndCreate) {
            db.execSQL("DROP TABLE IF EXISTS " + td.getName());
        }
        db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s ( %s )",
                td.getName(),
                TextUtils.join(",", td.getDDLColumns())
        ));
    }


    /**
     * Only BBWriteResultInfo input is handled; any other result leaves an empty list, so nothing
     * is written. Results whose syncStatus equals NewPending (missing counts as 0) are also saved
     * to bbitems in one batch. Every result, new or not, then goes to updateImpl, whose return
     * value is always null.
     */
    @Override
    public Collection<BBChangeInfo> update(IBBResultInfo bbResultInfo) throws UnsupportedOperationException {

        Collection<JSONObject> dataList = new ArrayList<JSONObject>();

        if (bbResultInfo instanceof BBWriteResultInfo) {
            dataList = ((BBWriteResultInfo) bbResultInfo).getData();
        }

        BBItemsRepo bbItemsRepo = new BBItemsRepo();

        List<Map<String, Object>> changedItems = new ArrayList<Map<String, Object>>();
        for (JSONObject data : dataList) {
            int syncStatus = data.optInt("syncStatus", 0);
            String type = JsonHelper.getTypeVal(data);
            boolean isNew = syncStatus == BBServerSyncOperationStatus.NewPending.getValue();
            if (isNew) {
                changedItems.add(JsonHelper.initForDBSave(data, type));
            }
        }

        if (!changedItems.isEmpty()) {
            bbItemsRepo.update(changedItems);
        }

        return updateImpl(dataList);
    }

    /**
     * Reads all existing pending rows for the incoming ids once, before the transaction starts.
     * Two results with the same id in one batch are therefore each merged into the original row,
     * not into each other. A result without "id" is stored under the empty string. A JSON failure
     * skips only that result; the rest still commit.
     */
    private Collection<BBChangeInfo> updateImpl(Collection<JSONObject> dataList) throws UnsupportedOperationException{
        if (dataList == null) return null;

        List<String> itemIds = new ArrayList<String>();
        Map<String, String> idToDataMap = new HashMap<String, String>();
        for (JSONObject data : dataList) {
            String id = data.optString("id");
            itemIds.add(id);
        }
        Collection<BBItemData> entries = getItems(itemIds);
        for (BBItemData entry : entries) {
            idToDataMap.put(entry.getId(), entry.getData());
        }

        BBTableInfo td = getTD();
        SQLiteDatabase db = getWritableDb();
        db.beginTransaction();
        try {
            for (JSONObject data : dataList) {
                try {
                    String itemId = data.optString("id");
                    // The transaction id is read before being removed from the caller's JSON
                    // object. A missing value becomes an empty string in the transactionid column.
                    String transactionId = data.optString("transactionId");
                    // remove the value
                    data.remove("transactionId");
                    // Serialized after the removal, so the incoming JSON written to the data
                    // column does not carry transactionId; it is kept only in its own column.
                    String inData = data.toString();

                    // When a previous row with data exists, the new values are merged into the
                    // stored JSON and the merged result replaces the row. Otherwise the incoming
                    // JSON is stored as it is.
                    if (idToDataMap.containsKey(itemId)) {
                        String outData = idToDataMap.get(itemId);
                        if(!TextUtils.isEmpty(outData)) {
                            JSONObject prevData = new JSONObject(outData);
                            JsonHelper.mergeInto(data, prevData);
                            inData = prevData.toString();
                        }
                    }

                    // A null column set asks for the full-column upsert, which the three
                    // positional binds below fill.
                    SQLiteStatement stmt = db.compileStatement(td.getUpsert(null));

                    DatabaseUtils.bindObjectToProgram(stmt, 1, itemId);
                    DatabaseUtils.bindObjectToProgram(stmt, 2, inData);
                    DatabaseUtils.bindObjectToProgram(stmt, 3, transactionId);
                    stmt.execute();
                    stmt.close();
                    stmt = null;
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException", e);
                }

            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }



        return null;
    }

    /**
     * Does nothing for a null map. The map returned by the helper is keyed by item id, so the
     * delete below removes pending rows by their id column. invalidateItems logs its own
     * exceptions instead of throwing, so these rows are deleted even if the bbitems update failed.
     * Events fire only when change records came back, and the joined id string is used only for
     * the log line.
     */
    public void syncFromTransactions(JSONObject obj, Context context) {
        if (obj == null) return;

        String tableName = getTD().getName();

        SQLiteDatabase db = getWritableDb();
        HashMap<String, BBTxData> txIdWithDataMap = getItemIdsForTx(obj, tableName, db);


        if (txIdWithDataMap.size() > 0) {
            Set<String> txIds = txIdWithDataMap.keySet();
            BBItemsRepo itemsRepo = new BBItemsRepo();
            // Runs before the delete, so the transaction data is applied to bbitems before the
            // pending rows that refer to it are removed.
            Collection<BBChangeInfo> changedItems = itemsRepo.invalidateItems(txIdWithDataMap);
            String ids = TextUtils.join("','", txIds);
            String deleteSql = String.format("delete from %1$s where [%2$s] in (%3$s) ", tableName, ID_PROP, makePlaceholders(txIds.size()));
            db.execSQL(deleteSql, txIds.toArray(new Object[0]));
            if (!changedItems.isEmpty()) {
                Log.d(TAG, "syncFromTransactions changed item ids:" + ids);
                BBEvent.fireAllEvents(changedItems, context, "txSync");
            }
        }

    }


    /**
     * Loads this table's rows, not bbitems rows, for the given ids.
     */
    private Collection<BBItemData> getItems(Collection<String> itemIds) {
        BBTableInfo td = getTD();
        return BBQuery.getItems(itemIds, td.getName());
    }


    //region Helpers

    private HashMap<String, BBTxData> getItemIdsForTx(JSONObject data, String tableName, SQLiteDatabase db) {
        // Works in two passes. First, each key of the server map is a transaction id, and its
        // value is either an object with "Status" and "ItemData" or a bare integer status. An
        // entry is kept only if it has ItemData and a status that is at least 0 and neither
        // Pending nor Syncing, so bare integers are never kept. Second, pending rows whose
        // transactionid is among the kept keys are looked up, and each match is stored under the
        // row's own item id.
        HashMap<String, BBTxData> txIdWithDataMap = new HashMap<String, BBTxData>();
        HashMap<String, BBTxData> txIdWithDataMapLocal = new HashMap<String, BBTxData>();
        Iterator<String> txKeys = data.keys();
        while (txKeys.hasNext()) {
            String txId = txKeys.next();
            // -1 marks an entry with no readable status, which the status >= 0 check below then
            // rejects.
            int status = -1;
            String txItemId = null;
            JSONObject itemDataObj = null;

            Object obj = data.opt(txId);
            if (obj instanceof JSONObject) {
                JSONObject txObj = (JSONObject) obj;
                status = txObj.optInt("Status");
                itemDataObj = txObj.optJSONObject("ItemData");
                if (itemDataObj != null) {
                    // A missing ItemData id gives null, which the later isSameIdOrNull check
                    // receives along with the row's id.
                    txItemId = itemDataObj.optString("id", null);
                }
            } else if (obj instanceof Integer) {
                status = (Integer) obj;
            }


            Log.d(TAG, "syncFromTransactions transactionid:" + txId + " data:" + obj.toString());

            if (itemDataObj != null) {
                if (status >= 0 &&
                        !(status == Constants.SyncOperationStatus.Pending.getValue()
                                || status == Constants.SyncOperationStatus.Syncing.getValue())) {
                    BBTxData txDataLocal = new BBTxData(txId, txItemId, itemDataObj, status);
                    txIdWithDataMapLocal.put(txId, txDataLocal);
                }
            }

        }

        if (!txIdWithDataMapLocal.isEmpty()) {

            Set<String> txIds = txIdWithDataMapLocal.keySet();
            // Selects each row's id and transactionid, with one bound placeholder per kept
            // transaction id.
            String query = String.format("select [%1$s], [%3$s] from %2$s where [%3$s] in (%4$s)", ID_PROP, tableName, TRANSACTIONID_PROP, makePlaceholders(txIds.size()));
            Cursor cursor = db.rawQuery(query, txIds.toArray(new String[0]));

            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String txItemId = cursor.getString(0);
                        String txId = cursor.getString(1);
                        // The lookup finds an entry, because the query only returns transactionid
                        // values taken from this map's own keys. A row whose id differs from the
                        // id in ItemData is logged and left out of the result.
                        BBTxData txData = txIdWithDataMapLocal.get(txId);
                        if (txData.isSameIdOrNull(txItemId)) {
                            txData.setId(txItemId);
                            txIdWithDataMap.put(txItemId, txData);
                        } else {
                            Log.e(TAG, "error: updated tx item id NOT equal local tx item id");
                        }
                    }
                } finally {
                    cursor.close();
                    cursor = null;
                }
            }
        }
        return txIdWithDataMap;
    }

    /**
     * Same placeholder builder as in BBItemsRepo; for example, 2 gives "?,?".
     */
    private static String makePlaceholders(int count) {
        return TextUtils.join(",", Collections.nCopies(count, "?"));
    }


    //endregion
}
