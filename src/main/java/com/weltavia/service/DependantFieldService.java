/*
 * Brings dependant field data into per-smart-app local tables and answers queries over them.
 * synctDependantFieldData reads the stored hash and starts the pull service with it.
 * importUpdateData takes a response holding data and hash, derives a column list and rows for each
 * smart app, then creates the table, saves the details and inserts the rows through
 * DependantFieldRepo. executeQuery passes filter requests to that same repository.
 */
package com.weltavia.service;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.DependantFieldRepo;
import com.weltavia.iqmobile.DefaultRootCallback;
import com.weltavia.iqmobile.core.PullServiceDependantData;
import com.weltavia.servermodel.DependantAppDetails;
import com.weltavia.servermodel.TableInfo;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DependantFieldService 
{
	public static final String TAG = "DependantFieldService";
	/**
	 * Call the execute the service for pulling dependant field data to load the different dependant fields 
	 * @param callback
	 */
	public static void synctDependantFieldData(DefaultRootCallback callback)
	{
		// When no hash is stored, a fresh random UUID is sent in its place, so the service always
		// receives a value. Exceptions are logged and not rethrown, so the caller gets no failure
		// signal.
		try 
		{
			// check from previous hash from local db 
			DependantFieldRepo localRepo = new DependantFieldRepo(); 
			String previousHash = localRepo.getHashForAllSmartApp();
			if(previousHash == null)
			{
				previousHash = UUID.randomUUID().toString();
			}
			// execute the service , after the getting the previous hash
			PullServiceDependantData.startActionFileDependantData(callback.context,previousHash);
		}
		catch(Exception ex)
		{
			Log.e(TAG, "Exception", ex);
		}
	}
	
	/**
	 * Import the response from the pull service: for each smart app create its field table,
	 * update the dependant details and insert the field data into the table
	 * @param jsonObject
	 * @throws JSONException
	 */
	public static void importUpdateData(JSONObject jsonObject) throws JSONException
	{
		// Nothing is imported unless both keys are present. data maps each smart app id to an
		// object holding a fields array plus one object per base table, and each base table maps
		// object ids to item objects.
		if( jsonObject.has("data") && jsonObject.has("hash"))
		{
			DependantFieldRepo localRepo = new DependantFieldRepo();
			String hash = jsonObject.getString("hash");
			JSONObject tempData = jsonObject.getJSONObject("data");
			if(hash != null && tempData != null)
			{
				Iterator<?> smartAppKeys =  tempData.keys();
				while (smartAppKeys.hasNext()) 
				{
					String smartAppId = (String) smartAppKeys.next();
					JSONObject data = tempData.getJSONObject(smartAppId);
					JSONArray fields = data.getJSONArray("fields");
					JSONArray columns = new JSONArray();
					// Columns are taken only from the first non-empty item, so keys that appear
					// first in later items never become columns. The columns array excludes
					// projectbase, because it is already in columnNames.
					boolean isFirstItem = true;
					List<String> columnNames = new ArrayList<String>();
					columnNames.add("projectbase");
					List<DependantAppDetails> details = new ArrayList<DependantAppDetails> ();
					DependantAppDetails detail = new DependantAppDetails();
					detail.setHash(hash);
					detail.setSmartAppId(smartAppId);
					detail.setFieldsArray(fields.toString());
					// Removing fields leaves only base-table keys for the loop below.
					data.remove("fields");
					// Rows are keyed by object id across all base tables, so an id that appears
					// under two base tables keeps only the last one read.
					Dictionary<String,Dictionary<String,String>> differentData = new Hashtable<String, Dictionary<String,String>>();
					Iterator<?> keysIterator =  data.keys();
					while(keysIterator.hasNext())
					{
						String baseTable = (String)keysIterator.next();
						JSONObject childData = data.getJSONObject(baseTable);
						if(childData != null && childData.length() > 0)
						{
							Iterator<?> objectIterator =  childData.keys();
							while(objectIterator.hasNext())
							{
								String objectId = (String)objectIterator.next();
								JSONObject itemData = childData.getJSONObject(objectId);
								Dictionary<String,String> orignalData = new Hashtable<String,String>();
								if( itemData!= null && itemData.length() > 0)
								{
									orignalData.put("projectbase",baseTable);
									orignalData.put("objectid",objectId);
									Iterator<?> nestedKeys = itemData.keys();
									while(nestedKeys.hasNext()) 
									{
										String key = (String)nestedKeys.next();
										if(isFirstItem && !columnNames.contains(key))
										{
											columnNames.add(key);
											columns.put(key);
										}
										// JSON nulls are left out, since a Hashtable throws
										// NullPointerException on a null value.
										if(!itemData.isNull(key))
										{
											orignalData.put(key, itemData.getString(key));
										}
									}
									differentData.put(objectId, orignalData);
									isFirstItem = false;
								}
							}
						}
					}
					detail.setColumns(columns.toString());
					details.add(detail);
					// An id of "AB-12-cd" gives the table name "FLDab12cd".
					String tableName = "FLD" + smartAppId.replace("-", "").toLowerCase();
					// columnNames always holds projectbase, so this test depends on differentData.
					// A smart app with no items gets no table, and its details are not saved. The
					// table is created before the rows are inserted.
					if(columnNames.size() > 0 && differentData.size() > 0)
					{
						TableInfo tableInfo = new TableInfo();
						tableInfo.setName(tableName);
						tableInfo.setColumns(columnNames);
						localRepo.createTable(tableInfo);
						localRepo.updateDependantDetails(details);
						localRepo.insertIntoFieldTable(tableName,columnNames,differentData);
					}
				}
			}
		}
	}
	
	/**
	 * Return the query result of the json object by passing filter request as input 
	 * @param filterObject
	 * @return
	 * @throws JSONException
	 */
	public static JSONArray executeQuery(JSONObject filterObject) throws JSONException
	{
		// A new repository is created for each call, and its result is returned unchanged.
		DependantFieldRepo localRepo = new DependantFieldRepo();
		return localRepo.executeQuery(filterObject);
	}
}
