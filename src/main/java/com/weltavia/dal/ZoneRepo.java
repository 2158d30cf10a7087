/*
 * Keeps one row per zone in the zones table, holding its name, user name, password, url, id,
 * session and version, and maps rows to Zone objects and back. addZone inserts with
 * replace-on-conflict, while updateZone and deleteZone address a row by its id. The two readers
 * select whole rows and rely on the table's column order.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.servermodel.Zone;

import java.util.ArrayList;
import java.util.List;

public class ZoneRepo extends SmartAppServerRepo {

	private static final String TABLE_ZONES = "zones";
	// zones Table Columns names
	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_URL = "url";
	private static final String KEY_NAME = "name";
	private static final String KEY_ID = "id";
	private static final String KEY_SESSION = "session";
	private static final String KEY_VERSION = "version";

	private static final String[] COLUMNS = { KEY_NAME, KEY_USERNAME, KEY_PASSWORD, KEY_URL, KEY_ID, KEY_SESSION,KEY_VERSION };

	public ZoneRepo() {
		super();
	}

	/**
	 * A zone that clashes with a unique or primary key constraint of the table replaces the stored
	 * row instead of failing.
	 */
	public void addZone(Zone zone) {
		// for logging

		Log.d("zones", zone.toString());

		// 1. get reference to writable DB
		SQLiteDatabase db = getWritableDb();

		// 2. create ContentValues to add key "column"/value
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, zone.getName());
		values.put(KEY_USERNAME, zone.getUserName());

		values.put(KEY_PASSWORD, zone.getPassWord());
		values.put(KEY_URL, zone.getUrl());
		values.put(KEY_ID, zone.getID());
		values.put(KEY_SESSION, zone.getSession());
		values.put(KEY_VERSION, zone.getVersion());

		// 3. inserting
		db.insertWithOnConflict(TABLE_ZONES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public List<Zone> getAllZone() {
		List<Zone> zoneList = new ArrayList<Zone>();

		String query = "SELECT  * FROM " + TABLE_ZONES;

		SQLiteDatabase db = getReadableDb();

		Cursor cursor = db.rawQuery(query, null);

		try {
			// Positions 0 to 6 assume the table's columns are declared in the order name,
			// username, password, url, id, session, version, since SELECT * returns them in
			// declaration order; an empty table gives an empty list.
			if (cursor.moveToFirst()) {
				do {
					Zone zone = new Zone();
					zone.setName(cursor.getString(0));
					zone.setUserName(cursor.getString(1));
					zone.setPassWord(cursor.getString(2));
					zone.setUrl(cursor.getString(3));
					zone.setID(cursor.getString(4));
					zone.setSession(cursor.getString(5));
					zone.setVersion(cursor.getString(6));
					zoneList.add(zone);
				} while (cursor.moveToNext());
			}
		} finally
		{
			cursor.close();
		}
		Log.d("ZoneList", zoneList.toString());

		return zoneList;
	}

	public Zone getZoneByName(String name) {

		// The name match is exact; only the first matching row is read, and null comes back when
		// none matches.
		String query = "SELECT * FROM " + TABLE_ZONES + " WHERE " + KEY_NAME + " = ?";
		SQLiteDatabase db = getReadableDb();
		Zone zone = null;

		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(name) });

		if (cursor != null && cursor.moveToFirst()) {
			zone = new Zone();
			zone.setName(cursor.getString(0));
			zone.setUserName(cursor.getString(1));
			zone.setPassWord(cursor.getString(2));
			zone.setUrl(cursor.getString(3));
			zone.setID(cursor.getString(4));
			zone.setSession(cursor.getString(5));
			zone.setVersion(cursor.getString(6));
		}
		cursor.close();
		Log.d("ZoneList", String.valueOf(zone));

		return zone;
	}

	public int updateZone(Zone zone) {

		SQLiteDatabase db = this.getWritableDb();

		ContentValues values = new ContentValues();
		values.put(KEY_NAME, zone.getName());
		values.put(KEY_USERNAME, zone.getUserName());
		values.put(KEY_PASSWORD, zone.getPassWord());
		values.put(KEY_URL, zone.getUrl());
		values.put(KEY_SESSION, zone.getSession());
		values.put(KEY_VERSION, zone.getVersion());

		// The id is only the match key and is not itself changed; the return value is the number
		// of rows updated, which is 0 when no zone has that id.
		int i = db.update(TABLE_ZONES, values, KEY_ID + " = ?", new String[] { zone.getID() });

		return i;

	}

	public void deleteZone(String id) {

		SQLiteDatabase db = this.getWritableDb();

		// Deleting an id that is not stored changes nothing.
		db.delete(TABLE_ZONES, KEY_ID + " = ?", new String[] { id });

		Log.d("deleteZone", id);

	}
}
