/*
 * Stores the token values of symbol instances found in item templates, one row per token. Each row
 * is keyed by a generated UUID and tagged with the content id, the smart item id and a sub-item
 * flag. A template JSON object is walked instance by instance, and each token becomes a
 * SymbolTokenData written straight to the table with replace-on-conflict. Reads return the values
 * for one token id as a sorted JSON array. Removal works by instance ids absent from a template,
 * by smart item id, or by ids from a JSON array inside one transaction.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.Constants;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.SymbolTokenData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SymbolTokenDataRepo extends SyncBaseRepo {

	private static final String KEY_SYMBOL_INSTANCEID ="symbolinstanceid";
	private static final String KEY_TOKEN_ID ="tokenid";
	private static final String KEY_SMARTITEMID ="smartitemid";
	private static final String KEY_CONTENTID ="contentid";
	private static final String KEY_TOKEN_VALUE ="tokenvalue";
	private static final String TABLE_SYMBOLTOKEN_DATA = "symbolstokendata";
	private static final String KEY_ID = "id";
	private static final String KEY_IS_SUBITEM = "issubitem";
	public SymbolTokenDataRepo(){}
		
	
	/**
	 * Copies each field of the token into its column and writes the row at once through
	 * addSymbolTokenData, not through the base class queue.
	 */
	public void addSymbolToken(SymbolTokenData symbolsToken){
		ContentValues values = new ContentValues();
		values.put(KEY_ID, symbolsToken.getId());
		values.put(KEY_SMARTITEMID, symbolsToken.getSmartItemId());
		values.put(KEY_CONTENTID, symbolsToken.getContentId());
		values.put(KEY_SYMBOL_INSTANCEID, symbolsToken.getSymbolInstanceId());
		values.put(KEY_TOKEN_ID, symbolsToken.getTokenId());
		values.put(KEY_TOKEN_VALUE, symbolsToken.getTokenValue());
		values.put(KEY_IS_SUBITEM, symbolsToken.getIsSubitem());
		this.addSymbolTokenData(values);
	}	

	
	/**
	 * Replace-on-conflict means a row whose key already exists is overwritten.
	 */
	public void addSymbolTokenData(ContentValues values) {
		getWritableDb().insertWithOnConflict(TABLE_SYMBOLTOKEN_DATA, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}


	/**
	 * Returns the UUIDs of the symbol instances kept from the template, or null if any JSON read
	 * fails. Rows written before such a failure stay in the table, because no transaction wraps
	 * the loop.
	 */
	public List<String> addSymbolTokenData(JSONObject template, Constants.ItemType subItemType, String contentId, String smartItemId) {
		try {
			ArrayList<String> symbolInstanceList = new ArrayList<String>();
			Iterator<String> iter = template.keys();
			while (iter.hasNext()) {
				String symbolInstId = iter.next();
				
				// Keys that IQUtils.getUUID maps to null are skipped entirely, so neither their
				// tokens nor their id reach the table or the returned list.
				String uuid = IQUtils.getUUID(symbolInstId);
				if (uuid != null) {
					symbolInstanceList.add(uuid);
					JSONObject symbolInst = template.getJSONObject(symbolInstId);
					Iterator<String> tokenIter = symbolInst.keys();
					while (tokenIter.hasNext()) {
						SymbolTokenData symboltokendata = new SymbolTokenData();
						String tokenId = tokenIter.next();
						// A nested object as a token value is stored as null, and any other value
						// is stored in its string form.
						String tokenValue = (symbolInst.get(tokenId) instanceof JSONObject) ? null:symbolInst.getString(tokenId);
						symboltokendata.setSymbolInstanceId(uuid);
						// Each token row gets a fresh random id, so adding the same template again
						// inserts new rows instead of replacing the old ones.
						symboltokendata.setId(UUID.randomUUID().toString());
						symboltokendata.setTokenId(tokenId);
						symboltokendata.setTokenValue(tokenValue);
						symboltokendata.setContentId(contentId);
						symboltokendata.setSmartItemId(smartItemId);
						// Only SUBITEM sets the flag to 1; for other types the flag stays as
						// SymbolTokenData holds it.
						if(subItemType == Constants.ItemType.SUBITEM)
							symboltokendata.setIsSubitem(1);
						this.addSymbolToken(symboltokendata);
					}
				}
			}
			return symbolInstanceList;
		} catch (JSONException e) {
			return null;
		}

	}
	
	//add UNION to get subitem symbol data along with normal value
	public JSONArray getSymbolTokenData(String contentId, String tokenId, String smartItemId, boolean fetchdistinct, boolean isCommon) {
		String strDistint = KEY_TOKEN_VALUE;
		String query = "";
		String nonSubItemQuery = "";
		String subItemQuery = "";
		String[] queryArgs;
		
		// With a smart item id, the query is a UNION of two selects. The first takes non-sub-item
		// rows for that smart item; the second takes any rows whose smart item id or content id
		// equals contentId; both filter on the token id. The five arguments fill the placeholders
		// in the order smartItemId, tokenId, contentId, contentId, tokenId. Because UNION removes
		// duplicates, each value appears once here whether or not fetchdistinct is set.
		if (smartItemId != null) {
			subItemQuery += String.format("%1$s %2$s from %3$s where lower(%4$s) = lower(?) and lower(%5$s) = lower(?) and %6$s", (fetchdistinct ? "select distinct" : "select"), KEY_TOKEN_VALUE, TABLE_SYMBOLTOKEN_DATA, KEY_SMARTITEMID, KEY_TOKEN_ID, "issubitem = 0");

			subItemQuery += " UNION ";

			subItemQuery += String.format("%1$s %2$s from %3$s where (lower(%4$s) = lower(?) or lower(%5$s) = lower(?)) and lower(%6$s) = lower(?)", (fetchdistinct ? "select distinct" : "select"), KEY_TOKEN_VALUE, TABLE_SYMBOLTOKEN_DATA, KEY_SMARTITEMID, KEY_CONTENTID, KEY_TOKEN_ID);
			query = subItemQuery;
			queryArgs = new String[] { String.valueOf(smartItemId), String.valueOf(tokenId), String.valueOf(contentId), String.valueOf(contentId), String.valueOf(tokenId) };

		}
		else {
			// Without a smart item id, contentId is compared against the smart item column
			// (non-sub-item rows only) when isCommon is true, and against the content column (all
			// rows) otherwise. For example, isCommon true builds "where lower(smartitemid) =
			// lower(?) and lower(tokenid) = lower(?) and issubitem = 0".
			nonSubItemQuery += String.format("%1$s %2$s from %3$s where lower(%4$s) = lower(?) and lower(%5$s) = lower(?) and %6$s", (fetchdistinct ? "select distinct" : "select"), KEY_TOKEN_VALUE, TABLE_SYMBOLTOKEN_DATA, (isCommon ? KEY_SMARTITEMID : KEY_CONTENTID), KEY_TOKEN_ID, (isCommon ? "issubitem = 0" : "1 = 1"));
			query = nonSubItemQuery;
			queryArgs = new String[] { String.valueOf(contentId), String.valueOf(tokenId) };
		}

		// The ordering applies to the whole statement, so in the UNION case it sorts the combined
		// result.
		query += String.format(" order by %s asc ", strDistint);
		
		// Every id comparison wraps both sides in lower(), so matching ignores the case of ASCII
		// letters.
		Cursor cursor = getReadableDb().rawQuery(query, queryArgs);
		JSONArray ja = new JSONArray();
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						ja.put(cursor.getString(0));
					} while (cursor.moveToNext());
				}
			}
		} finally {
			cursor.close();
		}
		return ja;
	}
	
	
	
	/**
	 * Updates every field except the sub-item flag for the row with the token's id, and returns
	 * the count of rows changed.
	 */
	public int updateSymbolToken(SymbolTokenData symbolsToken){
		SQLiteDatabase db = getWritableDb();
		ContentValues values = new ContentValues();
		values.put(KEY_TOKEN_ID, symbolsToken.getTokenId());
		values.put(KEY_SMARTITEMID, symbolsToken.getSmartItemId());
		values.put(KEY_CONTENTID, symbolsToken.getContentId());
		values.put(KEY_SYMBOL_INSTANCEID, symbolsToken.getSymbolInstanceId());
		values.put(KEY_TOKEN_VALUE, symbolsToken.getTokenValue());
		int value = db.update(TABLE_SYMBOLTOKEN_DATA, values, KEY_ID + " = ? ", new String[] { String.valueOf(symbolsToken.getId()) });
		return value;
	}

	
	//delete removed symbols from the template
	public void deleteSymbolInstances(List<String> symbolInstanceIds, String contentId){
		
		String symbolIdList = "";
		if (symbolInstanceIds.size() > 0) {
			// Joins the ids with ',' so that, inside the quotes added below, a list a, b becomes
			// not in('a','b'). An empty list gives not in(''), which removes every row of that
			// content whose instance id is non-empty.
			symbolIdList = TextUtils.join("','", symbolInstanceIds);
		}
		String sql = String.format("delete from symbolstokendata where symbolinstanceid not in('"+symbolIdList+"') and lower("+KEY_CONTENTID+") = lower(?)");
		getWritableDb().execSQL(sql, new Object[] { String.valueOf(contentId) });
		
		
	}
	/**
	 * Deletes the rows of the given smart item. It also deletes rows whose smart item id equals
	 * any content id stored under that smart item, with both matches ignoring case.
	 */
	public void deleteDiscardedSymbolTokens(String smartItemId){
		
		String sql = "delete from symbolstokendata where(lower(smartitemid) in (select distinct lower(" + KEY_CONTENTID
		+ ") from symbolstokendata where lower(smartitemid) = lower(?)) or  lower(smartitemid) = lower(?))";
		getWritableDb().execSQL(sql, new Object[] { String.valueOf(smartItemId), String.valueOf(smartItemId) });
	}
	/**
	 * Each element needs an integer tokenId, which is used as the id of the row to delete. A JSON
	 * error ends the transaction without marking it successful, so none of the batch's deletes
	 * take effect.
	 */
	public void deleteSymbolTokenData(JSONArray symbolTokenKeyIds) throws JSONException{
		SQLiteDatabase database = this.getWritableDb();
		database.beginTransaction();
		
		int id = -1;
		try {
			for (int i = 0; i < symbolTokenKeyIds.length(); i++) {
				id = symbolTokenKeyIds.getJSONObject(i).getInt("tokenId");
				this.deleteItem(id, database);
			}
			database.setTransactionSuccessful();
			
		} finally {
			database.endTransaction();
		}
	}

	
	/**
	 * Runs on the caller's database so the delete shares the caller's transaction.
	 */
	public void deleteItem(int id, SQLiteDatabase database) throws JSONException{
		database.delete(TABLE_SYMBOLTOKEN_DATA , KEY_ID + " = ?", 
				new String[] { String.valueOf(id) });
		Log.d("deleteSymbolToken", String.valueOf(id));
	}
	
	
	
	
	@Override
	public String getTableName() {
		
		return TABLE_SYMBOLTOKEN_DATA;
	}
	
}
