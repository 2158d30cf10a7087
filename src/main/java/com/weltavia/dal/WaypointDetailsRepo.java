/*
 * Stores one color per waypoint in the waypointdetails table, keyed by waypointid; WayPointRepo
 * left-joins this table on newer server versions to give waypoints their color. Rows are written
 * as upserts, updated by waypoint id, or deleted singly or as a JSON batch inside one transaction.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.servermodel.WaypointDetailData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaypointDetailsRepo extends SyncBaseRepo {
    private static final String TABLE_NAME = "waypointdetails";
    private static final String KEY_ID = "waypointid";
    private static final String KEY_COLOR = "color";
    @SuppressWarnings("unused")
    private static final String TAG = "WaypointDetailsRepo";

    @Override
    public String getTableName() {
	return TABLE_NAME;
    }

    public WaypointDetailsRepo() {
	super();
    }

    public void addOrReplace(WaypointDetailData data) {
	ContentValues values = new ContentValues();
	values.put(KEY_ID, data.getId());
	values.put(KEY_COLOR, data.getColor());
	addOrReplace(values);
    }

    private void addOrReplace(ContentValues values) {
	SQLiteDatabase db = this.getWritableDb();
	// With CONFLICT_REPLACE, a new row that clashes with a unique constraint replaces the old row
	// instead of failing.
	db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Changes only the color of the rows with the given waypoint id and returns how many rows
     * changed, 0 when none exists.
     */
    public int updateWaypointDetailsData(WaypointDetailData waypointDetailData) {
	SQLiteDatabase db = this.getWritableDb();
	ContentValues values = new ContentValues();
	values.put(KEY_COLOR, waypointDetailData.getColor());

	int i = db.update(TABLE_NAME, values, KEY_ID + " = ? ",
		new String[] { String.valueOf(waypointDetailData.getId()) });

	return i;
    }

    /**
     * Each entry must hold a "uniqueId"; a missing key throws JSONException before
     * setTransactionSuccessful is reached, so the whole batch is rolled back.
     */
    public void deleteWayPointDetailsData(JSONArray wpArray) throws JSONException {
	SQLiteDatabase db = getWritableDb();
	db.beginTransaction();
	try {
	    for (int i = 0; i < wpArray.length(); i++) {
		JSONObject wpJsonObject = wpArray.getJSONObject(i);
		String waypointId = wpJsonObject.getString("uniqueId");
		deleteWayPointDetailsData(waypointId, db);
	    }
	    db.setTransactionSuccessful();
	} finally {
	    db.endTransaction();
	}
    }

    /**
     * Uses the caller's handle, so inside the batch method each delete belongs to that
     * transaction.
     */
    public void deleteWayPointDetailsData(String waypointId, SQLiteDatabase db) {
	String sql;
	sql = String.format("delete from %s where waypointid = ?", TABLE_NAME);
	db.execSQL(sql, new Object[] { String.valueOf(waypointId) });
    }
}
