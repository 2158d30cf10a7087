/*
 * Keeps two SQLite stores in step: a main database holding DELTA tables and a dependent field
 * database holding FLD tables, both named after a record type id with its hyphens removed.
 * updatedependentDBInfo caches each FLD table's columns and a select list in the shared static
 * map. The later steps read that map, so it must be filled first, or validation returns false and
 * nothing merges. Validation attaches the dependent file to the main database, creates DELTA
 * tables and detail rows for new apps, adds text columns for newly listed fields and rewrites the
 * cached entries. Only when it reports an added column does updateDeltaValues merge DELTA rows
 * into FLD by objectguid and objecttimestamp, while updateDependentData writes one incoming record
 * into both stores directly.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.Configuration;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DependentDBUpdateManagerRepo extends SyncBaseRepo {
	private static final String DETAILS_TABLE = "dependantappdetails";
    public static final String TAG = "DependentDBUpdateManagerRepo";
	/**
	 * Cached shape of one FLD table: its column names and a comma-separated select list with each
	 * column prefixed by the REPLACEDBNAME placeholder, which updateDeltaValues swaps for the mDB
	 * alias.
	 */
	public class DbInfo {
		public ArrayList<String> columnNames;
		public String queryString;
		
		public DbInfo(){
			
		}
	}
	
	/**
	 * Keyed by FLD table name and static, so every instance shares it; updatedependentDBInfo
	 * clears and refills it, and validation replaces entries for tables whose columns grew.
	 */
	public static HashMap<String, DbInfo> mDependentDBInfo = new HashMap<String, DbInfo>();
	
	@Override
	public String getTableName() {
		return DETAILS_TABLE;
	}
	
	public void updatedependentDBInfo(){
		mDependentDBInfo.clear();
		Cursor c = null;
		StringBuilder query;
		try {
			// SQLite LIKE ignores ASCII case by default, so any table whose name contains FLD in
			// any letter case is picked up.
			String sqlQuery = "select name from sqlite_master " +
					"where type='table' and name like '%FLD%'";
			c = getReadableDependentFldDb().rawQuery(sqlQuery, null);
			if (c.moveToFirst()) {
				do {
					String tableName = c.getString(0);
					ArrayList<String> array = new ArrayList<String>();
					query = new StringBuilder();
					Cursor dbCursor = null;
					try {
						dbCursor = getReadableDependentFldDb().rawQuery("PRAGMA table_info(" + tableName + ")", null);
						if(dbCursor.moveToFirst()){
							do{
								array.add(dbCursor.getString(1));
								query.append(String.format("REPLACEDBNAME.%s,",dbCursor.getString(1)));
							}while(dbCursor.moveToNext());
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}finally{
						if(null != dbCursor){
							dbCursor.close();
						}
					}
					
					DbInfo info = new DbInfo();
					info.columnNames = array;
					// Removes the comma left after the last column.
					query.deleteCharAt(query.length() - 1).toString();
					info.queryString = query.toString();
					
					mDependentDBInfo.put(tableName, info);
				} while (c.moveToNext());
			}
		} catch (Exception e) {
            Log.e(TAG, e.getMessage());
		} finally {
			if(null != c){
				c.close();
			}
		}
	}
	/* *****************************************************************
	 * Method Name: updateDeltaValuesToDependentDB
	 * Purpose: method is used to write the DELTA values to the dependent DB
	 * when the dependent field tables have changed
	 ********************************************************************/
	public void updateDeltaValuesToDependentDB(){
		// The merge runs only when validation reports at least one added column; with unchanged
		// columns, no dependent file or an empty cache, DELTA rows stay where they are.
		if(validateDependentFieldTableChanges()){
			updateDeltaValues();
		}
	}
	
	/* *****************************************************************
	 * Method Name: validateDependentFieldTableChanges
	 * Purpose: method is used to validate the changes happen to the tables
	 * by comparing the dependent DB details with the main DB details
	 ********************************************************************/

	public boolean validateDependentFieldTableChanges() {
		// An empty map means updatedependentDBInfo has not filled it, and the column rebuild below
		// needs those entries, so nothing is checked.
		if (null == mDependentDBInfo || mDependentDBInfo.size() == 0){
			return false;
		}
		Cursor c = null;
		ArrayList<JSONObject> tablesToAlter = new ArrayList<JSONObject>();
		boolean isAlteredMetaData = false;
		String dependentFldDBFile = Configuration.getCurrentZoneDependentFldDbFile();
		File f = new File(dependentFldDBFile);
		IQMobile appMobile = IQMobile.appMobile;
		DbHelper dbHelper = new DbHelper(appMobile,(Configuration.getCurrentZoneDatabaseFile()));
		if (!f.exists()) {
			return isAlteredMetaData;
		}
		SQLiteDatabase s = dbHelper.getWritableDatabase();
		// Attaching lets single statements read the dependent file's tables under the dependentDB
		// prefix while writing to the main database.
		String str = "ATTACH DATABASE '" + dependentFldDBFile + "' AS dependentDB";
		s.execSQL(str);
			
		/**
		 * Create DELTA tables for the dependent apps that are not yet in the main DB
		 */
		try{
			// Must run before the detail rows are copied below, because that copy makes these ids
			// present in the main table and this NOT IN would then find none; CREATE TABLE AS
			// copies both the columns and the current rows of the FLD table.
			String avalible_table = "SELECT distinct dDB.smartappid as tableName FROM dependentDB.dependantappdetails as dDB WHERE lower(dDB.smartappid) NOT IN ( SELECT lower(mDB.smartappid) FROM dependantappdetails as mDB)";
			c = s.rawQuery(avalible_table, null);
			if(c.moveToFirst()){
				do{
					String tableName = c.getString(0);
					// Hyphens are removed, so an id such as a-b maps to tables DELTAab and FLDab.
					tableName = tableName.replace("-", "");
					s.execSQL(String.format("CREATE TABLE IF NOT EXISTS %s AS SELECT * FROM dependentDB.%s",
							String.format("DELTA%s", tableName), 
							String.format("FLD%s",tableName) ));
				}while(c.moveToNext());
			}
		} catch(SQLException ex){
			Log.e(TAG, ex.getMessage());
		}finally{
			if(null != c){
				c.close();
			}
		}

		try{
			// Ids are compared in lower case, so an app already registered under different letter
			// case is not copied again.
			String query = "INSERT INTO dependantappdetails (hash, smartappid, forappid, fields, columns) "
						 + "SELECT dDB.hash, dDB.smartappid, dDB.forappid, dDB.fields, dDB.columns "
						 + "from dependentDB.dependantappdetails as dDB where lower(dDB.smartappid) "
						 + "NOT IN ( SELECT lower(smartappid) FROM dependantappdetails)";
			s.execSQL(query);
		}catch(SQLException ex){
			Log.e(TAG, ex.getMessage());
		}
		
		try{
			// An app with no match in the main table has NULL previous columns, and != against
			// NULL is not true, so only apps present in both with differing column text are
			// returned; this join matches ids exactly, unlike the lower-case tests above.
			String query = "SELECT dDB.smartappid as tableName, dDB.columns as modifiedColumns, " +
					"mDB.columns as previousColumns FROM dependentDB.dependantappdetails as dDB LEFT JOIN dependantappdetails as mDB" +
					" ON dDB.smartappid = mDB.smartappid WHERE dDB.columns != mDB.columns ";
			c = s.rawQuery(query, null);
			if (c.moveToFirst()) {
				do {
					JSONObject jo = new JSONObject();
					try {
						jo.put("tableName", c.getString(0));
						jo.put("modifiedColumns", c.getString(1));
						jo.put("previousColumns", c.getString(2));
						tablesToAlter.add(jo);
					} catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
					}
				} while (c.moveToNext());
			}
        }catch(SQLException ex){
            Log.e(TAG, ex.getMessage());
        }finally{
            if(null != c){
                c.close();
            }
	    }
		
		// Detached and closed before the ALTER statements, which go through getWritableDb rather
		// than this handle.
		s.execSQL("DETACH dependentDB");
		s.close();
		
		for (int i = 0; i < tablesToAlter.size(); i++) {
			JSONObject jo = tablesToAlter.get(i);
			try {
				String deltatnm = String.format("DELTA%s", jo.getString("tableName").replace("-", ""));
				String fldnm = String.format("FLD%s", jo.getString("tableName").replace("-", ""));
				
				//here check field isdeleted exist in FLD or not
				//if it exists then add the column, else do not add it
				boolean isdElete = IQUtils.isFieldExist(getReadableDependentFldDb(), fldnm, "isdeleted");
				boolean isModifiedDate = IQUtils.isFieldExist(getReadableDependentFldDb(), fldnm, "modifieddate");
				
				String modifiedColumns = jo.getString("modifiedColumns");
				modifiedColumns = modifiedColumns.replace("[", "");
				modifiedColumns = modifiedColumns.replace("]", "");
				// After the brackets go, the text is split on commas with any surrounding spaces;
				// quotes stay on each name, so ["a", "b"] gives "a" and "b", and names are
				// compared with their quotes.
				List<String> newColumns = Arrays.asList(modifiedColumns.split("\\s*,\\s*"));
				Collections.sort(newColumns);
				List<String> addedOnes = new ArrayList<String>(newColumns);
				List<String> allColumns = new ArrayList<String>(newColumns);
				String previousColumns = jo.getString("previousColumns");
				previousColumns = previousColumns.replace("[", "");
				previousColumns = previousColumns.replace("]", "");
				List<String> prevColumns = Arrays.asList(previousColumns.split("\\s*,\\s*"));
				Collections.sort(prevColumns);
				// Keeps only names missing from the previous list; with previous ["a","b"] and
				// modified ["a","b","c"] this leaves "c", so DELTA gets a column c.
				addedOnes.removeAll(new ArrayList<String>(prevColumns));
				if (addedOnes.size() > 0) {
					isAlteredMetaData = true;
				    DbInfo info = mDependentDBInfo.get(fldnm);
				    ArrayList<String> array = new ArrayList<String>();
					StringBuilder query = new StringBuilder();
					
					int nSize = info.columnNames.size();
					// The entry is rebuilt only when the cached table had columns: the sorted
					// listed fields without quotes, then objectid, projectbase, objecttimestamp
					// and objectguid, then isdeleted and modifieddate when FLD has them.
					if(nSize > 0){
						for (int j = 0; j < allColumns.size(); j++) {
							String filedName = allColumns.get(j).replace("\"", "");
							query.append(String.format("REPLACEDBNAME.%s,",filedName ));
							array.add(filedName);
						}
						
						array.add("objectid");
						query.append(String.format("REPLACEDBNAME.%s,", "objectid"));

                        array.add("projectbase");
                        query.append(String.format("REPLACEDBNAME.%s,", "projectbase"));

                        array.add("objecttimestamp");
                        query.append(String.format("REPLACEDBNAME.%s,", "objecttimestamp"));

                        array.add("objectguid");
                        query.append(String.format("REPLACEDBNAME.%s,", "objectguid"));

                        if(isdElete){
							array.add("isdeleted");
							query.append(String.format("REPLACEDBNAME.%s,", "isdeleted"));
						}
						if(isModifiedDate){
							array.add("modifieddate");
							query.append(String.format("REPLACEDBNAME.%s,", "modifieddate"));
						}

                        DbInfo info1 = new DbInfo();
                        info1.columnNames = array;
                        query.deleteCharAt(query.length() - 1).toString();
                        info1.queryString = query.toString();

                        mDependentDBInfo.put(fldnm, info1);
					}
					for (int k = 0; k < addedOnes.size(); k++) {
						// Only the DELTA table in the main database is altered, and each added
						// column gets type text.
						String query1 = String.format("ALTER TABLE %s ADD COLUMN %s text", deltatnm, addedOnes.get(k).replace("\"", ""));
						SQLiteStatement sqlLiteStatement = getWritableDb().compileStatement(query1);
						sqlLiteStatement.executeInsert();
						sqlLiteStatement.clearBindings();
						sqlLiteStatement.close();

					}
				}
			} catch (JSONException | SQLException ex) {
				Log.e(TAG, ex.getMessage());
			}
		}
		// The main handle is closed and BaseRepo.initiate is called with the main database file
		// before the detail rows are updated through getWritableDb.
		SQLiteDatabase database = getWritableDb();
		if(null != database){
			database.close();
		}

		BaseRepo.initiate(IQMobile.appMobile, Configuration.getCurrentZoneDatabaseFile());
		if (isAlteredMetaData) {
			// Every compared app gets its stored column text replaced, including apps whose change
			// removed names without adding any, so the next comparison starts from the current
			// list.
			for (int i = 0; i < tablesToAlter.size(); i++) {
				JSONObject jo = tablesToAlter.get(i);
				try {
					String modifiedColumns = jo.getString("modifiedColumns");
					String tableName = jo.getString("tableName");
					String updateQuery = String.format("UPDATE dependantappdetails SET columns = '%s' " +
									"WHERE lower(smartappid) = lower('%s')", modifiedColumns, tableName);
					
					SQLiteDatabase db = getWritableDb();

					ContentValues cv = new ContentValues();
					cv.put("columns", modifiedColumns);
					// The id is bound as an argument and matched in lower case, so letter case in
					// the stored id does not matter.
					db.update(DETAILS_TABLE, cv, "lower(smartappid)=lower(?)", new String[]{tableName});
				} catch (Exception ex) {
					Log.e(TAG, ex.getMessage());
				}
			}
		}
		return isAlteredMetaData;
	}

	/* *****************************************************************
	 * Method Name: updateDependentData
	 * Purpose: method is used to write data to Dependent table (DELTA table)
	 * @param: jsonObject
	 * Return value: void
	 ********************************************************************/
	public void updateDependentData(JSONObject jsonObject) {
		
		try {
			JSONObject metadataJson = null;
			if (!jsonObject.isNull("MetadataFields")) {
				metadataJson = jsonObject.getJSONObject("MetadataFields");
			}

			JSONObject dependentSourceJson = null;
			if (!jsonObject.isNull("DependentSourceFields")) {
				dependentSourceJson = jsonObject.getJSONObject("DependentSourceFields");
			}

			// A missing DependentSourceFields leaves dependentSourceJson null, so this throws and
			// the catch below ends the call with nothing written; an empty Fields array also
			// writes nothing.
			if (dependentSourceJson.has("Fields") && dependentSourceJson.getJSONArray("Fields").length() > 0) {
				JSONArray dependentSourceArry = dependentSourceJson.getJSONArray("Fields");

				String recordTypeDefId = null;
				if (dependentSourceJson.has("RecordTypeDefId")) {
					recordTypeDefId = dependentSourceJson.getString("RecordTypeDefId");
				}

				String pmoId = null;
				if (dependentSourceJson.has("PMOId")) {
					pmoId = dependentSourceJson.getString("PMOId");
				}

				// PMOId becomes the project base: empty, the text null, or a number of zero or
				// below gives global, and a positive number is reparsed, so 0042 is stored as 42;
				// non-numeric text throws and nothing is written.
				if (IQUtils.empty(pmoId) || pmoId.equals("null")) {
					pmoId = "global";
				} else {

					long pid = Long.parseLong(pmoId);
					if (pid > 0) {
						pmoId = String.valueOf(pid);
					} else {
						pmoId = "global";
					}
				}

				String tableName = String.format("DELTA%s", recordTypeDefId.replace("-", ""));

				// Fields are checked against the DELTA table, so names it lacks are dropped.
				ArrayList<Object> nameValueArray = parseAvailableColums(dependentSourceArry, metadataJson, tableName,
						jsonObject.getString("ObjectId"));

				// Null means no field name started with fld, and such a record is not written.
				if (null == nameValueArray) {
					return;
				}
				JSONObject data = new JSONObject();
				data.put("objectGUID", jsonObject.get("ObjectId"));
				data.put("pmoID", pmoId);
				data.put("recordTypeDefId", recordTypeDefId);
				// Indexes 0 and 1 hold names and values as comma-ended text for inserts; indexes 2
				// and 3 hold the same pairs as lists for building SET clauses.
				data.put("columNames", nameValueArray.get(0));
				data.put("columValues", nameValueArray.get(1));

				data.put("columNamesArray", nameValueArray.get(2));
				data.put("columValuesArray", nameValueArray.get(3));

				updateDepentFieldData(data);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns each object of the fields array into a quoted column name and a quoted value, keeping
	 * only columns that exist in the given table, then appends objectguid, and objectid when the
	 * array had none, both set to objectGUID. The text forms end with a comma because
	 * updateDepentFieldData appends projectbase and objecttimestamp right after. For
	 * [{"fld1":"O'Neil"}] and id g the names are "fld1",objectguid,objectid, and the values
	 * 'O''Neil','g','g',.
	 */
	public ArrayList<Object> parseAvailableColums(JSONArray dependentSourceArry, JSONObject metaData, String tableName,
			String objectGUID) {

		ArrayList<Object> nameValueArray = new ArrayList<>();
		StringBuilder columName = new StringBuilder();
		StringBuilder columValue = new StringBuilder();

		List<String> fldValueArray = new ArrayList<>();
		List<String> fldNameArray = new ArrayList<>();

		boolean isObjectId = false;
		boolean hasfld = false;
		for (int i = 0; i < dependentSourceArry.length(); i++) {
			try {

				JSONObject fieldPair = dependentSourceArry.getJSONObject(i);
				Iterator<String> i1 = fieldPair.keys();
				String colNameTemp = null;

				// Only the last key of each object is kept, so each entry is expected to hold one
				// field.
				while (i1.hasNext()) {
					colNameTemp = i1.next();
				}
				if (null != colNameTemp && colNameTemp.equals("objectid") && !isObjectId) {
					isObjectId = true;
				}

				// Set from the name alone, before the column check, so a fld name the table lacks
				// still lets the record through.
				if (null != colNameTemp && colNameTemp.startsWith("fld")) {
					hasfld = true;
				}

				// Get field name. check if that field name exists in the table then add it

				boolean fieldExist = IQUtils.isFieldExist(getReadableDb(), tableName, colNameTemp);

				if (fieldExist) {

					Object obj = fieldPair.get(colNameTemp);
					String value = null;
				
					// A nested object is stored as its JSON text; other values use their string
					// form, and empty or the text null becomes an empty string, except for
					// objectid, which takes objectGUID.
					if(obj instanceof JSONObject){
						value = obj.toString();
					}else{
						value = obj+"";
						if ((IQUtils.empty(value) || value.equals("null"))){
							value = "";
							if(colNameTemp.equals("objectid")){
								value = objectGUID;
							}
						}
					}

					// escape quotes so the value stays a single SQL string literal
					if (value != null) {
						value = value.replace("'", "''");
					}

					columName.append(quoteIdentifier(colNameTemp) + ",");

					if (!IQUtils.empty(value)) {

						columValue.append("'" + value + "',");

					} else {
						columValue.append("'" + value + "',");
					}
					fldNameArray.add(quoteIdentifier(colNameTemp));
					fldValueArray.add("'" + value + "'");
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
			}
		}

		// Add objectGuid as global objectId
		String colName = "objectguid";
		String guidLiteral = quoteLiteral(objectGUID);
		columName.append(colName + ",");
		columValue.append(guidLiteral + ",");

		fldNameArray.add(colName);
		fldValueArray.add(guidLiteral);

		// append objectId if its empty while inserting.
		if (!isObjectId) {
			columName.append("objectid" + ",");
			columValue.append(guidLiteral + ",");

			fldNameArray.add("objectid");
			fldValueArray.add(guidLiteral);
		}

		nameValueArray.add(columName.toString());
		nameValueArray.add(columValue.toString());

		nameValueArray.add(fldNameArray);
		nameValueArray.add(fldValueArray);

		if (!hasfld) {
			return null;
		}

		return nameValueArray;
	}

	/**
	 * Wraps a name in double quotes and doubles inner ones, so fl"d becomes "fl""d"; used for
	 * table and column names written into SQL text.
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Wraps a value in single quotes and doubles inner ones, so O'Neil becomes 'O''Neil'.
	 */
	private static String quoteLiteral(String value) {
		return "'" + value.replace("'", "''") + "'";
	}

	/**
	 * Copies the first FLD row whose objectguid matches case-insensitively into the main DELTA
	 * table by column name, so the DELTA table needs every FLD column for the insert to succeed.
	 */
	private void copyFldRowToDelta(String fldTblSql, String deltaTblName, String guidLiteral, long currtime) {
		Cursor row = getReadableDependentFldDb().rawQuery(String.format(
				"SELECT * FROM %s WHERE lower(objectguid) = lower(%s)", fldTblSql, guidLiteral), null);
		try {
			if (row.moveToFirst()) {
				ContentValues cv = new ContentValues();
				DatabaseUtils.cursorRowToContentValues(row, cv);
				// newer than the dependent row it was copied from, so the merge keeps this change
				cv.put("objecttimestamp", currtime);
				getWritableDb().insert(deltaTblName, null, cv);
			}
		} finally {
			row.close();
		}
	}

	private boolean updateDepentFieldData(JSONObject args) {
		try {

			// Write data to Main and DEPENDENT DB

			long currtime = System.currentTimeMillis();
			String objectGUID = null;
			String recordTypeDefId = args.getString("recordTypeDefId");
			String columNames = args.getString("columNames");
			String columValues = args.getString("columValues");
			String pmoId = args.getString("pmoID");
			objectGUID = args.getString("objectGUID");
			// An id without a hyphen is taken as a numeric object id and turned into its guid, so
			// the lookups below match on the guid.
			if (objectGUID.contains("-")) {
				IQUtils.getItemObjectid(objectGUID);
			} else {
				objectGUID = IQUtils.getItemGuid(Long.parseLong(objectGUID));
			}

			String fldTblName = String.format("FLD%s", recordTypeDefId.replace("-", ""));
			String deltaTblName = String.format("DELTA%s", recordTypeDefId.replace("-", ""));
			String fldTblSql = quoteIdentifier(fldTblName);
			String deltaTblSql = quoteIdentifier(deltaTblName);
			String guidLiteral = quoteLiteral(objectGUID);

			// The flags are checked separately because either table may lack isdeleted: the DELTA
			// flag adds isdeleted='0', and the FLD flag decides whether that pair is kept for the
			// FLD write.
			boolean isdelete = IQUtils.isFieldExist(getReadableDependentFldDb(),
					fldTblName, "isdeleted");

			boolean mainDbIsDelete = IQUtils.isFieldExist(getWritableDb(),
					deltaTblName, "isdeleted");

            // The column text already ends in a comma, so this yields
            // ...,objectid,projectbase,objecttimestamp with the values in the same order.
            columNames = String.format("%s%s,%s", columNames, "projectbase", "objecttimestamp");
			columValues = String.format("%s'%s',%d", columValues, pmoId, currtime);

			Cursor cursor = null;
			int count = 0;
			// Whether FLD already holds the record chooses between updating both tables and
			// inserting into both.
			String countQuery = String.format("SELECT count(*) as totalRecs FROM %s WHERE lower(%s) = lower(%s) ",
					fldTblSql, "objectguid", guidLiteral);
			try {
				cursor = getReadableDependentFldDb().rawQuery(countQuery, null);
				if (null != cursor) {
					if (cursor.moveToFirst()) {
						count = cursor.getInt(0);
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}finally{
				if(null != cursor){
					cursor.close();
				}
			}

			if (count > 0) {

				StringBuilder fldFormApenty = new StringBuilder();

				List<String> fldNameArray = (List<String>) args.get("columNamesArray");
				List<String> fldValueArray = (List<String>) args.get("columValuesArray");

				// Builds name=value pairs such as "fld1"='x',objectguid='g'; projectbase and
				// objecttimestamp are not in these lists, so the updates leave those columns as
				// stored.
				for (int i = 0; i < fldNameArray.size(); i++) {
					if (i > 0) {
						fldFormApenty.append(",");
					}
					fldFormApenty.append(fldNameArray.get(i));
					fldFormApenty.append("=");
					fldFormApenty.append(fldValueArray.get(i));
				}

				if (mainDbIsDelete) {
					fldFormApenty.append(",isdeleted='0'");
				}

				String upadteQuery = String.format("UPDATE %s SET %s WHERE lower(%s) = lower(%s)",
						deltaTblSql, fldFormApenty.toString(), "objectguid", guidLiteral);
				
				SQLiteStatement sqlLiteStatement = getWritableDb().compileStatement(upadteQuery);
				int updatedRows = sqlLiteStatement.executeUpdateDelete();
				sqlLiteStatement.clearBindings();
				sqlLiteStatement.close();

				// The record may exist only in the dependent FLD table; copy it into DELTA first.
				if (updatedRows == 0) {
					copyFldRowToDelta(fldTblSql, deltaTblName, guidLiteral, currtime);
					sqlLiteStatement = getWritableDb().compileStatement(upadteQuery);
					sqlLiteStatement.executeUpdateDelete();
					sqlLiteStatement.close();
				}

				if (!isdelete) {
					// isdeleted was appended last, and delete clamps an end past the length, so
					// this cuts from the match to the end, removing just that pair.
					int index = fldFormApenty.indexOf(",isdeleted='0'");
					if (index != -1) {
						fldFormApenty.delete(index, fldFormApenty.length() + index);
					}
				}

				String upadteQuery2 = String.format("UPDATE %s SET %s WHERE lower(%s) = lower(%s)",
						fldTblSql, fldFormApenty.toString(), "objectguid", guidLiteral);
				// The FLD table lives in the dependent database, reached through its own writable
				// handle.
				sqlLiteStatement = getWritableDependentFldDb().compileStatement(upadteQuery2);
				sqlLiteStatement.executeInsert();
				sqlLiteStatement.clearBindings();
				sqlLiteStatement.close();

			} else {
				//check the field isdeleted exist in deltadb or not
				if (mainDbIsDelete) {

					// Names and values grow in step, so positions still pair up.
					columNames = columNames + " ,isdeleted";
					columValues = columValues + " ," + "'0'";
				}
				String insertQuery = "INSERT OR REPLACE INTO " + deltaTblSql + "(" + columNames + ") " +
						"VALUES (" + columValues + ")";

				SQLiteStatement statement = getWritableDb().compileStatement(insertQuery);
				statement.executeInsert();
				statement.clearBindings();
				statement.close();

				// When FLD lacks isdeleted the text is rebuilt from the original arguments with
				// the same currtime, dropping the pair added for DELTA.
				if (!isdelete) {
					columNames = String.format("%s%s,%s", args.getString("columNames"), "projectbase", "objecttimestamp");
					columValues = String.format("%s'%s',%d", args.getString("columValues"), pmoId, currtime);
				}
				insertQuery = "INSERT OR REPLACE INTO " + fldTblSql + "(" + columNames + ") " + "VALUES (" + columValues
						+ ")";
				statement = getWritableDependentFldDb().compileStatement(insertQuery);
				statement.executeInsert();
				statement.clearBindings();
				statement.close();
			}
		} catch (JSONException | SQLException ex) {
			Log.e(TAG, ex.getMessage());
		}

		// Returns true even when a JSON or SQL error was logged.
		return true;
	}

	/* *****************************************************************
	 * Method Name: updateDeltaValues
	 * Purpose: method is used to merge the data from the main db DELTA tables
	 * into the FLD tables of the dependent db
	 ********************************************************************/

	public void updateDeltaValues()
	{
		Cursor c = null;
		ArrayList<String>tableNameList = new ArrayList<String>();
		// The DELTA table names are read through the main read handle before the dependent file is
		// attached.
		String str = "select name from sqlite_master where type='table' and name like '%DELTA%'";
		try{
			c = getReadableDb().rawQuery(str, null);
			if( c.moveToFirst()){
				do{
					tableNameList.add(c.getString(0));
				}while ( c.moveToNext());
			}
		}catch(Exception ex){
			Log.e(TAG, ex.getMessage());
		}finally{
			if(null != c){
				c.close();
			}
		}
		
		String dependentFldDBFile = Configuration.getCurrentZoneDependentFldDbFile();
		File f = new File(dependentFldDBFile);

		DbHelper dbHelper = new DbHelper(IQMobile.appMobile, Configuration.getCurrentZoneDatabaseFile());

		if (!f.exists()) {
			return;
		}
		SQLiteDatabase s = dbHelper.getWritableDatabase();
		String attachQuery = "ATTACH DATABASE '" + dependentFldDBFile + "' AS dependentDB";
		s.execSQL(attachQuery);

		for (int i = 0; i < tableNameList.size(); i++) {

			String deltaTable = tableNameList.get(i);
			// replace changes every DELTA in the name, so DELTAab maps to FLDab; tables without a
			// cached entry are skipped.
			String fldTable = deltaTable.replace("DELTA", "FLD");
			
			DbInfo info = mDependentDBInfo.get(fldTable);
			if (null == info) {
				continue;
			}
			String mainDBQuery = info.columnNames.size() > 0 ? info.queryString : "";
			// The cached select list is bound to the main DELTA table under alias mDB.
			mainDBQuery = mainDBQuery.replace("REPLACEDBNAME", "mDB");
			
			// Drops DELTA rows whose FLD copy is as new or newer; rows copied by the inserts below
			// carry the DELTA timestamp, so on the next run they match with >= and are removed
			// here.
			String query = String.format("Delete FROM %s WHERE EXISTS " +
							"( SELECT dDB.* FROM dependentDB.%s as dDB " +
							"WHERE dDB.objecttimestamp >= %s.objecttimestamp AND lower(dDB.objectguid) = lower(%s.objectguid))",
                    deltaTable, fldTable, deltaTable, deltaTable);

			try{
				s.execSQL(query);
			}catch(SQLException ex){
				Log.e(TAG, ex.getMessage());
			}

			/*Insert the values from the DELTA table into the matching FLD table of dependentDB
			 *Condition 1: If delta table has the new version of records (but having same objectguid) than dependentDB table, than replace with new record.
			 */
			query = String.format("INSERT OR REPLACE INTO dependentDB.%s SELECT %s FROM dependentDB.%s as dDB, %s as mDB " +
					"WHERE mDB.objecttimestamp > dDB.objecttimestamp AND lower(dDB.objectguid) = lower(mDB.objectguid)",
                    fldTable, mainDBQuery, fldTable, deltaTable);
			try{
				s.execSQL(query);
			} catch(SQLException ex){
				Log.e(TAG, ex.getMessage());
			}
			/* Condition 2: If the data is not in dependentDB, get it from the delta table
			 */
			query = String.format("INSERT INTO dependentDB.%s SELECT %s FROM %s as mDB LEFT JOIN dependentDB.%s as dDB" +
					" ON lower(mDB.objectguid) = lower(dDB.objectguid) " +
					"WHERE dDB.objectguid IS NULL",
                    fldTable, mainDBQuery, deltaTable, fldTable);
			// After the delete, each remaining DELTA row either has an older FLD match, taken by
			// the insert above, or no FLD match by guid, taken here.
			try{
				s.execSQL(query);
			}catch(SQLException ex){
				Log.e(TAG, ex.getMessage());
			}
		}

		// Detaching and closing this handle ends the attachment made above.
		s.execSQL("DETACH dependentDB");
		s.close();
	}
}
