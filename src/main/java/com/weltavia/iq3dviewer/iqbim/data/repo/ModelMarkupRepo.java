/*
 * Stores model markups in the bimmodelmarkups table, each row holding an id, the parent id it
 * belongs to, a markup JSON string and a version. Records come in either as ModelMarkup objects or
 * as JSON objects mapped onto one, and both paths end in the same upsert. Reads return every
 * markup for one parent at one version, and deletions go by id, singly or from a JSON array.
 */
package com.weltavia.iq3dviewer.iqbim.data.repo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.SyncBaseRepo;
import com.weltavia.iq3dviewer.iqbim.data.model.ModelMarkup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelMarkupRepo extends SyncBaseRepo {
    private static final String TAG = ModelMarkupRepo.class.getSimpleName();
    private static final String TABLE_BIM_MODEL_MARKUPS = "bimmodelmarkups";

    // Table columns names
    private static final String KEY_UNIQUE_ID = "id";
    private static final String KEY_PARENT_ID = "parentid";
    private static final String KEY_MARKUP_JSON = "markupjson";
    private static final String KEY_VERSION = "version";

    @Override
    public String getTableName() {
        return TABLE_BIM_MODEL_MARKUPS;
    }



    public void addOrUpdateModelMarkup(ModelMarkup modelMarkup) {
        ContentValues values = new ContentValues();
        values.put(KEY_UNIQUE_ID, modelMarkup.getUniqueId());
        values.put(KEY_PARENT_ID, modelMarkup.getParentId());
        values.put(KEY_MARKUP_JSON, modelMarkup.getMarkUpJson());
        values.put(KEY_VERSION, modelMarkup.getVersion());
        // CONFLICT_REPLACE turns the insert into an upsert: a row that clashes on a unique or
        // primary key column is replaced by this one.
        getWritableDb().insertWithOnConflict(TABLE_BIM_MODEL_MARKUPS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * "Id", "parentId" and "markUpJson" are required. If any of them is missing, getString throws,
     * the exception is only logged and nothing is stored. "version" is optional and becomes 0
     * through optInt when absent.
     */
    public void addOrUpdateModelMarkup(JSONObject eachJsonObject) {
        try {
            ModelMarkup modelMarkupNew = new ModelMarkup();
            modelMarkupNew.setUniqueId(eachJsonObject.getString("Id"));
            modelMarkupNew.setParentId(eachJsonObject.getString("parentId"));
            modelMarkupNew.setMarkUpJson(eachJsonObject.getString("markUpJson"));
            modelMarkupNew.setVersion(eachJsonObject.optInt("version"));

            addOrUpdateModelMarkup(modelMarkupNew);
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }
    }

    public List<ModelMarkup> getModelMarkupsList(String versionOwnerId, int version) {
        Log.d(TAG, "getModelMarkups for id : " + versionOwnerId);
        // The parent id is bound as a ? argument, while the version int is formatted straight into
        // the SQL with %d, so version 3 yields "bm.version = 3".
        String selectQuery =
                String.format("select bm.%s, bm.%s, bm.%s, bm.%s from %s bm where bm.%s = ? and bm.%s = %d",
                        KEY_UNIQUE_ID, KEY_MARKUP_JSON, KEY_VERSION, KEY_PARENT_ID,
                        TABLE_BIM_MODEL_MARKUPS,
                        KEY_PARENT_ID,
                        KEY_VERSION, version);

        Cursor cursor = getReadableDb().rawQuery(selectQuery, new String[]{String.valueOf(versionOwnerId)});
        List<ModelMarkup> markupList = new ArrayList<>();
        // No matching rows, or a null cursor, give an empty list rather than null.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                ModelMarkup markup = new ModelMarkup();
                // Cursor indexes follow the select order: 0 id, 1 markupjson, 2 version, 3
                // parentid. A change to the column list needs the same change here.
                markup.setUniqueId(cursor.getString(0));
                markup.setMarkUpJson(cursor.getString(1));
                markup.setVersion(cursor.getInt(2));
                markup.setParentId(cursor.getString(3));
                markupList.add(markup);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return markupList;
    }

    public void deleteModelMarkups(JSONArray receivedJsonArray) throws JSONException {
        for (int count = 0; count < receivedJsonArray.length(); count++) {
            // Each element is read as a string and deleted by the id column; a JSONException ends
            // the loop and leaves earlier deletions in place.
            String modelId = receivedJsonArray.getString(count);
            deleteModelMarkup(modelId);
        }
    }

    public void deleteModelMarkup(String uniqueId) {
        Log.d(TAG, "deleteModelMarkup for id : " + uniqueId);
        getWritableDb().delete(TABLE_BIM_MODEL_MARKUPS, KEY_UNIQUE_ID + " = ? ", new String[]{uniqueId});
    }


}
