/*
 * Keeps list-manager values for the current zone in a separate list-manager database, opened by
 * the constructor, and reads them back as JSON. Sync data arrives through addOrReplace as one JSON
 * object per row. getListManagerListValues filters rows by list name, by project and, optionally,
 * by key values, and returns id/value pairs.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.Configuration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListManagerListValuesRepo extends SyncBaseRepo {
	private static final String TABLE_NAME = "listmanagerlistvalues";
	private static final String KEY_ID = "id";
	private static final String KEY_LIST_ID = "listid";
	private static final String KEY_LIST_VALUE = "listvalue";
	private static final String KEY_CREATED_DATE = "createddate";	
	private static final String KEY_MODIFIED_DATE = "modifieddate";	
	private static final String KEY_CREATED_BY = "createdby";
	private static final String KEY_MODIFIED_BY = "modifiedby";
	private static final String KEY_DISPLAY_ORDER = "displayorder";
	private static final String KEY_KEY_VALUE = "keyvalue";
	private static final String KEY_KEY_VALUE_ITEM_ID = "keyvalueitemid";

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
	
	public ListManagerListValuesRepo() {
		super();
		
		// This must run before any other method, because both the writer and the reader below use
		// the list-manager database rather than the base one. The database file is chosen from the
		// current zone's configuration.
		initiateListManagerDB(IQMobile.appMobile, Configuration.getCurrentZoneListManagerDataDbFile());
	}

	/**
	 * This method will add list values from json to the database ie.
	 * listmanagerlistvalues table
	 * 
	 * @param contentInfo
	 * @throws JSONException 
	 */
	public void addOrReplace(JSONObject contentInfo) throws JSONException {
		ContentValues values = new ContentValues();

		// id is mandatory, because getLong throws when it is absent. Every other field uses an opt
		// getter, which falls back to 0 or to an empty string.
		values.put(KEY_ID, contentInfo.getLong(KEY_ID));
		values.put(KEY_LIST_ID, contentInfo.optLong(KEY_LIST_ID));
		values.put(KEY_LIST_VALUE, contentInfo.optString(KEY_LIST_VALUE));
		values.put(KEY_CREATED_DATE, contentInfo.optLong(KEY_CREATED_DATE));
		values.put(KEY_MODIFIED_DATE, contentInfo.optLong(KEY_MODIFIED_DATE));
		values.put(KEY_CREATED_BY, contentInfo.optLong(KEY_CREATED_BY));
		values.put(KEY_MODIFIED_BY, contentInfo.optLong(KEY_MODIFIED_BY));
		values.put(KEY_DISPLAY_ORDER, contentInfo.optInt(KEY_DISPLAY_ORDER));
		values.put(KEY_KEY_VALUE, contentInfo.optString(KEY_KEY_VALUE));
		values.put(KEY_KEY_VALUE_ITEM_ID, contentInfo.optString(KEY_KEY_VALUE_ITEM_ID));
	
		getWritableListManagerDB().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public JSONArray getListManagerListValues(long projectId, String listName, JSONArray keyValue) throws JSONException {
		// Rows with projectid 0 are returned alongside those of the given project. projectId is a
		// long, so %d writes only digits into the SQL.
		String query = String.format("where lmlv.listname = ? and (lmlv.projectid = 0 or lmlv.projectid = %d) ", projectId);
		
		String[] selectionArgs;
		// Each key value gets its own placeholder, keeping the arguments aligned. For list name L
		// and keyValue [A, B], the clause ends with in (?, ?) and selectionArgs becomes [L, A, B].
		if (keyValue != null && keyValue.length() > 0) {
			StringBuilder placeholders = new StringBuilder();
			selectionArgs = new String[keyValue.length() + 1];
			selectionArgs[0] = String.valueOf(listName);
			for (int i = 0; i < keyValue.length(); i++) {
				if (i > 0) {
					placeholders.append(", ");
				}
				placeholders.append("?");
				selectionArgs[i + 1] = keyValue.getString(i);
			}
			query += String.format("and lmlv.keyvalue in (%s) ", placeholders.toString());
		} else {
			// A null or empty keyValue applies no key filter, leaving the list name as the only
			// argument.
			selectionArgs = new String[]{String.valueOf(listName)};
		}

		String selectQuery = "select lmlv.id, lmlv.listvalue from listmanagerlistvalues lmlv " + query;
		Cursor cursor = getReadableListManagerDb().rawQuery(selectQuery, selectionArgs);
		
		// Each row becomes an object of the form {id, value}. The array stays empty when nothing
		// matches.
		JSONArray output = new JSONArray();					
		
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						JSONObject jsonObject = new JSONObject();

						jsonObject.put("id", cursor.getLong(0));
						jsonObject.put("value", cursor.getString(1));

						output.put(jsonObject);

					} while (cursor.moveToNext());
				}
			}
		} finally {
			cursor.close();
		}
		
		return output;
	}
}
