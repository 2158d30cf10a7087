/*
 * Tracks when each category of local SQLite data was last synced and reports that history to
 * callers. setDataSyncTables first writes a JSON file that maps each category name to a type
 * number and a quoted, comma-joined list of its tables. On first run it also creates the
 * lastsyncedtables table, with one row per existing table stamped with the current UTC time.
 * updateLastSyncedTable later restamps the rows of non-empty tables with the last app-zone sync
 * time. getSyncHistoryList and getSyncHistroyForDataType read the file back and take the newest
 * syncdate across each category's tables, so the file must exist before they run.
 */
package com.weltavia.service;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.weltavia.clientmodel.Constants;
import com.weltavia.clientmodel.DataSyncHistory;
import com.weltavia.dal.BaseRepo;
import com.weltavia.dal.SyncHistoryRepo;
import com.weltavia.iqmobile.IQUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DataSyncManager extends BaseRepo 
{
	/**
	 * Counts the rows of every table listed in sqlite_master and keeps the names of those with at
	 * least one row. It then sets syncdate in lastsyncedtables to the app-zone last sync time for
	 * each kept name. Only UPDATE statements are issued, so a name with no row in lastsyncedtables
	 * changes nothing.
	 */
	public void updateLastSyncedTable(SQLiteDatabase db) throws Exception
	{
		JSONObject nonEmptyTables = new JSONObject();
		List<String> postParms = new ArrayList<String>();
		SyncHistoryRepo historyRepo = new SyncHistoryRepo();
		// Every non-empty table gets this same timestamp, so afterwards max(syncdate) for any
		// category that holds one of them is at least this value.
		long appZoneLastSynced = historyRepo.getLastSyncTime(Constants.DeviceSyncRequest.APPZONE_DATA.getRequestId());
		Cursor cursor;
		cursor = db.rawQuery("select name from sqlite_master where type='table'  ", null);
		if( cursor != null )
		{
			try
			{
				if( cursor.moveToFirst() )
				{
					do
					{
						String tableName = cursor.getString(0);
						// count(*) returns exactly one row, so the inner loop below runs once per
						// table.
						String sqlTableCount = String.format("Select count(*) as recordCount from %s ", tableName);
						Cursor countCursor = db.rawQuery(sqlTableCount, null);
						if( countCursor != null )
						{
							try
							{
								if( countCursor.moveToFirst() )
								{
									do
									{
										int tableCount = countCursor.getInt(0);
										// Empty tables keep whatever syncdate they already had.
										if( tableCount > 0 )
										{
											nonEmptyTables.put(tableName, cursor.getInt(0));
										}
									}
									while( countCursor.moveToNext() );
								}
							}
							finally
							{
								countCursor.close();
							}
						}
					}
					while( cursor.moveToNext() );
				}
			}
			finally
			{
				cursor.close();
			}
		}
		// JSONObject keys are unique, so each table name is processed once.
		Iterator<String> keys = nonEmptyTables.keys();
		while( keys.hasNext() )
		{
			// Every occurrence of "deleted" is removed, so a table named "smartitemsdeleted"
			// restamps the row for "smartitems", which is the form of name that setDataSyncTables
			// recorded.
			String tableName = keys.next().replace("deleted", "");
			String sqlUpdateSyncedTable = String.format("UPDATE %s set %s = %d where %s = '%s'",
					"lastsyncedtables" , "syncdate"  , appZoneLastSynced, "tablename", tableName);
			db.execSQL(sqlUpdateSyncedTable);
		}
	}
	
	/**
	 * Writes the category definition file only when it is missing and returns at once otherwise,
	 * so changes to the lists below reach only devices that have no file yet. Each category gets
	 * lastSynced 0, a type number from 0 to 13 that getSyncHistroyForDataType matches on, and a
	 * tables string.
	 */
	public void createDataSyncCategorySet() throws Exception
	{
		if(IQUtils.checkIfFileExist(Configuration.getSyncedTablesFilePath())) return ;
		
		JSONObject json = new JSONObject();
		try 
		{
			JSONObject smartApps = new JSONObject();
			smartApps.put("lastSynced", 0);
			smartApps.put("type", 0);
			// Joining with "','" and wrapping the result in quotes turns {"a","b"} into 'a','b'.
			// The readers paste this text unchanged into "where tablename in (...)".
			smartApps.put("tables", "'" + TextUtils.join("','", new String[]{
					 "folders"
					,"hiddenfolders"
					,"appgroupmapping"
					,"appgroups"
					,"smartapps"
					,"bbitems"
					,"smartitems"
					,"smartitemtimelog"
					,"comments"
					,"vcommentthreads"
					,"smartapprolessecurity"
					,"smartapptabsecurity"
					,"smartapptasks"
					,"vpmetadatasecurity"
					,"usersmartappinstanceroles"
					,"links"

			}) + "'");
			// The JSON key is the name that the readers report for the category.
			json.put("Smartapps", smartApps);
			
			JSONObject drive = new JSONObject();
			drive.put("lastSynced", 0);
			drive.put("type", 1);
			drive.put("tables", "'" + TextUtils.join("','", new String[]{
					"bbitems"
					,"smartitems"
					,"filesmodefolders"
			}) + "'");
			json.put("Drive", drive);
			
			JSONObject companies = new JSONObject();
			companies.put("lastSynced", 0);
			companies.put("type", 2);
			companies.put("tables", "'" + TextUtils.join("','", new String[]{
					"companylocations"
					, "company"
			}) + "'");
			json.put("Companies", companies);

			JSONObject _lists = new JSONObject();
			_lists.put("lastSynced", 0);
			_lists.put("type", 3);
			_lists.put("tables", "'" + TextUtils.join("','", new String[]{
					"companylocations"
					, "company"
			}) + "'");
			json.put("Lists", _lists);
			
			JSONObject locations = new JSONObject();
			locations.put("lastSynced", 0);
			locations.put("type", 4);
			locations.put("tables", "'" + TextUtils.join("','", new String[]{
					"projectlocationitems"
					, "projectlocationlevels"
					, "tagobjectmapping"
					, "tagdetails"
					, "projectschedulerollup"
					, "gridviews"
			}) + "'");
			json.put("Locations", locations);

			JSONObject _projects = new JSONObject();
			_projects.put("lastSynced", 0);
			_projects.put("type", 5);
			_projects.put("tables", "'" + TextUtils.join("','", new String[]{
					"projects"
					, "projectdetails"
			}) + "'");
			json.put("Projects", _projects);

			JSONObject team = new JSONObject();
			team.put("lastSynced", 0);
			team.put("type", 6);
			team.put("tables", "'" + TextUtils.join("','", new String[]{
					"projectteammembers"
					, "contacts"
					, "users"
					, "usergroups"
					, "rtlsuserdata"
			}) + "'");
			json.put("Project Team", team);
			
			JSONObject shifts = new JSONObject();
			shifts.put("lastSynced", 0);
			shifts.put("type", 7);
			shifts.put("tables", "'" + TextUtils.join("','", new String[]{
					""
			}) + "'");
			json.put("Shifts", shifts);

			JSONObject skills = new JSONObject();
			skills.put("lastSynced", 0);
			skills.put("type", 8);
			skills.put("tables", "'" + TextUtils.join("','", new String[]{
					"projectskills"
					, "projectskillusermapping"
			}) + "'");
			json.put("Skills", skills);
			
			JSONObject templates = new JSONObject();
			templates.put("lastSynced", 0);
			templates.put("type", 9);
			templates.put("tables", "'" + TextUtils.join("','", new String[]{
					"filetemplates"
					, "checklisttemplateversions"
					, "ocrtemplatetokens"
					, "ocrtemplates"
			}) + "'");
			json.put("Templates", templates);
			
			JSONObject trades = new JSONObject();
			trades.put("lastSynced", 0);
			trades.put("type", 10);
			trades.put("tables", "'" + TextUtils.join("','", new String[]{
					"projecttrades"
					, "projecttradecompanymapping"
			}) + "'");
			json.put("Trades", trades);
			
			JSONObject workCategories = new JSONObject();
			workCategories.put("lastSynced", 0);
			workCategories.put("type", 11); 
			workCategories.put("tables", "'" + TextUtils.join("','", new String[]{
					"projectmanpowerdetails"
					, "workflow"
					, "dailyviewreports"
					, "myactivities"
					, "workplannermultidaytask"
					
					, "stacategories"
					, "stacategorytrades"
					, "stacategoryinstructions"
					, "stacategoryattachments"
					, "stacategoryinstructions"
					, "schedulemdstacategories"
					
					, "categorytrademapping"
					, "safetypermits"
					, "safetypermitapprovalroles"
					, "safetypermitinspectionroles"
					, "safetypermitrequests"
			}) + "'");
			json.put("Work Categories", workCategories);
			
			JSONObject teams = new JSONObject();
			teams.put("lastSynced", 0);
			teams.put("type", 12);
			teams.put("tables", "'" + TextUtils.join("','", new String[]{
					"workplannerteammembers"
					, "workplannerteams"
			}) + "'");
			json.put("Work Teams", teams);
			
			JSONObject palettes = new JSONObject();
			palettes.put("lastSynced", 0);
			palettes.put("type", 13);
			palettes.put("tables", "'" + TextUtils.join("','", new String[]{
					"symbolstokendata"
			}) + "'");
			json.put("f. Palettes & Symbols", palettes);

			// The file is written only after every category has been built. IO and JSON errors are
			// printed and swallowed, so the caller never sees them.
			IQUtils.writeToFile(json.toString(), Configuration.getSyncedTablesFilePath());
		}
		catch (IOException | JSONException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Prepares both stores that the readers depend on: the category file on every call, and the
	 * lastsyncedtables table on first run only. Once the table exists, tables added to the
	 * database later get no row from this method.
	 */
	public void setDataSyncTables() throws Exception
	{
		SQLiteDatabase db  = getReadableDb();
		// this data will contain all the last synced tables
		createDataSyncCategorySet();//always create this file if not exists 

		if(IQUtils.isTableExist(db, "lastsyncedtables")) return ;

		ArrayList<String> tables = new ArrayList<String>();
		Cursor cursor;
		// Names containing "deleted" are skipped; SQLite's LIKE ignores ASCII case. The names are
		// read before the CREATE below runs, so lastsyncedtables is not listed on the first run.
		cursor = db.rawQuery("select name from sqlite_master where type='table' and name not like '%deleted%' ", null);
		if( cursor != null )
		{
			try
			{
				if( cursor.moveToFirst() )
				{
					do
					{
						tables.add(cursor.getString(0));
					}
					while( cursor.moveToNext() );
				}
			}
			finally
			{
				cursor.close();
			}
		}
		// NOCASE collation on tablename lets the IN lists and the UPDATEs in updateLastSyncedTable
		// match regardless of letter case.
		String sqlLastSyncedTable = String.format("CREATE TABLE IF NOT EXISTS %s (%s int AUTO_INCREMENT, %s varchar(128) NOT NULL COLLATE NOCASE, %s integer(128))",
				"lastsyncedtables" , "id" , "tablename" , "syncdate");
		db.execSQL(sqlLastSyncedTable);
		// One timestamp is used for all rows, so every table starts out as synced at setup time.
		long utc = IQUtils.getCurrentUTCLong();
		for(int j = 0;j<tables.size();j++)
		{
			String sql = String.format("INSERT OR REPLACE INTO %s (%s, %s) values ( '%s', %d)",
					"lastsyncedtables" , "tablename", "syncdate" , tables.get(j) , utc);
			db.execSQL(sql);
		}
	}

	/**
	 * Builds one DataSyncHistory per category in the file. Its lastSyncedOn is the newest syncdate
	 * among the category's tables, and its lastCheckedIn is the app-zone sync time, which is the
	 * same for every entry. A category whose entry is not an object, or lacks type or tables, is
	 * skipped without notice.
	 */
	public List<DataSyncHistory> getSyncHistoryList() throws Exception
	{
		SQLiteDatabase db = getReadableDb();
		SyncHistoryRepo historyRepo = new SyncHistoryRepo();
		long lastChecked = historyRepo.getLastSyncTime(Constants.DeviceSyncRequest.APPZONE_DATA.getRequestId());
		
		List<DataSyncHistory> list = new ArrayList<DataSyncHistory>();
		long utc = IQUtils.getCurrentUTCLong();
		File f = new File(Configuration.getSyncedTablesFilePath());
		// read values from synctables
		String str = IQUtils.readFile(f);
		JSONObject json = new JSONObject(str);
		Iterator<String> keys = json.keys();
		while(keys.hasNext()){
			String key = keys.next();
			try 
			{
				JSONObject jsonObject = json.getJSONObject(key);
				DataSyncHistory dataSyncHistory = new DataSyncHistory();
				dataSyncHistory.setType(jsonObject.getInt("type"));
				dataSyncHistory.setName(key);
				// max() returns a single row, so lastSyncedOn is set once. For example, tables
				// stamped 100 and 250 give 250.
				String sql = String.format("select max(syncdate) from lastsyncedtables where tablename in (%s)", jsonObject.getString("tables"));
				Cursor cursor = db.rawQuery(sql, null);
				if( cursor != null )
				{
					try
					{
						if( cursor.moveToFirst() )
						{
							do
							{
								dataSyncHistory.setLastSyncedOn( cursor.getLong(0) );
							}
							while( cursor.moveToNext() );
						}
					}
					finally
					{
						cursor.close();
					}
				}
				dataSyncHistory.setLastCheckedIn(lastChecked);
				list.add(dataSyncHistory);
			}
			catch (JSONException e) 
			{				
			}
		}
		
		return list;
	}
	
	/**
	 * Returns type, name, lastCheckedIn and lastSyncedOn for the first category whose type equals
	 * the argument and stops there via the break. It returns an empty object when no category
	 * matches. Entries that fail to parse are skipped.
	 */
	public JSONObject getSyncHistroyForDataType(int type) throws Exception
	{
		JSONObject result = new JSONObject();
		SyncHistoryRepo historyRepo = new SyncHistoryRepo();
		long lastChecked = historyRepo.getLastSyncTime(Constants.DeviceSyncRequest.APPZONE_DATA.getRequestId());
		
		File f = new File(Configuration.getSyncedTablesFilePath());
		// read values from synctables
		String str = IQUtils.readFile(f);
		JSONObject json = new JSONObject(str);
		Iterator<String> keys = json.keys();
		while(keys.hasNext()){
			String key = keys.next();
			try 
			{
				JSONObject jsonObject = json.getJSONObject(key);
				if(jsonObject.getInt("type") != type) continue;
				result.put("type", type);
				result.put("name", key);
				result.put("lastCheckedIn", lastChecked);
				String sql = String.format("select max(syncdate) from lastsyncedtables where tablename in (%s)", jsonObject.getString("tables"));
				Cursor cursor = getReadableDb().rawQuery(sql, null);
				if( cursor != null )
				{
					try
					{
						if( cursor.moveToFirst() )
						{
							do
							{
								result.put("lastSyncedOn", cursor.getLong(0));
							}
							while( cursor.moveToNext() );
						}
					}
					finally
					{
						cursor.close();
					}
				}
				break;
			}
			catch (JSONException e) 
			{				
			}
		}		
		return result;
	}
	
	/**
	 * Lists rows of bbitems as JSON objects for a file browser. Each object carries the row's
	 * columns, revision data parsed from its data column, a thumbnail path, and the Drive
	 * category's last sync time.
	 */
	public List<JSONObject> getDriveFilesList(int filesMode,int skip,int take) throws Exception {
		List<JSONObject> jArray = new ArrayList<JSONObject>();
		// Type 1 is the Drive category in the file. If its lastSyncedOn key is absent, getLong
		// throws JSONException on the first row and the whole call fails.
		JSONObject driveSyncHistory = getSyncHistroyForDataType(1);//drive files
		
		String filesModeSql = "select id, objectid, name, modifieddate, filename, filesmodefiletype, data from bbitems where filesmodefiletype not in('Drawings','BIM', 'Schedule')";
		// filesMode 0 lists only Drawings, because LIKE without wildcards must match the whole
		// value, ignoring ASCII case. Any other value lists every type except Drawings, BIM and
		// Schedule.
		if(filesMode == 0) {
			filesModeSql = "select id, objectid, name, modifieddate, filename, filesmodefiletype, data from bbitems where filesmodefiletype like 'Drawings'";
		}
		String sqlQuery = filesModeSql ;
		// SQLite reads "limit a, b" as offset a and count b, so skip 20 with take 10 returns rows
		// 21 to 30. A take of 0 or less returns all rows and ignores skip.
		if(take > 0  ){
			sqlQuery += String.format(" limit %d ,%d ", skip, take);
		}
		Cursor cursor;

		SQLiteDatabase db = getWritableDb();
		// When no database is available, an empty list is returned.
		if(db != null){
			cursor =db.rawQuery(sqlQuery, null);
			try {
				if(cursor.moveToFirst()){
					do{
						JSONObject jSonObject = new JSONObject();
						String data = cursor.getString(cursor.getColumnIndex("data"));

						// The data column must hold JSON with data.systemData carrying
						// revisionText and version. A row missing any of these throws and ends the
						// whole listing, though the finally block still closes the cursor.
						JSONObject jsonObject = new JSONObject(data);
						JSONObject mainData = jsonObject.getJSONObject("data");
						JSONObject systemData = mainData.getJSONObject("systemData");	
						String id = cursor.getString(cursor.getColumnIndex("id"));
						jSonObject.put("itemId", id);
						jSonObject.put("name", cursor.getString(cursor.getColumnIndex("name")));
						jSonObject.put("filename", cursor.getString(cursor.getColumnIndex("filename")));
						jSonObject.put("objectid", cursor.getLong(cursor.getColumnIndex("objectid")));
						jSonObject.put("filesModeFileType", cursor.getString(cursor.getColumnIndex("filesmodefiletype")));
						jSonObject.put("modifiedOn", cursor.getLong(cursor.getColumnIndex("modifieddate")));
						jSonObject.put("lastSyncedOn", driveSyncHistory.getLong("lastSyncedOn"));
						// An id of 42 gives the images folder followed by
						// "/thumbnail/42/icon.png".
						jSonObject.put("thumbnailUrl", String.format("%s%s",
								Configuration.getCurrentZoneSmartAppImagesFolder(), "/thumbnail/" + id +"/" + "icon.png"));
						jSonObject.put("revisionText", systemData.getString("revisionText"));
						jSonObject.put("version", systemData.getInt("version"));
						jArray.add(jSonObject);
					}
					while(cursor.moveToNext());
				}
			}
			finally {
				cursor.close();
			}
		}

		return jArray;
	}

}
