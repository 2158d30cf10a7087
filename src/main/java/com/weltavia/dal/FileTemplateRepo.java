/*
 * Reads file templates from local storage into JSON for callers. The query joins the users table
 * twice, once for the creator and once for the last modifier, and can add a project and status
 * filter, an ordering and paging. Each result row becomes a nested JSON object with createdBy and
 * modifiedBy sub-objects, and the two stored timestamps are turned into UTC date strings.
 */
package com.weltavia.dal;

import android.database.Cursor;

import com.weltavia.iqmobile.IQUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileTemplateRepo extends SyncBaseRepo {
	public static final String TAG = FileTemplateRepo.class.getSimpleName();

	private static final String TABLE_NAME = "filetemplates";

	// Columns names
	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";
	private static final String KEY_PROJECT_ID = "projectid";
	private static final String KEY_SKETCH_TEMPLATE_ID = "sketchtemplateid";
	private static final String KEY_STATUS = "status";
	private static final String KEY_TYPE = "type";
	private static final String KEY_DESCRIPTION = "description";
	private static final String KEY_CREATED_BY = "createdby";
	private static final String KEY_CREATED_ON = "createdon";
	private static final String KEY_MODIFIED_BY = "modifiedby";
	private static final String KEY_MODIFIED_ON = "modifiedon";
	private static final String KEY_THUMBNAIL = "thumbnail";


	/**
	 * A projectId of zero or less drops the WHERE clause completely, and the status filter goes
	 * with it. A null orderBy means no ordering. Only "DESC", in any case, sorts descending; any
	 * other value, null included, sorts ascending. Paging needs offset >= 0 and limit > 0.
	 */
	public JSONArray getFileTemplates(long projectId,
									  String orderBy,
									  String orderByDesc,
									  int offset,
									  int limit,
									  int status) throws JSONException {
		StringBuilder statement = new StringBuilder();

		// Left joins keep templates whose creator or modifier has no users row; those user columns
		// then come back null. The select order fixes the cursor indexes 0 to 19 read below, so
		// the two must change together.
		String query = "select " +
				"ft.id, " +
				"ft.thumbnailurl, " +
				"ft.status, " +
				"ft.sketchtemplateid, " +
				"ft.projectid, " +
				"ft.name, " +
				"ft.description, " +
				"ft.type , " +
				"cu.id as cuId, " +
				"cu.firstname as cuFirstName, " +
				"cu.lastname as cuLastName, " +
				"cu.uniqueid as cuUniqueId, " +
				"cu.thumbnail as cuThumbnail, " +
				"mu.id as muId, " +
				"mu.firstname as muFirstName, " +
				"mu.lastname as muLastName, " +
				"mu.uniqueid as muUniqueId, " +
				"mu.thumbnail as muThumbnail, " +
				"ft.createdon, " +
				"ft.modifiedon " +
				"from "+ TABLE_NAME +" ft " +
				"left join users cu on cu.id = ft.createdby " +
				"left join users mu on mu.id = ft.modifiedby ";

		statement.append(query);

		if (projectId > 0)
			statement.append(String.format("WHERE ft.%s = '%d' and ft.%s = '%d' ",
					KEY_PROJECT_ID, projectId, KEY_STATUS, status));

		// orderBy is quoted as a column name, the direction is restricted to ASC/DESC
		if (orderBy != null)
			statement.append(String.format("ORDER BY \"%s\" %s ", orderBy.replace("\"", "\"\""),
					"DESC".equalsIgnoreCase(orderByDesc) ? "DESC" : "ASC"));

		// This is SQLite's offset-first form, so offset 20 and limit 10 skip 20 rows and return
		// the next 10.
		if (offset >= 0 && limit > 0)
			statement.append(String.format("LIMIT '%d' , '%d' ", offset, limit));


		JSONArray fileTemplates = new JSONArray();
		Cursor cursor = getReadableDb().rawQuery(statement.toString(), null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					do
					{
						JSONObject fileTemplate = new JSONObject();
						fileTemplate.put("id", cursor.getLong(0));
						fileTemplate.put("thumbnailUrl", cursor.getString(1));
						fileTemplate.put("status",cursor.getInt(2));
						fileTemplate.put("sketchTemplateId", cursor.getString(3));
						fileTemplate.put("projectId", cursor.getLong(4));
						fileTemplate.put("name", cursor.getString(5));
						fileTemplate.put("description", cursor.getString(6));
						fileTemplate.put("type", cursor.getString(7));
						JSONObject createdBy = new JSONObject();
						// Indexes 8 to 12 are the creator's aliased columns and 13 to 17 the
						// modifier's, following the select list.
						createdBy.put("id", cursor.getLong(8));
						createdBy.put("firstName", cursor.getString(9));
						createdBy.put("lastName", cursor.getString(10));
						createdBy.put("uniqueId", cursor.getString(11));
						createdBy.put("userImage", cursor.getString(12));
						fileTemplate.put("createdBy", createdBy);

						JSONObject modifiedBy = new JSONObject();
						modifiedBy.put("id", cursor.getLong(13));
						modifiedBy.put("firstName", cursor.getString(14));
						modifiedBy.put("lastName", cursor.getString(15));
						modifiedBy.put("uniqueId", cursor.getString(16));
						modifiedBy.put("userImage", cursor.getString(17));
						fileTemplate.put("modifiedBy", modifiedBy);
						// createdon and modifiedon are read as longs and handed to IQUtils for
						// conversion to UTC date strings.
						fileTemplate.put("createdDate", IQUtils.convertToUTCDateString(cursor.getLong(18)));
						fileTemplate.put("modifiedDate", IQUtils.convertToUTCDateString(cursor.getLong(19)));

						fileTemplates.put(fileTemplate);
					} while(cursor.moveToNext());
				}
			} finally {
				cursor.close();
			}
		}

		return fileTemplates;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
}
