/*
 * Stores pinned items, each linking a smart item to a parent, in the pinneditems SQLite table and
 * reads them back as JSON for the client. Rows come in through addOrUpdateFromJson, which builds a
 * PinnedItems and hands it to addOrUpdate; reads join smartitems and smartapps to attach app and
 * item names. The table may hold either a contentpageuniqueid column or a numeric page column, so
 * most methods probe the schema at run time and pick the matching SQL and JSON key. When a
 * sketchlinks table exists, the clipped-view and markup queries are built by SketchLinksRepo
 * instead of here.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.ClientMarkUpDetails;
import com.weltavia.clientmodel.Constants;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.PinnedItems;
import com.weltavia.servermodel.SketchMarkup;
import com.weltavia.servermodel.SmartApp;
import com.weltavia.servermodel.SmartItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PinneditemsRepo extends SyncBaseRepo {
	public static final String TAG = "PinneditemsRepo";
	private Double mServerVersion = 0.0;

	private static final String TABLE_PINNEDITEMS                         = "pinneditems";
	private static final String TABLE_SKETCHLINKS                         = "sketchlinks";

	// pinneditems Table - column names
	private static final String KEY_ID                                    = "id";
	private static final String KEY_PARENT_ID                             = "parentid";
	private static final String KEY_SMARTITEM_ID                          = "smartitemid";
	private static final String KEY_CLIPPEDITEMID                         = "clippeditemid";
	private static final String KEY_IS_DEFAULT							  = "isdefault";
	/**
	 * When present, this column holds a page's unique id and takes the place of the integer page
	 * column in the writes and reads that check for it.
	 */
	private static final String KEY_CONTENT_PAGE_UNIQUEID                 = "contentpageuniqueid";
	private static final String KEY_PAGE                                  = "page";


	public PinneditemsRepo()
	{
		mServerVersion = IQUtils.GetServerVersionAsDouble();
	}

	@Override
	public String getTableName() {
		return TABLE_PINNEDITEMS;
	}

	/**
	 * Writes either contentpageuniqueid or page, never both, depending on the schema. With
	 * CONFLICT_REPLACE, a row that violates a uniqueness constraint is replaced rather than
	 * raising an error.
	 */
	public void addOrUpdate(PinnedItems pinnedItems)
	{
		ContentValues Values = new ContentValues();
		Values.put(KEY_ID, pinnedItems.getId());
		Values.put(KEY_SMARTITEM_ID, pinnedItems.getSmartitemid());
		Values.put(KEY_PARENT_ID, pinnedItems.getParentid());
		Values.put(KEY_CLIPPEDITEMID, pinnedItems.getClippeditemId());
		Values.put(KEY_IS_DEFAULT, pinnedItems.getIsDefault());
		if(checkIfColumnExists(TABLE_PINNEDITEMS, KEY_CONTENT_PAGE_UNIQUEID))
		{
			Values.put(KEY_CONTENT_PAGE_UNIQUEID, pinnedItems.getContentPageUniqueId());
		}
		else
		{
			Values.put(KEY_PAGE, pinnedItems.getPage());
		}
		getWritableDb().insertWithOnConflict(TABLE_PINNEDITEMS, null, Values, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	/**
	 * uniqueId, smartItemId and parentId are required, since getString throws JSONException when a
	 * key is missing; clippedItemId, pageId and page are optional and stay unset when absent.
	 */
	public void addOrUpdateFromJson(JSONObject pinnedItem) throws JSONException {
		PinnedItems pi = new PinnedItems();
		pi.setId(pinnedItem.getString("uniqueId"));
		pi.setSmartitemid(pinnedItem.getString("smartItemId"));
		pi.setParentid(pinnedItem.getString("parentId"));
		if(pinnedItem.has("clippedItemId")) {
			pi.setClippeditemId(pinnedItem.getString("clippedItemId"));
		}
		// A null page id falls back to the numeric page
        if (pinnedItem.has("pageId") && !pinnedItem.isNull("pageId")) {
            pi.setContentPageUniqueId(pinnedItem.getString("pageId"));
        }
        else if (pinnedItem.has("page"))
        {
            pi.setPage(pinnedItem.getInt("page"));
        }

		addOrUpdate(pi);
	}
	
	/**
	 * Returns one JSON node per smart app, each with a sorted children array of the pinned items
	 * under the given parent. The parent id is lowercased and compared to lower(parentid), so the
	 * match ignores case, and id must not be null. Rows with a null pinned id are excluded by the
	 * query, and an empty result gives an empty array.
	 */
	public JSONArray getPinnedItemDataForParentId(String id)
	{
		JSONArray smartAppData = new JSONArray();
		
		// Select the top level smart apps and their child items
		String selectQuery = null;
		// Both queries return the same six columns and differ only in whether column 5 comes from
		// contentpageuniqueid or page.
		if(checkIfColumnExists(TABLE_PINNEDITEMS, KEY_CONTENT_PAGE_UNIQUEID))
		{
			selectQuery = "select sa.uniqueid , sa.name , pi.id as uniqueid, s.id as smartItemId, s.name as smartItemName, pi.contentpageuniqueid as page from smartitems s join smartapps sa on sa.id = s.smartapp join pinneditems pi on pi.smartitemid = s.id where lower(pi.parentid) = ?" + " and pi.id not null order by sa.id";
		}
		else
		{
			selectQuery = "select sa.uniqueid , sa.name , pi.id as uniqueid, s.id as smartItemId, s.name as smartItemName, pi.page as page from smartitems s join smartapps sa on sa.id = s.smartapp join pinneditems pi on pi.smartitemid = s.id where lower(pi.parentid) = ?" + " and pi.id not null order by sa.id";
		}

		Cursor cursor = getReadableDb().rawQuery(selectQuery, new String[] { id.toLowerCase() });

		String smartAppUniqueId = null;
		String smartAppName = null;
		// Holds the app of the group being collected; it stays null until the first row, which is
		// how both the first group and the empty-result case are detected.
		String startAppUniqueId = null;
		String startAppName = null;
		
		// Array to store child SmartItems of a SmartApp.
		JSONArray smartItems = new JSONArray(); 
		
		// Looping through all rows and adding to list
		try
		{
			// Rows arrive ordered by sa.id, and a group closes whenever the app uniqueid changes,
			// so each app's rows must arrive together. For rows A, A, B the first two become
			// children of A, which is emitted when B is reached; B is emitted after the loop.
			if (cursor.moveToFirst()) {
				do {
					smartAppUniqueId = cursor.getString(0);
					smartAppName = cursor.getString(1);
					String uniqueId = cursor.getString(2);
					String smartItemId = cursor.getString(3);
					String name = cursor.getString(4);
					String page = null;
					int pageI = 0;
					// Only one of page and pageI is filled per row. In integer mode pageId stays
					// null and JSONObject.put with a null value leaves that key out; in
					// content-page mode page is written as 0.
					if(checkIfColumnExists(TABLE_PINNEDITEMS, KEY_CONTENT_PAGE_UNIQUEID))
					{
						page = cursor.getString(5);
					}
					else
					{
						pageI = cursor.getInt(5);
					}
					
					if(startAppUniqueId == null)
					{
						startAppUniqueId = smartAppUniqueId;
						startAppName = smartAppName;
					}
					
					if(startAppUniqueId.equals(smartAppUniqueId))
					{
						JSONObject smartItem = new JSONObject();
						try {
							smartItem.put("leaf", true);
							smartItem.put("children", "");
							smartItem.put("id", smartItemId.toLowerCase());
							smartItem.put("name", name);
							smartItem.put("uniqueid", uniqueId.toLowerCase());
							smartItem.put("pageId", page);
							smartItem.put("page", pageI);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						smartItems.put(smartItem);
					}
					else
					{
						// A new smart app starts: emit the collected items of the previous one
						JSONObject smartAppPinnedItemInfo = getSmartAppPinnedObjectInfo(startAppUniqueId, startAppName, smartItems);
						smartAppData.put(smartAppPinnedItemInfo);

						// Empties the buffer so the next app starts with no children. This does
						// not empty the node just emitted, because getSmartAppPinnedObjectInfo
						// stored a sorted copy rather than smartItems itself. The loop starts at
						// length, one past the end, where remove does nothing.
						int index = smartItems.length();
						for(int i = index; i >= 0; i--)
						{
							smartItems.remove(i);
						}

						JSONObject smartItem = new JSONObject();

						try {
							smartItem.put("leaf", true);
							smartItem.put("children", "");
							smartItem.put("id", smartItemId.toLowerCase());
							smartItem.put("name", name);
							smartItem.put("uniqueid", uniqueId.toLowerCase());
							smartItem.put("pageId", page);
							smartItem.put("page", pageI);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						smartItems.put(smartItem);

						startAppUniqueId =  smartAppUniqueId;
						startAppName =  smartAppName;
					}
				} while (cursor.moveToNext());

				// Check if this is not an empty list, if yes add it in output.
				if(startAppUniqueId != null)
				{
					// The last group is only emitted here, after the loop, whatever its app name.
					JSONObject smartAppPinnedItemInfo = getSmartAppPinnedObjectInfo(startAppUniqueId, startAppName, smartItems);
					smartAppData.put(smartAppPinnedItemInfo);
				}
			}
		}
		finally {
			cursor.close();
		}
		return smartAppData;
	}

	/**
	 * Deletes by exact id; an id that IQUtils.empty reports as empty returns without touching the
	 * database.
	 */
	public void deleteItem(String id) {
		if (IQUtils.empty(id)) {
			return;
		}
		
		SQLiteDatabase db = getWritableDb();
		db.delete(TABLE_PINNEDITEMS, KEY_ID + " = ?",
				new String[] { String.valueOf(id) });
	}

	/**
	 * The first argument is matched against parentid and the second against contentpageuniqueid,
	 * both case-insensitively through lower() on each side.
	 */
	public void deleteItem(String clippedItemId, String pageId) {
		String sql = String.format("delete from %1$s where lower(%2$s) = lower(?) AND lower(%3$s) = lower(?)", TABLE_PINNEDITEMS, KEY_PARENT_ID, KEY_CONTENT_PAGE_UNIQUEID);

		SQLiteDatabase  db = getWritableDb();
		db.execSQL(sql, new Object[] { clippedItemId, pageId });
	}

	/**
	 * Each element must be a string id, deleted through deleteItem(String). If getString throws,
	 * the transaction ends without being marked successful and SQLite rolls back the deletions
	 * made in it.
	 */
	public void deletepinnedItem(JSONArray itemToRemove) throws JSONException {
		SQLiteDatabase db = getWritableDb();
		db.beginTransaction();
		try {
			for (int i = 0; i < itemToRemove.length(); i++) {
				String id = itemToRemove.getString(i);
				deleteItem(id);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	/**
	 * Wraps one app's items as a non-leaf tree node. The children array is a sorted copy, so the
	 * caller may reuse smartAppsPinnedData afterwards. A JSONException is printed and the partly
	 * filled object is still returned.
	 */
	JSONObject getSmartAppPinnedObjectInfo(String smartAppUniqueId, String name, JSONArray smartAppsPinnedData)
	{
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", smartAppUniqueId);
			obj.put("name", name);
			obj.put("leaf", false);
			
			JSONArray sortedChildern = sortChildernByPageAsc(smartAppsPinnedData);
			obj.put("children", sortedChildern);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}


	/**
	 * Returns a new array in ascending integer page order; elements that are not JSON objects are
	 * printed and dropped. optInt gives 0 for a missing or non-numeric page, and Collections.sort
	 * is stable, so items with equal pages keep their input order. Items built in content-page
	 * mode all carry page 0 and therefore stay in query order.
	 */
	public static JSONArray sortChildernByPageAsc(JSONArray jsonArr) {
		List<JSONObject> objectsList = new ArrayList<JSONObject>();
		for (int i = 0; i < jsonArr.length(); i++) {
			try {
				objectsList.add(jsonArr.getJSONObject(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Collections.sort(objectsList, new Comparator<JSONObject>() {

			@Override
			public int compare(JSONObject jsonObject1, JSONObject jsonObject2) {
				int newPage1 = jsonObject1.optInt("page");
				int newPage2 = jsonObject2.optInt("page");
				int compare;
				if (newPage1 > newPage2) {     
					compare = 1;
				} else if (newPage1 < newPage2) {
					compare = -1;
				} else {
					compare = 0;
				}
				return compare;
			}
		});

		JSONArray returnArray= new JSONArray(objectsList);
		return returnArray;
	}

	
	/**
	 * Lists the clipped items pinned to the given smart item, joining on lower() ids so case does
	 * not matter. Column 5 is read as a string in both schemas; only its JSON key changes between
	 * pageId and page.
	 */
	public JSONArray getClippedItemData(String smartItemId)
	{		
		JSONArray smartAppData = new JSONArray();

		// Select the top level smart apps and their child items
		
		String selectQuery = null;
		if(checkIfColumnExists(TABLE_PINNEDITEMS, KEY_CONTENT_PAGE_UNIQUEID))
		{
			selectQuery = "select p.clippeditemid, p.parentid, s.name, s.smartapp, sa.uniqueid, p.contentpageuniqueid from pinneditems p "
				+ " join smartitems s on lower(p.smartitemid) = lower(s.id) " 
				+ " join smartapps sa on s.smartapp = sa.id " 
				+ " where lower(p.smartitemid) = ?"; 	
		}
		else
		{
			selectQuery = "select p.clippeditemid, p.parentid, s.name, s.smartapp, sa.uniqueid, p.page from pinneditems p "
					+ " join smartitems s on lower(p.smartitemid) = lower(s.id) " 
					+ " join smartapps sa on s.smartapp = sa.id " 
					+ " where lower(p.smartitemid) = ?"; 	
		}

		Cursor cursor = getReadableDb().rawQuery(selectQuery, new String[] { smartItemId.toLowerCase() });

		try
		{
			// Looping through all rows and adding to list
			if (cursor.moveToFirst()) {
				do {
					JSONObject clpsItem = new JSONObject();
					try {
						if (cursor.getString(0) != null) {
							clpsItem.put("ClippedItemId", cursor.getString(0).toLowerCase());
							// SmartItemId carries the pinned row's parentid, SmartAppId carries
							// s.smartapp, and SmartAppGuid carries the app's uniqueid.
							clpsItem.put("SmartItemId", cursor.getString(1));
							clpsItem.put("SmartItemName", cursor.getString(2));
							clpsItem.put("SmartAppId", cursor.getString(3));
							clpsItem.put("SmartAppGuid", cursor.getString(4));
							
							if(checkIfColumnExists(TABLE_PINNEDITEMS, KEY_CONTENT_PAGE_UNIQUEID))
							{
								clpsItem.put("pageId", cursor.getString(5));
							}
							else
							{
								clpsItem.put("page", cursor.getString(5));	
							}
						} else {
							// Rows without a clipped item id are skipped. continue in a do-while
							// jumps to the moveToNext test, so the loop still advances to the next
							// row.
							continue;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					smartAppData.put(clpsItem);
				} while (cursor.moveToNext());
			}
		}
		finally {
			cursor.close();
		}
		return smartAppData;
	}
	
	/**
	 * Returns one JSON object per pinned row for the given smart item. Columns are read by
	 * position, so any query used here must return id, parentid, smartitemid, name, clippeditemid,
	 * isdefault and the page value in that order.
	 */
	public JSONArray getPinnedItemsDataForClippedView(String smartItemId)
	{
		JSONArray smartAppData = new JSONArray();

		// Select the top level smart apps and their child items
		String selectQuery;
		String[] selectionArgs = null;
		// The SketchLinksRepo query is run with null selection arguments, so the smart item id
		// must be embedded in the built SQL rather than passed as a placeholder.
		if(checkIfTableExists(TABLE_SKETCHLINKS))
		{
			SketchLinksRepo slrepo = new SketchLinksRepo();
			selectQuery = slrepo.buildPinnedItemsDataForClippedViewQuery(smartItemId);
		}
		else
			if(checkIfColumnExists(TABLE_PINNEDITEMS, KEY_CONTENT_PAGE_UNIQUEID))
		{
				// DISTINCT collapses the repeated rows that the mdhashes join produces when
				// several hashes match one pinned item. This branch left-joins mdhashes, while the
				// page-column branch uses an inner join and so drops pinned rows that have no
				// matching hash.
				selectQuery = "select DISTINCT p.id, p.parentid, p.smartitemid, s.name, p.clippeditemid, p.isdefault, p.contentpageuniqueid from pinneditems p"
					+ " left join smartitems s on lower(s.id) = lower(p.parentid) " 
					+ " left join mdhashes m on (s.objectid = m.streamid or p.parentid = m.streamid) "
					+ " where lower(p.smartitemid) = ?"
					; 	
				selectionArgs = new String[] { smartItemId.toLowerCase() };
		}
			else
			{
				selectQuery = "select DISTINCT p.id, p.parentid, p.smartitemid, s.name, p.clippeditemid, p.isdefault, p.page from pinneditems p"
						+ " left join smartitems s on lower(s.id) = lower(p.parentid) " 
						+ " join mdhashes m on (s.objectid = m.streamid or p.parentid = m.streamid) "
						+ " where lower(p.smartitemid) = ?"
						;
				selectionArgs = new String[] { smartItemId.toLowerCase() };
			}

		Cursor cursor = getReadableDb().rawQuery(selectQuery, selectionArgs);
		// Looping through all rows and adding to list
		try
		{
			if (cursor.moveToFirst()) {
				do {
					JSONObject pinnedItem = new JSONObject();
					try {
						pinnedItem.put("pinnedItemUniqueId", cursor.getString(0));
						pinnedItem.put("parentSmartItemId", cursor.getString(1));
						pinnedItem.put("smartItemId", cursor.getString(2));
						pinnedItem.put("itemName", cursor.getString(3));
						pinnedItem.put("clippedItemId", cursor.getString(4));
						// Only a stored 1 counts as default; 0, null or any other value gives
						// false.
						boolean isDefault = cursor.getInt(5) == 1 ? true : false;
						pinnedItem.put("default", isDefault);
						if(checkIfColumnExists(TABLE_PINNEDITEMS, KEY_CONTENT_PAGE_UNIQUEID))
						{
							pinnedItem.put("pageId", cursor.getString(6));
						}
						else
						{
							pinnedItem.put("page", cursor.getString(6));
						}
						
						// Read by name because its position depends on the SketchLinksRepo query;
						// a null value is sent as an empty string.
						if (checkIfColumnExists(TABLE_SKETCHLINKS, "linkedtometadata")) {
							String metaData = cursor.getString(cursor.getColumnIndex("linkedtometadata"));
							if (metaData == null) metaData = "";
							pinnedItem.put("linkedToMetadata", metaData);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					smartAppData.put(pinnedItem);
				} while (cursor.moveToNext());
			}
		}
		finally {
			cursor.close();
		}
		
		return smartAppData;
	}

	/**
	 * Adds one to the page of each row whose parentid matches clippedItemId, ignoring case, and
	 * whose page is at least the given page. For page 3, rows on pages 2, 3 and 5 become 2, 4 and
	 * 6.
	 */
	public void incrementContentPageNumbers(String clippedItemId, int page)	
	{
		// The page bound is concatenated as an integer literal; only the parent id is bound as a
		// parameter.
		String pageNumberIncrementQuery = "UPDATE " + TABLE_PINNEDITEMS + " SET " + KEY_PAGE + "  = (" + KEY_PAGE + " + 1) WHERE lower(parentid) = lower(?) and  " + KEY_PAGE + " >=" + page;
		SQLiteDatabase  db = getWritableDb();
		SQLiteStatement statement = db.compileStatement(pageNumberIncrementQuery);
		// Binding null makes lower(?) NULL, which equals nothing in SQL, so no rows change.
		if (clippedItemId == null) {
			statement.bindNull(1);
		} else {
			statement.bindString(1, clippedItemId);
		}
		try
		{
			statement.executeInsert();
			statement.clearBindings();
			statement.close();
		}
		catch (SQLException e)
		{
			// A failing statement is logged and swallowed, so the caller gets no error.
			Log.e(TAG,
					"IOException",
					e);
		}

	}
	
	/**
	 * Returns the sketch markups under a parent, built by ClientMarkUpDetails from one SmartApp,
	 * SmartItem and SketchMarkup triple per row. With a sketchlinks table, the query and the
	 * markup filter come from SketchLinksRepo, and its SQL must carry its own arguments because
	 * selectionArgs stays null.
	 */
	public JSONArray getSketchMarkups(String parentId, Constants.MarkupType markupType) throws JSONException {
		String query;
		String[] selectionArgs = null;
		if(checkIfTableExists(TABLE_SKETCHLINKS))
		{
			SketchLinksRepo slrepo = new SketchLinksRepo();
			query = slrepo.buildGetSketchMarkupsQuery(parentId, markupType.ordinal());

		}
		else
		{
			// Without a sketchlinks table the markup type is not used, and every pinned item under
			// the parent, matched ignoring case, is returned as a markup.
			query = "select sa.uniqueid as smartappuniqueid"
				+ ", sa.name as smartappname"
				+ ", s.id as smartItemId"
				+ ", s.name as smartItemName"
				+ ", pi.id as markupId"
				+ ", pi.contentpageuniqueid as pageId"
				+ " from smartitems s" 
				+ " join smartapps sa on sa.id = s.smartapp" 
				+ " join pinneditems pi on pi.smartitemid = s.id"
				+ " where lower(pi.parentid) = ?"
				+ " and pi.id not null" 
				+ " order by sa.id";
			selectionArgs = new String[] { parentId.toLowerCase() };
		}
		Cursor cursor = getReadableDb().rawQuery(query, selectionArgs);
		
		ClientMarkUpDetails smmd = new ClientMarkUpDetails<SmartApp, SmartItem, SketchMarkup>();
		
		try
		{
			if(cursor != null)
				if (cursor.moveToFirst()) {
					// Columns are read by position, so a SketchLinksRepo query must return app
					// uniqueid, app name, item id, item name, markup id and page id in that order.
					do {
						SmartApp smartApp = new SmartApp();
						smartApp.setUniqueId(cursor.getString(0));
						smartApp.setName(cursor.getString(1));

						SmartItem smartItem = new SmartItem();
						smartItem.setId(cursor.getString(2));
						smartItem.setName(cursor.getString(3));
						
						SketchMarkup sketchMarkup = new SketchMarkup();
						sketchMarkup.setUniqueId(cursor.getString(4));
						sketchMarkup.setPageId(cursor.getString(5));
						
						smmd.setMarkupDetails(smartApp, smartItem, sketchMarkup);
					} while (cursor.moveToNext());
				}
		}
		finally {
			cursor.close();
		}
		return smmd.getMarkupDetailsList();
	}
	
}
