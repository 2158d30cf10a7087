/*
 * Stores smart items placed on models in the bimmodelsmartitems table. Each row carries an id, a
 * parent id, a model object id, a smart item id, position and rotation strings, a status and a
 * version. JSON objects are mapped onto a ModelSmartItem and go through the same upsert as
 * ready-made objects. Reads for one parent at one version join through smartitems to smartapps to
 * add each item's smart app unique id. Deletions go by id, singly or from a JSON array.
 */
package com.weltavia.iq3dviewer.iqbim.data.repo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.SyncBaseRepo;
import com.weltavia.iq3dviewer.iqbim.data.model.ModelSmartItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelSmartItemRepo extends SyncBaseRepo {
    private static final String TAG = ModelSmartItem.class.getSimpleName();
    private static final String TABLE_BIM_MODEL_SMARTITEM = "bimmodelsmartitems";

    // Table Columns names
    private static final String KEY_MODEL_SMARTITEM_ID = "id";
    private static final String KEY_PARENT_ID = "parentid";
    private static final String KEY_MODEL_OBJECT_ID = "modelobjectid";
    private static final String KEY_SMARTITEM_ID = "smartitemid";
    private static final String KEY_POSITION = "position";
    private static final String KEY_ROTATION = "rotation";
    private static final String KEY_STATUS = "status";
    private static final String KEY_VERSION = "version";

    @Override
    public String getTableName() {
        return TABLE_BIM_MODEL_SMARTITEM;
    }



    public void addOrUpdateModelSmartItem(ModelSmartItem modelSmartItem) {
        ContentValues values = new ContentValues();
        values.put(KEY_MODEL_SMARTITEM_ID, modelSmartItem.getUniqueId());
        values.put(KEY_MODEL_OBJECT_ID, modelSmartItem.getObjectId());
        values.put(KEY_PARENT_ID, modelSmartItem.getParentId());
        values.put(KEY_SMARTITEM_ID, modelSmartItem.getSmartItemId());
        values.put(KEY_POSITION, modelSmartItem.getPosition());
        values.put(KEY_ROTATION, modelSmartItem.getRotation());
        values.put(KEY_STATUS, modelSmartItem.getStatus());
        values.put(KEY_VERSION, modelSmartItem.getVersion());
        // CONFLICT_REPLACE makes the insert an upsert: a row that clashes on a unique or primary
        // key column is deleted and this one stored.
        getWritableDb().insertWithOnConflict(TABLE_BIM_MODEL_SMARTITEM, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Every key except "version" is required: "modelObjectId" is read as a long and "Status", with
     * a capital S, as an int. A missing or unconvertible value throws, is only logged, and nothing
     * is stored. A missing "version" gives 0.
     */
    public void addOrUpdateModeSmartItem(JSONObject eachJsonObject) {
        try {
            ModelSmartItem modelSmartItemNew = new ModelSmartItem();
            modelSmartItemNew.setUniqueId(eachJsonObject.getString("Id"));
            modelSmartItemNew.setParentId(eachJsonObject.getString("parentId"));
            modelSmartItemNew.setSmartItemId(eachJsonObject.getString("smartItemId"));
            modelSmartItemNew.setObjectId(eachJsonObject.getLong("modelObjectId"));
            modelSmartItemNew.setStatus(eachJsonObject.getInt("Status"));
            modelSmartItemNew.setPosition(eachJsonObject.getString("position"));
            modelSmartItemNew.setRotation(eachJsonObject.getString("rotation"));
            modelSmartItemNew.setVersion(eachJsonObject.optInt("version"));

            addOrUpdateModelSmartItem(modelSmartItemNew);
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }
    }

    public List<ModelSmartItem> getModelSmartItemsList(String versionOwnerId, int version) {
        Log.d(TAG, "getModelSmartItemsList for id : " + versionOwnerId);


        // Both joins are inner joins, so a row whose smartitemid has no match in smartitems, or
        // whose smart item's smartapp has no match in smartapps, is left out even when parent and
        // version match.
        String selectQuery = "select bs.id, bs.parentid, bs.smartitemid, sa.uniqueid,  " +
                " bs.status, bs.position, bs.rotation, bs.version from bimmodelsmartitems bs" +
                String.format(" join smartitems s on s.id = bs.smartitemid join smartapps sa on sa.id = s.smartapp") +
                String.format(" where bs.parentid = ? and bs.version = %d", version);

        Cursor cursor = getReadableDb().rawQuery(selectQuery, new String[]{String.valueOf(versionOwnerId)});
        List<ModelSmartItem> markupList = new ArrayList<>();
        // No matching rows, or a null cursor, give an empty list.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                ModelSmartItem smartItem = new ModelSmartItem();
                // Indexes follow the select order, and index 3 is sa.uniqueid, which feeds
                // setSmartAppUniqueId. The modelobjectid column is not selected, so returned items
                // keep the default object id.
                smartItem.setUniqueId(cursor.getString(0));
                smartItem.setParentId(cursor.getString(1));
                smartItem.setSmartItemId(cursor.getString(2));
                smartItem.setSmartAppUniqueId(cursor.getString(3));
                smartItem.setStatus(cursor.getInt(4));
                smartItem.setPosition(cursor.getString(5));
                smartItem.setRotation(cursor.getString(6));
                smartItem.setVersion(cursor.getInt(7));
                markupList.add(smartItem);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return markupList;
    }

    public void deleteModelSmartItems(JSONArray receivedJsonArray) throws JSONException {
        for (int count = 0; count < receivedJsonArray.length(); count++) {
            // Each element is read as a string and deleted by the id column; a JSONException stops
            // the loop, and earlier deletions are not undone here.
            String modelId = receivedJsonArray.getString(count);
            deleteModelSmartItem(modelId);
        }
    }

    public void deleteModelSmartItem(String smartItemUniqueId) {
        Log.d(TAG, "deleteModelSmartItem for id : " + smartItemUniqueId);
        getWritableDb().delete(TABLE_BIM_MODEL_SMARTITEM, KEY_MODEL_SMARTITEM_ID + " = ? ", new String[]{smartItemUniqueId});
    }
}
