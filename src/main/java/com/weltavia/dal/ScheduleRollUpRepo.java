/*
 * Pages through and counts rows of the projectschedulerollup table, optionally narrowed by a
 * substring match on name. The list and count methods build the same filter, so a caller can show
 * one page together with the total that page belongs to.
 */
package com.weltavia.dal;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.clientmodel.ClientScheduleRollup;

import java.util.ArrayList;
import java.util.List;

public class ScheduleRollUpRepo extends SyncBaseRepo{
	
	private  static final String TABLE_NAME = "projectschedulerollup";
	
	private static final String KEY_ID = "id"; 	
	private static final String KEY_UNIQUE_ID = "uniqueid";
	private static final String KEY_NAME = "name";
	
	public List<ClientScheduleRollup> getScheduleRollUpList(String filterText, String sortOrder, int offset, int limit){
		List<ClientScheduleRollup> rollUps = new ArrayList<ClientScheduleRollup>();
		String query = String.format("select psr.id, psr.uniqueid, psr.name from projectschedulerollup psr ");
		String[] args = null;
		
		// A blank or whitespace-only filter adds no WHERE clause. A non-blank one is wrapped as
		// %text% without trimming, so "ab " only matches names containing "ab " with the trailing
		// space.
		if(filterText != null && filterText.trim().length() > 0){
			query += "WHERE psr.name like ?";
			args = new String[] { "%" + filterText + "%" };
		}

		// A limit of 0 or less returns all rows. Limit 20 with offset 40 appends " limit 20 offset
		// 40 ", giving rows 41 to 60.
		if (limit > 0) { query += String.format(" limit %d offset %d ", limit, offset); }
		SQLiteDatabase db = getReadableDb();
		Cursor cursor = db.rawQuery(query, args);
		
		try{			
			if (cursor != null && cursor.moveToFirst()){
	        	do{
	        		ClientScheduleRollup aRollUp = new ClientScheduleRollup();
	        		aRollUp.setId(cursor.getLong(0));
	        		aRollUp.setUniqueId(cursor.getString(1));
	        		aRollUp.setName(cursor.getString(2));
	        		rollUps.add(aRollUp);
	        		
	        	} while (cursor.moveToNext());
	        }
		}
		finally{
			cursor.close();
		}
		return rollUps;
	}	
	
	public int getTotalRollUps(String filterText) {
		int count = 0;

		// Without GROUP BY the count returns a single row, so distinct has no effect on the
		// result.
		String selectQuery = "SELECT distinct COUNT(1) FROM projectschedulerollup psr ";
		String[] args = null;
		if(filterText != null && filterText.trim().length() > 0){
			selectQuery += "WHERE psr.name like ?";
			args = new String[] { "%" + filterText + "%" };
		}

		SQLiteDatabase db = getReadableDb();
		Cursor cursor = db.rawQuery(selectQuery, args);
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					count = cursor.getInt(0);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}
	
	@Override
	public String getTableName() {		
		return TABLE_NAME;
	}

}
