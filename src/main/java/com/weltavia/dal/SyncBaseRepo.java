/*
 * Base for sync repositories that adds a write queue on top of BaseRepo, plus schema checks and
 * merging from a second database. Subclasses name their table through getTableName. addRowToQueue
 * buffers ContentValues and inserts them in one transaction once the buffer passes 100 rows or
 * when flushRows is called. close throws if queued rows remain, so callers must flush first. The
 * delta helpers attach a database file under the alias deltaDb, copy tables from it with INSERT OR
 * REPLACE, then detach and close the connection.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class SyncBaseRepo extends BaseRepo {

	private static final String TAG = SyncBaseRepo.class.getSimpleName();
	/**
	 * Buffer of rows not yet written, created lazily. When it is null or empty, nothing is
	 * pending.
	 */
	private List<ContentValues> _tempRows = null;

	public SyncBaseRepo() {
		super();
	}

	@Override
	public void close() throws IOException {
		// The base is closed before the check, so the exception reports lost rows rather than
		// preventing the close.
		super.close();
		if(_tempRows!=null && _tempRows.size()>0){
			Log.e(this.getClass().getName(), " Call finish() to flush data in memory to table. ");
			throw new IOException("Unflushed data in memory. class :"+ this.getClass().getName());
		}

	}

	protected void addRowToQueue(ContentValues values){
		if(_tempRows == null){
			_tempRows = new ArrayList<ContentValues>();
		}
		_tempRows.add(values);
		// The batch is written when the 101st row arrives, so at most 100 rows wait in memory
		// between writes.
		if(_tempRows.size() > 100 ){
			insertRowsToTable();
		}
	}

	protected void insertRowsToTable(){
		String tableName;
		if(_tempRows!= null && _tempRows.size()>0 ){
			SQLiteDatabase database = getWritableDb();
			// With no writable database, the rows stay queued for a later flush.
			if(database == null)
				return;
			database.beginTransaction();
			tableName = getTableName();
			for(ContentValues values : _tempRows){
				writeValuesToDatabase(database, tableName, values);
			}
			database.setTransactionSuccessful();
			database.endTransaction();
			// A new list replaces the written one so the same rows are never inserted twice.
			_tempRows = new ArrayList<ContentValues>();
		}

	}
	
	/**
	 * Subclasses can override this to change how each queued row is stored. By default, a row with
	 * an existing key replaces the old one.
	 */
	protected long writeValuesToDatabase(SQLiteDatabase database,
			String tableName, ContentValues values) {
		return database.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void flushRows(){
		insertRowsToTable();
	}

	public abstract String getTableName();
	
	
	
	
	//////////////////////////////////////////////////////////////////
	
	public boolean checkIfTableExists(String TableName) {
		String selectQuery = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
		
		SQLiteDatabase database = this.getReadableDb();
		// Binding the name as a parameter lets any table name be checked. A count above 0 means
		// sqlite_master lists a table with exactly that name.
		Cursor cursor = database.rawQuery(selectQuery, new String[] { String.valueOf(TableName) });
		try {
			int count = cursor.getCount();
			if(count > 0)
			{
				return true;
			}
		} finally {
			cursor.close();
			cursor = null;
		}

		return false;
	}
	

	/**
	 * Runs the same check against the given database instead of this repository's own.
	 */
	public boolean checkIfTableExists(String TableName, SQLiteDatabase database) {
		String selectQuery = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
		Cursor cursor = database.rawQuery(selectQuery, new String[] { String.valueOf(TableName) });
		try {
			int count = cursor.getCount();
			if(count > 0)
			{
				return true;
			}
		} finally {
			cursor.close();
			cursor = null;
		}

		return false;
	}
	
	public boolean checkIfColumnExists(String tableName, String columnName) {
		if(!checkIfTableExists(tableName)){
			return false;
		}
		Cursor cursor = null;
		try {
			int columnIndex = -1;
			// One row is enough because the cursor carries column names even when the table is
			// empty.
			cursor = this.getReadableDb().rawQuery("select * from (" + tableName + ") LIMIT 0,1", null);
			if(cursor != null) {
				columnIndex = cursor.getColumnIndex(columnName);
			}
			return columnIndex != -1;
		} finally {
			if(cursor != null) {
				cursor.close();
				cursor = null;
			}
		}
	}
	
	public void attachDeltaDB(String deltaDbFilePath, SQLiteDatabase database){
		// The alias deltaDb is the one that detachDelteDB later detaches.
		String attachQuery  = "ATTACH DATABASE" + " '" + deltaDbFilePath + "' " +  "AS deltaDb";
		database.execSQL(attachQuery);
	}
	public void detachDelteDB(SQLiteDatabase database){
		String detachQuery = "DETACH deltaDb" ;
		database.execSQL(detachQuery);	
		// Closing here leaves the passed database unusable for later calls.
		database.close();
	}
		
	
	public List<String> getTableList(SQLiteDatabase db) {
		
		List<String> arrTblNames = new ArrayList<String>();
		Cursor c = db.rawQuery( "SELECT name FROM sqlite_master WHERE type ='table'" , null);

		if (c != null && c.moveToFirst()) {
			do {
				arrTblNames.add(c.getString(0));
				
			} while (c.moveToNext());
		}
		if (c != null) {
			c.close();
		}
		return arrTblNames;
	}
	
	/**
	 * For each listed table, copies every row from deltaDBFileName.table into the main table of
	 * the same name, replacing rows with matching keys, so deltaDBFileName must be the attached
	 * alias, such as deltaDb. SELECT * needs the delta columns to line up in order with the main
	 * ones. A failing copy is logged and the loop moves on.
	 */
	public void updateDB(SQLiteDatabase database, SQLiteDatabase deltaDatabase, String deltaDBFileName, List<String> 
	deltaDbTableList) {
		for (int i = 0; i < deltaDbTableList.size(); i++) {
			// Only copy tables that exist in the main or the delta database
			if (checkIfTableExists(deltaDbTableList.get(i)) || checkIfTableExists(deltaDbTableList.get(i), deltaDatabase)) {
				String query = String.format("%s%s%s%s", "INSERT OR REPLACE INTO ",deltaDbTableList.get(i), " SELECT * FROM ",
						String.format("%s.%s", deltaDBFileName,deltaDbTableList.get(i)));
				try
				{
				    database.execSQL(query);
				}
				catch(SQLException e){
					Log.e(TAG, e.getMessage());
				}
			}
		}
	}

}
