/*
 * Maintains project calendar events in the projectcalendarevents table. New events are handed to
 * the base class's addRowToQueue instead of being written here, while updates and deletes go
 * straight to the writable database by event id.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.servermodel.ProjectCalendarEvent;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectCalendarEventRepo extends SyncBaseRepo {

	// table name
	private static final String TABLE_PROJECT_CALENDAR                     	   = "projectcalendarevents";

	// Project Calendar Table - column names
	private static final String KEY_ID                                         = "id";
	private static final String KEY_PROJECTID                                  = "projectid";
	private static final String KEY_TITLE                                  	   = "title";
	private static final String KEY_START_DATETIME                             = "startDateTime";
	private static final String KEY_END_DATETIME   							   = "endDateTime";
	private static final String KEY_ALLDAYEVENT 							   = "allDayEvent";

	@Override
	public String getTableName() { return TABLE_PROJECT_CALENDAR; }

	/**
	 * Unlike the update, the id is part of the values, so the queued row carries its own key.
	 */
	public void addProjectCalendarEvent(ProjectCalendarEvent projectCalendarEvent)
	{
		ContentValues values = new ContentValues();
		values.put(KEY_ID, projectCalendarEvent.getId());
		values.put(KEY_PROJECTID, projectCalendarEvent.getProjectId());
		values.put(KEY_TITLE, projectCalendarEvent.getTitle());
		values.put(KEY_START_DATETIME, projectCalendarEvent.getStartDateTime());
		values.put(KEY_END_DATETIME, projectCalendarEvent.getEndDateTime());
		values.put(KEY_ALLDAYEVENT, projectCalendarEvent.getAllDayEvent());
		addRowToQueue(values);
	}
	
	/**
	 * Updates every column except id for the row with this event's id and returns the number of
	 * rows changed, which is 0 when no such row exists.
	 */
	public int updateProjectCalendarEvent(ProjectCalendarEvent projectCalendarEvent) {
		SQLiteDatabase db = getWritableDb();

		ContentValues values = new ContentValues();
		values.put(KEY_PROJECTID, projectCalendarEvent.getProjectId());
		values.put(KEY_TITLE, projectCalendarEvent.getTitle());
		values.put(KEY_START_DATETIME, projectCalendarEvent.getStartDateTime());
		values.put(KEY_END_DATETIME, projectCalendarEvent.getEndDateTime());
		values.put(KEY_ALLDAYEVENT, projectCalendarEvent.getAllDayEvent());

		return db.update(TABLE_PROJECT_CALENDAR, values, KEY_ID + " = ?",
				new String[] { String.valueOf(projectCalendarEvent.getId()) });
	}
	
	/**
	 * Each element must be an object with a numeric id. If getJSONObject or getLong throws, the
	 * transaction ends unmarked and SQLite rolls back the deletions already made.
	 */
	public void deleteProjectCalendarEvent(JSONArray eventsToDelete) throws JSONException, IOException {
		SQLiteDatabase db = getWritableDb();
		db.beginTransaction();
		try {
			for (int i = 0; i < eventsToDelete.length(); i++) {
				JSONObject eventToDelete = eventsToDelete.getJSONObject(i);
				deleteItem(eventToDelete.getLong(KEY_ID), db);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Uses the caller's database handle so the delete runs inside the caller's transaction; an
	 * unknown id deletes nothing and is still logged.
	 */
	public void deleteItem(long id, SQLiteDatabase db) {
		db.delete(TABLE_PROJECT_CALENDAR, KEY_ID + " = ?", new String[] { String.valueOf(id) });
		Log.d("deleteProjectCalendarEvent", String.valueOf(id));
	}
}
