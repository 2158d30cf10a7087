/*
 * Stores waypoints placed on models in the bimmodelwaypoints table, each row holding an id, a
 * parent id, a waypoint id, position and rotation strings, and a version. JSON objects are mapped
 * onto a ModelWayPoint and sent through the same upsert as ready-made objects. Reads return every
 * waypoint of one parent at one version, and deletions go by id, singly or from a JSON array.
 */
package com.weltavia.iq3dviewer.iqbim.data.repo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.SyncBaseRepo;
import com.weltavia.iq3dviewer.iqbim.data.model.ModelWayPoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelWayPointRepo extends SyncBaseRepo {

    private static final String TAG = ModelWayPointRepo.class.getSimpleName();
    private static final String TABLE_BIM_MODEL_WAYPOINT = "bimmodelwaypoints";

    // Table Columns names
    private static final String KEY_MODEL_WAYPOINT_ID = "id";
    private static final String KEY_MODEL_PARENT_ID = "parentid";
    private static final String KEY_WAYPOINT_ID = "waypointid";
    private static final String KEY_POSITION = "position";
    private static final String KEY_ROTATION = "rotation";
    private static final String KEY_VERSION = "version";

    @Override
    public String getTableName() {
        return TABLE_BIM_MODEL_WAYPOINT;
    }



    public void addOrUpdateModelWayPoint(ModelWayPoint modelWayPoint) {
        ContentValues values = new ContentValues();
        values.put(KEY_MODEL_WAYPOINT_ID, modelWayPoint.getUniqueId());
        values.put(KEY_MODEL_PARENT_ID, modelWayPoint.getParentId());
        values.put(KEY_WAYPOINT_ID, modelWayPoint.getWayPointId());
        values.put(KEY_POSITION, modelWayPoint.getPosition());
        values.put(KEY_ROTATION, modelWayPoint.getRotation());
        values.put(KEY_VERSION, modelWayPoint.getVersion());
        // CONFLICT_REPLACE makes this an upsert: a row that clashes on a unique or primary key
        // column is replaced by the new values.
        getWritableDb().insertWithOnConflict(TABLE_BIM_MODEL_WAYPOINT, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * "Id", "parentId", "waypointId", "position" and "rotation" are required. A missing one makes
     * getString throw; the exception is only logged and nothing is stored. A missing "version"
     * becomes 0 through optInt.
     */
    public void addOrUpdateModelWayPoint(JSONObject eachJsonObject) {
        try {
            ModelWayPoint modelWayPointNew = new ModelWayPoint();
            modelWayPointNew.setUniqueId(eachJsonObject.getString("Id"));
            modelWayPointNew.setParentId(eachJsonObject.getString("parentId"));
            modelWayPointNew.setWayPointId(eachJsonObject.getString("waypointId"));
            modelWayPointNew.setPosition(eachJsonObject.getString("position"));
            modelWayPointNew.setRotation(eachJsonObject.getString("rotation"));
            modelWayPointNew.setVersion(eachJsonObject.optInt("version"));

            addOrUpdateModelWayPoint(modelWayPointNew);
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }
    }

    public List<ModelWayPoint> getModelWayPointsList(String versionOwnerId, int version) {
        Log.d(TAG, "getModelWayPointsList for id : " + versionOwnerId);


        // No join is made, so every row matching the parent and version is returned. The version
        // goes into the SQL through %d, while the parent id is bound as a ? argument.
        String selectQuery = "select bw.id, bw.parentid, bw.waypointid, " +
                " bw.position, bw.rotation, bw.version from bimmodelwaypoints bw" +
                String.format(" where bw.parentid = ? and bw.version = %d", version);

        Cursor cursor = getReadableDb().rawQuery(selectQuery, new String[]{String.valueOf(versionOwnerId)});
        List<ModelWayPoint> waypointsList = new ArrayList<>();
        // No matching rows, or a null cursor, give an empty list rather than null.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                ModelWayPoint waypoint = new ModelWayPoint();
                // Indexes follow the select order: 0 id, 1 parentid, 2 waypointid, 3 position, 4
                // rotation, 5 version.
                waypoint.setUniqueId(cursor.getString(0));
                waypoint.setParentId(cursor.getString(1));
                waypoint.setWayPointId(cursor.getString(2));
                waypoint.setPosition(cursor.getString(3));
                waypoint.setRotation(cursor.getString(4));
                waypoint.setVersion(cursor.getInt(5));
                waypointsList.add(waypoint);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return waypointsList;
    }

    public void deleteModelWayPoints(JSONArray receivedJsonArray) throws JSONException {
        for (int count = 0; count < receivedJsonArray.length(); count++) {
            // Each element is read as a string waypoint id and deleted; a JSONException ends the
            // loop, leaving earlier deletions in place.
            String modelId = receivedJsonArray.getString(count);
            deleteModelWayPoint(modelId);
        }
    }

    public void deleteModelWayPoint(String waypointUniqueId) {
        Log.d(TAG, "deleteModelWayPoint for id : " + waypointUniqueId);
        getWritableDb().delete(TABLE_BIM_MODEL_WAYPOINT, KEY_MODEL_WAYPOINT_ID + " = ? ", new String[]{waypointUniqueId});
    }
}
