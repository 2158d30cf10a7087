/*
 * Keeps waypoint linkers in the waypointlinkers table, each positioned by x, y and z coordinates
 * and tagged with a version. Inserts are upserts, and reads return one attachment's linkers,
 * optionally for a single version. updateAndInsertWaypointLinkers copies the newest version onto
 * another attachment through the same insert path. Deletes match on linkerid, either singly or as
 * a JSON batch inside one transaction.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.ClientWaypointLinker;
import com.weltavia.servermodel.WaypointLinker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaypointLinkerRepo extends SyncBaseRepo {

    @Override
    public String getTableName() {
	return TABLE_WAYPOINTLINKER;
    }

    private static final String TABLE_WAYPOINTLINKER = "waypointlinkers";

    private static final String KEY_LINKERID = "linkerid";
    private static final String KEY_LINKERWAYPOINTID = "linkedwaypointid";
    private static final String KEY_ATTACHMENTID = "attachmentid";
    private static final String KEY_STATUS = "status";
    private static final String KEY_XCOORDINATE = "xcoordinate";
    private static final String KEY_YCOORDINATE = "ycoordinate";
    private static final String KEY_ZCOORDINATE = "zcoordinate";
    private static final String KEY_VERSION = "version";

    public WaypointLinkerRepo() {
	super();
    }

    /**
     * Copies every field, including the version, into a row and writes it through the
     * ContentValues overload.
     */
    public void addWaypointLinker(WaypointLinker waypointLinker) {

	ContentValues values = new ContentValues();
	values.put(KEY_ATTACHMENTID, waypointLinker.getAttachmentId());
	values.put(KEY_LINKERID, waypointLinker.getLinkerId());
	values.put(KEY_LINKERWAYPOINTID, waypointLinker.getLinkerWaypointId());
	values.put(KEY_STATUS, waypointLinker.getStatus());
	values.put(KEY_VERSION, waypointLinker.getVersion());
	values.put(KEY_XCOORDINATE, waypointLinker.getxCoordinate());
	values.put(KEY_YCOORDINATE, waypointLinker.getyCoordinate());
	values.put(KEY_ZCOORDINATE, waypointLinker.getzCoordinate());

	addWaypointLinker(values);
    }

    public void addWaypointLinker(ContentValues values) {

	SQLiteDatabase db = this.getWritableDb();
	// CONFLICT_REPLACE turns the insert into an upsert: a row that clashes with a unique
	// constraint replaces the old one.
	db.insertWithOnConflict(TABLE_WAYPOINTLINKER, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Matches attachment ids with case ignored on both sides. A version above 0 adds an exact
     * filter, for example " and wl.version = 2"; a version of 0 or less returns linkers of all
     * versions.
     */
    public List<ClientWaypointLinker> getWaypointLinkersList(String attachmentId, int version) {

	String sql = "select wl.linkerid, wl.attachmentid, wl.linkedwaypointid, wl.status, wl.xcoordinate, wl.ycoordinate, wl.zcoordinate "
		+ "from waypointlinkers wl " + "where lower(wl.attachmentid) = lower(?)";

	String addVersionItemClause = String.format(" and wl.version = %d", version);

	if (version > 0) {
	    sql += addVersionItemClause;
	}

	SQLiteDatabase db = this.getReadableDb();
	Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(attachmentId) });

	List<ClientWaypointLinker> wayPointLinkersList = new ArrayList<ClientWaypointLinker>();

	// Columns are read by position, so the order of the select list must stay in step with these
	// getters; version is not selected and is left unset on each result.
	if (cursor != null && cursor.moveToFirst()) {
	    do {
		ClientWaypointLinker wayPointLinkersItem = new ClientWaypointLinker();

		wayPointLinkersItem.setLinkerId(cursor.getString(0));

		wayPointLinkersItem.setAttachmentId(cursor.getString(1));
		wayPointLinkersItem.setLinkerWaypointId(cursor.getString(2));
		wayPointLinkersItem.setStatus(cursor.getInt(3));
		wayPointLinkersItem.setxCoordinate(cursor.getDouble(4));
		wayPointLinkersItem.setyCoordinate(cursor.getDouble(5));
		wayPointLinkersItem.setzCoordinate(cursor.getDouble(6));

		wayPointLinkersList.add(wayPointLinkersItem);
	    } while (cursor.moveToNext());
	}
	if (cursor != null) {
	    cursor.close();
	}

	return wayPointLinkersList;
    }

    /**
     * Rows are found by linkedwaypointid, not by linkerid, so every linker pointing at that
     * waypoint gets the same attachment, linker id, status and coordinates; version and the link
     * target keep their old values.
     */
    protected void updateWaypointLinker(WaypointLinker waypointLinker) {

	SQLiteDatabase db = this.getWritableDb();
	ContentValues values = new ContentValues();

	values.put(KEY_ATTACHMENTID, waypointLinker.getAttachmentId());
	values.put(KEY_LINKERID, waypointLinker.getLinkerId());
	values.put(KEY_STATUS, waypointLinker.getStatus());
	values.put(KEY_XCOORDINATE, waypointLinker.getxCoordinate());
	values.put(KEY_YCOORDINATE, waypointLinker.getyCoordinate());
	values.put(KEY_ZCOORDINATE, waypointLinker.getzCoordinate());

	db.update(TABLE_WAYPOINTLINKER, values, KEY_LINKERWAYPOINTID + " = ? ",
		new String[] { waypointLinker.getLinkerWaypointId() });
    }

    /**
     * Copies the linkers of the latest version of the current attachment to
     * the new attachment with the given version.
     */
    protected void updateAndInsertWaypointLinkers(String newAttachmentId, String currentAttachmentId, int currentVersion) {
	// The outer filter ignores case, but the MAX(version) subquery compares attachmentid exactly.
	// The newest version is therefore taken only from rows whose stored id equals the argument as
	// given, and when there are none, nothing is copied.
	String sql = "select wl.linkerid, wl.linkedwaypointid, wl.status, wl.xcoordinate, wl.ycoordinate, wl.zcoordinate "
		+ "from waypointlinkers wl where lower(wl.attachmentid) = lower(?) "
		+ "and version in (select MAX(version) from waypointlinkers where attachmentid = ?) ";

	SQLiteDatabase db = this.getReadableDb();
	Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(currentAttachmentId),
		String.valueOf(currentAttachmentId) });

	// All rows are gathered and the cursor is closed before any insert runs.
	List<WaypointLinker> wayPointSmartItemsList = new ArrayList<WaypointLinker>();

	if (cursor != null && cursor.moveToFirst()) {
	    do {
		WaypointLinker waypointLinker = new WaypointLinker();
		waypointLinker.setLinkerId(cursor.getString(0));
		waypointLinker.setLinkerWaypointId(cursor.getString(1));
		waypointLinker.setStatus(cursor.getInt(2));
		waypointLinker.setxCoordinate(cursor.getDouble(3));
		waypointLinker.setyCoordinate(cursor.getDouble(4));
		waypointLinker.setzCoordinate(cursor.getDouble(5));
		// Each copy keeps its linker id, target, status and coordinates, but takes the new
		// attachment id and the given version.
		waypointLinker.setAttachmentId(newAttachmentId);
		waypointLinker.setVersion(currentVersion);

		wayPointSmartItemsList.add(waypointLinker);
	    } while (cursor.moveToNext());
	}
	if (cursor != null) {
	    cursor.close();
	}

	for (WaypointLinker wl : wayPointSmartItemsList) {
	    addWaypointLinker(wl);
	}
    }

    /**
     * Every entry must hold "linkerId"; a JSONException rolls back all deletes of the batch
     * because setTransactionSuccessful is never reached.
     */
    public void deleteWaypointLinkers(JSONArray whlLinkersJSONArray) throws JSONException {
	SQLiteDatabase db = getWritableDb();
	db.beginTransaction();
	try {
	    for (int i = 0; i < whlLinkersJSONArray.length(); i++) {
		JSONObject linkerJSONObject = whlLinkersJSONArray.getJSONObject(i);
		deleteLinker(linkerJSONObject.getString("linkerId"), db);
	    }

	    db.setTransactionSuccessful();
	} finally {
	    db.endTransaction();
	}
    }

    /**
     * Deletes by linkerid alone, so the rows of that linker under every attachment and version are
     * removed.
     */
    private void deleteLinker(String linkerId, SQLiteDatabase db) {
	db.delete(TABLE_WAYPOINTLINKER, KEY_LINKERID + " = ? ", new String[] { linkerId });

	Log.d("deleteWaypointLinker : ", linkerId);
    }

    /**
     * Uses the writable database without starting a transaction of its own.
     */
    public void deleteLinker(String linkerId) {
	SQLiteDatabase db = getWritableDb();
	deleteLinker(linkerId, db);
    }
}
