/*
 * Keeps a sync record per id in the synchistory table, holding a sync time, a status code and a
 * message. The static helpers treat the id as a device sync request id. setLastDeviceSyncTime
 * writes a status-0 record, getLastDeviceSyncTime formats the stored time, and
 * isSmartItemDBDownloaded reports whether a record exists for the smart item database request.
 * Reads and writes go straight to the database, not through the base class queue.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.Constants;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.SyncHistory;

import java.util.LinkedList;
import java.util.List;

public class SyncHistoryRepo extends SyncBaseRepo {


	private static final String KEY_ID ="id";
	private static final String KEY_SYNCDATE = "syncdate";
	private static final String KEY_STATUS = "status";
	private static final String KEY_MESSAGE = "message";
	private static final String TABLE_SYNCHISTORY = "synchistory";

	private static final String[] COLUMNS = { KEY_ID, KEY_SYNCDATE , KEY_STATUS ,KEY_MESSAGE };

	public void addSyncHistory(SyncHistory synchistory){
		Log.d("SyncHistory", synchistory.toString());
		ContentValues values = new ContentValues();
		values.put(KEY_STATUS, synchistory.getStatus());
		values.put(KEY_MESSAGE, synchistory.getMessage());
		values.put(KEY_SYNCDATE, synchistory.getSyncDate());
		values.put(KEY_ID, synchistory.getId());

		 // Replace-on-conflict means a row whose key already exists is overwritten with the new
		 // time, status and message.
		 getWritableDb().insertWithOnConflict(TABLE_SYNCHISTORY, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Returns 0 when no record exists for the id; getLastDeviceSyncTime treats that as never
	 * synced.
	 */
	public long getLastSyncTime(int deviceId){
		long lastSyncTime = 0;
		String query = "select "+KEY_SYNCDATE+" from synchistory where "+KEY_ID+" = '"+deviceId+"'";
		Cursor cursor = getReadableDb().rawQuery(query, null);
		try{
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					lastSyncTime = cursor.getLong(0);
					System.out.println("LastSyncTime: " + lastSyncTime);
				}
			}
		}finally
		 {
		    cursor.close();
		 }
		cursor.close();
		return lastSyncTime;
	}

	/**
	 * Every column is read as text and parsed, so id, syncdate and status must hold numeric text
	 * or parsing throws NumberFormatException. The message is taken as it is.
	 */
	public Iterable<SyncHistory> getAllSyncHistory(){
		List<SyncHistory> model = new LinkedList<SyncHistory>();

		String query = "SELECT * FROM " + TABLE_SYNCHISTORY;

		Cursor cursor = getReadableDb().rawQuery(query, null);

		SyncHistory  syncInfo = null;

		if (cursor.moveToFirst()) {
			do {
				syncInfo = new SyncHistory();
				syncInfo.setId(Integer.parseInt(cursor.getString(0)));
				syncInfo.setSyncDate(Long.parseLong(cursor.getString(1)));
				syncInfo.setStatus(Integer.parseInt(cursor.getString(2)));
				syncInfo.setMessage((cursor.getString(3)));

				model.add(syncInfo);
			} while (cursor.moveToNext());
		}
		cursor.close();

		return model;
	}

	/**
	 * Leaves the id unchanged and returns the number of rows changed, which is 0 if the id is
	 * absent.
	 */
	public int updateSyncHistory(SyncHistory synchistory) {

		ContentValues values = new ContentValues();
		values.put(KEY_SYNCDATE, synchistory.getSyncDate());
		values.put(KEY_STATUS, synchistory.getStatus());
		values.put(KEY_MESSAGE, synchistory.getMessage());

		int i = getWritableDb().update(TABLE_SYNCHISTORY, //table
		values, // column/value
		KEY_ID + " = ?", // selections
		new String[] { String.valueOf(synchistory.getId()) });

		return i;
	}

	public void deleteSyncHistory(SyncHistory synchistory) {

		getWritableDb().delete(TABLE_SYNCHISTORY,
		KEY_ID + " = ? ",
		new String[] { String.valueOf(synchistory.getId()) });

		Log.d("deleteSyncHistory", synchistory.toString());
	}

	/**
	 * Records a sync with status 0 and a fixed message; the overload below takes the message from
	 * the caller.
	 */
	public static void setLastDeviceSyncTime(int deviceId, long syncTime) {
		SyncHistory s = new SyncHistory();
		s.setId(deviceId);
		s.setSyncDate(syncTime);
		s.setStatus(0);
		s.setMessage("successsss");
		SyncHistoryRepo syncHistory = new SyncHistoryRepo();
		syncHistory.addSyncHistory(s);
	}

	public static void setLastDeviceSyncTime(int deviceId, long syncTime, String msg) {

		SyncHistory s = new SyncHistory();
		s.setId(deviceId);
		s.setSyncDate(syncTime);
		s.setStatus(0);
		s.setMessage(msg);

		SyncHistoryRepo syncHistory = new SyncHistoryRepo();
		syncHistory.addSyncHistory(s);
	}

	/**
	 * Queries the table twice: once to test for a positive time, and again to get the value it
	 * formats with IQUtils.getCurrentUTCTime. Null means there is no record or the stored time is
	 * 0.
	 */
	public static String getLastDeviceSyncTime(int deviceId) {
		if(new SyncHistoryRepo().getLastSyncTime(deviceId) > 0){
			return IQUtils.getCurrentUTCTime(new SyncHistoryRepo().getLastSyncTime(deviceId));
		}
		return null;
	}
	
	/**
	 * Deletes the record for an id without logging it.
	 */
	public void deleteItem(int id){
		getWritableDb().delete(TABLE_SYNCHISTORY,
				KEY_ID + " = ?",
				new String[] { String.valueOf(id) });

	}

	@Override
	public String getTableName() {
		
		return TABLE_SYNCHISTORY;
	}
	
	/**
	 * Returns null both when there is no readable database and when no record matches. The object
	 * is created as soon as a row is found, so it is still returned, with fields unset, if reading
	 * them throws SQLException.
	 */
	public SyncHistory getSynchStatusOfSmartItemDB(int deviceId){
		if(getReadableDb() == null){
			return null;
		}
		SyncHistory s = null;
		String query = "select "+KEY_SYNCDATE+", "+KEY_MESSAGE+" from "+TABLE_SYNCHISTORY+" where "+KEY_ID+" = '"+deviceId+"'";
		Cursor cursor = getReadableDb().rawQuery(query, null);
		
		try{
			if (cursor != null) {
				try{
					if (cursor.moveToFirst()) {
						s = new SyncHistory();
						try{
							s.setSyncDate(cursor.getLong(0));
							s.setMessage(cursor.getString(1));
						}catch(SQLException sqle){
							// Keep the entry even if its fields can't be read
						}
					}
				}catch(SQLException sqle){
					// No readable entry; return what was found so far
				}
			}
		}finally
		 {
		    cursor.close();
		 }
		cursor.close();
		return s;
	}
	
	/**
	 * Only the existence of the record matters; its time and message are not checked, and an
	 * SQLException is read as not downloaded.
	 */
	public static boolean isSmartItemDBDownloaded(){
		try{
			SyncHistory history = new SyncHistoryRepo().getSynchStatusOfSmartItemDB(Constants.DeviceSyncRequest.SMARTITEMDB.getRequestId());
			if(history != null)
				return true;
		} catch(SQLException sqle){
			
		}
		return false;
	}
}
