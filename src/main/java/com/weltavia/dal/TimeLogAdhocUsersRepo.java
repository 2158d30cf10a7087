/*
 * Stores ad hoc users attached to time logs in the timelogadhocusers table. Server JSON is turned
 * into TimeLogAdHocUser objects, and each is written at once with replace-on-conflict.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.servermodel.TimeLogAdHocUser;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeLogAdhocUsersRepo extends SyncBaseRepo {

	private static final String TABLE_NAME = "timelogadhocusers";
	private static final String KEY_ID = "id";
	private static final String KEY_UNIQUEID = "uniqueid";
	private static final String KEY_FIRST_NAME = "firstname";
	private static final String KEY_LAST_NAME = "lastname";
	private static final String KEY_TIMELOG_ID = "timelogguid";
	

	/**
	 * A row with an existing key is overwritten, which lets this one method serve as both insert
	 * and update.
	 */
	public void insertOrUpdate(TimeLogAdHocUser adHocUser){
		ContentValues values = new ContentValues();
		values.put(KEY_ID, adHocUser.getId());
		values.put(KEY_UNIQUEID, adHocUser.getUniqueId());
		values.put(KEY_FIRST_NAME, adHocUser.getFirstName());
		values.put(KEY_LAST_NAME, adHocUser.getLastName());
		values.put(KEY_TIMELOG_ID, adHocUser.getTimeLogUniqueId());
		
		getWritableDb().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	/**
	 * Names are optional and become empty strings when absent, but uniqueId and timelogUniqueId
	 * are required. If either is missing, the JSONException is swallowed and nothing is written.
	 * The id is never read from JSON, so the row gets whatever id a new TimeLogAdHocUser holds.
	 */
	public void insertOrUpdate(JSONObject serverJSONObject){
		try {
			TimeLogAdHocUser timeLogAdHocUser = new TimeLogAdHocUser();
			timeLogAdHocUser.setFirstName(serverJSONObject.optString("firstName"));
			timeLogAdHocUser.setLastName(serverJSONObject.optString("lastName"));
			timeLogAdHocUser.setUniqueId(serverJSONObject.getString("uniqueId"));
			timeLogAdHocUser.setTimeLogUniqueId(serverJSONObject.getString("timelogUniqueId"));
			insertOrUpdate(timeLogAdHocUser);
			
		} catch (JSONException e) {
		}
		
	}


	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

}
