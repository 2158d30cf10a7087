/*
 * Mirrors company locations into a local SQLite table. New locations are queued through the
 * inherited addRowToQueue, and updates rewrite every column except the id. Deletions arrive as a
 * JSON array, which is removed in one transaction through deleteItem.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.servermodel.CompanyLocation;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyLocationsRepo extends SyncBaseRepo {
	
	private static final String TABLE_COMPANY_LOCATIONS = "companylocations";
	
	//Table columns names
	private static final String KEY_ID = "id";
	private static final String KEY_COMPANYID = "companyid";
	private static final String KEY_NAME = "name";
	private static final String KEY_STREET1 = "street1";
	private static final String KEY_STREET2 = "street2";
	private static final String KEY_CITY = "city";
	private static final String KEY_STATE = "state";
	private static final String KEY_COUNTRY = "country";
	private static final String KEY_PHONE = "phone";
	private static final String KEY_FAX = "fax";

	
	/**
	 * Function to add the companyLocation details to the database
	 * @param coLocation company location details
	 */
	public void addCompanyLocation(CompanyLocation coLocation) 
	{
		// Every column, id included, goes to addRowToQueue; no database write happens in this
		// method.
		ContentValues values = new ContentValues();
		values.put(KEY_ID, coLocation.getId());
		values.put(KEY_COMPANYID, coLocation.getCompanyId());
		values.put(KEY_NAME, coLocation.getName());
		values.put(KEY_STREET1, coLocation.getStreet1());
		values.put(KEY_STREET2, coLocation.getStreet2());
		values.put(KEY_CITY, coLocation.getCity());
		values.put(KEY_STATE, coLocation.getState());
		values.put(KEY_COUNTRY, coLocation.getCountry());
		values.put(KEY_PHONE, coLocation.getPhone());
		values.put(KEY_FAX, coLocation.getFax());
		
		addRowToQueue(values);
	}
	
	/**
	 * Function to update the company location details
	 * @param coLocation
	 * @return number of rows affected
	 */
	public int updateCompanyLocation(CompanyLocation coLocation)
	{
		SQLiteDatabase db = getWritableDb();
		ContentValues values = new ContentValues();
		values.put(KEY_COMPANYID, coLocation.getCompanyId());
		values.put(KEY_NAME, coLocation.getName());
		values.put(KEY_STREET1, coLocation.getStreet1());
		values.put(KEY_STREET2, coLocation.getStreet2());
		values.put(KEY_CITY, coLocation.getCity());
		values.put(KEY_STATE, coLocation.getState());
		values.put(KEY_COUNTRY, coLocation.getCountry());
		values.put(KEY_PHONE, coLocation.getPhone());
		values.put(KEY_FAX, coLocation.getFax());
		// Returns the number of rows changed, which is 0 when no location has this id.
		return db.update(TABLE_COMPANY_LOCATIONS, values, KEY_ID + " = ?", new String[] {String.valueOf(coLocation.getId())});
	}
	
	/**
	 * Each element must hold a numeric "id". If one lacks it, getLong throws,
	 * setTransactionSuccessful is skipped and endTransaction rolls back all deletes made so far.
	 * An empty array commits an empty transaction.
	 */
	public void deleteCompanyLocation(
			JSONArray deletedCompanyLocations) throws JSONException,
			IOException {

		SQLiteDatabase db = getWritableDb();
		db.beginTransaction();
		try {
			for (int i = 0; i < deletedCompanyLocations.length(); i++) {
				JSONObject userJSON = deletedCompanyLocations.getJSONObject(i);
				long id = userJSON.getLong("id");
				
				this.deleteItem(id, db);
			}
			db.setTransactionSuccessful();
		} 
		finally 
		{
			db.endTransaction();
		}
	}
		
	/**
	 * delete the company location from android db
	 * @param id
	 */
	public void deleteItem(long id, SQLiteDatabase db) 
	{
		// Takes the caller's database handle so the delete runs inside the transaction opened by
		// deleteCompanyLocation.
		db.delete(TABLE_COMPANY_LOCATIONS, KEY_ID + " = ?", new String[] { String.valueOf(id) });
		Log.d("deleteCompanyLocation", String.valueOf(id));
	}

	
	@Override
	public String getTableName() {
		return TABLE_COMPANY_LOCATIONS;
	}	

}
