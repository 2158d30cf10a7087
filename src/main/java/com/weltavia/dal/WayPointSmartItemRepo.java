/*
 * Keeps the smart items placed on a waypoint, with their x, y and z coordinates, in the
 * waypointsmartitems table, and tags each row with a version. Inserts replace any conflicting row.
 * Reads join smartitems and smartapps to add the item's name, its description and the app's unique
 * id. updateAndInsertWaypointSmartItem copies the newest version's rows onto another attachment
 * through the same insert path. Deletes arrive either as a JSON batch applied in one transaction
 * or one at a time, and the server version read once in the constructor decides which id column a
 * delete matches.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.clientmodel.ClientWayPointSmartItem;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.WayPointSmartItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WayPointSmartItemRepo extends SyncBaseRepo {

    @Override
    public String getTableName() {
	return TABLE_WAYPOINTSMARTITEM;
    }

    private static final String TABLE_WAYPOINTSMARTITEM = "waypointsmartitems";

    private static final String KEY_ATTACHMENTID = "attachmentid";
    private static final String KEY_SMARTITEMID = "smartitemid";
    private static final String KEY_WAYPOINT_SMARTITEMID = "waypointsmartitemid";
    private static final String KEY_PARENTID = "parentid";
    private static final String KEY_STATUS = "status";
    private static final String KEY_XCOORDINATE = "xcoordinate";
    private static final String KEY_YCOORDINATE = "ycoordinate";
    private static final String KEY_ZCOORDINATE = "zcoordinate";
    private static final String KEY_SMARTAPPICONURL = "smartappiconurl";
    private static final String KEY_VERSION = "version";

    private static final String[] COLUMNS = { KEY_ATTACHMENTID,
	    KEY_SMARTITEMID, KEY_STATUS, KEY_XCOORDINATE, KEY_YCOORDINATE,
	    KEY_ZCOORDINATE

    };

    /**
     * Read once when the repository is built; deletes use this stored value, so this instance does
     * not see a later change of server version.
     */
    private Double mServerVersion;

    public WayPointSmartItemRepo() {
	super();

	mServerVersion = IQUtils.GetServerVersionAsDouble();
    }

    /**
     * Copies every field, including the version and the icon URL, into a row and writes it through
     * the private overload.
     */
    public void addWayPointSmartItem(WayPointSmartItem waypointsmartitem) {

	ContentValues values = new ContentValues();

	values.put(KEY_ATTACHMENTID, waypointsmartitem.getAttachmentId());
	values.put(KEY_SMARTITEMID, waypointsmartitem.getSmartItemId());
	values.put(KEY_WAYPOINT_SMARTITEMID,
		waypointsmartitem.getWaypointSmartItemId());
	values.put(KEY_PARENTID, waypointsmartitem.getParentId());
	values.put(KEY_STATUS, waypointsmartitem.getStatus());
	values.put(KEY_XCOORDINATE, waypointsmartitem.getX_co_ordinate());
	values.put(KEY_YCOORDINATE, waypointsmartitem.getY_co_ordinate());
	values.put(KEY_ZCOORDINATE, waypointsmartitem.getZ_co_ordinate());
	values.put(KEY_SMARTAPPICONURL, waypointsmartitem.getSmartAppIconUrl());
	values.put(KEY_VERSION, waypointsmartitem.getVersion());

	addWayPointSmartItem(values);
    }

    private void addWayPointSmartItem(ContentValues values) {

	SQLiteDatabase db = this.getWritableDb();

	// CONFLICT_REPLACE makes this an upsert: if the new row breaks a unique or primary key
	// constraint, the old row is removed before the new one is inserted.
	db.insertWithOnConflict(TABLE_WAYPOINTSMARTITEM, null, values,
		SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns the items of one waypoint, each with the name and description of its smart item and
     * the unique id of its smart app. The left joins keep items whose smart item or app is
     * missing, with null in those columns.
     */
    public List<ClientWayPointSmartItem> getWayPointSmartItemsList(
	    String waypointId, int version) {

	// The filter lowers only the stored id, not the parameter, so only a lowercase waypointId can
	// match; for example, "ABC" finds no rows even when "abc" is stored.
	String sql = "select s.name, s.description, ws.attachmentid, ws.smartitemid, "
		+ "ws.waypointsmartitemid, ws.parentid, ws.status, ws.xcoordinate, ws.ycoordinate, ws.zcoordinate, ws.version, sa.uniqueid "
		+ "from waypointsmartitems ws "
		+ "left join smartitems s on ws.smartitemid = s.id "
		+ "left join smartapps sa on s.smartapp = sa.id "
		+ "where lower(ws.attachmentid) = ?";

	String addVersionItemClause = String
		.format(" and ws.version = %d", version);

	// A version of 0 or less leaves the clause off and returns items of every version; a version
	// of 3 appends " and ws.version = 3".
	if (version > 0) {
	    sql += addVersionItemClause;
	}

	SQLiteDatabase db = this.getReadableDb();
	Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(waypointId) });

	List<ClientWayPointSmartItem> wayPointSmartItemsList = new ArrayList<ClientWayPointSmartItem>();

	// Columns are read by position in the order of the select list, so any change to that list
	// must be matched here.
	if (cursor != null && cursor.moveToFirst()) {
	    do {
		ClientWayPointSmartItem wayPointSmartItem = new ClientWayPointSmartItem();
		wayPointSmartItem.setName(cursor.getString(0));
		wayPointSmartItem.setDescription(cursor.getString(1));
		wayPointSmartItem.setAttachmentId(cursor.getString(2));
		wayPointSmartItem.setSmartItemId(cursor.getString(3));
		wayPointSmartItem.setWaypointSmartItemId(cursor.getString(4));
		wayPointSmartItem.setParentId(cursor.getString(5));
		wayPointSmartItem.setStatus(cursor.getInt(6));
		wayPointSmartItem.setX_co_ordinate(cursor.getFloat(7));
		wayPointSmartItem.setY_co_ordinate(cursor.getFloat(8));
		wayPointSmartItem.setZ_co_ordinate(cursor.getFloat(9));
		wayPointSmartItem.setVersion(cursor.getInt(10));
		wayPointSmartItem.setSmartAppUniqueId(cursor.getString(11));

		wayPointSmartItemsList.add(wayPointSmartItem);
	    } while (cursor.moveToNext());
	}
	if (cursor != null) {
	    cursor.close();
	}

	return wayPointSmartItemsList;
    }

    /**
     * Finds the row by waypointsmartitemid and rewrites its attachment, smart item, status and
     * coordinates; version, parent and icon URL keep their old values. Returns the count of
     * updated rows.
     */
    public int updateWayPointSmartItem(WayPointSmartItem waypointsmartItem) {

	SQLiteDatabase db = this.getWritableDb();
	ContentValues values = new ContentValues();
	values.put(KEY_ATTACHMENTID, waypointsmartItem.getAttachmentId());
	values.put(KEY_SMARTITEMID, waypointsmartItem.getSmartItemId());
	values.put(KEY_STATUS, waypointsmartItem.getStatus());
	values.put(KEY_XCOORDINATE, waypointsmartItem.getX_co_ordinate());
	values.put(KEY_YCOORDINATE, waypointsmartItem.getY_co_ordinate());
	values.put(KEY_ZCOORDINATE, waypointsmartItem.getZ_co_ordinate());

	int i = db.update(TABLE_WAYPOINTSMARTITEM, values,
		KEY_WAYPOINT_SMARTITEMID + " = ? ",
		new String[] { String.valueOf(waypointsmartItem
			.getWaypointSmartItemId()) });

	return i;
    }

    /**
     * Copies the smart items of the latest version of the current attachment
     * to the new attachment with the given version.
     */
    protected void updateAndInsertWaypointSmartItem(String newAttachmentId,
	    String currentAttachmentId, int currentVersion) {
	// The subquery picks the highest version stored for this attachment, ignoring case, and the
	// outer query keeps only the rows of that version; if the attachment has no rows, nothing is
	// copied. For example, when versions 1 and 2 exist, only the version 2 rows are read.
	String sql = "select ws.smartitemid, ws.waypointsmartitemid, ws.parentid, ws.status, ws.smartappiconurl, "
		+ "ws.xcoordinate, ws.ycoordinate, ws.zcoordinate from waypointsmartitems ws where "
		+ "lower(ws.attachmentid) = lower(?) and version in "
		+ "(select MAX(version) from waypointsmartitems where lower(attachmentid) = lower(?))";

	SQLiteDatabase db = this.getReadableDb();
	Cursor cursor = db.rawQuery(sql, new String[] {
		String.valueOf(currentAttachmentId),
		String.valueOf(currentAttachmentId) });

	// All rows are collected first and inserted only after the cursor is closed, so no writes run
	// while the read cursor is open.
	List<WayPointSmartItem> wayPointSmartItemsList = new ArrayList<WayPointSmartItem>();

	if (cursor != null && cursor.moveToFirst()) {
	    do {
		WayPointSmartItem wayPointSmartItem = new WayPointSmartItem();
		wayPointSmartItem.setSmartItemId(cursor.getString(0));
		wayPointSmartItem.setWaypointSmartItemId(cursor.getString(1));
		wayPointSmartItem.setParentId(cursor.getString(2));
		wayPointSmartItem.setStatus(cursor.getInt(3));
		wayPointSmartItem.setSmartAppIconUrl(cursor.getString(4));
		wayPointSmartItem.setX_co_ordinate(cursor.getDouble(5));
		wayPointSmartItem.setY_co_ordinate(cursor.getDouble(6));
		wayPointSmartItem.setZ_co_ordinate(cursor.getDouble(7));
		// Each copy keeps its ids, parent, status, icon URL and coordinates, but takes the new
		// attachment id and the given version.
		wayPointSmartItem.setAttachmentId(newAttachmentId);
		wayPointSmartItem.setVersion(currentVersion);

		wayPointSmartItemsList.add(wayPointSmartItem);
	    } while (cursor.moveToNext());
	}
	if (cursor != null) {
	    cursor.close();
	}

	for (WayPointSmartItem wpsi : wayPointSmartItemsList) {
	    addWayPointSmartItem(wpsi);
	}
    }

    /**
     * All deletes run in one transaction. A JSONException from a missing key or a non-object entry
     * skips setTransactionSuccessful, so endTransaction rolls back every delete already done in
     * this batch.
     */
    public void deleteWayPointSmartItems(JSONArray smartItemArray)
	    throws JSONException {
	SQLiteDatabase db = getWritableDb();
	db.beginTransaction();
	try {
	    for (int i = 0; i < smartItemArray.length(); i++) {
		JSONObject whsiJsonObject = smartItemArray.getJSONObject(i);
		String waypointId = whsiJsonObject.getString("attachmentId");

		String waypointSmartItemId;
		// The id comes from "smartItemId" when that key is present, otherwise from
		// "waypointsmartitemid"; getString throws when neither key exists. The chosen value is
		// then matched against whichever column the server version selects.
		if (whsiJsonObject.has("smartItemId")) {
		    waypointSmartItemId = whsiJsonObject.getString("smartItemId");
		} else {
		    waypointSmartItemId = whsiJsonObject
			    .getString(KEY_WAYPOINT_SMARTITEMID);
		}
		deleteWayPointSmartItem(waypointSmartItemId, waypointId, db);
	    }
	    db.setTransactionSuccessful();
	} finally {
	    db.endTransaction();
	}
    }

    /**
     * Runs on the caller's database handle, so it becomes part of any transaction already open
     * there, as in the batch delete.
     */
    public void deleteWayPointSmartItem(String smartItemId,
	    String waypointAttachmentId, SQLiteDatabase db) {
	String sql;
	// From 16.9 up, the id is matched against waypointsmartitemid; older versions match
	// smartitemid, which removes every row of that smart item on the attachment.
	if (mServerVersion >= 16.9f) {
	    sql = String
		    .format("delete from %s where waypointsmartitemid = ? and attachmentid = ?",
			    TABLE_WAYPOINTSMARTITEM);
	} else {
	    sql = String
		    .format("delete from %s where smartitemid = ? and attachmentid = ?",
			    TABLE_WAYPOINTSMARTITEM);
	}

	db.execSQL(sql, new Object[] { String.valueOf(smartItemId),
		String.valueOf(waypointAttachmentId) });
    }

    /**
     * Opens the writable database and deletes without starting a transaction of its own.
     */
    public void deleteWayPointSmartItem(String smartItemId,
	    String waypointAttachmentId) {

	SQLiteDatabase db = this.getWritableDb();
	deleteWayPointSmartItem(smartItemId, waypointAttachmentId, db);
    }
}
