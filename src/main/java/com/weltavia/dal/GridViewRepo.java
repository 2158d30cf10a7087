/*
 * Keeps saved grid view layouts in the "gridviews" table, one per smart app and user. New rows are
 * not written directly: they are handed to the inherited addRowToQueue. getGridViews reads
 * viewdata strings filtered by smart app id or uniqueid, by the sub-item flag when that column
 * exists, and by user. Updates address rows by parentid and userid, while sync deletions address
 * them by gridviewid.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.ClientGridView;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.GridView;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GridViewRepo extends SyncBaseRepo {
	private static final String TABLE_GRIDVIEW = "gridviews";
	private static final String KEY_USERID = "userid";
	private static final String KEY_PARENTID = "parentid";
	private static final String KEY_VIEWDATA = "viewdata";
	private static final String KEY_GRIDVIEWID = "gridviewid";

	private static final String[] COLUMNS = { KEY_USERID, KEY_PARENTID,
			KEY_VIEWDATA };

	/**
	 * The smart app id is stored in the parentid column, and the row goes to addRowToQueue rather
	 * than straight into the table.
	 */
	public void addGridView(GridView gridViewEntity) {

		ContentValues values = new ContentValues();
		values.put(KEY_USERID, gridViewEntity.getUserId());
		values.put(KEY_PARENTID, gridViewEntity.getSmartAppId());
		values.put(KEY_VIEWDATA, gridViewEntity.getGridViewData());
		values.put(KEY_GRIDVIEWID, gridViewEntity.getGridViewId());
		super.addRowToQueue(values);
	}

	public Iterable<ClientGridView> getGridViews(JSONObject requestParams) {

		List<ClientGridView> gridViews = new LinkedList<ClientGridView>();
		String smartappid = " ";
		String userId = "";
		boolean subItemView = false;
		// If reading a key fails, the stack trace is printed and the query still runs with the
		// defaults or with the values read before the failure.
		try {
			if (requestParams.has("smartAppId"))
				smartappid = requestParams.getString("smartAppId");
			if (requestParams.has("userId"))
				userId = requestParams.getString("userId");
			if (requestParams.has("subItem"))
				subItemView = requestParams.getBoolean("subItem");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// quotes doubled so the values stay inside the SQL literals
		String escapedSmartAppId = smartappid.replace("'", "''");
		// The issubitemview condition is added only when IQUtils.isFieldExist reports that column.
		// A true subItem matches 1 and a false one matches 0.
		String query = String
				.format("select "
						+ "gv.viewdata as viewdata from gridviews gv left join smartapps s on gv.parentid = s.id left join users u on gv.userid = u.id "
						+ "where (gv.parentid = '%s' or s.uniqueid = '%s') %s",
						escapedSmartAppId,
						escapedSmartAppId,
						IQUtils.isFieldExist(getReadableDb(), TABLE_GRIDVIEW,
								"issubitemview") ? String.format(
								" and issubitemview = %d ",
								subItemView ? 1 : 0) : "");

		if (userId != null) {
			// Keeps this user's rows together with rows whose userid is 0 or null, so shared views
			// are returned alongside the user's own.
			query += String.format(
					" and (gv.userid = '%s' or gv.userid = %d or gv.userid is null) ",
					userId.replace("'", "''"), 0);
		}

		SQLiteDatabase database = getReadableDb();
		Cursor cursor = database.rawQuery(query, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				do {
					ClientGridView gridView = new ClientGridView();
					gridView.setGridViewData(cursor.getString(0));
					gridViews.add(gridView);

				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return gridViews;
	}

	/**
	 * Matches on parentid and userid rather than gridviewid, so every row for that smart app and
	 * user receives the same viewdata. Returns the number of rows changed.
	 */
	public int updateGridView(GridView gridViewEntity) {
		SQLiteDatabase db = getWritableDb();
		ContentValues args = new ContentValues();
		args.put(KEY_VIEWDATA, gridViewEntity.getGridViewData());
		// Updates viewdata on the rows for the smart app saved by this user.
		return db.update(TABLE_GRIDVIEW, args, KEY_PARENTID + " = ? and "
				+ KEY_USERID + " = ? ",
				new String[] { String.valueOf(gridViewEntity.getSmartAppId()),
						String.valueOf(gridViewEntity.getUserId()) });
	}

	public void deleteGridViewFromSync(
			JSONArray deletedGridView) throws JSONException,
			IOException {
		JSONObject deleteditem;

		SQLiteDatabase db = getWritableDb();
		// One transaction covers the whole batch, so an element without a readable "id" rolls back
		// every delete in it.
		db.beginTransaction();
		try {
			// Delete grids from Sync
			for (int i = 0; i < deletedGridView.length(); i++) {
				deleteditem = deletedGridView.getJSONObject(i);
				long itemId = deleteditem.getLong("id");
				deleteItem(itemId, db);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public void deleteItem(long id, SQLiteDatabase db) throws JSONException,
			IOException {
		// Deletes by gridviewid, the server-side view id, and not by the row id.
		db.delete(TABLE_GRIDVIEW, KEY_GRIDVIEWID + " = ?",
				new String[] { String.valueOf(id) });
		Log.d("deleteGridView", String.valueOf(id));
	}

	@Override
	public String getTableName() {
		return TABLE_GRIDVIEW;
	}
}
