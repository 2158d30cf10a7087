/*
 * Stores links between sketch markups and items in the sketchlinks table and builds the queries
 * that read them back. Rows arrive as JSON and are written with replace-on-conflict.
 * getSketchLinks picks one of three SELECT shapes from buildSelectClause, adds WHERE conditions
 * from its arguments, then maps each row by column position into ClientSketchLinks. Every shape
 * yields the same thirteen aliased columns, which the positional reads depend on. The two
 * build...Query methods only return SQL text with their argument inlined; they do not run it.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.clientmodel.ClientSketchLinks;
import com.weltavia.clientmodel.Constants;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.AppUser;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SketchLinksRepo extends SyncBaseRepo {

	private static final String TAG = SketchLinksRepo.class.getSimpleName();

	private static final String TABLE_NAME = "sketchlinks";
	private static final String KEY_MARKUP_ID = "markupid"; 
	private static final String KEY_ITEM_ID = "itemid";
	private static final String KEY_ITEM_FILE_NAME = "itemfilename";
	private static final String KEY_LINKED_TO = "linkedto";
	private static final String KEY_LINKED_TO_METADATA = "linkedtometadata";
	private static final String KEY_PAGE_UNIQUE_ID = "pageuniqueid";
	private static final String KEY_CLIPPED_ITEM_ID = "clippeditemid";
	private static final String KEY_LINK_TYPE = "linktype";
	private static final String KEY_CREATED_BY = "createdby";
	private static final String KEY_CREATED_ON = "createdon";
	private static final String KEY_IS_DEFAULT = "isdefault";
	private static final String KEY_PROJECT_ID = "projectid";
	private static final String KEY_LINKED_TO_FILE_NAME = "linkedtofilename";

	public void addOrReplace(JSONObject aSketchLinksJSON) throws JSONException {
		ContentValues values = new ContentValues();
		// MarkupId is read with getString, so a payload without it throws JSONException. The other
		// fields fall back to "" for strings and 0 for numbers when absent.
		values.put(KEY_MARKUP_ID, aSketchLinksJSON.getString("MarkupId"));
		values.put(KEY_ITEM_ID, aSketchLinksJSON.optString("UniqueId"));
		values.put(KEY_LINKED_TO, aSketchLinksJSON.optString("LinkedToUniqueId"));
		values.put(KEY_PAGE_UNIQUE_ID, aSketchLinksJSON.optString("PageUniqueId"));
		values.put(KEY_CLIPPED_ITEM_ID, aSketchLinksJSON.optString("ClippedItemId"));
		values.put(KEY_LINK_TYPE, aSketchLinksJSON.optInt("LinkType"));		
		// Creator and creation time come from the current user and the local clock, not from the
		// payload.
		values.put(KEY_CREATED_BY, AppUser.getCurrentUser().getId());
		values.put(KEY_CREATED_ON,IQUtils.getCurrentUTCLong());
		values.put(KEY_IS_DEFAULT, aSketchLinksJSON.optInt("isDefault"));
		values.put(KEY_PROJECT_ID, aSketchLinksJSON.optLong("ProjectId"));
		values.put(KEY_LINKED_TO_METADATA,"");
		addOrReplace(values);
	}

	public void addOrReplace(ContentValues values){		
		SQLiteDatabase db = getWritableDb();
		db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * SearchFileName must not be null, since trim is called on it directly. Offset and limit page
	 * the result, and a limit of 0 returns all rows.
	 */
	public List<ClientSketchLinks> getSketchLinks(String linkedTo, JSONArray filter, long projectId, String SearchFileName, boolean isSketchMarkups, int offset , int limit , int linkType) throws JSONException {
		String query ="";
		boolean isWayPointSelect = false;
		String whereClause = "where 1 = 1 ";
		List<String> whereArgs = new ArrayList<String>();
		// The default shape depends only on isSketchMarkups: sketchlinks rows when it is true, and
		// bbitems rows left-joined to sketchlinks when it is false.
		query = buildSelectClause(isSketchMarkups, projectId, false);

		// Example: projectId 0, linkedTo "d1", no filter and an empty search give "where 1 = 1
		// and sl.linkedto = ? " with args ["d1"]. With projectId 0 and linkedTo null, no condition
		// is added in this chain.
		if(projectId == 0 && linkedTo != null)
		{
			whereClause += " and sl.linkedto = ? ";
			whereArgs.add(linkedTo);
		}
		else if(projectId > 0 && linkedTo != null && linkedTo.length() > 0)
		{
			// For projectId 5 and linkedTo "d1" this yields "and sl.projectid = 5 and sl.linkedto
			// != ? ", which selects links in that project pointing anywhere but d1.
			whereClause +=String.format("and sl.projectid = %d and sl.linkedto != ? ", projectId);
			whereArgs.add(linkedTo);
		}
		else if(projectId > 0)
		{
			// Reached only when projectId is positive and linkedTo is null or empty.
			if(isSketchMarkups)
			{
				whereClause +=String.format(" and sl.projectid = '%s' ", projectId);
				if(linkType == Constants.ItemType.Sketch_Waypoint.ordinal())
				{
					// The waypoint shape replaces the whole select with bbitems rows of file type
					// 360 that have no link in this project, with projectId formatted into it.
					query = buildSelectClause(isSketchMarkups, projectId, true);
					isWayPointSelect = true;
				}
			}
			else
			{
				// With the bbitems shape and its left join, this keeps only items that have at
				// least one link row.
				whereClause += String.format(" and sl.itemid is not null ");
			}
		}

		if(linkType == Constants.ItemType.Sketch_Waypoint.ordinal())
		{
			// This is appended for the waypoint type on every path, but it only takes effect when
			// the where clause is kept.
			whereClause += String.format(" and sl.linktype = %d ", linkType);
		}
		if(filter != null && filter.length() > 0)
		{
			// The filter array is turned into text by IQUtils.buildString and spliced inside
			// quotes, not bound as an argument.
			whereClause += String.format(" and sl.linktype in ('%s')", IQUtils.buildString(filter));
		}
		if(SearchFileName.trim().length() > 0)
		{
			whereClause += " and sl.itemfilename like ? ";
			whereArgs.add("%" + SearchFileName + "%");
		}

		String[] args = null;
		// When a project is given, linkedTo is "" and isSketchMarkups is true, the whole where
		// clause and its arguments are left off. The markup select then returns every link, and
		// the waypoint select always keeps only the WHERE it already carries.
		if(!isWayPointSelect && !(projectId > 0 && linkedTo != null && linkedTo.length() == 0 && isSketchMarkups))
		{
			query += whereClause;
			args = whereArgs.toArray(new String[0]);
		}
		
		// SQLite reads "limit a, b" as offset a and count b, so offset 20 with limit 10 gives rows
		// 21 to 30.
		if (limit != 0) { query += String.format("limit %d, %d ", offset, limit);}

		SQLiteDatabase db = getReadableDb();
		Cursor cursor = db.rawQuery(query, args);
		UserRepo aUserRepo = new UserRepo();
		List<ClientSketchLinks> aClientSketchLinkList = new LinkedList<ClientSketchLinks>();
		try{
			if (cursor.moveToFirst()) {
				do {
					ClientSketchLinks aClientSketchLinks = new ClientSketchLinks();
					aClientSketchLinks.setUniqueId(cursor.getString(0));
					aClientSketchLinks.setLinkedToUniqueId(cursor.getString(1));
					aClientSketchLinks.setName(cursor.getString(2));
					aClientSketchLinks.setMarkupId(cursor.getString(3));
					aClientSketchLinks.setPageUniqueId(cursor.getString(4));
					aClientSketchLinks.setLinkType(cursor.getInt(5));
					aClientSketchLinks.setLinkedToItemName(cursor.getString(6));
					// These checks look columns up by alias, while the reads use positions 7 to
					// 12, which follow the alias order in buildSelectClause: createdby, createdon,
					// modifiedby, modifiedon, description, version. Each select shape defines all
					// of these aliases.
					if(cursor.getColumnIndex("createdby") != -1){
						// Creator and modifier ids are turned into display names through UserRepo,
						// with one lookup per row.
						aClientSketchLinks.setCreatedBy(aUserRepo.getUser(cursor.getLong(7)).getDisplayName());
					}
					// Only the modifier and modified time are checked for null. In the sketchlinks
					// shape both are literal nulls, so these setters are skipped there.
					if(cursor.getColumnIndex("modifiedby") != -1 && !cursor.isNull(9)){
						aClientSketchLinks.setModifiedBy(aUserRepo.getUser(cursor.getLong(9)).getDisplayName());
					}
					if(cursor.getColumnIndex("modifiedon") != -1 && !cursor.isNull(10)){
						aClientSketchLinks.setModifiedOn(IQUtils.convertToUTCDateString(cursor.getLong(10)));
					}
					if(cursor.getColumnIndex("description") != -1){
						aClientSketchLinks.setDescription(cursor.getString(11));
					}
					if(cursor.getColumnIndex("version") != -1){
						aClientSketchLinks.setVersion(cursor.getInt(12));
					}
					if(cursor.getColumnIndex("createdon") != -1){
						aClientSketchLinks.setCreatedOn((IQUtils.convertToUTCDateString(cursor.getLong(8))));
					}
					aClientSketchLinkList.add(aClientSketchLinks);
				} while (cursor.moveToNext());
			}
		}
		finally{
			cursor.close();
		}
		return aClientSketchLinkList;
	}

	/**
	 * The thirteen aliases must keep the same order in all three shapes, because getSketchLinks
	 * reads them by index.
	 */
	private String buildSelectClause(boolean isSketchMarkups, long projectId, boolean isSketchWayPoints)
	{
		String selectClause = "select sl.itemid as id , sl.linkedto as linkedtoid , sl.itemfilename as filename,  "
				+ "sl.markupid as markupid,  sl.pageuniqueid as pageid , sl.linktype as type, "
				+ "sl.linkedtofilename as linkedfilename,  " 
				+ "sl.createdby as createdby, "
				+ "sl.createdon as createdon,  "
				+ "null as modifiedby, null as modifiedon, null as description, null as version from sketchlinks sl ";

		if(isSketchMarkups)
		{
			if(isSketchWayPoints)
			{
				// This shape already carries its own WHERE, which is why getSketchLinks does not
				// append its where clause to it.
				selectClause = "select bb.id as id, null as linkedtoid , bb.name as filename, "
						+ "null as markupid, null as pageid, null as type, null as linkedfilename, "
						+ "bb.createdbyid as createdby, " 
						+ "bb.createddate as createdon , "
						+ "bb.modifiedbyid as modifiedby , "
						+ "bb.modifieddate as modifiedon, "
						+ " bb.description as description, null as version from  bbitems bb "
						+ " where not exists (select 1 from sketchlinks sl where sl.itemid = bb.id and sl.projectid = %d) "
						+ " and bb.filesmodefiletype like '360' ";
				// The string holds a single %d, so projectId is the only format argument.
				selectClause = String.format(selectClause, projectId);
			}
		}
		else
		{
			selectClause = "select bb.id as id, null as linkedtoid, bb.filename as filename, "
					+ "null as markupid, null as pageid, "
					+ "null as type, null as linkedfilename, "
					+ "bb.createdbyid as createdby, bb.createddate as createdon, "
					+ "bb.modifiedbyid as modifiedby, "
					+ "bb.modifieddate as modifiedon, "
					+ "bb.description as description, "
					+ "null as version from bbitems bb "
					+ "left join sketchlinks sl on sl.itemid = bb.id ";
		}
		return selectClause;
	}
	public void deleteSketchLinks(String markupId) {
		String deleteQuery = String.format("delete from %s where markupid = ?", TABLE_NAME);
		SQLiteDatabase db = getWritableDb();
		// Removes every link row for the markup. If no row matches, nothing happens.
		db.execSQL(deleteQuery, new Object[] { String.valueOf(markupId) });
	}
	
	public String buildGetSketchMarkupsQuery(String documentId, int linkType)
	{
		// documentId is lowercased and its single quotes doubled before it is inlined, so "O'Doc"
		// becomes 'o''doc'. linkType is inlined as a number, and rows are ordered by smart app id.
		String query  =	"select sa.uniqueid as smartappuniqueid, sa.name as smartappname, s.id as smartItemId, s.name as smartItemName, sl.markupid as markupId, sl.pageuniqueid as pageId from smartitems s join smartapps sa on sa.id = s.smartapp join sketchlinks sl on sl.itemid = s.id where lower(sl.linkedto) = '"+documentId.toLowerCase().replace("'", "''")+"' and sl.markupid not null and sl.linktype = "+linkType+" order by sa.id";
		return query;
	}
	public String buildPinnedItemsDataForClippedViewQuery(String itemId)
	{
		String query  = "";
		// linkedtometadata is selected as an eighth column only when the table has it, so rows
		// from the other query have seven columns.
		if(checkIfColumnExists(TABLE_NAME, "linkedtometadata"))
		{
			query =	"select DISTINCT sl.markupid, sl.linkedto, sl.itemid, s.name, sl.clippeditemid, sl.isdefault, sl.pageuniqueid, sl.linkedtometadata from sketchlinks sl left join smartitems s on lower(s.id) = lower(sl.linkedto) "
				+ " left join mdhashes m on (s.objectid = m.streamid or sl.linkedto = m.streamid) "
				+ " where lower(sl.itemid) = '"+itemId.toLowerCase().replace("'", "''")+"'";
		}
		else
		{
			query=	"select DISTINCT sl.markupid, sl.linkedto, sl.itemid, s.name, sl.clippeditemid, sl.isdefault, sl.pageuniqueid from sketchlinks sl left join smartitems s on lower(s.id) = lower(sl.linkedto) "
				+ " left join mdhashes m on (s.objectid = m.streamid or sl.linkedto = m.streamid) "
				+ " where lower(sl.itemid) = '"+itemId.toLowerCase().replace("'", "''")+"'";
		}
		
		return query;
	}
	@Override
	public String getTableName() {		
		return TABLE_NAME;
	}

}
