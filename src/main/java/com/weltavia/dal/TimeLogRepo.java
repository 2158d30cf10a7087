/*
 * Keeps time-log rows in the smartitemtimelog SQLite table and reads them back for display, using
 * the database handles and column check inherited from SyncBaseRepo. Incoming JSON is turned into
 * TimeLog objects by buildDefaultTimeLogData and written with a replace-on-conflict insert, one
 * row per user for zone and ad-hoc logs; narrower updates and the delete match rows by unique id.
 * Reads join the users, ad-hoc user and company tables to build ClientTimeLog objects, with
 * filter, sort and paging clauses put together as SQL text. The constructor records once whether
 * the location columns exist, and the insert and the list query both branch on that flag, so
 * neither names columns the table lacks.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.weltavia.clientmodel.ClientTimeLog;
import com.weltavia.clientmodel.Constants;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.AppUser;
import com.weltavia.servermodel.TimeLog;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeLogRepo extends SyncBaseRepo {

	private static final String TABLE_TIME_LOG = "smartitemtimelog";

	private static final String KEY_ID = "id";
	private static final String KEY_UNIQUE_ID = "uniqueid";
	private static final String KEY_USER_ID = "userid";
	private static final String KEY_ITEM_ID = "itemguid";
	private static final String KEY_SOURCE = "source";
	private static final String KEY_START_TIME = "starttime";
	private static final String KEY_END_TIME = "endtime";
	private static final String KEY_CREATED_DATE = "createddate";
	private static final String KEY_CREATED_BY = "createdby";
	private static final String KEY_MODIFIED_DATE = "modifieddate";
	private static final String KEY_MODIFIED_BY = "modifiedby";
	private static final String KEY_STATUS = "status";
	private static final String KEY_NOTES = "notes";
	private static final String KEY_DURATION = "duration";
	private static final String KEY_START_LATITUDE = "startlatitude";
	private static final String KEY_END_LATITUDE = "endlatitude";
	private static final String KEY_START_LONGITUDE = "startlongitude";
	private static final String KEY_END_LONGITUDE = "endlongitude";

	/**
	 * Set only in the constructor from a check of startlatitude alone; the four location columns
	 * are then written and read together on that single result.
	 */
	private boolean locationColsExist = false;

	public TimeLogRepo() {
		locationColsExist = this.checkIfColumnExists(TABLE_TIME_LOG, KEY_START_LATITUDE);
	}

	/**
	 * Maps every TimeLog field onto its column and writes one row; the location values go in only
	 * when the table has those columns.
	 */
	public void insertOrUpdateTimeLog(TimeLog timeLog) {

		ContentValues cValues = new ContentValues();
		cValues.put(KEY_ID, timeLog.getId());
		cValues.put(KEY_UNIQUE_ID, timeLog.getUniqueId());
		cValues.put(KEY_USER_ID, timeLog.getUserId());
		cValues.put(KEY_ITEM_ID, timeLog.getItemId());
		cValues.put(KEY_SOURCE, timeLog.getSource());
		cValues.put(KEY_START_TIME, timeLog.getStartTime());
		cValues.put(KEY_END_TIME, timeLog.getEndTime());
		cValues.put(KEY_DURATION, timeLog.getDuration());
		cValues.put(KEY_CREATED_DATE, timeLog.getCreatedDate());
		cValues.put(KEY_CREATED_BY, timeLog.getCreatedBy());
		cValues.put(KEY_MODIFIED_DATE, timeLog.getModifiedDate());
		cValues.put(KEY_MODIFIED_BY, timeLog.getModifiedBy());
		cValues.put(KEY_STATUS, timeLog.getStatus());
		cValues.put(KEY_NOTES, timeLog.getNotes());

		if (locationColsExist) {
			cValues.put(KEY_START_LATITUDE, timeLog.getStartLatitude());
			cValues.put(KEY_END_LATITUDE, timeLog.getEndLatitude());
			cValues.put(KEY_START_LONGITUDE, timeLog.getStartLongitude());
			cValues.put(KEY_END_LONGITUDE, timeLog.getEndLongitude());
		}

		// With CONFLICT_REPLACE, a row that clashes on the table's primary key or a unique
		// constraint is deleted and this one inserted, so the same call serves as both insert and
		// update.
		getWritableDb().insertWithOnConflict(TABLE_TIME_LOG, null, cValues, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * optInt gives 0 when userType is absent. SELF writes one row for the current user under the
	 * top-level uniqueId. ZONE_USER and AD_HOC_USER write one row per users entry, each under that
	 * entry's own timelogUniqueId. Any other type writes nothing.
	 */
	public void insertOrUpdateTimeLog(JSONObject timeLogJson) throws JSONException {
		Constants.TimeLogUserType timeLogUserType = Constants.TimeLogUserType.fromInt(timeLogJson.optInt("userType"));
		switch (timeLogUserType) {
			case SELF:
				final TimeLog timeLog = buildDefaultTimeLogData(timeLogJson);
				timeLog.setUniqueId(timeLogJson.getString("uniqueId"));
				timeLog.setUserId(AppUser.getCurrentUser().getUserId());

				insertOrUpdateTimeLog(timeLog);
				break;
			case ZONE_USER:
				// A users field that is missing or JSON null writes no rows for this type.
				if (timeLogJson.has("users") && !timeLogJson.isNull("users")) {
					JSONArray usersArray = timeLogJson.getJSONArray("users");
					for (int i = 0; i < usersArray.length(); i++) {
						JSONObject userDetails = usersArray.getJSONObject(i);
						// A fresh TimeLog is built from the parent JSON for each user, so every
						// row shares duration, times, source and notes but keeps its own unique id
						// and user.
						final TimeLog timeLogData = buildDefaultTimeLogData(timeLogJson);
						timeLogData.setUniqueId(userDetails.getString("timelogUniqueId"));
						// optLong gives 0 when the entry has no id.
						timeLogData.setUserId(userDetails.optLong("id"));

						insertOrUpdateTimeLog(timeLogData);
					}
				}
				break;
			case AD_HOC_USER:
				if (timeLogJson.has("users") && !timeLogJson.isNull("users")) {
					JSONArray usersArray = timeLogJson.getJSONArray("users");
					for (int i = 0; i < usersArray.length(); i++) {
						JSONObject userDetails = usersArray.getJSONObject(i);
						final TimeLog timeLogData = buildDefaultTimeLogData(timeLogJson);
						// No user id is set for ad-hoc users. Their name is instead stored by
						// TimeLogAdhocUsersRepo, and geTimeLogs finds it by joining on the time
						// log's unique id.
						timeLogData.setUniqueId(userDetails.getString("timelogUniqueId"));

						insertOrUpdateTimeLog(timeLogData);
						new TimeLogAdhocUsersRepo().insertOrUpdate(userDetails);
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Builds the fields every user's row shares. duration, itemUniqueId and source are required,
	 * and getLong/getString throw JSONException when they are missing. startTime, endTime and
	 * notes use optString, which gives an empty string when the key is absent. status falls back
	 * to COMPLETED. createdBy and createdDate are stamped with the current user and the current
	 * UTC time.
	 */
	private TimeLog buildDefaultTimeLogData(JSONObject timeLogJson) throws JSONException {
		final TimeLog timeLog = new TimeLog();
		timeLog.setDuration(timeLogJson.getLong("duration"));
		timeLog.setItemId(timeLogJson.getString("itemUniqueId"));
		// Upper-casing the source first lets lower-case or mixed-case text reach the same lookup
		// as upper-case text.
		timeLog.setSource(Constants.TimeLogSourceType.fromString(timeLogJson.getString("source").toUpperCase()));
		timeLog.setStartTime(IQUtils.convertToUTCLong(timeLogJson.optString("startTime")));
		timeLog.setEndTime(IQUtils.convertToUTCLong(timeLogJson.optString("endTime")));
		timeLog.setStatus(timeLogJson.has("status") ? timeLogJson.getInt("status") : Constants.TimeLogStatus.COMPLETED.getTimeLogStatus());
		timeLog.setCreatedBy(AppUser.getCurrentUser().getUserId());
		timeLog.setCreatedDate(IQUtils.getCurrentUTCLong());
		timeLog.setNotes(timeLogJson.optString("notes"));

		// start and end are read independently, so JSON that has only a start point leaves the end
		// latitude and longitude unset.
		if (timeLogJson.has("location")) {
			JSONObject locationJson = timeLogJson.getJSONObject("location");
			if (locationJson.has("start")) {
				timeLog.setStartLatitude(locationJson.getJSONObject("start").optString("lat"));
				timeLog.setStartLongitude(locationJson.getJSONObject("start").optString("lng"));
			}

			if (locationJson.has("end")) {
				timeLog.setEndLatitude(locationJson.getJSONObject("end").optString("lat"));
				timeLog.setEndLongitude(locationJson.getJSONObject("end").optString("lng"));
			}
		}

		return timeLog;
	}

	/**
	 * Updates duration for record matching the provided uniqueId
	 *
	 * @param timeLog
	 */
	protected void updateTimeLogDuration(TimeLog timeLog) {
		// Start and end times are left untouched here. If no row has this uniqueId, nothing
		// changes and no error is raised.
		SQLiteDatabase writableDb = getWritableDb();
		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_DURATION, timeLog.getDuration());
		contentValues.put(KEY_MODIFIED_BY, timeLog.getModifiedBy());
		contentValues.put(KEY_MODIFIED_DATE, timeLog.getModifiedDate());
		contentValues.put(KEY_STATUS, timeLog.getStatus());
		contentValues.put(KEY_NOTES, timeLog.getNotes());

		writableDb.update(TABLE_TIME_LOG, contentValues, String.format("%s = ? ", KEY_UNIQUE_ID), new String[]{timeLog.getUniqueId()});
	}

	/**
	 * Updates start time, end time and duration for record matching the provided uniqueId
	 *
	 * @param timeLog
	 */
	protected void updateTimeLog(TimeLog timeLog) {
		// Only the time columns and duration change; status, notes and the modified fields keep
		// their stored values.
		SQLiteDatabase writableDb = getWritableDb();
		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_START_TIME, timeLog.getStartTime());
		contentValues.put(KEY_END_TIME, timeLog.getEndTime());
		contentValues.put(KEY_DURATION, timeLog.getDuration());

		writableDb.update(TABLE_TIME_LOG, contentValues, String.format("%s = ? ", KEY_UNIQUE_ID), new String[]{timeLog.getUniqueId()});
	}

	/**
	 * Builds one SELECT from the joined tables, adds the filter from whereClauseBuilder and the
	 * item restriction, then sort and paging. Each result row is mapped to a ClientTimeLog by
	 * column position.
	 */
	public Iterable<ClientTimeLog> geTimeLogs(List<String> itemIds, JSONArray queryBuilder, String searchText, String sortColumn, String sortOrder,
			int pageIndex, int recordsPerPage) throws JSONException, SQLException {
		String sqlQuery;
		if (locationColsExist) {
			// The two queries differ only by four trailing location columns, so indexes 0 to 14
			// mean the same in both and 15 to 18 exist only here. The username column takes the
			// registered user's name and falls back to the ad-hoc user's name; the company comes
			// only from a registered user.
			sqlQuery =
					"select tl.id, tl.uniqueid, tl.duration, ifnull (usr.lastname || ', '|| usr.firstname, tlah.lastname || ', '|| tlah.firstname) " +
							"as  username, c.name as companyname, tl.createddate, tl.modifieddate, tl.source, tl.userid, tl.itemguid, tl.starttime," +
							" tl.endtime, tl.status, tl.notes, (cusr.lastname || ', '|| cusr.firstname) as createdby , tl.startlatitude, " +
							"tl.startlongitude, tl.endlatitude, tl.endlongitude " +
							" from smartitemtimelog tl " +
							" left join users usr on usr.id = tl.userid " +
							" left join timelogadhocusers tlah on tlah.timelogguid = tl.uniqueid " +
							" left join users cusr on cusr.id = tl.createdby " +
							" left join company c on c.id = usr.companyid ";
		} else {
			sqlQuery = "select tl.id, tl.uniqueid, tl.duration, ifnull (usr.lastname || ', '|| usr.firstname, tlah.lastname || ', '|| tlah.firstname) " +
					"as  username, c.name as companyname, tl.createddate, tl.modifieddate, tl.source, tl.userid, tl.itemguid, tl.starttime," +
					" tl.endtime, tl.status, tl.notes, (cusr.lastname || ', '|| cusr.firstname) as createdby " +
					" from smartitemtimelog tl " +
					" left join users usr on usr.id = tl.userid " +
					" left join timelogadhocusers tlah on tlah.timelogguid = tl.uniqueid " +
					" left join users cusr on cusr.id = tl.createdby " +
					" left join company c on c.id = usr.companyid ";
		}
		String whereClause = "";
		String whereClauseFilter = whereClauseBuilder(queryBuilder, searchText);
		// whereClauseBuilder returns null when there is neither a filter nor search text, so the
		// item condition must open the clause with "where" itself. Otherwise it is joined on with
		// "and". For example, ids a and b become in ('a','b'). The ids are compared with the
		// lower-cased column as given, so ids containing capitals never match.
		if (whereClauseFilter != null)
			whereClause = whereClauseFilter + String.format(" and lower(itemguid) in ('%s') ", TextUtils.join("','", itemIds));
		else
			whereClause = String.format(" where lower(itemguid) in ('%s') ", TextUtils.join("','", itemIds));
		sqlQuery += whereClause;
		// Both sort values are needed, and they go into the SQL text unchanged; if either is null,
		// rows come newest-created first.
		if (sortColumn != null && sortOrder != null)
			sqlQuery += String.format(" order by %s %s ", sortColumn, sortOrder);
		else
			sqlQuery += "order by createddate desc ";

		// recordsPerPage 0 returns all rows. In SQLite's "limit a, b" the first number is an
		// offset in rows, so pageIndex 20 with recordsPerPage 10 returns rows 21 to 30.
		if (recordsPerPage != 0) {
			sqlQuery += String.format("limit %d, %d ", pageIndex, recordsPerPage);
		}

		Cursor cursor = getReadableDb().rawQuery(sqlQuery, null);
		List<ClientTimeLog> clientTimeLogs = new LinkedList<ClientTimeLog>();
		try {
			if (cursor.moveToFirst()) {
				do {
					ClientTimeLog clientTimeLog = new ClientTimeLog();
					clientTimeLog.setId(cursor.getLong(0));
					clientTimeLog.setUniqueId(cursor.getString(1));
					clientTimeLog.setDuration(cursor.getLong(2));
					// Column 3 is null when neither a registered user nor an ad-hoc user row
					// matches, because concatenating with null yields null; createdFor is then
					// left unset.
					if (!cursor.isNull(3)) {
						JSONObject object = new JSONObject();
						object.put("name", cursor.getString(3));
						clientTimeLog.setCreatedFor(object);
					}
					clientTimeLog.setCompanyName(cursor.getString(4));
					// Dates and times are stored as UTC long values and are handed to callers as
					// strings.
					clientTimeLog.setCreatedDate(IQUtils.convertToUTCDateString(cursor.getLong(5)));
					clientTimeLog.setModifiedDate(IQUtils.convertToUTCDateString(cursor.getLong(6)));
					clientTimeLog.setSource(Constants.TimeLogSourceType.fromInt(cursor.getInt(7)));
					clientTimeLog.setUserId(cursor.getLong(8));
					clientTimeLog.setItemUniqueId(cursor.getString(9));
					clientTimeLog.setStartTime(IQUtils.convertToUTCDateString(cursor.getLong(10)));
					clientTimeLog.setEndTime(IQUtils.convertToUTCDateString(cursor.getLong(11)));
					clientTimeLog.setStatus(cursor.getInt(12));
					clientTimeLog.setNotes(cursor.getString(13));
					clientTimeLog.setCreatedBy(cursor.getString(14));

					// Must use the same flag that chose the query, since indexes 15 to 18 exist
					// only in the location variant.
					if (locationColsExist) {
						clientTimeLog.setStartLatitude(cursor.getString(15));
						clientTimeLog.setStartLongitude(cursor.getString(16));
						clientTimeLog.setEndLatitude(cursor.getString(17));
						clientTimeLog.setEndLongitude(cursor.getString(18));
					}
					clientTimeLogs.add(clientTimeLog);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}
		return clientTimeLogs;
	}

	/**
	 * Sums durations for one item, leaving out rows whose status is ACTIVE. The same filter or
	 * search as geTimeLogs can narrow the sum.
	 */
	public long getTotalTimeLogged(String itemGuid, JSONArray queryBuilder, String searchText) throws JSONException {
		long timeLogged = 0L;
		String whereClause = "";
		String whereClauseFilter = whereClauseBuilder(queryBuilder, searchText);
		// The name columns here have no ", " separator, so the search filter matches against last
		// and first names run together.
		String sqlQuery =
				"select sum(tl.duration) as totalduration, "
						+ " ifnull (u.lastname || u.firstname, tlah.lastname || tlah.firstname) as  username, "
						+ " c.name as companyname, tl.itemguid, tl.status, (cusr.lastname || cusr.firstname) as createdby"
						+ " from smartitemtimelog tl "
						+ " left join users u on u.id = tl.userid "
						+ " left join timelogadhocusers tlah on tlah.timelogguid = tl.uniqueid "
						+ " left join users cusr on cusr.id = tl.createdby "
						+ " left join company c on c.id = u.companyid ";
		// itemGuid is compared with the lower-cased column, so it must already be lower case to
		// match.
		if (whereClauseFilter != null)
			whereClause = whereClauseFilter + String.format(" and lower(itemguid) = '%s' and status != '%d'", itemGuid,
					Constants.TimeLogStatus.ACTIVE.getTimeLogStatus());
		else
			whereClause = String.format(" where lower(itemguid) = '%s' and status != '%d'", itemGuid, Constants.TimeLogStatus.ACTIVE.getTimeLogStatus());

		sqlQuery += whereClause;

		Cursor cursor = getReadableDb().rawQuery(sqlQuery, null);
		try {
			// An aggregate without GROUP BY always returns exactly one row, even when no rows
			// match, so only column 0 is read.
			if (cursor.moveToFirst())
				timeLogged = cursor.getLong(0);
		} finally {
			cursor.close();
		}

		return timeLogged;
	}

	/**
	 * Counts every row for the given items whatever their status, with no filter or search
	 * applied. It can therefore exceed what a filtered geTimeLogs call returns.
	 */
	public int totalTimeLogRecords(List<String> itemIds) {
		int count = 0;
		final String sqlQuery = String.format("select count(1) from smartitemtimelog where lower(itemguid) in ('%s')", TextUtils.join("','", itemIds));

		final Cursor cursor = getReadableDb().rawQuery(sqlQuery, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					count = cursor.getInt(0);
				}
			} finally {
				cursor.close();
			}
		}
		return count;
	}

	public Iterable<ClientTimeLog> getActiveTimeLogs() {
		List<ClientTimeLog> list = new LinkedList<ClientTimeLog>();
		// Checks the column again into a local that shadows the field; both the query and the
		// reader below branch on this local.
		final boolean locationColsExist = checkIfColumnExists(TABLE_TIME_LOG, KEY_START_LATITUDE);
		final String sqlQuery = locationColsExist ? String.format(
				"select itemguid, uniqueid, starttime, startlatitude, startlongitude from smartitemtimelog "
						+ "where status =  %d", Constants.TimeLogStatus.ACTIVE.getTimeLogStatus())
				: String
						.format("select itemguid, uniqueid, starttime from smartitemtimelog " + "where status =  %d", Constants.TimeLogStatus.ACTIVE
								.getTimeLogStatus());

		final Cursor cursor = getReadableDb().rawQuery(sqlQuery, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						ClientTimeLog clientTimeLog = new ClientTimeLog();
						clientTimeLog.setItemUniqueId(cursor.getString(0));
						clientTimeLog.setUniqueId(cursor.getString(1));
						clientTimeLog.setStartTime(IQUtils.convertToUTCDateString(cursor.getLong(2)));
						if (locationColsExist) {
							clientTimeLog.setStartLatitude((cursor.getString(3)));
							clientTimeLog.setStartLongitude(cursor.getString(4));
						}
						list.add(clientTimeLog);
					} while (cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		}
		return list;
	}

	@Override
	public String getTableName() {
		return TABLE_TIME_LOG;
	}

	/**
	 * Returns null when the query builder is empty and the search text is blank; callers use that
	 * null to decide how to start the clause. Each builder entry supplies name, operator, text and
	 * an optional connector, and the connector joins it to the next entry.
	 */
	private String whereClauseBuilder(JSONArray queryBuilder, String searchText) throws JSONException {
		String whereClause = null;
		int counter = 0;
		if (queryBuilder != null && queryBuilder.length() > 0) {
			StringBuilder builder = new StringBuilder("where");
			while (counter < queryBuilder.length()) {
				JSONObject queryCol = queryBuilder.getJSONObject(counter);
				// single quotes are doubled so the text stays inside the SQL literal
				builder.append(" " + queryCol.getString("name").toLowerCase() + " " + queryCol.getString("operator") + " "
						+ String.format("'%s'", queryCol.optString("text").replace("'", "''")) + " ");
				// For example, the single entry name Status, operator =, text 1 gives "where
				// status = '1' and".
				builder.append(queryCol.has("connector") ? queryCol.getString("connector") : "and");
				counter += 1;
			}
			whereClause = builder.toString();
			// Cutting at the last space drops the final connector, so the example above becomes
			// "where status = '1'".
			whereClause = whereClause.substring(0, whereClause.lastIndexOf(" "));
		} else {
			// Reached only when the query builder is empty, so searchText must not be null here.
			// The filter uses the username, companyname and createdby aliases, which both calling
			// queries define.
			if (searchText.trim().length() > 0) {
				// single quotes are doubled so the text stays inside the SQL literal
				String escapedSearchText = searchText.replace("'", "''");
				whereClause =
						" where (username like '%" + escapedSearchText + "%' " + " or companyname like '%" + escapedSearchText + "%' "
								+ " or createdby like '%" + escapedSearchText + "%')";
			}
		}
		return whereClause;
	}

	public void deleteTimeLog(String uniqueId) {
		final SQLiteDatabase db = getWritableDb();
		// String.valueOf turns a null id into the text "null", so that is what gets matched.
		db.delete(TABLE_TIME_LOG, KEY_UNIQUE_ID + " = ?", new String[] { String.valueOf(uniqueId) });
	}
}
