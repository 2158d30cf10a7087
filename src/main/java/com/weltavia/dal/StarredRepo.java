/*
 * Keeps the ids of starred items, with the value they have been followed since, in the starred
 * table. New entries are not written at once: addStarred hands them to the base class queue, which
 * inserts them in one transaction once more than 100 accumulate or when flushRows is called, so
 * reads can miss entries still held in memory. Deletions come either one id at a time or as a
 * single transaction driven by a JSON array from sync. The badge count is read from CounterRepo
 * rather than counted in this table.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.servermodel.Starred;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class StarredRepo extends SyncBaseRepo{
	private static final String TABEL_STARRED = "starred";
	private static final String KEY_ID = "id";
	private static final String KEY_FOLLOWINGSINCE = "followingsince";
	private static final String[] COLUMNS = { KEY_ID, KEY_FOLLOWINGSINCE };
	/**
	 * Counter key under which the starred badge value is stored per site in CounterRepo.
	 */
	public static final String STARRED_BADGE_COUNT = "starredItemsBadgeCount";

	/**
	 * Because the row only joins the queue, callers must call flushRows before close, or close
	 * throws IOException for the unflushed rows.
	 */
	public void addStarred(Starred starred) {
		Log.d("Starred", starred.toString());
		ContentValues values = new ContentValues();
		values.put(KEY_ID, starred.getId());
		values.put(KEY_FOLLOWINGSINCE, starred.getFollowingSince());
		// Queue the row; it is written to the table in batches
		super.addRowToQueue(values);
	}

	/**
	 * Looks the id up as a bound string parameter and returns null when no row matches.
	 */
	public Starred getStarred(int id) {
		Cursor cursor = getReadableDb().query(TABEL_STARRED, // table
				COLUMNS, // Columns return by the query
				KEY_ID + " = ? ", // Columns for the WHERE clause
				new String[] { String.valueOf(id) }, // Values for the WHERE
														// clause
				null, // group by
				null, // filter by row groups
				null, // The sort order
				null); // No limit
		Starred starred = null;
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					starred = new Starred();
					starred.setId((cursor.getString(0)));
					starred.setFollowingSince(cursor.getInt(1));
					cursor.close();
				}
			} finally {
				cursor.close();
			}

		}
		cursor.close();
		return starred;
	}

	/**
	 * Returns every row in table order, taking column 0 as the id text and column 1 as the integer
	 * follow value.
	 */
	public Iterable<Starred> getAllStarred() {
		List<Starred> model = new LinkedList<Starred>();

		String query = "SELECT * FROM " + TABEL_STARRED;
		Cursor cursor = getReadableDb().rawQuery(query, null);

		Starred starred = null;
		if (cursor.moveToFirst()) {
			do {
				starred = new Starred();
				starred.setId(cursor.getString(0));
				starred.setFollowingSince(cursor.getInt(1));
				model.add(starred);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return model;

	}

	/**
	 * count(1) always yields exactly one row, so column 0 of the first row holds the total, which
	 * is 0 for an empty table.
	 */
	public int getStarredCount() {
		Cursor countcursor = getReadableDb().rawQuery(
				"select count(1) from starred", null);

		try {
			if (countcursor != null) {
				countcursor.moveToFirst();
			}
			return countcursor.getInt(0);
		}

		finally {
			countcursor.close();
		}
	}

	/**
	 * Each element must be an object with a numeric smartItemId. A missing or malformed field
	 * throws JSONException, the transaction ends without being marked successful, and every delete
	 * already made in the batch is rolled back.
	 */
	public void deleteStarredItemsFromSync(JSONArray starredItemIdsJsonArray) throws JSONException, IOException {
		SQLiteDatabase database = this.getWritableDb();
		database.beginTransaction();
		long smartItemId;
		try {
			for (int i = 0; i < starredItemIdsJsonArray.length(); i++) {
				//Delete the starred items present in sync
				smartItemId = starredItemIdsJsonArray.getJSONObject(i).getLong("smartItemId");
				this.deleteItem(smartItemId, database);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		
	}

	/**
	 * Runs on the caller's database so the delete joins the caller's transaction, and the long id
	 * is compared as text against the id column.
	 */
	public void deleteItem(long smartItemId, SQLiteDatabase database) {
		database.delete( TABEL_STARRED, // table name
				KEY_ID + " = ?", // selections
				new String[] { String.valueOf(smartItemId) });
		// Log the delete
		Log.d("delete recent", String.format("%s",smartItemId));

	}

	public void deleteStarred(String id) {
		getWritableDb().delete(TABEL_STARRED, // table name
				KEY_ID + " = ?", // selections
				new String[] { String.valueOf(id) });
		Log.d("deleteStarred", id.toString());
	}

	/**
	 * Creates a new CounterRepo on each call and reads the counter stored under
	 * STARRED_BADGE_COUNT for the given site.
	 */
	public int getStarredItemBadgeCount(long siteId) {
		CounterRepo counterRepo = new CounterRepo();
		return counterRepo.getCounter(STARRED_BADGE_COUNT,siteId);
	}

	/**
	 * Names the table that the queued rows from addStarred are inserted into.
	 */
	@Override
	public String getTableName() {

		return TABEL_STARRED;
	}

}
