/*
 * Reads tagged project location items from the local SQLite database as ClientProjectTagItem
 * lists, page by page, and counts the rows such a read would return. Both public methods pick one
 * of two SQL builders. With a non-blank content id, the content query walks that content's items
 * and their descendants through a recursive CTE. Otherwise, the plain query lists the items of one
 * project and level, joined to their tag details. Both builders return the same six leading
 * columns, so one cursor mapping serves either; only the content query adds isTagged and isMapped.
 * Search text and paging are written into the SQL text, while the content id is bound as a
 * parameter.
 */
package com.weltavia.dal;

import android.database.Cursor;

import com.weltavia.clientmodel.ClientProjectTagItem;

import java.util.LinkedList;
import java.util.List;

public class ProjectLocationItemTagRepo extends SyncBaseRepo
{

    public static final String TAG = ProjectLocationItemTagRepo.class.getSimpleName();
    private static final String TABLE_NAME               = "projectlocationitems";
    private static final String KEY_ID                   = "id";
    private static final String KEY_UNIQUEID             = "uniqueid";
    private static final String KEY_PARENTID             = "parentid";
    private static final String KEY_NAME                 = "name";
    private static final String KEY_LEVELID              = "levelid";
    private static final String KEY_MDTEXT               = "mdtext";
    private static final String KEY_PROJECTID            = "projectid";
    private static final String KEY_PATH                 = "path";
    /**
     * These names must equal the column aliases in the content query; the mapping looks them up by
     * name because the plain query does not have them.
     */
    private static final String KEY_IS_MAPPED            = "isMapped";
    private static final String KEY_IS_TAGGED            = "isTagged";
    private static final String KEY_BARCODE              = "barcode";

    /**
     * Returns one page of items. searchFor must not be null because both builders trim it, and a
     * blank value adds no filter. A limit of 0 or less returns every match, since the offset is
     * then dropped as well.
     */
    public List<ClientProjectTagItem> getProjectLocationTags(long projectid, long levelId, String contentId, int levelType, boolean getSelectedItems, String searchFor, int offset, int limit)
    {
        String query;
        String[] queryArgs = null;
        if(contentId != null && contentId.trim().length() > 0) {
            query = buildProjectLocationTagsForContentQuery(projectid, contentId, levelType, getSelectedItems, searchFor, offset, limit);
            // The content query has three ? placeholders: one in the CTE seed and one each in the
            // isTagged and isMapped cases. All three are bound to the same content id, in that
            // order.
            queryArgs = new String[] { contentId, contentId, contentId };
        }
        else {
            query = buildProjectLocationTagsQuery(projectid, levelId, searchFor, offset, limit);
        }
        List<ClientProjectTagItem> locationItems = new LinkedList<ClientProjectTagItem>();
        // Without a content id, queryArgs stays null, which rawQuery accepts for SQL that has no
        // placeholders.
        Cursor cursor = getReadableDb().rawQuery(query, queryArgs);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        ClientProjectTagItem locationItem = new ClientProjectTagItem();
                        locationItem.setUniqueId(cursor.getString(0));
                        // Column 1 is td.id, the tag details id, in the plain query, but pli.id in
                        // the content query.
                        locationItem.setId(cursor.getLong(1));
                        locationItem.setParentId(cursor.getString(2));
                        // Column 3 is the item's path and column 5 is its mdtext.
                        locationItem.setText(cursor.getString(3));
                        locationItem.setLevelId(cursor.getLong(4));
                        locationItem.setTagData(cursor.getString(5));
                        // getColumnIndex returns -1 for the plain query, so tagged and set keep
                        // their default values there.
                        if(cursor.getColumnIndex(KEY_IS_TAGGED) != -1) {
                            locationItem.setTagged(cursor.getInt(cursor.getColumnIndex(KEY_IS_TAGGED)) == 1);
                        }
                        if(cursor.getColumnIndex(KEY_IS_MAPPED) != -1) {
                            // isMapped is 1 when the item's content guid equals the given content
                            // id.
                            locationItem.setSet(cursor.getInt(cursor.getColumnIndex(KEY_IS_MAPPED)) == 1);
                        }
                        locationItems.add(locationItem);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return locationItems;
    }

    public int getTotalProjectLocationTags(long projectid, long levelId, String contentId, int levelType, String searchFor)
    {
        String query;
        String[] queryArgs = null;
        // A limit of 0 adds no limit clause, so the cursor holds every matching row and its count
        // is the total. As for the list, a content id selects the content's query.
        if(contentId != null && contentId.trim().length() > 0) {
            // getSelectedItems is passed as false here, so the count always comes from the variant
            // that walks all of the content's items.
            query = buildProjectLocationTagsForContentQuery(projectid, contentId, levelType, false, searchFor, 0, 0);
            queryArgs = new String[] { contentId, contentId, contentId };
        }
        else {
            query = buildProjectLocationTagsQuery(projectid, levelId, searchFor, 0, 0);
        }
        int count;
        Cursor cursor = getReadableDb().rawQuery(query, queryArgs);
        if (cursor != null) {
            try {
                count = cursor.getCount();
            } finally {
                cursor.close();
            }
        }
        else {
            // A null cursor counts as zero rows.
            count= 0;
        }
        return count;
    }

    private String buildProjectLocationTagsQuery(long projectId, long levelId, String searchFor, int offset, int limit) {
        String selectQuery = "select pl.uniqueid, td.id, pl.parentid, pl.path, pl.levelid, pl.mdtext from projectlocationitems pl ";
        selectQuery += " join tagdetails td on td.uniqueid = pl.uniqueid ";

        // The ids are formatted as numbers, so only the search text needs quoting.
        String whereClause = String.format("where pl.projectid = %d and pl.levelid = %d ", projectId, levelId);
        String searchClause = "";
        if (searchFor.trim().length() > 0) {
            // quotes are doubled so the search text stays inside the SQL literal
            String escapedSearch = searchFor.replace("'", "''");
            // Example: searchFor O'Neil yields and (pl.path like '%O''Neil%' or pl.barcode =
            // 'O''Neil'). This is a substring match on the path or an exact match on the barcode.
            searchClause = String.format("and (pl.path like '%s' or pl.barcode = '%s') ", "%"+escapedSearch+"%", escapedSearch);
            whereClause += searchClause;
        }
        selectQuery += whereClause;

        if (limit > 0) {
            // Example: limit 20 with offset 40 skips 40 rows and returns up to 20.
            String limitQuery = String.format(" limit %d offset %d ", limit, offset);
            selectQuery += limitQuery;
        }

        return selectQuery;
    }

    private String buildProjectLocationTagsForContentQuery(long projectid, String contentId, int levelType, boolean getSelectedItems, String searchFor, int offset, int limit) {
        String selectQuery = "";
        String whereClause = "";
        // Both branches return the same eight columns. The selected branch adds DISTINCT, which
        // removes rows that are identical in all eight columns, such as those the left join to
        // tagobjectmapping produces for an item with several mappings that give the same flags.
        if (getSelectedItems) {
            // items mapped to the content plus all their descendants
            String itemsCTE = "with RECURSIVE items as (" +
                    "SELECT pli.id, pli.parentid FROM tagobjectmapping as tom " +
                    "join tagdetails td on td.uniqueid = tom.tagid " +
                    "join projectlocationitems pli on pli.uniqueid = td.parentid " +
                    "WHERE pli.contentguid = ? " +
                    "UNION ALL " +
                    "SELECT pli.id, pli.parentid FROM items i " +
                    "JOIN projectlocationitems as pli on i.id = pli.parentid) ";
            selectQuery += itemsCTE;


            // isTagged is 1 only when a mapping row joins and the item's content guid is not the
            // given content id; a null guid also yields 1. isMapped marks the items that belong to
            // the content itself.
            String selectClause = "SELECT DISTINCT pli.uniqueid, pli.id, pli.parentid, pli.path, pli.levelid, pli.mdtext, " +
                    "case when (tom.id is null OR (tom.id is not null and pli.contentguid = ?)) then 0 else 1 end as isTagged, " +
                    "case when pli.contentguid = ? then 1 else 0 end as isMapped " +
                    "FROM items i " +
                    "JOIN projectlocationitems as pli on pli.id=i.id " +
                    "JOIN projectlocationlevels pll on pll.levelid = pli.levelid " +
                    "LEFT JOIN tagobjectmapping tom on tom.parentid = pli.uniqueid ";
            selectQuery += selectClause;
        }
        else {
            // items of the content plus all their descendants
            String itemsCTE = "with RECURSIVE items as (" +
                    "SELECT pli.id, pli.parentid FROM projectlocationitems as pli " +
                    "WHERE pli.contentguid = ? " +
                    "UNION ALL " +
                    "SELECT pli.id, pli.parentid FROM items i " +
                    "JOIN projectlocationitems as pli on i.id = pli.parentid) ";

            selectQuery += itemsCTE;

            String selectClause = "SELECT  pli.uniqueid, pli.id, pli.parentid, pli.path, pli.levelid, pli.mdtext, " +
                    "case when (tom.id is null OR (tom.id is not null and pli.contentguid = ?)) then 0 else 1 end as isTagged, " +
                    "case when pli.contentguid = ? then 1 else 0 end as isMapped " +
                    "FROM items i " +
                    "JOIN projectlocationitems as pli on pli.id=i.id " +
                    "JOIN projectlocationlevels pll on pll.levelid = pli.levelid " +
                    "LEFT JOIN tagobjectmapping tom on tom.parentid = pli.uniqueid";
            selectQuery += selectClause;
        }

        // The project, search and level type filters apply after the recursion. Descendants are
        // therefore walked regardless of these filters and only then narrowed.
        whereClause = String.format(" WHERE pli.projectid = %d ", projectid);
        if (searchFor.trim().length() > 0) {
            // quotes are doubled so the search text stays inside the SQL literal
            String escapedSearch = searchFor.replace("'", "''");
            String searchClause = String.format("and (pli.path like '%s' or pli.barcode = '%s') ", "%"+escapedSearch+"%", escapedSearch);
            whereClause += searchClause;
        }

        // A levelType of -1 or less keeps every level type; for example, 3 appends and
        // pll.leveltype = 3.
        if (levelType > -1) {
            String levelClause = String.format(" and pll.leveltype = %d", levelType);
            whereClause = whereClause.concat(levelClause);
        }

        selectQuery += whereClause;

        // Paging follows the same rule as the plain query: no clause is added when limit is 0 or
        // less.
        if (limit > 0) {
            String limitQuery = String.format(" limit %d offset %d ", limit, offset);
            selectQuery += limitQuery;
        }

        return selectQuery;
    }

    @Override
    public String getTableName()
    {
        return TABLE_NAME;
    }
}
