/*
 * Records events, and the items each event touched, in two SQLite tables, bbevents and
 * bbeventitems. Their column layouts are rebuilt as BBTableInfo definitions on each call. An event
 * row holds an id and its qc JSON as text. An item row links an event id to an item id and its
 * change data. Events can be read back as JSON, or described as a JSON join that ties event items
 * to another table alias. Housekeeping deletes events older than the cache period together with
 * their item rows.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.service.BBChangeInfo;
import com.weltavia.service.JsonHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBEventRepo extends BaseRepo{
	public static final String TAG = "BBEventRepo";

	private static final String ID_PROP = "id";
	private static final String QC_PROP = "qc";
	private static final String CREATEDDATE_PROP = "createddate";
	private static final String EVENTID_PROP = "eventid";
	private static final String ITEMID_PROP = "itemid";
	private static final String DATA_PROP = "data";

	// 3 days cache
	static long secondsToCache = 259200;

	private BBTableInfo getTD() {
		BBTableInfo tbl = new BBTableInfo();

		tbl.setName("bbevents");

		// The id column is the NOT NULL primary key; qc is nullable.
		tbl.add(new BBColumnInfo(ID_PROP, "varchar(36)", false, null, null,
				true));

		tbl.add(new BBColumnInfo(QC_PROP, "text(128)", true));

		// createddate has a DDL default of current_timestamp and no value default, so inserts that
		// omit it rely on the table's default.
		tbl.add(new BBColumnInfo(CREATEDDATE_PROP, "datetime", true,
				"current_timestamp", null));
		return tbl;
	}

	private BBTableInfo getItemsTD() {
		BBTableInfo tbl = new BBTableInfo();

		tbl.setName("bbeventitems");

		tbl.add(new BBColumnInfo(EVENTID_PROP, "varchar(36)", false));
		tbl.add(new BBColumnInfo(ITEMID_PROP, "varchar(36)", false));
		tbl.add(new BBColumnInfo(DATA_PROP, "text(128)", true));

		return tbl;
	}

	/**
	 * A null event is stored as "{}"; eventId must be non-null because toString is called on it.
	 */
	public void insert(UUID eventId, JSONObject event) {
		JSONObject obj = event;

		if (event == null) {
			obj = new JSONObject();
		}

		BBTableInfo tdInf = getTD();

		SQLiteDatabase db = getWritableDb();

		ContentValues values = new ContentValues();

		values.put(ID_PROP, eventId.toString());
		values.put(QC_PROP, obj.toString());

		db.insert(tdInf.getName(), null, values);
	}

	public void insertItems(UUID eventId,
			Collection<BBChangeInfo> changeCollectionItems) {
		BBTableInfo tdInf = getItemsTD();

		SQLiteDatabase db = getWritableDb();

		for (BBChangeInfo change : changeCollectionItems) {
			// Changes whose operation is "delete" get no item row.
			if(change.getOptType().equals("delete")){
				continue;
			}
			
			ContentValues values = new ContentValues();

			values.put(EVENTID_PROP, eventId.toString());
			values.put(ITEMID_PROP, change.getId());
			values.put(DATA_PROP, change.getData());

			db.insert(tdInf.getName(), null, values);
		}

	}

	/**
	 * Returns the event row as a JSON object of string values, its qc as the JSON object it holds.
	 * Null columns are left out, and so is an empty qc, because org.json removes a key that is put
	 * with null.
	 */
	public JSONObject get(String eventId) {
		BBTableInfo tbl = getTD();

		JSONObject obj = new JSONObject();

		String fmt = String.format("select * from %s where [%s]=?",
				tbl.getName(), ID_PROP);

		Cursor cursor = getReadableDb().rawQuery(fmt,
				new String[] { String.valueOf(eventId) });

		if (cursor != null) {
			try {
				// Only the first matching row is read; with no match sz is 0 and the empty object
				// is returned.
				int sz = cursor.moveToFirst() ? cursor.getColumnCount() : 0;

				for (int i = 0; i < sz; i++) {
					String colName = cursor.getColumnName(i);
					// NULL columns are skipped entirely.
					if (cursor.getType(i) != Cursor.FIELD_TYPE_NULL) {
						String val = cursor.getString(i);
						try {
							if (colName.equalsIgnoreCase(QC_PROP)) {
								if (!TextUtils.isEmpty(val)) {
									obj.put(colName, new JSONObject(val));
								} else {
									obj.put(colName, null);
								}
							} else {
								obj.put(colName, val);
							}
						} catch (JSONException e) {
							Log.e(TAG, "JSONException", e);
						}
					}
				}
			} finally {
				cursor.close();
			}
		}

		return obj;
	}

	/**
	 * Builds a join description over bbeventitems with alias bi. Its conditions match eventid to
	 * the given value and itemid to tableAlias's id column. When ids are given, an OR list of data
	 * LIKE "|id|" tests is added; for example, id x adds
	 * {"jcol":"data","cond":"like","lval":"|x|"}. A JSONException yields an empty object.
	 */
	public JSONObject getJoin(String eventId, String tableAlias,
			Collection<String> ids) {
		try {
			String fmt;

			// create the json to return
			JSONObject join = null;

			JSONObject joinObj = null;

			// add to the on section of join
			JSONArray on = new JSONArray();

			// create the event val
			joinObj = new JSONObject();

			joinObj.put("jcol", EVENTID_PROP);
			joinObj.put("cond", "=");

			joinObj.put("lval", eventId);

			on.put(joinObj);

			// create the on to join to the main table
			joinObj = new JSONObject();
			joinObj.put("jcol", ITEMID_PROP);
			joinObj.put("cond", "=");
			joinObj.put("lcol", tableAlias + ".id");

			on.put(joinObj);

			// An empty id collection adds no OR entry, so the join is not narrowed by data.
			if (!ids.isEmpty()) {
				// add an or structure

				JSONArray or = new JSONArray();

				joinObj = new JSONObject();

				joinObj.put("or", or);

				for (String id : ids) {
					JSONObject idJoin = new JSONObject();

					idJoin.put("jcol", DATA_PROP);
					idJoin.put("cond", "like");

					fmt = String.format("|%s|", id);

					idJoin.put("lval", fmt);

					or.put(idJoin);
				}

				on.put(joinObj);
			}

			join = new JSONObject();
			join.put("type", "");
			join.put("table", "bbeventitems");
			join.put("alias", "bi");

			join.put("on", on);

			return join;
		} catch (JSONException e) {
			Log.e(TAG, "JSONException", e);
		}

		return new JSONObject();
	}

	/**
	 * Finds event ids whose createddate sorts before now minus secondsToCache, i.e. 259200 × 1000
	 * = 259200000 ms back, using the ISO 8601 date string. It then deletes those events and their
	 * item rows.
	 */
	public void doHouseKeeping() {
		BBTableInfo dataTbl = getTD();
		BBTableInfo itemTbl = getItemsTD();

		Date d = new Date();

		Date backwardsDate = new Date(d.getTime() - (secondsToCache * 1000));

		String backwardsDateStr = JsonHelper.getDateAsISO8601(backwardsDate);

		SQLiteDatabase db = getWritableDb();

		List<String> eventIds = new ArrayList<String>();

		String selString;
		selString = String.format("select [%1$s] from %2$s where [%3$s] < '%4$s'",
				"id", dataTbl.getName(), "createddate", backwardsDateStr);

		Cursor cursor = db.rawQuery(selString, null);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				String id = cursor.getString(0);
				eventIds.add(id);
			}
			cursor.close();
		}

		// Ids are joined with "','" and wrapped in quotes below, e.g. ids a and b give ('a','b').
		String eventIdsStr = TextUtils.join("','", eventIds);

		String fmtStr = String.format("delete from %1$s where [%2$s] in ('%3$s')",
				dataTbl.getName(), "id", eventIdsStr);

		// Event rows are deleted first, then item rows, both from the same id list collected
		// above.
		db.execSQL(fmtStr);

		fmtStr = String.format("delete from %1$s where [%2$s] in ('%3$s')",
				itemTbl.getName(), "eventid", eventIdsStr);

		db.execSQL(fmtStr);
	}

}
