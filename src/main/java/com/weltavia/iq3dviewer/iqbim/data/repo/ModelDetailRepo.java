/*
 * Keeps one detail row per model in the bimmodeldetail table, reached through SyncBaseRepo's
 * getWritableDb and getReadableDb. A ModelDetail is written with its object id in the id column
 * and its unique id in the modelid column. It is read back by that model id and removed singly or
 * from a JSON array of model ids.
 */
package com.weltavia.iq3dviewer.iqbim.data.repo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.SyncBaseRepo;
import com.weltavia.iq3dviewer.iqbim.data.model.ModelDetail;

import org.json.JSONArray;
import org.json.JSONException;

public class ModelDetailRepo extends SyncBaseRepo {

    private static final String TAG = ModelDetail.class.getSimpleName();
    private static final String TABLE_BIM_MODEL_DETAIL = "bimmodeldetail";

    // Table columns names
    private static final String KEY_ID = "id";
    private static final String KEY_MODEL_ID = "modelid";
    private static final String KEY_UNIT_SCALE = "unitscale";

    @Override
    public String getTableName() {
        return TABLE_BIM_MODEL_DETAIL;
    }

    public void addOrUpdateModelDetail(ModelDetail modelDetail) {
        Log.d(TAG, "addOrUpdateModelDetail for id : " + modelDetail.getUniqueId());
        ContentValues values = new ContentValues();
        values.put(KEY_ID, modelDetail.getObjectId());
        values.put(KEY_MODEL_ID, modelDetail.getUniqueId());
        values.put(KEY_UNIT_SCALE, modelDetail.getUnitScale());

        // CONFLICT_REPLACE makes this an upsert: a row that clashes on a unique or primary key
        // column is deleted and this one inserted in its place.
        getWritableDb().insertWithOnConflict(TABLE_BIM_MODEL_DETAIL, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public ModelDetail getModelDetail(String modelId) {
        Log.d(TAG, "getModelDetail for id : " + modelId);
        // Only the unitscale column is selected, so the returned ModelDetail keeps the default
        // object id 0 and a null unique id.
        String selectQuery = String.format("select unitscale from %s where %s = ?",
                TABLE_BIM_MODEL_DETAIL,
                KEY_MODEL_ID);

        Cursor cursor = getReadableDb().rawQuery(selectQuery, new String[]{String.valueOf(modelId)});
        ModelDetail detailData = new ModelDetail();
        try {
            // With no matching row the method still returns a new ModelDetail with unit scale 0,
            // so a stored 0 and a missing row look the same.
            if (cursor != null && cursor.moveToFirst()) {
                detailData.setUnitScale(cursor.getInt(0));
            }
        } finally {
            cursor.close();
        }
        return detailData;
    }


    /**
     * Each element is read as a string model id and deleted in turn; a JSONException on an element
     * ends the loop, and deletions already made stay.
     */
    public void deleteModelDetails(JSONArray receivedJsonArray) throws JSONException {
        for (int count = 0; count < receivedJsonArray.length(); count++) {
            String modelId = receivedJsonArray.getString(count);
            deleteModelDetail(modelId);
        }
    }

    public void deleteModelDetail(String modelId) {
        Log.d(TAG, "deleteModelDetail for id : " + modelId);
        getWritableDb().delete(TABLE_BIM_MODEL_DETAIL, KEY_MODEL_ID + " = ? ", new String[]{modelId});
    }
}
