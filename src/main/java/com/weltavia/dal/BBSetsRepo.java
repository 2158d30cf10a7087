/*
 * Persists sets in two SQLite tables. "bbsets" holds one row per set, keyed by a generated UUID,
 * with its set id, parent, count and creation time; "bbsetitems" holds each set's item ids in
 * order, linked through that UUID. Each repository wraps one BBSet: get loads its row once, update
 * rewrites the rows only when the set reports expired, and getItems reads item ids from the stored
 * rows or, for a pseudo set, by querying "bbitems". injectQuery builds join, where and order-by
 * fragments that limit another table's query to the sets or key/value conditions in a "$set"
 * value. Deletion works by parent, by item id or over all rows.
 */
package com.weltavia.dal;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.weltavia.service.JsonHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class BBSetsRepo extends BaseRepo implements IBBSetsHelper {
	/**
	 * Column names shared by the schema and the hand-written SQL below; renaming one changes both.
	 */
	private static final String TOTALCOUNT_PROP = "totalCount";
	private static final String CREATEDDATE_PROP = "createddate";
	private static final String PARENT_PROP = "parent";
	private static final String SETID_PROP = "setid";
	private static final String INDEX_PROP = "ind";
	private static final String ITEMID_PROP = "itemid";
	private static final String ID_PROP = "id";
	/**
	 * The set this repository reads and writes.
	 */
	private BBSet _bbset;

	public BBSetsRepo(BBSet bbSet) {
		_bbset = bbSet;
	}

	public BBSetsRepo()
	{
		// NA has a null id, so get does no query and getItems returns an empty list.
		_bbset = BBSet.NA;
	}

	/**
	 * The order of the add calls sets the positional placeholders that update binds by index, so
	 * reordering columns shifts those indexes.
	 */
	private static BBTableInfo getTD() {
		BBTableInfo dbInfo = new BBTableInfo();
		dbInfo.setName("bbsets");
		dbInfo.add(new BBColumnInfo(ID_PROP, "varchar(36)", false, null, null, true));
		dbInfo.add(new BBColumnInfo(SETID_PROP, "varchar(128)", false));
		dbInfo.add(new BBColumnInfo(PARENT_PROP, "varchar (36)", true));
		dbInfo.add(new BBColumnInfo(TOTALCOUNT_PROP, "integer", true));
		dbInfo.add(new BBColumnInfo(CREATEDDATE_PROP, "datetime", false));
		return dbInfo;
	}

	/**
	 * Each row links to a bbsets row through id; ind keeps the item's position within the set.
	 */
	private static BBTableInfo getItemsTD() {
		BBTableInfo dbInfo = new BBTableInfo();
		dbInfo.setName("bbsetitems");
		dbInfo.add(new BBColumnInfo(ID_PROP, "varchar(36)", false));
		dbInfo.add(new BBColumnInfo(ITEMID_PROP, "varchar(36)", false));
		dbInfo.add(new BBColumnInfo(INDEX_PROP, "integer", true));
		return dbInfo;
	}

	public void initTable(boolean forceReset) {
		BBTableInfo dbInfo = getTD();
		BBTableInfo dbInfoItems = getItemsTD();
		SQLiteDatabase db = getWritableDb();
		if (forceReset) {
			// The items table is dropped first because it references bbsets.
			db.execSQL(String.format("DROP TABLE IF EXISTS %1$s ", dbInfoItems.getName()));
			db.execSQL(String.format("DROP TABLE IF EXISTS %1$s ", dbInfo.getName()));
		}
		db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s ( %2$s )", dbInfo.getName(), TextUtils.join(",", dbInfo.getDDLColumns()), ID_PROP));
		// The foreign key ties bbsetitems.id to bbsets.id.
		db.execSQL(String.format("CREATE TABLE IF NOT EXISTS %1$s ( %2$s, FOREIGN KEY(%3$s) REFERENCES %4$s(%3$s) )", dbInfoItems.getName(), TextUtils.join(",", dbInfoItems.getDDLColumns()), ID_PROP, dbInfo.getName()));
	}

	@Override
	public void update(long totalCount, Iterable<String> itemIds, boolean forceCreate) {
		Boolean expired = _bbset.isSetExpired();
		String setId = _bbset.getId();
		String parent = _bbset.getParent();
		// Only an expired set with an id is rewritten; valid, pseudo and NA sets leave the
		// database untouched.
		if (expired && setId != null) {
			// update
			BBTableInfo dbInfo = getTD();
			BBTableInfo dbInfoItems = getItemsTD();
			SQLiteDatabase db = getWritableDb();
			db.beginTransaction();
			try {
				// transaction starts
				// first let's delete all the items for the set
				// delete from bbsetitems where [id] in (select [id] from bbsets where [setid]='> 1.7')
				db.execSQL(String.format("delete from %1$s where [%2$s] in (select [%2$s] from %3$s where [%4$s]=%5$s)", dbInfoItems.getName(), ID_PROP, dbInfo.getName(), SETID_PROP, DatabaseUtils.sqlEscapeString(setId)));
				// Set rows go only after their items, since the item delete finds them through
				// these rows. The whole rewrite is one transaction, so a failure leaves the old
				// set in place.
				db.execSQL(String.format("delete from %1$s where [%2$s]=%3$s", dbInfo.getName(), SETID_PROP, DatabaseUtils.sqlEscapeString(setId)));

				// A fresh UUID on every rewrite; the item rows below link to it.
				String id = UUID.randomUUID().toString();
				// Binds 1 to 5 follow getTD's column order: id, setid, parent, totalCount,
				// createddate.
				SQLiteStatement stmt = db.compileStatement(dbInfo.getInsert(null));
				// the set row
				DatabaseUtils.bindObjectToProgram(stmt, 1, id);
				DatabaseUtils.bindObjectToProgram(stmt, 2, setId);
				DatabaseUtils.bindObjectToProgram(stmt, 3, parent);
				DatabaseUtils.bindObjectToProgram(stmt, 4, totalCount);
				// Stores the creation time as ISO-8601 text, which get parses back for the expiry
				// check.
				DatabaseUtils.bindObjectToProgram(stmt, 5, JsonHelper.getNowAsISO8601());
				stmt.execute();
				stmt.close();

				// and let's recreate the items
				int index = 0;
				// Positions start at 0 in iteration order, so items a, b, c get 0, 1, 2;
				// getOrderBy sorts joined queries by them.
				String sql = dbInfoItems.getInsert(null);
				for (String itemId : itemIds) {
					// One statement is compiled and closed per item.
					stmt = db.compileStatement(sql);
					DatabaseUtils.bindObjectToProgram(stmt, 1, id);
					DatabaseUtils.bindObjectToProgram(stmt, 2, itemId);
					DatabaseUtils.bindObjectToProgram(stmt, 3, index++);
					stmt.execute();
					stmt.close();
				}
				// Marked successful only after every insert; an exception skips this and
				// endTransaction rolls back.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	@Override
	public BBSet get() {
		// A loaded set (or NA) is returned without a query. If no row matches, the set stays
		// unloaded and each call queries again.
		if (!_bbset.isLoaded()) {
			BBTableInfo dbInfo = getTD();
			SQLiteDatabase db = getReadableDb();
			String setId = _bbset.getId();
			String sql = String.format("select [%1$s], [%2$s] from %3$s where [%4$s]=%5$s", TOTALCOUNT_PROP, CREATEDDATE_PROP, dbInfo.getName(), SETID_PROP, DatabaseUtils.sqlEscapeString(setId));
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				try {
					// Only the first row is read; update keeps one row per set id.
					if (cursor.moveToNext()) {
						long totalCount = cursor.getLong(0);
						Date createdDate = JsonHelper.parseFromISO8601(cursor.getString(1));
						_bbset.load(totalCount, createdDate);
					}
				} finally {
					cursor.close();
				}
			}
		}
		return _bbset;
	}

	@Override
	public Collection<String> getItems() {
		List<String> itemIds = new ArrayList<String>();
		String setId = _bbset.getId();
		if (setId != null) {
			BBTableInfo dbInfo = getTD();
			BBTableInfo dbInfoItems = getItemsTD();
			SQLiteDatabase db = getReadableDb();
			//select [itemid] from bbsetitems where [id] in (select [id] from bbsets st where st.[setid]='> 1.7')
			String sql = String.format("select [%1$s] from %2$s where [%3$s] in (select %3$s from %4$s st where st.[%5$s]=%6$s)", ITEMID_PROP, dbInfoItems.getName(), ID_PROP, dbInfo.getName(), SETID_PROP, DatabaseUtils.sqlEscapeString(setId));
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				try {
					while (cursor.moveToNext()) {
						itemIds.add(cursor.getString(0));
					}
				} finally {
					cursor.close();
				}
			}
		} else if (_bbset.isPseudo()) {
			// A pseudo set is a query without an id pointing to it
			JSONObject qc = _bbset.getQc();
			// A pseudo set's items come from running its own where and join fragments against
			// bbitems.
			List<String> where = BBQuery.getWhere(qc,"bbitems");
			List<String> joinList = BBQuery.getJoinStmt(qc.optJSONArray("$joins"), "bbitems");
			// Without where conditions a pseudo set yields no items rather than every item.
			if (!where.isEmpty())
			{
				// Items whose state is -1 or -2 are left out. The join fragments sit between the
				// table name and the where clause.
				String sql = String.format("select %2$s.[%1$s] [%1$s] from %2$s %5$s where [%3$s] not in (-1, -2) and %4$s",
					"id",
					"bbitems",
					"state",
					TextUtils.join(" and ", where),
					TextUtils.join(" and ", joinList));
				SQLiteDatabase db = getReadableDb();
				final Cursor cursor = db.rawQuery(sql, null);
				if (cursor != null) {
					try {
						while (cursor.moveToNext()) {
							itemIds.add(cursor.getString(0));
						}
					} finally {
						cursor.close();
					}
				}
			}
		}
		return itemIds;
	}

	@Override
	public void purge(Collection<String> itemIds) {
		// A null or empty collection does nothing.
		if (itemIds != null && !itemIds.isEmpty()) {
			BBItemsRepo itemsRepo = new BBItemsRepo();
			if (_bbset.isPseudo()) {
				// If it is a pseudo set, remove all items
				itemsRepo.delete(itemIds);
			}
			else {
				// If it is not pseudo, they go to purged items
				itemsRepo.setLastAccessed(itemIds, 1L);
			}
		}
	}

	/**
	 * Removes membership rows for these items from every set, not only this repository's set; set
	 * rows and counts stay. A null id becomes the string "null".
	 */
	public void deleteItemsFromSet(Collection<String> itemIds) {
		if (itemIds != null && !itemIds.isEmpty()) {
			BBTableInfo dbInfoItems = getItemsTD();
			SQLiteDatabase db = getWritableDb();
			List<String> escapedIds = new ArrayList<String>();
			for (String itemId : itemIds) {
				escapedIds.add(DatabaseUtils.sqlEscapeString(String.valueOf(itemId)));
			}
			String itemIdsStr = TextUtils.join(",", escapedIds);
			db.execSQL(String.format("delete from %1$s where [%2$s] in (%3$s) ", dbInfoItems.getName(), ITEMID_PROP, itemIdsStr));
		}
	}

	// joins bbsetitems and bbsets tables so we can get items for a specific set
	private static String getJoin(int protoId,  String tableName)
	{
		BBTableInfo dbInfo = getTD();
		BBTableInfo dbInfoItems = getItemsTD();
		// Aliases carry protoId: with 2 and bbitems this gives "left join bbsetitems si2 on
		// si2.[itemid]=bbitems.[id] left join bbsets st2 on st2.[id]=si2.[id]".
		String leftJoin = "left join %1$s si%2$s on si%2$s.[%6$s]=%3$s.[%5$s] left join %4$s st%2$s on st%2$s.[%5$s]=si%2$s.[%5$s]";
		// left join bbsetitems si1 on si1.[itemid]=<table>.[id]
		// left join bbsets st1 on st1.[id]=si1.[id]
		return String.format(leftJoin, dbInfoItems.getName(), protoId, tableName , dbInfo.getName(), ID_PROP, ITEMID_PROP);
	}

	private static String getOrderBy(int protoId)
	{
		// With protoId 2 this gives "si2.[ind]", ordering rows by their position in the set.
		return String.format("si%1$s.[%2$s]", protoId,  INDEX_PROP);
	}

	private static String getWhere(int protoId, String setId)
	{
		// st1.[setid]='<setId>'
		return String.format("st%1$s.[%2$s]=%3$s", protoId,  SETID_PROP, DatabaseUtils.sqlEscapeString(setId));
	}

	/**
	 * Turns each property of id-less "$set" entries into a name=value condition. Strings and other
	 * non-numeric values are escaped with sqlEscapeString; numbers and booleans are inserted as
	 * JsonHelper.asString renders them.
	 */
	private static List<String> getNonSetQuery(Object dataSetValue)
	{
		List<String> andConditions = new ArrayList<String>();
		for (JsonHelper.JSONProperty p : BBSet.getNonSetIDs(dataSetValue)) {
			String equality = null;
			// looking for "somekey": "somevalue"
			Object value = p.getValue();
			if (value instanceof String) {
				equality = DatabaseUtils.sqlEscapeString(String.valueOf(JsonHelper.asString(value)));
			} else if (value instanceof Number || value instanceof Boolean) {
				equality = JsonHelper.asString(value);
			} else {
				String valueStr = JsonHelper.asString(value);
				equality = valueStr == null ? null : DatabaseUtils.sqlEscapeString(valueStr);
			}

			// Properties with no name or no renderable value are dropped.
			if (equality != null && p.getName() != null) {
				andConditions.add(String.format("%1$s=%2$s", quoteIdentifier(p.getName()), equality));
			}
		}
		return andConditions;
	}

	private static String quoteIdentifier(String name)
	{
		// Wraps the name in double quotes and doubles any inner quote: my"col becomes "my""col".
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	// adds the joins, where conditions and order by needed to restrict a query to the sets listed in "$set"
	//
	// protoId keeps the aliases of the joined tables unique for each query; all sets share one join
	public static void injectQuery(JSONObject qc, int protoId, String localTableName, List<String> uidPropertyNames, List<String> joinList, List<String> whereList, List<String> orderByList)
	{
		// we get the "$set" portion
		Object dataSetValue = qc.opt("$set");
		// these are the where conditions for the column that show the sets we are using
		List<String> setWhereConditions = new ArrayList<String>();
		// One join and one order-by per call, however many ids there are. With protoId 1 and ids A
		// and B, the where becomes "(st1.[setid]='A' or st1.[setid]='B')", in HashMap order.
		boolean joined = false;
		// A missing or non-object "$set" yields an empty map, so no join or set condition is
		// added.
		for (String setId : BBSet.getSetData(dataSetValue).keySet()) {
			if (setId != null) {
				if (!joined) {
					// order by the index of the item within the set
					orderByList.add(getOrderBy(protoId));
					// left join bbsetitems si1 on si1.[itemid]=<table>.[id] left join bbsets st1 on st1.[id]=si1.[id]
					joinList.add(getJoin(protoId, localTableName));
					joined = true;
				}
				// st1.[setid]='<setId>'
				setWhereConditions.add(getWhere(protoId, setId));
			}
		}

		// now lets look for non-set query items
		List<String> nonSetQuery = getNonSetQuery(dataSetValue);

		// Non-set conditions are ANDed as one group, then ORed with the set-id conditions.
		if (!nonSetQuery.isEmpty()) {
			// 	(somekey=a and someotherkey=b)
			setWhereConditions.add(String.format("(%1$s)", TextUtils.join(" and ", nonSetQuery)));
		}

		// When nothing was found, whereList is left unchanged.
		if (!setWhereConditions.isEmpty()) {
			// any of the conditions matches
			whereList.add(String.format("(%1$s)", TextUtils.join(" or ", setWhereConditions)));
		}
	}

	/**
	 * A null parent clears both tables entirely; otherwise only sets with that parent and their
	 * items are deleted. Items always go first, inside one transaction.
	 */
	public void delete(String parent) {
		BBTableInfo dbInfo = getTD();
		BBTableInfo dbInfoItems = getItemsTD();

		SQLiteDatabase db = getWritableDb();
		db.beginTransaction();
		try {
			if (parent != null) {
				db.execSQL(String.format("delete from %1$s where [%2$s] in (select [%2$s] from %3$s where [%4$s]=%5$s)", dbInfoItems.getName(), ID_PROP, dbInfo.getName(), PARENT_PROP, DatabaseUtils.sqlEscapeString(parent)));
				db.execSQL(String.format("delete from %1$s where [%2$s]=%3$s", dbInfo.getName(), PARENT_PROP, DatabaseUtils.sqlEscapeString(parent)));
			} else {
				db.execSQL(String.format("delete from %1$s", dbInfoItems.getName()));
				db.execSQL(String.format("delete from %1$s", dbInfo.getName()));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}

	@Override
	public String getId() {
		return _bbset.getId();
	}

	// called when an item gets purged simply to delete the item from the local sets
	void purge(String itemId, SQLiteDatabase db) {
		// Uses the caller's database handle, so it can run inside the caller's transaction. The
		// item is removed from all sets.
		BBTableInfo dbInfoItems = getItemsTD();
		String sql = String.format("delete from %1$s where [%2$s] in (%3$s)", dbInfoItems.getName(), ITEMID_PROP, DatabaseUtils.sqlEscapeString(String.valueOf(itemId)));
		db.execSQL(sql);
	}
}
