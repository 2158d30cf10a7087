/*
 * Keeps name/value pairs in the settings table and reads or updates the pair named build, either
 * in the main database or through getReadabletempDb. Values are written as text and parsed to int
 * when the build is read.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.servermodel.Counter;

public class SettingRepo extends SyncBaseRepo{
	
	public static final String KEY_NAME = "name";
	private static final String KEY_BUILD_VALUE = "value";
	private static final String TABLE_SETTINGS = "settings";	
	private static final String[] COLUMNS = {KEY_NAME,KEY_BUILD_VALUE};
	public static final String TAG = "SettingRepo";
	
	/**
	 * Replace-on-conflict means that, if name is unique, writing an existing name overwrites its
	 * value instead of adding a row.
	 */
	public void addCounter(Counter aSetting){		
		ContentValues values = new ContentValues();
		values.put(KEY_NAME, aSetting.getName()); 
		values.put(KEY_BUILD_VALUE, aSetting.getValue());  
		SQLiteDatabase db = getWritableDb();
		db.insertWithOnConflict(TABLE_SETTINGS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public String getCurrentBuild()
	{
		String buildName=null;
		Cursor cursor=null;
		
		try{
			SQLiteDatabase db = getReadableDb();
			cursor = db.rawQuery("select * from settings", null);
		}	
		catch(Exception e)
		{
			Log.e(TAG , "Exception" , e);
			return null;
		}
			
		if(cursor!=null)
		{
			cursor.moveToFirst();
		}
		
		// Returns the second column of whichever row the cursor yields first, which is not
		// necessarily the build row. An empty table gives "" and a failed query gives null.
		if(cursor.getCount()>0)
		{
			buildName = cursor.getString(1);
		}
		else
		{
			buildName="";
		}
		cursor.close();
	
		return buildName;
	}
	
	public int updateBuildVersion(String build)
	{
		ContentValues values = new ContentValues();
		values.put(KEY_BUILD_VALUE, build);
			
		// Matches the name "build" exactly and returns the number of rows changed, which is 0 when
		// no such row exists. The readers below compare names case-insensitively, so a row named
		// "Build" is read but not updated.
		return getWritableDb().update(TABLE_SETTINGS, values ,KEY_NAME + " = ?",
				new String[] { "build" });
	}
	
	public int getBuildValue()
	{
		int updateBuild=0;
		String queryFolder = "select value from settings WHERE lower(name) = lower('build')";
		SQLiteDatabase db = getReadableDb();
		Cursor cursor = db.rawQuery(queryFolder, null);
		
		try{
			if (cursor != null){
				if(cursor.moveToFirst()){
					// The stored text must be an integer: "12" gives 12, while a non-numeric value
					// throws NumberFormatException. When there is no build row, the result stays
					// 0.
					updateBuild = Integer.parseInt(cursor.getString(0));
				}
			}
			
		}
		finally{			
			cursor.close();
		}
		
		return updateBuild;
	}
	
	public int getBuildValueForTempDb()
	{
		int updateBuild=0;
		String queryFolder = "select value from settings WHERE lower(name) = lower('build')";
		// Same query and parsing as getBuildValue, but run against the temp database handle, so
		// both databases are read by the same rules.
		SQLiteDatabase db = getReadabletempDb();
		Cursor cursor = db.rawQuery(queryFolder, null);
		
		try{
			if (cursor != null){
				if(cursor.moveToFirst()){
					updateBuild = Integer.parseInt(cursor.getString(0));
				}
			}
			
		}
		finally{			
			cursor.close();
		}
		
		return updateBuild;
	}
	
	@Override
	public String getTableName() {		
		return TABLE_SETTINGS;
	}

}
