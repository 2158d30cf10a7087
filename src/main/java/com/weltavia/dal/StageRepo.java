/*
 * Stores Stage objects in the Stages SQLite table as id/name rows and reads them back, using the
 * writable or readable database handle supplied by the inherited base class. Every write goes
 * straight to the database instead of through the batched queue that SyncBaseRepo offers. Adding
 * an existing id replaces that row, while updates and deletes match on id only.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.servermodel.Stage;

import java.util.LinkedList;
import java.util.List;

public class StageRepo extends SyncBaseRepo{
	private static final String KEY_ID ="id";
	private static final String KEY_NAME = "name";

	private static final String TABLE_STAGE = "Stages";
	
	private static final String[] COLUMNS = { KEY_ID, KEY_NAME };

	/**
	 * Writes at once with CONFLICT_REPLACE, so adding a stage whose id already exists overwrites
	 * its name instead of failing.
	 */
	public void addStage(Stage stage) {
		Log.d("Stage", stage.toString());
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, stage.getName());
		values.put(KEY_ID, stage.getId());
		// Inserting row
		getWritableDb().insertWithOnConflict(TABLE_STAGE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Returns null when no row has the id. The id column is read back as text and parsed, so a
	 * non-numeric value there would throw NumberFormatException.
	 */
	public Stage getStage(int id) {
		Cursor cursor = getWritableDb().query(TABLE_STAGE, // table
				COLUMNS, // Columns return by the query
				KEY_ID + " = ?", // Columns for the WHERE clause
				new String[] { String.valueOf(id) }, // Values for the WHERE clause
				null, // group by
				null, // filter by row groups
				null, // The sort order
				null); // No limit

		Stage stage = null;
		try {
			if (cursor != null && cursor.moveToFirst()) {
				stage = new Stage();
				stage.setId(Integer.parseInt(cursor.getString(0)));
				stage.setName((cursor.getString(1)));
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return stage;
	}

	/**
	 * Reads every row with SELECT * and relies on id and name being the first two columns in table
	 * order. An empty table yields an empty list.
	 */
	public Iterable<Stage> getAllStages() {
		List<Stage> model = new LinkedList<Stage>();

		 String query = "SELECT * FROM " + TABLE_STAGE;

		Cursor cursor = getReadableDb().rawQuery(query, null);
		// Returns all neccessary rows in the table, initially no filter, so
		// every row has to b read
		try {
			Stage stage = null;
			if (cursor.moveToFirst()) {
				do {
					stage = new Stage();
					stage.setId(Integer.parseInt(cursor.getString(0)));
					stage.setName((cursor.getString(1)));

					model.add(stage);
				} while (cursor.moveToNext());
			}

		} finally {
			cursor.close();
		}

		Log.d("getAllStages()", model.toString());
		return model;

	}

	/**
	 * Changes only the name of the row whose id matches and returns how many rows changed, 0 when
	 * no row has that id.
	 */
	public int updateStage(Stage stage) {
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, stage.getName());

		int i = getWritableDb().update(TABLE_STAGE, // table
				values, // column/value
				KEY_ID + " = ?", // selections
				new String[] { String.valueOf(stage.getId()) });

		return i;

	}

	/**
	 * Removes by id alone, ignoring the other fields of the passed stage. An id that is not
	 * present deletes nothing.
	 */
	public void deleteStage(Stage stage) {
		getWritableDb().delete(TABLE_STAGE, KEY_ID + " = ?",
				new String[] { String.valueOf(stage.getId()) });

		Log.d("deleteStage", String.valueOf(stage.getId()));

	}

	/**
	 * Supplies the table that the inherited batched insert writes to.
	 */
	@Override
	public String getTableName() {
		return TABLE_STAGE;
	}

}
