/*
 * Keeps a local queue of audit operations in the eventaudits table, one row per operation under an
 * id that only grows. addOperation copies the fields from an operation JSON object and files the
 * row under the current highest id plus one, using getMAXCountRecrods. getItemOperationData
 * returns the oldest rows, in ascending id order, as JSON objects, and adds the device id and the
 * current user id when it reads them. deleteItemOperationData removes the oldest rows in the same
 * id order, so calling it with the count just read removes exactly those rows.
 */
package com.weltavia.dal;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.servermodel.AppUser;
import com.weltavia.service.Configuration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventAuditsRepo extends SyncBaseRepo {
	public static final String TAG = "EventAuditsRepo";

	private static final String TABLE_NAME = "eventaudits";
	static final String KEY_ID = "id";
	private static final String KEY_ITEMID = "itemid";
	private static final String KEY_OPERATION = "itemoperation";
	private static final String KEY_DEVICEMODE = "devicemode";
	private static final String KEY_DEVICETIME = "devicetime";
	private static final String KEY_LONGITUDE = "longitude";
	private static final String KEY_LATITUDE = "latitude";

	public void addOperation(JSONObject jsonAuditSketchOperation) {
		String sql = "INSERT OR REPLACE INTO " + TABLE_NAME + "(" + KEY_ID
				+ ", " + KEY_ITEMID + ", " + KEY_OPERATION + ", " + KEY_DEVICEMODE
				+ ", " + KEY_DEVICETIME + ", " + KEY_LONGITUDE + ", " + KEY_LATITUDE
				+ ") VALUES (?,?,?,?,?,?,?)";
		SQLiteStatement insertStmt = getWritableDb().compileStatement(sql);
		try {
			// The id comes from the current maximum, so a table whose highest id is 5 gets this
			// row as id 6, keeping insertion order equal to id order.
			insertStmt.bindLong(1, getMAXCountRecrods());
			insertStmt.bindString(2, jsonAuditSketchOperation.getString("ObjectId"));
			insertStmt.bindString(3, jsonAuditSketchOperation.getString("Operation"));
			insertStmt.bindString(4, jsonAuditSketchOperation.getString("Mode"));
			insertStmt.bindString(5, jsonAuditSketchOperation.getString("DeviceTime"));
			insertStmt.bindDouble(6, jsonAuditSketchOperation.getDouble("Longitude"));
			insertStmt.bindString(7, jsonAuditSketchOperation.getString("Latitude"));
			insertStmt.executeInsert();
			insertStmt.clearBindings();
		} catch (JSONException | SQLException e) {
			Log.e(TAG, "IOException", e);
		} finally {
			insertStmt.close();
		}
	}

	/**
	 * Returns at most recordCount rows, lowest ids first, so the oldest operations come out first.
	 */
	public JSONArray getItemOperationData(int recordCount) {
		JSONArray array = new JSONArray();
		SQLiteDatabase db;
		String query = "select " + KEY_ITEMID + " , " + KEY_OPERATION + " , "
				+ KEY_DEVICEMODE + ", " + KEY_DEVICETIME + " ," + KEY_LATITUDE
				+ " ," + KEY_LONGITUDE + " from eventaudits order by " + KEY_ID
				+ " ASC limit " + recordCount;
		db = getReadableDb();
		if (db != null) {
			Cursor cursor = db.rawQuery(query, null);
			try {
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							try
							{
								JSONObject item = new JSONObject();
								item.put("ObjectId", cursor.getString(0));

								// The stored operation is exported under the key "Name", and
								// latitude and longitude are nested in a "Location" object.
								item.put("Name", cursor.getString(1));
								item.put("DeviceMode", cursor.getString(2));
								item.put("DeviceTime", cursor.getString(3));
								// The device id and user id are not stored in the row; they are
								// read from the current configuration and user on each call.
								item.put("DeviceId", Configuration.DeviceId);
								JSONObject Location = new JSONObject();
								Location.put("Latitude", cursor.getString(4));
								Location.put("Longitude", cursor.getString(5));
								item.put("Location", Location);
								item.put("UserId", AppUser.getCurrentUser().getUserId());
								array.put(item);
							}
							catch (JSONException ex)
							{
								// A row that fails to convert is left out, and the loop goes on to
								// the next row.
								ex.printStackTrace();
							}
						} while (cursor.moveToNext());
					}
				}
			} finally {
				cursor.close();
			}
		}
		return array;
	}

	public void deleteItemOperationData(int limitCount) {
		// The subquery picks the limitCount lowest ids, the same ordering that
		// getItemOperationData uses.
		String query = "DELETE FROM " + TABLE_NAME + " WHERE  " + KEY_ID
				+ "  IN (SELECT  " + KEY_ID + "  FROM " + TABLE_NAME
				+ " ORDER BY " + KEY_ID + " ASC LIMIT " + limitCount + ")";
		try {
			SQLiteStatement stmt = getWritableDb().compileStatement(
					query);
			stmt.execute();
			stmt.clearBindings();
			stmt.close();
		} catch (SQLException e) {
			Log.e(TAG, "IOException", e);
		}

	}

	/**
	 * Returns one more than the highest stored id, and addOperation uses it as the next id.
	 */
	private long getMAXCountRecrods() {
		long recordMax = 0;
		String query = "select max(" + KEY_ID + ") as maxValue from  "
				+ TABLE_NAME;
		Cursor cursor = getReadableDb().rawQuery(query, null);
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						recordMax = cursor.getLong(0);
					} while (cursor.moveToNext());
				}
			}
		} finally {
			cursor.close();
		}
		recordMax += 1;
		return recordMax;
	}

	@Override
	public String getTableName() {
		return null;
	}

}
