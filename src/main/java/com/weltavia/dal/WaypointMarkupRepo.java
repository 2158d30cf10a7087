/*
 * Stores markup JSON per attachment and version in the waypointmarkups table and reads it back as
 * client models. All inserts go through addWayPointMarkup(ContentValues), which inserts with
 * replace-on-conflict. So both the single add and the copy done by updateAndInsertWaypointMarkups
 * overwrite a row that clashes with a table constraint instead of failing. Reads match the
 * attachment id without regard to case. Deletes either run one by one or, for a JSON list, inside
 * a single transaction that shares one database handle.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.ClientWaypointMarkup;
import com.weltavia.servermodel.WaypointMarkup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaypointMarkupRepo extends SyncBaseRepo
{
	private static final String TABLE_WAYPOINTMARKUP = "waypointmarkups";
	// waypointmarkups Table Columns names
	private static final String KEY_ATTACHMENTID = "attachmentid";
	private static final String KEY_MARKUP_ID = "markupid";
	private static final String KEY_MARKUPJSON = "markupjson";
	private static final String KEY_VERSION = "version";

	@Override
	public String getTableName()
	{
		return TABLE_WAYPOINTMARKUP;
	}

	public void addWayPointMarkup(WaypointMarkup waypointMarkup)
	{
		ContentValues values = new ContentValues();

		values.put(KEY_ATTACHMENTID, waypointMarkup.getAttachmentId());
		values.put(KEY_MARKUPJSON, waypointMarkup.getMarkUpJson());
		values.put(KEY_MARKUP_ID, waypointMarkup.getMarkupId());
		values.put(KEY_VERSION, waypointMarkup.getVersion());

		addWayPointMarkup(values);
	}

	/**
	 * With CONFLICT_REPLACE, a row that would break a unique or primary key constraint of the
	 * table is deleted and the new values are inserted in its place; the row id returned by the
	 * insert is not used.
	 */
	public void addWayPointMarkup(ContentValues values)
	{
		SQLiteDatabase db = this.getWritableDb();

		// insert/update row
		db.insertWithOnConflict(TABLE_WAYPOINTMARKUP, null, values, SQLiteDatabase.CONFLICT_REPLACE);

	}
	
	public List<ClientWaypointMarkup> getWaypointMarkupsList( String entityid,int version)
	{

		// Both sides are lowered, so "ABC" and "abc" name the same attachment.
		String WAYPOINTMARKUP = "select wm."+KEY_ATTACHMENTID+","+"wm."+KEY_MARKUP_ID+", wm."+KEY_MARKUPJSON+", wm."+KEY_VERSION+" from " + TABLE_WAYPOINTMARKUP
				+ " wm where lower(wm." + KEY_ATTACHMENTID + ") = lower(?) ";

		String versionNoQuery = String.format(" and wm."+KEY_VERSION+" = %d", version);

		// A version of 0 or below leaves the filter off and returns rows of every version; for
		// version 3 the query gains " and wm.version = 3".
		if (version > 0)
		{
			WAYPOINTMARKUP += versionNoQuery;
		}

		Cursor cursor;
		SQLiteDatabase db = getReadableDb();
		cursor = db.rawQuery(WAYPOINTMARKUP, new String[] { String.valueOf(entityid) });

		List<ClientWaypointMarkup> waypointMarkupList = new ArrayList<ClientWaypointMarkup>();

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				do
				{
					// Column positions 0 to 3 follow the select list: attachment id, markup id,
					// JSON, version.
					ClientWaypointMarkup waypointMarkup = new ClientWaypointMarkup();

					waypointMarkup.setAttachmentId(cursor.getString(0));
					waypointMarkup.setMarkupId(cursor.getString(1));
					waypointMarkup.setMarkupJson(cursor.getString(2));
					waypointMarkup.setVersion(cursor.getInt(3));
					waypointMarkupList.add(waypointMarkup);

				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		return waypointMarkupList;
	}

	/**
	 * Updates the markup id of the rows holding the same markup JSON.
	 */
	protected void updateWaypintMarkup(WaypointMarkup waypointMarkup)
	{
		SQLiteDatabase db = this.getWritableDb();

		ContentValues values = new ContentValues();

		values.put(KEY_MARKUP_ID, waypointMarkup.getMarkupId());
		values.put(KEY_MARKUPJSON, waypointMarkup.getMarkUpJson());

		// Every row whose JSON equals the given text is updated, across all attachments and
		// versions; the JSON column is written back with the same value it was matched on.
		db.update(TABLE_WAYPOINTMARKUP, values, KEY_MARKUPJSON + " = ? ",
				new String[] { waypointMarkup.getMarkUpJson() });
	}
	
	/**
	 *  Deletes the listed WaypointMarkups within one transaction.
	 */
    public void deleteWaypointMarkups(JSONArray deletedMarkupIds) throws JSONException {
        String markupId;
        String attachmentId;

        SQLiteDatabase db = getWritableDb();
        db.beginTransaction();
        try {

            for (int i = 0; i < deletedMarkupIds.length(); i++) {
                // Each element must hold the string fields "markupId" and "attachmentId"; a
                // missing one throws JSONException, which skips setTransactionSuccessful, so
                // endTransaction rolls back every delete already done in this call.
                JSONObject existingObj = deletedMarkupIds.getJSONObject(i);
                markupId = existingObj.getString("markupId");
              attachmentId= existingObj.getString("attachmentId");

                deleteWaypointMarkup(markupId,attachmentId, db);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Copies the markups stored at the highest version of deletedAttachmentId onto attachmentId
     * with the given version. The outer match lowers both sides, while the inner MAX(version)
     * matches the id exactly. For example, if the source has rows at versions 1 and 2, only the
     * version-2 rows are copied, each keeping its markup id and JSON; with no source rows nothing
     * is written.
     */
    protected void updateAndInsertWaypointMarkups(String attachmentId, String deletedAttachmentId,
                                                           int version) {
        SQLiteDatabase db = this.getReadableDb();
        Cursor cursor;

        String waypointMarkupList = "select wm." + KEY_MARKUP_ID + ", " + "wm." + KEY_MARKUPJSON + ", wm." + KEY_VERSION + " from "
                + TABLE_WAYPOINTMARKUP + " wm where lower(wm." + KEY_ATTACHMENTID + ") = lower(?) and version in (select MAX("
                + KEY_VERSION + ") from " + TABLE_WAYPOINTMARKUP
                + " where attachmentid = ?) ";

        cursor = db.rawQuery(waypointMarkupList,
                new String[] { String.valueOf(deletedAttachmentId), String.valueOf(deletedAttachmentId) });
        List<WaypointMarkup> waypointMarkups = new ArrayList<WaypointMarkup>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    WaypointMarkup waypointMarkup = new WaypointMarkup();
                    waypointMarkup.setMarkupId(cursor.getString(0));
                    waypointMarkup.setMarkUpJson(cursor.getString(1));
                    waypointMarkup.setAttachmentId(attachmentId);
                    waypointMarkup.setVersion(version);
                    waypointMarkups.add(waypointMarkup);

                } while (cursor.moveToNext());
            }
            // All rows are read and the cursor is closed before any write starts.
            cursor.close();
        }

        for (WaypointMarkup waypintMarkup : waypointMarkups) {
            addWayPointMarkup(waypintMarkup);
        }
    }

    /**
     * Needs both ids to match, and uses the caller's database handle so the delete joins the
     * caller's open transaction.
     */
    private void deleteWaypointMarkup(String markupId, String attachmentId, SQLiteDatabase database) {
        database.delete(TABLE_WAYPOINTMARKUP,
                KEY_MARKUP_ID + " = ? AND " + KEY_ATTACHMENTID + "=?",
                new String[] { markupId, attachmentId });
        Log.d("deleteWaypointMarkup : ", markupId);
    }
	
	/**
	 * Removes this markup id from every attachment, not just one.
	 */
	public void deleteWaypointMarkup(String markupId)
	{
		SQLiteDatabase db = getWritableDb();
		db.delete(TABLE_WAYPOINTMARKUP, KEY_MARKUP_ID + " = ? ", new String[] { markupId });
		Log.d("deleteWaypointMarkup : ", markupId);
	}
}
