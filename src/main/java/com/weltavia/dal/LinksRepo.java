/*
 * Stores and queries directed links between smart items in the links table of the database
 * provided by SyncBaseRepo. Links arrive either as model objects or as sync JSON and are written
 * with replace-on-conflict. They are removed one pair at a time, or as a batch inside a single
 * transaction. getLinksList joins the table back to smartitems and smartapps to return full
 * details of every item that a given item points to.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.weltavia.clientmodel.ClientLinksDetails;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.Links;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinksRepo extends SyncBaseRepo {
	private static final String TABLE_LINKS = "links";
	private static final String KEY_ITEMID = "itemid";
	private static final String KEY_TOID = "toid";
	private static final String KEY_QUESTION_TEXT = "questiontext";
	private static final String[] COLUMNS = {KEY_ITEMID, KEY_TOID};

	@Override
	public String getTableName() {
		return TABLE_LINKS;
	}
	
	public void addLinks(Links links) {

		ContentValues values = new ContentValues();
		values.put(KEY_ITEMID, links.getItemId());
		values.put(KEY_TOID, links.getToId());
		
		// With CONFLICT_REPLACE, a row that clashes with an existing one under the table's
		// constraints overwrites that row instead of making the insert fail, so syncing the same
		// link again does not raise an error.
		getWritableDb().insertWithOnConflict(TABLE_LINKS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	/**
	 * getString and getJSONObject throw JSONException when ObjectId, Data or Data.UniqueId is
	 * missing, so nothing is written for incomplete input.
	 */
	public void addLinks(JSONObject json) throws JSONException {
		Links linkObj = new Links();
		linkObj.setItemId(json.getString("ObjectId"));  
		linkObj.setToId(json.getJSONObject("Data").getString("UniqueId"));
		addLinks(linkObj);
	}
	
	public List<ClientLinksDetails> getLinksList(String itemId){
		String selectQuery = "";
		String checkListExist = "";
		
		// Column 11 exists either way. When the table has no questiontext column, an empty string
		// literal is selected under the same qText alias, so the read loop below can still call
		// getString(11).
		if(IQUtils.isFieldExist(getReadableDb(), TABLE_LINKS, KEY_QUESTION_TEXT)){
			checkListExist = " l.questiontext as qText";
		}
		else{
			checkListExist = " '' as qText";
		}
		//SmartItem
		selectQuery = 	" select si.id, si.createdby, si.modifiedby, si.name, si.description, si.createddate, si.modifieddate," +
						" si.smartapp, sa.uniqueid, si.stage, si.path ,%s" +
						" from smartitems s " +
						" join links l on l.itemid = s.id " +
						" join smartitems si on si.id= l.toid " +
						" join smartapps sa on sa.id = si.smartapp " +
						" where lower(s.id) = ?";

		selectQuery = String.format(selectQuery, checkListExist);
		// Both sides are lowercased, so the source item id matches whatever its case. The returned
		// columns come from si, the link targets, not from the source item s.
		Cursor cursor = getReadableDb().rawQuery(selectQuery, new String[]{itemId.toLowerCase()});
		List<ClientLinksDetails> linksList = new LinkedList<ClientLinksDetails>();
		try{
			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					do{
						ClientLinksDetails links = new ClientLinksDetails();
						links.setId(cursor.getString(0));
						links.setCreatedBy(cursor.getString(1));
						links.setModifiedBy(cursor.getString(2));
						links.setName(cursor.getString(3));
						links.setDescription(cursor.getString(4));
						links.setCreatedOn(cursor.getLong(5));
						links.setModifiedOn(cursor.getLong(6));
						links.setSmartAppId(cursor.getInt(7));
						links.setSmartAppUniqueId(cursor.getString(8));
						links.setStage(cursor.getString(9));
						links.setPath(cursor.getString(10));
						links.setChecklistQuestion(cursor.getString(11));
						linksList.add(links);
					}while(cursor.moveToNext());
				}
			}
		}
		finally{
			cursor.close();
		}
		// The list is empty when no link starts at itemId.
		return linksList;
	}
	
	public int updateLinks(Links links){
		
		SQLiteDatabase db = getWritableDb();
		
		ContentValues values = new ContentValues();
		values.put(KEY_TOID, links.getToId()); 
		
		// Rewrites the target of every row with this item id and returns how many rows changed,
		// which is zero when none match.
		int i = db.update(TABLE_LINKS, 
				values,
				KEY_ITEMID+" = ? ",
				new String[] { String.valueOf(links.getItemId()) });

		return i;	
	}
	
	public void deleteLinks(JSONArray jsonArray) throws JSONException{
		SQLiteDatabase sqLiteDatabase = getWritableDb();
		 
		// If a malformed element throws JSONException, setTransactionSuccessful is skipped and
		// endTransaction rolls back the deletions already made in this batch. SQLite errors are
		// caught inside deleteLinkItem and do not stop the loop.
		sqLiteDatabase.beginTransaction();
		try{
		 
	        for (int i = 0; i < jsonArray.length(); i++) {
	        	deleteLinkItem(jsonArray.getJSONObject(i).getString("fromId"), jsonArray.getJSONObject(i).getString("toId"));
	        }
	       
	        sqLiteDatabase.setTransactionSuccessful();
		}
		finally{
	    	sqLiteDatabase.endTransaction();
	    }
	}
	
	public void deleteLinkItem(String fromId, String toId) {
		try{
			// Returns without touching the table when IQUtils.empty reports either id as empty.
			if(IQUtils.empty(fromId) || IQUtils.empty(toId)){
				return;
			}
			
			getWritableDb().delete(TABLE_LINKS, KEY_ITEMID + " = ? AND "+ KEY_TOID +"= ?", new String[]{fromId, toId});
		}
	    catch(SQLiteException e){
			e.printStackTrace();
		}
	}
}
