/*
 * Stores and queries the pages of a content item in the contentpages SQLite table, one row per
 * page identified by a content id and a page unique id. Rows are written from server JSON or page
 * models through an insert that replaces on conflict. Reads match the content id
 * case-insensitively and mostly skip rows flagged isdeleted = 1. Each page carries a
 * contentpagenumber position, which insertContentPage, deleteContentPage and updateContentPage
 * shift to open or close gaps, and an actualpagenumber. The iscontent and parentid columns are
 * read or written only after checking that the table has them.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.clientmodel.ClientContentPageDetails;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.ContentPage;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentPagesRepo extends SyncBaseRepo {
    private static final String TAG = ContentPagesRepo.class.getSimpleName();

    private static final String TABLE_CONTENT_PAGE_MAPPER = "contentpages";
    private static final String KEY_UNIQUE_ID = "uniqueid";
    private static final String KEY_CONTENT_ID = "contentuniqueid";
    private static final String KEY_ACTUAL_PAGE_NUMBER = "actualpagenumber";
    private static final String KEY_CONTENT_PAGE_NUMBER = "contentpagenumber";
    private static final String KEY_THUMBNAILPATH = "thumbnailpath";
    private static final String KEY_isDeleted = "isdeleted";
    private static final String KEY_ISCONTENT = "iscontent";
    private static final String KEY_PARENTID = "parentid";
    private static final String KEY_STATUS = "status";

    public ContentPagesRepo() {
    }

    /**
     * Builds a row from the model and inserts it with CONFLICT_REPLACE, so a row that collides on
     * a unique key of the table is deleted and replaced by this one rather than updated column by
     * column. Columns not put here take their default values in the new row.
     */
    public void addOrUpdate(ContentPage contentpage) {
        ContentValues values = new ContentValues();

        values.put(KEY_CONTENT_ID, contentpage.getContentId());
        values.put(KEY_UNIQUE_ID, contentpage.getContentPageUniqueId());
        values.put(KEY_ACTUAL_PAGE_NUMBER, contentpage.getActualPageNumber());
        values.put(KEY_CONTENT_PAGE_NUMBER, contentpage.getContentPageNumber());
        values.put(KEY_THUMBNAILPATH, contentpage.getThumbnailPath());
        values.put(KEY_isDeleted, contentpage.getIsDeleted());

        // The optional columns are put only when the table has them, because inserting a value for
        // a column the table lacks would make the insert fail.
        if (checkIfColumnExists(TABLE_CONTENT_PAGE_MAPPER, KEY_ISCONTENT))
            values.put(KEY_ISCONTENT, contentpage.getIsContent());

        if (checkIfColumnExists(TABLE_CONTENT_PAGE_MAPPER, KEY_PARENTID))
            values.put(KEY_PARENTID, contentpage.getParentId());

        getWritableDb().insertWithOnConflict(TABLE_CONTENT_PAGE_MAPPER, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Maps one page object from a JSON payload into a ContentPage and stores it through the model
     * overload. pageId is required, and getString throws JSONException when it is absent. Each
     * page number accepts either of two key names, with the position key winning, and its setter
     * is not called when neither key is present. Missing optional fields become an empty string
     * for text and 0 for the flags; e.g. {"pageId":"p1","pagePosition":3} yields contentPageNumber
     * 3, isDeleted 0, isContent 0 and thumbnailPath "".
     */
    public void addOrUpdate(String contentId, JSONObject page)
            throws JSONException {
        ContentPage model = new ContentPage();
        model.setContentId(contentId);

        model.setContentPageUniqueId(page.getString("pageId"));

        if (page.has("pagePosition"))
            model.setContentPageNumber(page.getInt("pagePosition"));
        else if (page.has("contentPageNumber"))
            model.setContentPageNumber(page.getInt("contentPageNumber"));

        if (page.has("actualPagePosition"))
            model.setActualPageNumber(page.getInt("actualPagePosition"));
        else if (page.has("actualPageNumber"))
            model.setActualPageNumber(page.getInt("actualPageNumber"));

        model.setThumbnailPath(page.optString("thumbnailPath"));
        model.setIsDeleted(page.optBoolean("isDeleted") ? 1 : 0);
        model.setIsContent(page.optBoolean("isContent") ? 1 : 0);
        model.setParentId(page.optString("parentId"));

        addOrUpdate(model);
    }

    /**
     * Returns the actualpagenumber of the first row matching both ids, compared
     * case-insensitively, or 0 when no row matches. Deleted rows are not excluded here.
     */
    public int getActualContentPageNumber(String contentId, String pageId) {
        String query = String.format("SELECT %1$s from %2$s WHERE lower(%3$s) = lower(?) AND lower(%4$s) = lower(?)", KEY_ACTUAL_PAGE_NUMBER, TABLE_CONTENT_PAGE_MAPPER, KEY_CONTENT_ID, KEY_UNIQUE_ID);
        Cursor c = getReadableDb().rawQuery(query, new String[]{String.valueOf(contentId), String.valueOf(pageId)});

        int actualPageNumber = 0;
        try {
            if (c.moveToFirst()) {
                actualPageNumber = c.getInt(0);
            }
        } finally {
            c.close();
        }
        return actualPageNumber;
    }

    /**
     * Returns a map from actualpagenumber (as text) to page unique id for non-deleted pages whose
     * actual number lies in the inclusive range fromPage..toPage. When two pages share an actual
     * number, the map keeps only the later row read. With fromPage 2 and toPage 4, the result
     * could be {"2":"a","3":"b"} when no page has number 4.
     */
    public Map<String, String> getContentPageUniqueIds(String contentId, int fromPage, int toPage) {
        String query = String.format("SELECT %1$s, %2$s from %3$s ", KEY_ACTUAL_PAGE_NUMBER, KEY_UNIQUE_ID, TABLE_CONTENT_PAGE_MAPPER);
        // The bounds are formatted in as integers. BETWEEN includes both ends, and a fromPage
        // greater than toPage matches nothing.
        query += String.format("WHERE lower(%1$s) = lower(?) AND isdeleted != 1 AND %2$s IS NOT NULL AND %3$s BETWEEN %4$d AND %5$d ", KEY_CONTENT_ID, KEY_ACTUAL_PAGE_NUMBER, KEY_ACTUAL_PAGE_NUMBER, fromPage, toPage);
        Cursor cursor = getReadableDb().rawQuery(query, new String[]{String.valueOf(contentId)});

        Map<String, String> contentpageInfo = new HashMap<String, String>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    contentpageInfo.put(cursor.getString(0), cursor.getString(1));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return contentpageInfo;
    }

    /**
     * Counts the non-deleted rows of the content. With onlyNumbered, it counts only rows whose
     * actualpagenumber is 0 or NULL. Rows with a NULL isdeleted also fail the != 1 test and are
     * not counted.
     */
    public int getTotalPagesForContent(String contentId, boolean onlyNumbered) {
        String query = String.format("SELECT * from %1$s where lower(%2$s) = lower(?) AND isdeleted != 1 ", TABLE_CONTENT_PAGE_MAPPER, KEY_CONTENT_ID);
        if (onlyNumbered)
            query += String.format(" AND (%1$s = 0 OR %2$s IS NULL)", KEY_ACTUAL_PAGE_NUMBER, KEY_ACTUAL_PAGE_NUMBER);

        Cursor c = getReadableDb().rawQuery(query, new String[]{String.valueOf(contentId)});

        int count = 0;
        try {
            count = c.getCount();
        } finally {
            c.close();
        }

        return count;
    }

    /**
     * Counts the rows flagged isdeleted = 1 for the content. When isdeleted holds only 0 or 1,
     * this is the complement of getTotalPagesForContent(contentId, false).
     */
    public int getTotalDeletedPagesForContent(String contentId) {
        String query = String.format("SELECT * from %1$s where lower(%2$s) = lower(?) AND %3$s = 1 ", TABLE_CONTENT_PAGE_MAPPER, KEY_CONTENT_ID, KEY_isDeleted);

        Cursor c = getReadableDb().rawQuery(query, new String[]{String.valueOf(contentId)});

        int count = 0;
        try {
            count = c.getCount();
        } finally {
            c.close();
        }
        return count;
    }

    /**
     * Looks up one page of the content and returns its unique id, both page numbers and, when the
     * column exists, its parentid, or null if nothing matches. A non-null pageId selects by unique
     * id and takes precedence; otherwise a positive contentPageNumber selects by position. With
     * neither, it returns the first row for the content in the query's unspecified order. The
     * model's other fields are not filled.
     */
    public ContentPage getContentPageDetails(String contentId, String pageId, int contentPageNumber, boolean includeDeleted) {
        boolean itemExist = IQUtils.isFieldExist(getWritableDb(), TABLE_CONTENT_PAGE_MAPPER, KEY_PARENTID);
        String query;
        if (itemExist)
            query = String.format("SELECT uniqueid, actualpagenumber, contentpagenumber, parentid from  %1$s where lower(%2$s) = lower(?) ", TABLE_CONTENT_PAGE_MAPPER, KEY_CONTENT_ID);
        else
            query = String.format("SELECT uniqueid, actualpagenumber, contentpagenumber from  %1$s where lower(%2$s) = lower(?) ", TABLE_CONTENT_PAGE_MAPPER, KEY_CONTENT_ID);

        List<String> args = new LinkedList<String>();
        args.add(String.valueOf(contentId));

        String constraints = "";
        if (pageId != null) {
            constraints += String.format(" AND lower(%1$s) = lower(?)", KEY_UNIQUE_ID);
            args.add(pageId);
        } else if (contentPageNumber > 0)
            constraints += String.format(" AND %1$s  = %2$d ", KEY_CONTENT_PAGE_NUMBER, contentPageNumber);

        if (!includeDeleted) //exclude deleted pages unless explicitly requested
            constraints += " AND isdeleted != 1 ";

        query += constraints;
        Cursor c = getReadableDb().rawQuery(query, args.toArray(new String[args.size()]));

        try {
            if (c.moveToFirst()) {
                ContentPage model = new ContentPage();
                model.setContentPageUniqueId(c.getString(0));
                // A NULL actualpagenumber is mapped to 0 explicitly instead of relying on the
                // cursor's conversion of NULL.
                model.setActualPageNumber(c.isNull(1) ? 0 : c.getInt(1));
                model.setContentPageNumber(c.getInt(2));

                // Column 3 is in the select list only when parentid exists, so it is read under
                // the same flag.
                if (itemExist)
                    model.setParentId(c.getString(3));
                return model;
            }
        } finally {
            c.close();
        }

        return null;
    }

    /**
     * Runs the shared page query and maps each row, in contentpagenumber order, to a
     * ClientContentPageDetails. The content flag is set only when iscontent exists, and it is true
     * only for a stored 1. Returns an empty list when nothing matches.
     */
    public List<ClientContentPageDetails> getContentPagesDetails(String contentId, boolean requestByContentPageNumber, boolean onlyNumbered, int fromPage, int toPage) throws JSONException {
        String query = buildContentPageQuery(contentId, requestByContentPageNumber, onlyNumbered, fromPage, toPage);

        // This check has to agree with the one inside buildContentPageQuery, because column 4 is
        // selected only when iscontent exists.
        boolean isContentField = checkIfColumnExists(TABLE_CONTENT_PAGE_MAPPER, KEY_ISCONTENT);
        Cursor cursor = getReadableDb().rawQuery(query, new String[]{String.valueOf(contentId)});

        List<ClientContentPageDetails> clientPageDetails = new LinkedList<ClientContentPageDetails>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    ClientContentPageDetails pageDetails = new ClientContentPageDetails();

                    pageDetails.setPageId(cursor.getString(0));
                    pageDetails.setActualPageNumber(cursor.getInt(1));
                    pageDetails.setContentPageNumber(cursor.getInt(2));
                    pageDetails.setThumbnailPath(cursor.getString(3));

                    if (isContentField)
                        pageDetails.setContent(cursor.getInt(4) == 1);

                    clientPageDetails.add(pageDetails);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return clientPageDetails;
    }

    /**
     * Uses the same query and row reading as getContentPagesDetails, but turns each row into a
     * JSON object. The object has pageId, actualPageNumber, contentPageNumber, thumbnailPath and,
     * when the column exists, isContent, and all objects are collected into a JSONArray in
     * position order.
     */
    public JSONArray getAllSketchPages(String contentId, boolean requestByContentPageNumber, boolean onlyNumbered, int fromPage, int toPage) throws JSONException {
        String query = buildContentPageQuery(contentId, requestByContentPageNumber, onlyNumbered, fromPage, toPage);
        boolean isContentField = checkIfColumnExists(TABLE_CONTENT_PAGE_MAPPER, KEY_ISCONTENT);
        JSONArray psArray = new JSONArray();
        Cursor cursor = getReadableDb().rawQuery(query, new String[]{String.valueOf(contentId)});

        try {
            if (cursor.moveToFirst()) {
                do {
                    JSONObject pageJSON = new JSONObject();

                    pageJSON.put("pageId", cursor.getString(0));
                    pageJSON.put("actualPageNumber", cursor.getInt(1));
                    pageJSON.put("contentPageNumber", cursor.getInt(2));
                    pageJSON.put("thumbnailPath", cursor.getString(3));
                    if (isContentField)
                        pageJSON.put("isContent", cursor.getInt(4) == 1);
                    psArray.put(pageJSON);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return psArray;
    }

    /**
     * Builds the select shared by the two page-list methods; the content id is its only ?
     * placeholder, so callers pass exactly one argument. The page range is applied only when both
     * bounds are positive, against contentpagenumber or actualpagenumber as
     * requestByContentPageNumber chooses. For example, (true, 3, 5) adds contentpagenumber BETWEEN
     * 3 AND 5, while (true, 0, 5) adds no range. Results are ordered by contentpagenumber
     * ascending.
     */
    private String buildContentPageQuery(String contentId, boolean requestByContentPageNumber, boolean onlyNumbered, int fromPage, int toPage) {
        String query = String.format("SELECT %1$s, %2$s, %3$s, %4$s %5$s FROM %6$s ", KEY_UNIQUE_ID, KEY_ACTUAL_PAGE_NUMBER, KEY_CONTENT_PAGE_NUMBER, KEY_THUMBNAILPATH, (checkIfColumnExists(TABLE_CONTENT_PAGE_MAPPER, KEY_ISCONTENT) ? ", iscontent" : ""), TABLE_CONTENT_PAGE_MAPPER);
        if (fromPage > 0 && toPage > 0) {
            if (requestByContentPageNumber)
                query += "WHERE " + String.format("lower(%1$s) = lower(?) AND isdeleted != 1 AND %2$s BETWEEN %3$d AND %4$d ", KEY_CONTENT_ID, KEY_CONTENT_PAGE_NUMBER, fromPage, toPage);
            else
                query += "WHERE " + String.format("lower(%1$s) = lower(?) AND isdeleted != 1 AND %2$s BETWEEN %3$d AND %4$d ", KEY_CONTENT_ID, KEY_ACTUAL_PAGE_NUMBER, fromPage, toPage);
        } else {
            query += "WHERE " + String.format("lower(%1$s) = lower(?) AND isdeleted != 1 ", KEY_CONTENT_ID);
        }

        // onlyNumbered keeps only rows whose actualpagenumber is exactly 0; a NULL value does not
        // match this test.
        query += onlyNumbered ? String.format("AND %1$s = 0  AND isdeleted != 1 ", KEY_ACTUAL_PAGE_NUMBER) : "";
        query += "order by contentpagenumber asc";
        return query;
    }


    /**
     * Opens a slot at contentPageNumber by adding 1 to that position and every later one for the
     * content, deleted rows included. No row is written here. For example, inserting at 3 among
     * pages 1..5 turns 3, 4 and 5 into 4, 5 and 6.
     */
    public void insertContentPage(String contentId, int contentPageNumber) {
        //Increase contentPageNumber by one for all pages from the insert position onward
        String insertquery = String.format("UPDATE %1$s SET %2$s = (%2$s + 1) WHERE lower(%3$s) = lower(?) and %2$s >= %4$d",
                TABLE_CONTENT_PAGE_MAPPER, KEY_CONTENT_PAGE_NUMBER, KEY_CONTENT_ID, contentPageNumber);
        getWritableDb().execSQL(insertquery, new Object[]{String.valueOf(contentId)});
    }

    /**
     * Soft-deletes a page by setting isdeleted, then closes the gap by moving every later page of
     * the content down one position; e.g. deleting position 3 of 1..5 turns 4 and 5 into 3 and 4.
     * Nothing happens when the page is missing, already deleted (the lookup excludes deleted rows)
     * or has a position of 0 or less.
     */
    public void deleteContentPage(String contentId, String pageId) {
        ContentPage details = getContentPageDetails(contentId, pageId, 0, false);

        int currentContentPageNumber = 0;
        if (details != null)
            currentContentPageNumber = details.getContentPageNumber();

        if (currentContentPageNumber > 0) {
            String updatequery = String.format("UPDATE %1$s SET isdeleted = 1 WHERE lower(%2$s) = lower(?) and lower(%3$s) = lower(?)",
                    TABLE_CONTENT_PAGE_MAPPER, KEY_CONTENT_ID, KEY_UNIQUE_ID);
            getWritableDb().execSQL(updatequery, new Object[]{String.valueOf(contentId), String.valueOf(pageId)});

            // The strict > leaves the deleted row at its old number. Rows deleted earlier that
            // have higher numbers are shifted as well.
            updatequery = String.format("UPDATE %1$s SET %2$s = (%2$s - 1) WHERE lower(%3$s) = lower(?) and %2$s > %4$d",
                    TABLE_CONTENT_PAGE_MAPPER, KEY_CONTENT_PAGE_NUMBER, KEY_CONTENT_ID, currentContentPageNumber);
            getWritableDb().execSQL(updatequery, new Object[]{String.valueOf(contentId)});
        }
    }

    /**
     * Moves pageId to the position currently held by newPageId and shifts the pages in between by
     * one. Moving forward from 2 to 4 among 1..5: the page is parked at -1, positions 3 and 4
     * become 2 and 3, then the page is set to 4. Moving back from 4 to 2: positions 2 and 3 become
     * 3 and 4, then the page is set to 2. These updates compare ids exactly, not
     * case-insensitively.
     */
    public void updateContentPage(String contentId, String pageId, String newPageId) {
        int totalPages = getTotalPagesForContent(contentId, false);

        ContentPage details = getContentPageDetails(contentId, pageId, 0, false);
        int currentContentPageNumber = 0;
        if (details != null)
            currentContentPageNumber = details.getContentPageNumber();

        ContentPage newPageDetails = getContentPageDetails(contentId, newPageId, 0, false);
        int newContentPageNumber = 0;
        if (newPageDetails != null)
            newContentPageNumber = newPageDetails.getContentPageNumber();

        // The shift runs only when newPageId was found among the non-deleted pages and its
        // position does not exceed the number of non-deleted pages.
        if (newContentPageNumber > 0) {
            if (totalPages > 0 && newContentPageNumber <= totalPages) {
                //Set current page number to -1
                String updatequery = String.format("Update %1$s SET %2$s = -1 WHERE %3$s = ? AND %4$s = ?",
                        TABLE_CONTENT_PAGE_MAPPER, KEY_CONTENT_PAGE_NUMBER, KEY_CONTENT_ID, KEY_UNIQUE_ID);
                getWritableDb().execSQL(updatequery, new Object[]{String.valueOf(contentId), String.valueOf(pageId)});

                if (newContentPageNumber > currentContentPageNumber) {
                    //reduce by one the pages between the current page number and the new page number
                    updatequery = String.format("UPDATE %1$S SET %2$s = (%2$s - 1) WHERE %3$s = ? AND %2$s > %4$d AND %2$s <= %5$d",
                            TABLE_CONTENT_PAGE_MAPPER, KEY_CONTENT_PAGE_NUMBER, KEY_CONTENT_ID, currentContentPageNumber, newContentPageNumber);
                    getWritableDb().execSQL(updatequery, new Object[]{String.valueOf(contentId)});
                } else {
                    //increase by one the pages between the new page number and the current page number
                    updatequery = String.format("UPDATE %1$S SET %2$s = (%2$s + 1) WHERE %3$s = ? AND %2$s >= %4$d AND %2$s < %5$d",
                            TABLE_CONTENT_PAGE_MAPPER, KEY_CONTENT_PAGE_NUMBER, KEY_CONTENT_ID, newContentPageNumber, currentContentPageNumber);
                    getWritableDb().execSQL(updatequery, new Object[]{String.valueOf(contentId)});
                }
            }
        }
        // This final update always runs. When newPageId is not found, newContentPageNumber is
        // still 0, so the page's position is set to 0.
        String updatequery = String.format("UPDATE %1$s SET %2$s = %3$d WHERE %4$s = ? AND %5$s = ?",
                TABLE_CONTENT_PAGE_MAPPER, KEY_CONTENT_PAGE_NUMBER, newContentPageNumber, KEY_CONTENT_ID, KEY_UNIQUE_ID);
        getWritableDb().execSQL(updatequery, new Object[]{String.valueOf(contentId), String.valueOf(pageId)});
    }

    @Override
    public String getTableName() {
        return TABLE_CONTENT_PAGE_MAPPER;
    }

    /**
     * Returns the iscontent flag of the first row whose content id matches exactly. It returns
     * false when the column is missing or no row matches, and only a stored 1 counts as true.
     */
    public boolean isContent(String contentId) {
        if (!checkIfColumnExists(TABLE_CONTENT_PAGE_MAPPER, KEY_ISCONTENT))
            return false;
        String query = String.format("SELECT %s FROM %s WHERE %s = ? ", KEY_ISCONTENT, TABLE_CONTENT_PAGE_MAPPER, KEY_CONTENT_ID);
        Cursor cursor = getReadableDb().rawQuery(query, new String[]{String.valueOf(contentId)});

        boolean isContent = false;
        try {
            if (!cursor.moveToFirst()) {
                return false;
            }
            isContent = cursor.getInt(0) == 1;
        } finally {
            cursor.close();
        }
        return isContent;
    }
}
