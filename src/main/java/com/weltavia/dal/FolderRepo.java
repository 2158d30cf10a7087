/*
 * Stores folder rows in the "folders" table and reads them back as smart app instances for paged
 * lists, counts and permission checks. getSmartAppInstance picks one of three SQL builders,
 * depending on files mode and on whether filesmodefolders has a canview column, then maps the
 * first six columns of each row into SmartAppInstances. Sync deletions run inside one transaction,
 * and each delete goes through deleteItem with the caller's database handle. All reads and writes
 * use the getReadableDb and getWritableDb handles inherited from SyncBaseRepo.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.clientmodel.SmartAppInstances;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.Folder;
import com.weltavia.service.Configuration;
import com.weltavia.service.SmartAppStorageService;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderRepo extends SyncBaseRepo {
	private static final String TABLE_FOLDER = "folders";
	private static final String KEY_NAME = "name";
	private static final String KEY_ID = "id";
	private static final String KEY_PATH = "path";
	private static final String KEY_PROJECT = "project";
	private static final String KEY_MDSECURITY = "mdsecurity";
	private static final String KEY_SMARTAPP = "smartapp";
	private static final String KEY_CANREAD = "canread";
	private static final String KEY_CANWRITE = "canwrite";
	private static final String KEY_CANCREATEITEMS = "canCreateItems";
	private static final String KEY_CANREAD_SUBITEM = "canreadsubitems";
	private static final String KEY_CANWRITE_SUBITEM = "canwritesubitems";
	private static final String KEY_CANCREATE_SUBITEMS = "cancreatesubitems";

	private static final String[] COLUMNS = { KEY_ID, KEY_NAME, KEY_PATH,
			KEY_PROJECT, KEY_MDSECURITY, KEY_SMARTAPP };

	/**
	 * Insert uses CONFLICT_REPLACE, so a row that clashes with an existing one is deleted and
	 * re-inserted, and any column not put here falls back to its default instead of keeping the
	 * old value.
	 */
	public void addFolder(Folder folder) {
		Log.d("Folder", folder.toString());
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, folder.getName());
		values.put(KEY_ID, folder.getId());
		values.put(KEY_PATH, folder.getPath());
		values.put(KEY_PROJECT, folder.getProject());
		values.put(KEY_SMARTAPP, folder.getSmartapp());
		values.put(KEY_CANREAD, folder.getCanRead());
		values.put(KEY_CANWRITE, folder.getCanWrite());
		values.put(KEY_CANCREATEITEMS, folder.getCanCreateItems());
		// Servers at 16.9 or above store the three sub-item permission flags without mdsecurity.
		// From 16.6 up to below 16.9, both mdsecurity and the flags are stored. Anything older
		// stores only mdsecurity. For example, version 16.7 takes the middle branch.
		if (IQUtils.GetServerVersionAsDouble() >= 16.9f) {
			values.put(KEY_CANREAD_SUBITEM, folder.getCanReadSubItems());
			values.put(KEY_CANWRITE_SUBITEM, folder.getCanWriteSubItems());
			values.put(KEY_CANCREATE_SUBITEMS, folder.getCanCreateSubItems());
		} else if (IQUtils.GetServerVersionAsDouble() >= 16.6) {
			values.put(KEY_MDSECURITY, folder.getMdSecurity());
			values.put(KEY_CANREAD_SUBITEM, folder.getCanReadSubItems());
			values.put(KEY_CANWRITE_SUBITEM, folder.getCanWriteSubItems());
			values.put(KEY_CANCREATE_SUBITEMS, folder.getCanCreateSubItems());
		} else {
			values.put(KEY_MDSECURITY, folder.getMdSecurity());
		}
		SQLiteDatabase db = getWritableDb();
		db.insertWithOnConflict(TABLE_FOLDER, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * folderId only matters when scope is "currentproject". skipNum and pageSize page the result,
	 * and a pageSize of 0 or less returns every matching row.
	 */
	public Iterable<SmartAppInstances> getSmartAppInstance(String smartAppId,
			long projectId, long folderId, boolean alldata, String scope,
			String searchTerm, int skipNum, int pageSize, boolean filesMode) {

		// When the check finds the canview column, files mode reads filesmodefolders with its
		// view, edit and manage flags. Otherwise it reads hiddenfolders.
		boolean isCanViewExists = checkIfColumnExists("filesmodefolders",
				"canview");
		final String query;
		if (filesMode) {
			if (isCanViewExists) {
				query = buildQueryForFilesModeInstancesfor20Zones(smartAppId,
						projectId, folderId, alldata, scope, searchTerm,
						skipNum, pageSize);
			} else {
				query = buildQueryForFilesModeInstances(smartAppId, projectId,
						folderId, alldata, scope, searchTerm, skipNum, pageSize);
			}
		} else {
			query = buildQueryForSmartAppInstances(smartAppId, projectId,
					folderId, alldata, scope, searchTerm, skipNum, pageSize);
		}

		SQLiteDatabase database = getReadableDb();
		// No bind arguments are passed, because the builders have already embedded every value in
		// the SQL text.
		Cursor cursor = database.rawQuery(query, null);
		Log.i("Number of Records", " :: " + cursor.getCount());
		List<SmartAppInstances> instances = new LinkedList<SmartAppInstances>();
		String path = "";
		try {
			// Column positions 0 to 5 are the same in all three select lists: id, name, path,
			// project, pmoid, smartapp. Any trailing permission columns are not read here.
			if (cursor.moveToFirst()) {
				do {
					SmartAppInstances smartinsance = new SmartAppInstances();
					smartinsance.setId(cursor.getLong(0));
					String name = cursor.getString(1);
					smartinsance.setName(name);
					path = cursor.getString(2);
					// Only a path that is exactly "Global" (case-sensitive) gets the name
					// appended. For example, path "Global" with name "Plant A" becomes
					// "Global\Plant A".
					if (path.compareTo("Global") == 0)
						path = path + "\\" + name;
					smartinsance.setPath(path);
					smartinsance.setProject(cursor.getLong(3));
					// pmoid comes from a left join, so a folder with no matching project row has a
					// null pmoid, which getLong reads as 0.
					smartinsance.setPmoid(cursor.getLong(4));
					smartinsance.setSmartapp(cursor.getLong(5));
					instances.add(smartinsance);
				} while (cursor.moveToNext());
			}
		} finally {
			// Closing in finally releases the cursor even if mapping a row throws.
			cursor.close();
		}
		return instances;
	}

	/**
	 * smartAppId is compared both to the folder's smartapp column and to the smart app's uniqueid,
	 * so callers may pass either one. The inner join drops folders whose smart app row is absent.
	 */
	private String buildQueryForSmartAppInstances(String smartAppId,
			long projectId, long folderId, boolean alldata, String scope,
			String searchTerm, int skipNum, int pageSize) {
		String escapedAppId = smartAppId.replace("'", "''");
		String query = "SELECT f.id,f.name,f.path,f.project,p.pmoid ,f.smartapp, f.cancreateitems  FROM folders f "
				+ " join smartapps s on s.id = f.smartapp "
				+ " left join projects p on f.project=p.id  where (f.smartapp= '"
				+ escapedAppId + "' or s.uniqueid = '" + escapedAppId + "')";

		// A positive projectId limits rows to that project, but folders of global smart apps
		// (isglobal = 1) still pass. A projectId of 0 or less adds no project filter.
		if (projectId > 0)
			query += " and (f.project = '" + projectId + "' or s.isglobal = 1)";

		if (scope != null && scope.length() > 0) {
			// "currentproject" in any letter case restricts rows to the project of folder
			// folderId. Any other non-empty scope adds no condition.
			if (scope.equalsIgnoreCase("currentproject"))
				query += " and f.project in (select f.project from folders f where f.id = '"
						+ folderId + "')";
		}

		// With alldata false, only folders where items can be created are kept.
		if (!alldata) {
			query += " and f.cancreateitems != 0";
		}

		if (searchTerm != null && !searchTerm.trim().isEmpty()) {
			// quotes doubled so the term stays inside the SQL literal
			String escapedTerm = searchTerm.replace("'", "''");
			query += " and ( f.name like '%" + escapedTerm
					+ "%' or f.path like '%" + escapedTerm + "%')";
		}

		// Sorting by path and then name fixes the row order that paging depends on. For example,
		// skipNum 40 with pageSize 20 yields rows 41 to 60, and skipNum is ignored when pageSize
		// is 0 or less.
		query += " order by f.path asc, f.name asc ";
		if (pageSize > 0)
			query += " LIMIT " + skipNum + "," + pageSize;
		return query;
	}

	/**
	 * Reads filesmodefolders, aliasing projectid and smartappid so the first six columns line up
	 * with the other builders. canview replaces cancreateitems as the alldata filter, and the
	 * project filter here has no global exception.
	 */
	private String buildQueryForFilesModeInstancesfor20Zones(
			String smartAppId, long projectId, long folderId, boolean alldata,
			String scope, String searchTerm, int skipNum, int pageSize) {
		String query = String
				.format("SELECT fmf.id, fmf.name, fmf.path, fmf.projectid as project, p.pmoid ,"
						+ "fmf.smartappid as smartapp,  fmf.canview, fmf.canedit, fmf.canmanage  FROM filesmodefolders fmf left join projects p on fmf.projectid=p.id where "
						+ "(fmf.smartappid = '%s')", smartAppId.replace("'", "''"));

		if (projectId > 0)
			query += " and (fmf.projectid = '" + projectId + "')";
		if (!alldata) {
			query += " and fmf.canview != 0 ";
		}
		if (searchTerm != null && !searchTerm.trim().isEmpty()) {
			// quotes doubled so the term stays inside the SQL literal
			String escapedTerm = searchTerm.replace("'", "''");
			query += " and ( fmf.name like '%" + escapedTerm
					+ "%' or fmf.path like '%" + escapedTerm + "%')";
		}

		query += " order by fmf.path asc, fmf.name asc ";
		if (pageSize > 0)
			query += " LIMIT " + skipNum + "," + pageSize;
		return query;
	}

	/**
	 * Reads hiddenfolders with no smartapps join, so smartAppId matches only the smartapp column
	 * (not a uniqueid) and there is no global exception on the project filter.
	 */
	private String buildQueryForFilesModeInstances(String smartAppId,
			long projectId, long folderId, boolean alldata, String scope,
			String searchTerm, int skipNum, int pageSize) {
		String query = "SELECT hf.id, hf.name, hf.path, hf.project, p.pmoid ,hf.smartapp, hf.cancreateitems  FROM hiddenfolders hf "
				+ " left join projects p on hf.project=p.id  where (hf.smartapp= '"
				+ smartAppId.replace("'", "''") + "' )";

		if (projectId > 0)
			query += " and (hf.project = '" + projectId + "')";

		if (scope != null && scope.length() > 0) {
			if (scope.equalsIgnoreCase("currentproject"))
				query += " and hf.project in (select hf.project from hiddenfolders hf where hf.id = '"
						+ folderId + "')";
		}

		if (!alldata) {
			query += " and hf.cancreateitems != 0";
		}
		if (searchTerm != null && !searchTerm.trim().isEmpty()) {
			// quotes doubled so the term stays inside the SQL literal
			String escapedTerm = searchTerm.replace("'", "''");
			query += " and ( hf.name like '%" + escapedTerm
					+ "%' or hf.path like '%" + escapedTerm + "%')";
		}

		query += " order by hf.path asc, hf.name asc ";
		if (pageSize > 0)
			query += " LIMIT " + skipNum + "," + pageSize;
		return query;
	}

	// Get the total count of smartapp instances.
	public int getTotalSmartappInstanceCount(String smartAppId, long projectId,
			long folderId, boolean alldata, String scope) {
		// Applies the same joins and the same project, scope and alldata conditions as the smart
		// app list query, with smartAppId bound twice as parameters instead of embedded.
		String query = "SELECT count(*) as totalcount FROM folders f "
				+ " join smartapps s on s.id = f.smartapp "
				+ " left join projects p on f.project=p.id  where (f.smartapp= ?"
				+ " or s.uniqueid = ?)";

		if (projectId > 0)
			query += " and (f.project = '" + projectId + "' or s.isglobal = 1)";

		if (scope != null && scope.length() > 0) {
			if (scope.equalsIgnoreCase("currentproject"))
				query += " and f.project in (select f.project from folders f where f.id = '"
						+ folderId + "')";
		}

		if (!alldata) {
			query += " and f.cancreateitems != 0";
		}
		SQLiteDatabase database = getReadableDb();
		Cursor cursor = database.rawQuery(query, new String[] { smartAppId,
				smartAppId });
		Log.i("Number of Records", " :: " + cursor.getCount());

		// The cursor is closed on both paths, and 0 is returned when no row comes back.
		if (cursor.moveToFirst()) {
			try {
				return cursor.getInt(0);
			} finally {
				cursor.close();
			}
		}
		cursor.close();
		return 0;
	}

	// Initialize the metadata security permission
	public void initializeMdSecurity() throws Exception {

		// Copies each folder's mdsecurity string into SmartAppStorageService, keyed by folder id.
		// The install log line is written even when the table is empty.
		SQLiteDatabase db = getReadableDb();
		String query = "SELECT id, mdsecurity FROM folders";
		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {

			do {
				Integer folderId = cursor.getInt(cursor.getColumnIndex("id"));
				String mdSecurity = cursor.getString(cursor
						.getColumnIndex("mdsecurity"));
				SmartAppStorageService.saveMdSecurity(folderId, mdSecurity);
			} while (cursor.moveToNext());
		}
		Configuration.writeAppInstallLog(IQMobile.appMobile.getResources()
				.getString(R.string.Finish_initilize_MDSecurity));
		cursor.close();

	}

	/**
	 * Updates only name, path, project, mdsecurity and smartapp. The permission columns keep their
	 * stored values. Returns the number of rows changed, which is 0 when no row has that id.
	 */
	public int updateFolder(Folder folder) {
		ContentValues args = new ContentValues();
		args.put(KEY_NAME, folder.getName());
		args.put(KEY_PATH, folder.getPath());
		args.put(KEY_PROJECT, folder.getProject());
		args.put(KEY_MDSECURITY, folder.getMdSecurity());
		args.put(KEY_SMARTAPP, folder.getSmartapp());

		SQLiteDatabase db = getWritableDb();
		// updating row
		return db.update(TABLE_FOLDER, args, KEY_ID + " = ?",
				new String[] { String.valueOf(folder.getId()) });
	}

	public void deleteSmartItemsFromSync(JSONArray deletedSmartItems)
			throws JSONException, IOException {
		JSONObject deleteditem;

		SQLiteDatabase db = getWritableDb();
		// All deletes share one transaction. If reading any element throws,
		// setTransactionSuccessful is skipped and every delete in the batch is rolled back.
		db.beginTransaction();
		try {
			// Delete smartitems from Sync
			for (int i = 0; i < deletedSmartItems.length(); i++) {
				deleteditem = deletedSmartItems.getJSONObject(i);
				long itemId = deleteditem.getLong("id");
				deleteItem(itemId, db);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Takes the caller's database handle so the delete joins any transaction already open on it.
	 */
	public void deleteItem(long id, SQLiteDatabase db) {
		db.delete(TABLE_FOLDER, KEY_ID + " = ?",
				new String[] { String.valueOf(id) });
		Log.d("delete recent", String.format("%s", id));
	}

	public void deleteFolder(String folderid) {

		SQLiteDatabase db = getWritableDb();

		db.delete(TABLE_FOLDER, KEY_ID + " = ?",
				new String[] { String.valueOf(folderid) });
		Log.d("deleteFolder", folderid.toString());
	}

	public int canAccessItem(String uniqueid) {
		// Returns 1 when any smartitems row whose id matches through LIKE belongs to a smart app
		// with at least one folder, and 0 otherwise. Under LIKE, "%" and "_" in uniqueid act as
		// wildcards and ASCII letters match regardless of case.
		final String query = "select s.smartapp from smartitems s join folders f on s.smartapp = f.smartapp where s.id like ?";
		SQLiteDatabase database = getReadableDb();
		Cursor cursor = database.rawQuery(query, new String[] { uniqueid });
		try {
			if (cursor.getCount() > 0) {
				return 1;
			}
		} finally {
			cursor.close();
		}
		return 0;
	}

	public int canCreateItem(JSONObject requestParam) {
		String query = "";
		try {
			// smartAppId together with projectId selects folders by app and by absolute project,
			// so a stored project of -5 matches projectId 5. Otherwise instanceId selects a single
			// folder by id. Missing keys or unreadable values are logged and give 0, as does
			// finding no row.
			if (requestParam.has("smartAppId")
					&& requestParam.has("projectId"))
				query = "select f.cancreateitems from folders f where f.smartapp = "
						+ requestParam.getLong("smartAppId")
						+ " and abs(f.project) = "
						+ requestParam.getLong("projectId");
			else if (requestParam.has("instanceId"))
				query = "select f.cancreateitems from folders f where f.id = "
						+ requestParam.getLong("instanceId");
			else
				throw new JSONException("Invalid params to canCreateItem");

			SQLiteDatabase database = getReadableDb();
			Cursor cursor = database.rawQuery(query, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					return cursor.getInt(0);
				}
			} finally {
				cursor.close();
			}
		} catch (JSONException jsonexception) {
			Log.d("canCreateItem failed ",
					String.format("%s", jsonexception.getCause()));
		}
		return 0;
	}

	/**
	 * Returns the cancreatesubitems value of the folder, or 0 when no folder has that id.
	 */
	public int canCreateSubItem(long folderId) {
		final String query = "select f.cancreatesubitems from folders f where f.id = '"
				+ folderId + "'";
		SQLiteDatabase database = getReadableDb();
		Cursor cursor = database.rawQuery(query, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {

				return cursor.getInt(0);
			}
		} finally {
			cursor.close();
		}
		return 0;
	}

	public String getSmartAppInstanceId(long smartAppId, long projectId) {
		// Unlike canCreateItem, project must match exactly here. Returns the first matching folder
		// id as text, or null when there is none.
		final String query = String
				.format("select f.id from folders f where f.smartapp = %d and f.project = %d",
						smartAppId, projectId);
		SQLiteDatabase database = getReadableDb();
		Cursor cursor = database.rawQuery(query, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {

				return cursor.getString(0);
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	@Override
	public String getTableName() {
		return TABLE_FOLDER;
	}
}
