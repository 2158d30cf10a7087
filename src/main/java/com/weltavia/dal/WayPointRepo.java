/*
 * Stores and reads waypoints in the local SQLite database. New waypoints go to addRowToQueue,
 * inherited from SyncBaseRepo, while updates and deletes change the waypoints table directly by
 * attachmentid. The two read methods do not query the waypoints table: they select from
 * smartitems, and on newer servers they left-join waypointdetails for a color. Both hand their SQL
 * to doWaypointQuery, which maps the rows into ClientWayPoint objects. The server version from
 * IQUtils decides both the shape of the SQL and how many columns the mapper reads, so those two
 * checks must stay in step.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.ClientWayPoint;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.WayPoint;

import java.util.LinkedList;
import java.util.List;

public class WayPointRepo extends SyncBaseRepo {

    @Override
    public String getTableName() {
        return TABLE_WAYPOINT;
    }

    private static final String TABLE_WAYPOINT = "waypoints";

    private static final String KEY_ATTACHMENTID = "attachmentid";
    private static final String KEY_NAME = "name";
    private static final String KEY_PARENT = "parentid";
    private static final String KEY_STATUS = "status";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_CREATEDDATE = "createddate";
    private static final String KEY_CRAEATEDBY = "createdby";

    private static final String[] COLUMNS = { KEY_ATTACHMENTID, KEY_NAME, KEY_PARENT, KEY_STATUS, KEY_DESCRIPTION,
	    KEY_CREATEDDATE, KEY_CRAEATEDBY };

    public WayPointRepo() {
	super();
    }

    /**
     * Builds a row from every waypoint field, with attachmentid as the key, and passes it to
     * addRowToQueue from SyncBaseRepo; this method itself does no insert into the table.
     */
    public void addWayPoint(WayPoint waypoint) {

	SQLiteDatabase db = this.getWritableDb();
	ContentValues values = new ContentValues();
	values.put(KEY_ATTACHMENTID, waypoint.getAttachmentId());
	values.put(KEY_NAME, waypoint.getName());
	values.put(KEY_PARENT, waypoint.getParentId());
	values.put(KEY_STATUS, waypoint.getStatus());
	values.put(KEY_DESCRIPTION, waypoint.getDescription());
	values.put(KEY_CREATEDDATE, waypoint.getCreatedDate());
	values.put(KEY_CRAEATEDBY, waypoint.getCreatedBy());

	addRowToQueue(values);
    }

    /**
     * Looks up one item by id in smartitems, not in waypoints; the comparison lowers both sides,
     * so "AbC" matches a stored "abc". The list is empty when nothing matches.
     */
    public List<ClientWayPoint> getWayPointDetails(String waypointId) {

	String sql = "";
	// From server version 16.9 up, a left join adds the color from waypointdetails; a waypoint
	// without a details row is still returned, with a null color.
	if (IQUtils.GetServerVersionAsDouble() >= 16.9f) {
	    sql = "select s.id, s.createdby, s.createddate, s.description, s.name, s.mainitemid, s.version, wd.color "
		    + "from smartitems s "
		    + "left join waypointdetails wd on lower(s.id) = lower(wd.waypointid) "
		    + "where lower(s.id) = lower(?)";
	} else {
	    sql = "select s.id, s.createdby, s.createddate, s.description, s.name, s.mainitemid, s.version "
		    + "from smartitems s " + "where lower(s.id) = lower(?)";
	}

	// String.valueOf on a null id binds the text "null", not SQL NULL.
	return doWaypointQuery(sql, new String[] { String.valueOf(waypointId) });
    }

    /**
     * Lists the items whose mainitemid equals attachmentId, ignoring case, and whose name contains
     * ".iq360"; SQLite LIKE ignores ASCII case, so ".IQ360" also matches.
     */
    public List<ClientWayPoint> getWayPointsList(String attachmentId) {

	String sql = "";
	if (IQUtils.GetServerVersionAsDouble() >= 16.9f) {
	    sql += "select s.id, s.createdby, s.createddate, s.description, s.name, s.mainitemid, s.version, wd.color "
		    + "from smartitems s "
		    + "left join waypointdetails wd on lower(s.id) = lower(wd.waypointid) "
		    + "where lower(s.mainitemid) = lower(?) and name like '%.iq360%'";
	} else {
	    sql += "select s.id, s.createdby, s.createddate, s.description, s.name, s.mainitemid, s.version "
		    + "from smartitems s " + "where lower(s.mainitemid) = lower(?) and name like '%.iq360%'";
	}

	return doWaypointQuery(sql, new String[] { String.valueOf(attachmentId) });
    }

    /**
     * Maps each row by position: id becomes the attachment id and mainitemid becomes the parent
     * id, so both SQL variants must keep the same first seven columns in this order.
     */
    private List<ClientWayPoint> doWaypointQuery(String sql, String[] args) {

	SQLiteDatabase db = this.getReadableDb();
	Cursor cursor = db.rawQuery(sql, args);

	List<ClientWayPoint> wayPointsList = new LinkedList<ClientWayPoint>();
	if (cursor != null) {
	    try {
		if (cursor.moveToFirst()) {
		    do {

			ClientWayPoint waypoint = new ClientWayPoint();
			waypoint.setAttachmentId(cursor.getString(0));
			waypoint.setCreatedBy(cursor.getString(1));
			waypoint.setCreatedDate(cursor.getLong(2));
			waypoint.setDescription(cursor.getString(3));
			waypoint.setName(cursor.getString(4));
			waypoint.setParentId(cursor.getString(5));
			waypoint.setVersion(cursor.getInt(6));

			// the color column is only selected for newer server versions
			if (IQUtils.GetServerVersionAsDouble() >= 16.9f) {
			    // This check repeats the one that chose the SQL, so column 7 is read only when the
			    // color column was selected.
			    waypoint.setColor(cursor.getString(7));
			}

			// Neither value comes from these tables, so both are set to empty strings rather than
			// left null.
			waypoint.setIq360Data("");
			waypoint.setThumbnailUrl("");

			wayPointsList.add(waypoint);
		    } while (cursor.moveToNext());
		}
	    } finally {
		// Closing the cursor in finally releases it even if a getter throws while a row is being
		// mapped.
		cursor.close();
	    }
	}

	return wayPointsList;
    }

    /**
     * Rewrites the editable fields of the row whose attachmentid matches; attachmentid and
     * parentid stay unchanged. Returns the number of updated rows, which is 0 when no row has that
     * id.
     */
    public int updateWayPoint(WayPoint waypoint) {

	SQLiteDatabase db = this.getWritableDb();
	ContentValues values = new ContentValues();
	values.put(KEY_NAME, waypoint.getName());
	values.put(KEY_STATUS, waypoint.getStatus());
	values.put(KEY_DESCRIPTION, waypoint.getDescription());
	values.put(KEY_CREATEDDATE, waypoint.getCreatedDate());
	values.put(KEY_CRAEATEDBY, waypoint.getCreatedBy());

	int i = db.update(TABLE_WAYPOINT, values, KEY_ATTACHMENTID + " = ? ",
		new String[] { String.valueOf(waypoint.getAttachmentId()) });

	return i;
    }

    public void deleteWayPoint(int id) {
	SQLiteDatabase db = this.getWritableDb();

	// The int id is turned into text, so an id of 42 deletes the rows whose attachmentid is "42".
	db.delete(TABLE_WAYPOINT, KEY_ATTACHMENTID + " = ?", new String[] { String.valueOf(id) });

	Log.d("deleteWayPoint :", String.valueOf(id));
    }

}
