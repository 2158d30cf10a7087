/*
 * Persists app groups in the appgroups table and reads them back for display: each group's id and
 * name, plus a public flag on newer servers. Writes go through the base class queue. Reads put a
 * default "All Apps" group with a null id ahead of the stored groups, which are sorted by name.
 * The server version reported by IQUtils decides whether the ispublic column is written and
 * queried. Bulk group deletion also removes the groups' rows through AppGroupMappingRepo, and a
 * separate method removes the mappings for the apps listed in a group's JSON.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.AppGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppGroupRepo extends SyncBaseRepo {

	public static final String TABLE_APPGROUP = "appgroups";

	public static final String KEY_ID = "id";

	public static final String KEY_NAME = "name";

	public static final String KEY_IS_PUBLIC = "ispublic";

	public static final String TAG = "AppGroupRepo";

	public void addGroup(AppGroup group) {
		
		
		ContentValues values = new ContentValues();

		values.put(KEY_NAME, group.getName());
		values.put(KEY_ID, group.getId());

		// The ispublic column is written only when the server reports version 17.3 or later.
		if (IQUtils.GetServerVersionAsDouble() >= 17.3f) {
		    values.put(KEY_IS_PUBLIC, group.isPublic() ? 1 : 0);	
		}
		
		super.addRowToQueue(values);
	}

	@Override
	public String getTableName() {
		return TABLE_APPGROUP;
	}

	public Iterable<AppGroup> getAppGroups() {
		List<AppGroup> groups = new ArrayList<AppGroup>();

		// create blank group for all apps
		AppGroup allApps = new AppGroup();
		// This pseudo-group is always first in the result and is never stored.
		allApps.setName("All Apps");
		allApps.setId(null);
		allApps.setDefault(true);

		groups.add(allApps);

		// The two branches differ only in whether column 2 (ispublic) is read; a stored 1 maps to
		// true, anything else to false.
		if (IQUtils.GetServerVersionAsDouble() >= 17.3f) {
			final String selectQuery = "SELECT " + KEY_ID + "," + KEY_NAME
					+ "," + KEY_IS_PUBLIC + " FROM " + TABLE_APPGROUP
					+ " order by " + KEY_NAME + "  ";

			SQLiteDatabase db = getReadableDb();
			Cursor cursor = db.rawQuery(selectQuery, null);
			try {
				if (cursor.moveToFirst()) {
					do {
						AppGroup group = new AppGroup();
						group.setId(cursor.getLong(0));
						group.setName(cursor.getString(1));
						group.setPublic((cursor.getInt(2) == 1));
						groups.add(group);
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		} else {
			final String selectQuery = "SELECT " + KEY_ID + "," + KEY_NAME
					+ " FROM " + TABLE_APPGROUP + " order by " + KEY_NAME
					+ "  ";

			SQLiteDatabase db = getReadableDb();
			Cursor cursor = db.rawQuery(selectQuery, null);
			try {
				if (cursor.moveToFirst()) {
					do {
						AppGroup group = new AppGroup();
						group.setId(cursor.getLong(0));
						group.setName(cursor.getString(1));
						groups.add(group);
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		}

		return groups;
	}

	/**
	 * Removes only the mapping rows for the apps listed in the group, not the group row itself.
	 * Each JSON entry needs an integer appId. Otherwise the JSONException is logged and the
	 * remaining entries are skipped.
	 */
	public void deleteAppGroupMapping(AppGroup group) {

		try {

			JSONArray obj = group.getAppIdsAsJson();
			// A null app list means there is nothing to delete.
			if (obj == null) {
				Log.d("addAppGroup", "no apps in group.");
				return;
			}

			for (int i = 0; i < obj.length(); i++) {

				JSONObject apps = obj.getJSONObject(i);

				getWritableDb()
						.delete(AppGroupMappingRepo.TABLE_APPGROUPMAPPING,
								AppGroupMappingRepo.KEY_APPGROUPMAPPING_ID + " = ? AND "
										+ AppGroupMappingRepo.KEY_APPGROUPMAPPING_SMARTAPP + " = ?",
								new String[] { String.valueOf(group.getId()), String.valueOf(apps
										.getInt("appId")) });

			}

		} catch (JSONException e) {

			Log.e(TAG, e.getMessage());

		}
		Log.d("deleteUser", group.toString());

	}

	/**
	 * Empty ids are ignored; the id is bound as a query parameter.
	 */
	public void deleteItem(String id) {
		if (IQUtils.empty(id)) {
			return;
		}

		getWritableDb().delete(TABLE_APPGROUP, KEY_ID + " = ?",
				new String[] { String.valueOf(id) });
	}

	/**
	 * For every entry's "id", deletes the group row and then all of its mappings, inside a
	 * transaction opened on this repo's writable database. A missing id throws JSONException,
	 * skipping setTransactionSuccessful so the transaction is rolled back.
	 */
	public void deleteAppGroup(JSONArray arg) throws JSONException {
		SQLiteDatabase db = getWritableDb();

		db.beginTransaction();
		AppGroupMappingRepo appGroupMappingRepo = new AppGroupMappingRepo();
		try {
			for (int i = 0; i < arg.length(); i++) {
				JSONObject obj = arg.getJSONObject(i);

				String id = obj.getString("id");

				deleteItem(id);

				appGroupMappingRepo.deleteGroup(obj.getString("id"));

			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
