/*
 * Records which items were viewed and when in the recentitems table, and reads, counts and deletes
 * those rows. Before writing, reading or deleting by id, the methods check whether the table has a
 * uniqueid column. They key on it when it is present and on the id column otherwise, so the same
 * calls work on either table layout. Bulk deletes from a sync payload run inside one transaction
 * and hand each row to the single delete.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.RecentItem;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentItemRepo	extends SyncBaseRepo {

	private  static final String TABLE_RECENTITEM = "recentitems";
	
	private static final String KEY_ID = "id"; 	
	private static final String KEY_VIEWEDON = "viewedon";
	private static final String KEY_UNIQUEID = "uniqueid"; 	

	/**
	 * Only the id column is projected, so getRecentItem(int) can read nothing but the id.
	 */
	private static final String[] COLUMNS = {KEY_ID};    

	public void addRecentItem(String id){

		RecentItem aRecent = new RecentItem();
		aRecent.setId(id); 
		// The timestamp is taken when this overload is called, so a repeat view of the same id
		// carries the newer time.
		aRecent.setViewedOn(IQUtils.getCurrentUTCLong());
		addRecentItem(aRecent);
	}

	/**
	 * The default add will insert with conflict as replace
	 * @param recentItem
	 */
	public void addRecentItem(RecentItem recentItem){

		// This is checked on every call rather than cached, and the result picks the key column:
		// with a uniqueid column present, the id goes there and the id column is left unset.
		boolean isExist = IQUtils.isFieldExist(getReadableDb(), TABLE_RECENTITEM, KEY_UNIQUEID);		
		ContentValues values = new ContentValues();
		if(isExist){
			values.put(KEY_UNIQUEID, recentItem.getId());
		}
		else{
			values.put(KEY_ID, recentItem.getId());
		}

		values.put(KEY_VIEWEDON, recentItem.getViewedOn()); 

		SQLiteDatabase db = getWritableDb();

		// With CONFLICT_REPLACE, a row that collides on a constraint is deleted and the new one
		// inserted. If the key column is unique, a repeat view replaces the earlier row instead of
		// failing.
		db.insertWithOnConflict(TABLE_RECENTITEM, null, values, SQLiteDatabase.CONFLICT_REPLACE);

	}
	
	public int getRecentCount(){
		
		int count = 0;

		String selectQuery =  "select count(1) from " + TABLE_RECENTITEM;
		SQLiteDatabase db = getReadableDb();
		
		Cursor cursor = db.rawQuery(selectQuery, null);
		try{
			if(cursor != null){
				cursor.moveToFirst();
			}

			// count(1) without a filter always yields one row, so column 0 holds the total, which
			// is 0 for an empty table.
			count = cursor.getInt(0);			
		}
		finally{
			cursor.close();		
		}
		
		return count;
	}
	
	public RecentItem getRecentItem(int id){

		RecentItem aRecent = null;
		SQLiteDatabase db = getReadableDb();
		// Matches on the id column only, whatever the uniqueid check would say, and returns null
		// when no row matches.
		Cursor cursor = db.query(TABLE_RECENTITEM, COLUMNS ," id = ?", new String[] {String.valueOf(id)}, null, null, null, null);

		if (cursor != null && cursor.moveToFirst()){			
			aRecent = new RecentItem();
			aRecent.setId(cursor.getString(0));	                	                	               
		}
		cursor.close();	
		return aRecent;
	}

	public RecentItem getRecentItem(String recentItemId){

		boolean isExist = IQUtils.isFieldExist(getReadableDb(), TABLE_RECENTITEM, KEY_UNIQUEID);		
		// Created before the query, so when nothing matches the caller gets a non-null item with
		// no id set, unlike the int overload.
		RecentItem aRecentItem = new RecentItem();

		String selectQuery = "";
		if(isExist){
			selectQuery = String.format("SELECT " + "*" +    
				"FROM %s WHERE %s = ? ", TABLE_RECENTITEM, KEY_UNIQUEID);
		}
		else{
			selectQuery = String.format("SELECT " + "*" +    
				"FROM %s WHERE %s = ? ", TABLE_RECENTITEM, KEY_ID);
		}

		SQLiteDatabase db = getReadableDb();
		Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(recentItemId) });
		try {
			if (cursor != null ) {
				if  (cursor.moveToFirst()) {
					// Column 0 of SELECT * is the table's first column, which need not be the
					// column matched on.
					aRecentItem.setId(cursor.getString(0));
				}
			}
		} finally {		
			if (cursor != null) {
				cursor.close();
			}
		}		
		return aRecentItem;
	}

	public void deleteRecentItem(String recentItemId){

		boolean isExist = IQUtils.isFieldExist(getReadableDb(), TABLE_RECENTITEM, KEY_UNIQUEID);		

		String selectQuery = "";
		if(isExist){
			selectQuery = String.format("DELETE FROM %s WHERE %s = ? ", TABLE_RECENTITEM, KEY_UNIQUEID);
		}
		else{
			selectQuery = String.format("DELETE FROM %s WHERE %s = ? ", TABLE_RECENTITEM, KEY_ID);
		}

		SQLiteDatabase db = getWritableDb();
		// The id is bound as an argument, not spliced into the SQL. Deleting an id that has no row
		// is a no-op.
		db.execSQL(selectQuery, new Object[] { String.valueOf(recentItemId) });	

		Log.d("deleteRecentItem", recentItemId.toString()); 

	} 

	//////////////////////////////////////////////////////////////////////////////////////////////////////

	public void deleteRecentItemsFromSync(JSONArray deletedRecentItemIds) throws JSONException, IOException {
		//Starting a transaction		
		SQLiteDatabase database = this.getWritableDb();
		database.beginTransaction() ;

		try {
			JSONArray aSmartItemIdsDeletedFromServer = deletedRecentItemIds;
			int len  = aSmartItemIdsDeletedFromServer.length();
			for(int i = 0; i < len; i ++){
				JSONObject aJSONObject = aSmartItemIdsDeletedFromServer.getJSONObject(i);
				// Each entry must hold a numeric smartItemId. A missing or non-numeric value
				// throws JSONException, which skips setTransactionSuccessful, so endTransaction
				// rolls the transaction back.
				Long aRecentItemId = aJSONObject.getLong("smartItemId");
				String aRecentItemID =  Long.toString(aRecentItemId);

				deleteRecentItem(aRecentItemID);
			}

			//Ending a transaction
			database.setTransactionSuccessful();
		}
		finally{
			database.endTransaction();
		}
	}

//////////////////////////////////////////////////////////////////////////////////////////////////////


	public void deleteItem(long recentItemId, SQLiteDatabase database) {		
		// Always keys on the id column and uses the caller's database handle, so it joins whatever
		// transaction the caller has open.
		database.delete(TABLE_RECENTITEM, KEY_ID + " = ?", new String[] { String.valueOf(recentItemId) });		
		Log.d("delete recent", String.format("%s", recentItemId));	
	}

	@Override
	public String getTableName() {		
		return TABLE_RECENTITEM;
	}

}
