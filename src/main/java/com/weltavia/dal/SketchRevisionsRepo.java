/*
 * Stores per-page rows for an item in the sketchrevisions table: the page number, a custom-page
 * flag, a file type and an optional markup id. Rows arrive from a SketchRevision or a JSON object
 * and replace any conflicting row. Most lookups match the item id case-insensitively through
 * lower() on both sides and take it as a bound argument. Custom-page counts turn a page number
 * into the underlying content page number, and incrementContentPageNumber shifts later pages up to
 * make room for an inserted page. Reads build ClientContentPageDetails lists or JSON arrays from
 * one six-column select.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.ClientContentPageDetails;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.SketchRevision;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SketchRevisionsRepo extends SyncBaseRepo {

    /**
     * Table name, also handed to the base class through getTableName.
     */
    private static final String TABLE_SKETCHREVISION = "sketchrevisions";
    private static final String KEY_MARKUPID = "markupid";
    private static final String KEY_UNIQUE_ID = "uniqueid";
    private static final String KEY_PAGE = "page";
    private static final String KEY_ITEM_ID = "itemid";
    private static final String KEY_ISCUSTOMPAGE = "iscustompage";
    private static final String KEY_FILE_TYPE = "filetype";
    public static final String TAG = "SketchRevisionsRepo";


    /**
     * With CONFLICT_REPLACE, a row that clashes with an existing one on a unique or primary key is
     * deleted and written again rather than rejected. The itemid column is not set here.
     */
    public void addOrUpdate(SketchRevision sketchRevision) {
        ContentValues values = new ContentValues();
        values.put(KEY_MARKUPID, sketchRevision.getMarkupId());
        values.put(KEY_UNIQUE_ID, sketchRevision.getUniqueId());
        values.put(KEY_PAGE, sketchRevision.getPage());
        values.put(KEY_ISCUSTOMPAGE, sketchRevision.getIsCustomPage());
        values.put(KEY_FILE_TYPE, sketchRevision.getPageType());
        getWritableDb().insertWithOnConflict(TABLE_SKETCHREVISION, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }


    /**
     * Returns true when executeInsert yields a row id other than -1. A missing JSON key or an
     * SQLException is logged and gives false, and no exception reaches the caller.
     */
    public boolean addOrUpdate(JSONObject jsonObject) {
        String sql;

        // The markupid column is only written when the JSON carries markupId. Bind index 5 below
        // is used only in that case, so the column list and the binds must change together.
        if (jsonObject.has("markupId"))
            sql = "INSERT OR REPLACE INTO sketchrevisions(uniqueid,page,iscustompage,filetype,markupid) VALUES (?,?,?,?,?)";
        else
            sql = "INSERT OR REPLACE INTO sketchrevisions(uniqueid,page,iscustompage,filetype) VALUES (?,?,?,?)";

        SQLiteDatabase db = getWritableDb();

        SQLiteStatement statement = db.compileStatement(sql);
        int result = 0;
        boolean isSuccess = false;
        try {
            // The JSON itemId value goes into the uniqueid column and pageNumber into page. A
            // value that cannot be read as a string or int throws JSONException here, before
            // anything runs.
            statement.bindString(1, jsonObject.getString("itemId"));
            statement.bindLong(2, jsonObject.getInt("pageNumber"));
            statement.bindLong(3, jsonObject.getInt("iscustompage"));
            statement.bindString(4, jsonObject.getString("filetype"));
            if (jsonObject.has("markupId")) {
                statement.bindString(5, jsonObject.getString("markupId"));
            }
            // executeInsert returns the new row id, or -1 on failure. The long is narrowed to int
            // before the -1 check.
            result = (int) statement.executeInsert();
            statement.clearBindings();
            if (result != -1) {
                isSuccess = true;
            }
        } catch (JSONException e) {
            Log.e(TAG, "IOException", e);
            isSuccess = false;
        } catch (SQLException se) {
            Log.e(TAG, "IOException", se);
            isSuccess = false;
        } finally {
            // Runs on success and on both caught failures, so the compiled statement is released
            // on every path.
            statement.close();
        }
        return isSuccess;
    }

    /**
     * True when at least one custom row has exactly this page number. The int is concatenated into
     * the SQL, and the id is bound as the single argument.
     */
    public boolean isCustomPage(String uniqueId, int pageNumber) {
        String query = "select count(1) from " + TABLE_SKETCHREVISION +
                " where lower(uniqueid) = lower(?)" +
                " and page =" + pageNumber +
                " and iscustompage = 1";
        SQLiteDatabase db = getReadableDb();

        Cursor cursor = db.rawQuery(query, new String[]{uniqueId});
        int count = 0;

        try {

            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }
        return count > 0;
    }

    // Page number without the custom pages that come before it.
    public int getActualPageNumber(String uniqueId, int pageNumber) {
        // Counts custom pages strictly before pageNumber and subtracts that count. For example,
        // with custom pages at 2 and 4, page 5 maps to 5 - 2 = 3, while page 4 itself counts only
        // page 2 and maps to 3.
        String query = "select count(1) from " + TABLE_SKETCHREVISION +
                " where lower(uniqueid) = lower(?)" +
                " and page <" + pageNumber +
                " and iscustompage = 1 ";

        SQLiteDatabase db = getReadableDb();

        Cursor cursor = db.rawQuery(query, new String[]{uniqueId});
        int count = 0;

        try {

            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }
        return pageNumber - count;
    }

    /**
     * Returns 0 when the item has no custom rows, since count(1) always yields one row.
     */
    public int getTotalCustomPagesCount(String uniqueId) {
        String query = "select count(1) from " + TABLE_SKETCHREVISION +
                " where lower(uniqueid) = lower(?) " +
                " and iscustompage = 1";

        SQLiteDatabase db = getReadableDb();

        Cursor cursor = db.rawQuery(query, new String[]{uniqueId});
        int count = 0;

        try {

            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }
        return count;
    }

    /**
     * Adds one to every page of the item whose number is at or above insertAfterPage. For example,
     * with insertAfterPage 3, pages 3 and 4 become 4 and 5, page 2 stays, and slot 3 is left free.
     * An SQLException is only logged, so the caller gets no signal that the shift failed.
     */
    public void incrementContentPageNumber(String uniqueId, int insertAfterPage) {

        String sql = "UPDATE sketchrevisions SET  page  = (page + 1)" +
                " WHERE lower(uniqueid) = lower(?)" +
                " and  page >=" + insertAfterPage;

        SQLiteDatabase db = getWritableDb();
        SQLiteStatement statement = db.compileStatement(sql);
        try {
            statement.bindString(1, uniqueId);
            statement.executeInsert();
            statement.clearBindings();

        } catch (SQLException se) {
            Log.e(TAG, "IOException", se);
        } finally {
            statement.close();
        }
    }

    /**
     * Returns only custom pages. When both bounds are positive the range is start inclusive and
     * end exclusive, so 2 and 5 gives pages 2, 3 and 4. If either bound is zero or negative, all
     * of the item's custom pages are returned.
     */
    public List<ClientContentPageDetails> getCustomPagesDetails(String uniqueId, int startingPageNumber, int endingPageNumber) {
        String query = null;

        if (startingPageNumber > 0 && endingPageNumber > 0) {
            query =
                    "select itemid, uniqueid, page, markupid, filetype, iscustompage from " + TABLE_SKETCHREVISION +
                            " where " + "lower(uniqueid) " + "=lower(?)" +
                            "AND page >='" + startingPageNumber + "'" +
                            " AND page<'" + endingPageNumber + "' AND iscustompage = 1";
        } else {
            query = "select itemid, uniqueid, page, markupid, filetype, iscustompage from  " +
                    TABLE_SKETCHREVISION + " where " + "lower(uniqueid) " + "= lower(?) AND iscustompage = 1";
        }

        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.rawQuery(query, new String[]{uniqueId});
        List<ClientContentPageDetails> contentPagesDetailsList = new ArrayList<>();

        try {
            if (cursor.moveToFirst()) {

                do {
                    ClientContentPageDetails page;
                    page = new ClientContentPageDetails();
                    // Column order follows the select: itemid, uniqueid, page, markupid, filetype,
                    // iscustompage. Only a stored 1 counts as custom.
                    page.setObjectId(cursor.getLong(0));
                    page.setItemUniqueId(cursor.getString(1));
                    page.setContentPageNumber(cursor.getInt(2));
                    page.setMarkupId(cursor.getString(3));
                    page.setFileType(cursor.getString(4));
                    boolean iscustom = false;
                    if(cursor.getInt(5)  == 1)
                        iscustom = true;
                    page.setCustomPage(iscustom);
                    contentPagesDetailsList.add(page);
                }
                while (cursor.moveToNext());
            }
        }finally {
            cursor.close();
        }
        return contentPagesDetailsList;
    }


    /**
     * Returns every page of the item, custom or not, as JSON objects with the keys itemId,
     * uniqueId, pageNumber, markupId, fileType and isCustom. The id is already escaped into the
     * query, so rawQuery gets no arguments.
     */
    public JSONArray getAllSketchPages(String itemUniqueId, int startingPageNumber, int endingPageNumber) throws JSONException {
        String query = buildContentPagesQuery(itemUniqueId, startingPageNumber, endingPageNumber);

        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.rawQuery(query, null);
        JSONArray pagesArray = new JSONArray();

        try {
            if (cursor.moveToFirst()) {

                do {
                    JSONObject pagesObject = new JSONObject();
                    pagesObject.put("itemId", cursor.getLong(0));
                    pagesObject.put("uniqueId", cursor.getString(1));
                    pagesObject.put("pageNumber", cursor.getInt(2));
                    pagesObject.put("markupId", cursor.getString(3));
                    pagesObject.put("fileType", cursor.getString(4));
                    boolean isCustom = false;
                    if(cursor.getInt(5) == 1)
                        isCustom = true;

                    pagesObject.put("isCustom", isCustom );

                    pagesArray.put(pagesObject);
                }
                while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return pagesArray;
    }

    /**
     * Reads the same rows and columns as getAllSketchPages but fills ClientContentPageDetails
     * objects.
     */
    public List<ClientContentPageDetails> getContentPagesDetails(String itemUniqueId, int startingPageNumber, int endingPageNumber) throws JSONException {
        String query = buildContentPagesQuery(itemUniqueId, startingPageNumber, endingPageNumber);

        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.rawQuery(query, null);
        List<ClientContentPageDetails> contentPagesDetailsList = new ArrayList<>();

        try {
            if (cursor.moveToFirst()) {

                do {
                    ClientContentPageDetails page;
                    page = new ClientContentPageDetails();
                    page.setObjectId(cursor.getLong(0));
                    page.setItemUniqueId(cursor.getString(1));
                    page.setContentPageNumber(cursor.getInt(2));
                    page.setMarkupId(cursor.getString(3));
                    page.setFileType(cursor.getString(4));
                    boolean iscustom = false;
                    if(cursor.getInt(5)  == 1)
                        iscustom = true;
                    page.setCustomPage(iscustom);
                    contentPagesDetailsList.add(page);
                }
                while (cursor.moveToNext());
            }
        }finally {
            cursor.close();
        }
            return contentPagesDetailsList;
    }


    /**
     * DatabaseUtils.sqlEscapeString wraps the id in single quotes and doubles any quote inside it,
     * which lets the id sit directly in the SQL text. There is no iscustompage filter, and the
     * range rule matches getCustomPagesDetails: start inclusive, end exclusive, and only when both
     * bounds are positive.
     */
    public String buildContentPagesQuery(String fileUniqueId, int startingPageNumber, int endingPageNumber) throws JSONException {
        String query = null;

        if (startingPageNumber > 0 && endingPageNumber > 0) {
            query =
                    "select itemid, uniqueid, page, markupid, filetype, iscustompage from " + TABLE_SKETCHREVISION +
                            " where " + "lower(uniqueid) " + "=lower(" + DatabaseUtils.sqlEscapeString(fileUniqueId) + ")" +
                            "AND page >='" + startingPageNumber + "'" +
                            " AND page<'" + endingPageNumber + "'";
        } else {
            query = "select itemid, uniqueid, page, markupid, filetype, iscustompage from  " +
                    TABLE_SKETCHREVISION + " where " + "lower(uniqueid) " + "= lower(" + DatabaseUtils.sqlEscapeString(fileUniqueId) + ")";
        }


        return query;
    }

    /**
     * Returns the first matching row's markupid. It returns null when no row matches, when the
     * column is SQL NULL, or when the stored text is the literal "null" or "NULL".
     */
    public String getMarkupId(String uniqueId, int pageNumber) {
        String query = "select markupid from  " + TABLE_SKETCHREVISION +
                " where " + "lower(uniqueid) " + "= lower(?)" +
                " and page =" + pageNumber;

        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.rawQuery(query, new String[]{uniqueId});
        String markupId = null;

        try {
            if (cursor != null && cursor.moveToFirst()) {
                String id = cursor.getString(0);
                if (id != null) {
                    if (!id.equals("null") && !id.equals("NULL"))
                        markupId = id;
                } else {
                    markupId = id;
                }
            }
        }finally{
            cursor.close();
        }
            return markupId;
    }

    /**
     * A blank id returns without touching the database. The match compares uniqueid directly, not
     * through lower() as the lookups do.
     */
    public void deleteItem(String itemUniqueId) {
        if (IQUtils.empty(itemUniqueId)) {
            return;
        }

        SQLiteDatabase db = getWritableDb();
        db.delete(TABLE_SKETCHREVISION, KEY_UNIQUE_ID + " = ?",
                new String[]{String.valueOf(itemUniqueId)});
    }


    /**
     * All deletes run in one transaction. If any element cannot be read as a string,
     * setTransactionSuccessful is skipped, endTransaction rolls back every delete made so far, and
     * the JSONException propagates.
     */
    public void deleteItem(JSONArray jsonArray) throws JSONException {
        SQLiteDatabase db = getWritableDb();
        db.beginTransaction();

        try {
            String itemUniqueId;

            for (int i = 0; i < jsonArray.length(); i++) {
                itemUniqueId = jsonArray.getString(i);
                deleteItem(itemUniqueId);
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * Returns the file type of the first row with this page number, or null when none matches.
     */
    public String getFileType(String uniqueId, int pageNumber) {
        String query = "select filetype from " + TABLE_SKETCHREVISION +
                " where " + "lower(uniqueid) " + "= lower(?)" +
                " and page =" + pageNumber;

        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.rawQuery(query, new String[]{uniqueId});
        String fileType = null;

        try {
            if (cursor != null && cursor.moveToFirst()) {
                fileType = cursor.getString(0);
            }
        }finally{
            cursor.close();
        }
        return fileType;
    }

    /**
     * The base repository calls this to learn which table it works on.
     */
    @Override
    public String getTableName() {

        return TABLE_SKETCHREVISION;
    }
}
