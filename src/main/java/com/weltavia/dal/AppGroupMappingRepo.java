/*
 * Stores and removes the rows that link app groups to apps in the appgroupmapping table, keyed by
 * group id and app id. New mappings go to the base repository's queue. Deletions run directly
 * against the writable database, for a whole group, for one group/app pair, or for a JSON batch of
 * pairs inside one transaction.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.weltavia.iqmobile.IQUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppGroupMappingRepo extends SyncBaseRepo {

	public static final String TABLE_APPGROUPMAPPING = "appgroupmapping";

	public static final String KEY_APPGROUPMAPPING_ID = "groupid";

	public static final String KEY_APPGROUPMAPPING_SMARTAPP = "appid";

	@Override
	public String getTableName() {
		return TABLE_APPGROUPMAPPING;
	}

	/**
	 * Hands the row to the base class queue instead of inserting it here.
	 */
	public void addMapping(ContentValues values) {
		super.addRowToQueue(values);
	}

	public void deleteGroup(String groupId) {
		// Returns early when IQUtils.empty reports the group id as empty, so no delete is issued.
		if (IQUtils.empty(groupId)) {
			return;
		}

		SQLiteDatabase db = getWritableDb();
		db.delete(TABLE_APPGROUPMAPPING, KEY_APPGROUPMAPPING_ID + " = ? ",
				new String[] { groupId });

	}

	public void deleteGroupItem(String groupId, String appId) {
		if (IQUtils.empty(groupId) || IQUtils.empty(appId)) {
			return;
		}

		SQLiteDatabase db;
		try {
			db = getWritableDb();

			db.delete(TABLE_APPGROUPMAPPING, KEY_APPGROUPMAPPING_ID
					+ " = ? AND " + KEY_APPGROUPMAPPING_SMARTAPP + "= ?",
					new String[] { groupId, appId });
		} catch (SQLiteException e) {
			// SQLite errors are only printed, so callers, including the batch loop below, carry
			// on.
			e.printStackTrace();

		}
		

	}
	
	/**
	 * Each array element must hold string keys groupId and appId. A missing key throws
	 * JSONException, which skips setTransactionSuccessful, so endTransaction rolls the transaction
	 * back.
	 */
	public void deleteAppGroupItem(JSONArray arg) throws JSONException {
		SQLiteDatabase db = getWritableDb();

		db.beginTransaction();

		try {
			for (int i = 0; i < arg.length(); i++) {
				JSONObject obj = arg.getJSONObject(i);
				
				String groupId = obj.getString("groupId");
				String appId = obj.getString("appId");
			    
				 deleteGroupItem(groupId, appId);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

}
