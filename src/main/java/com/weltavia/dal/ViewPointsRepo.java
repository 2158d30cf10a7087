/*
 * Stores view points and lists them either for one content item or for all content under a zone.
 * addViewPoint inserts or replaces rows directly in the database. getAllViewPoints and
 * getTotalViewPoints share one query builder, so a page of results and its total count use the
 * same filters. Creator and modifier names come from the users table, and each listed view point
 * gets a thumbnail name only when a cached thumbnail file exists.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.clientmodel.ViewPoint;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.Configuration;

import java.util.LinkedList;
import java.util.List;

public class ViewPointsRepo extends SyncBaseRepo {
    private static final String TAG = ViewPointsRepo.class.getSimpleName();
    private static final String TABLE_NAME = "viewpoints";
    private static final String KEY_ID = "id";
    private static final String KEY_UNIQUE_ID = "uniqueid";
    private static final String KEY_NAME = "name";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_CANVAS_TYPE = "canvastype";
    private static final String KEY_DATA = "data";
    private static final String KEY_CONTENT_UNIQUEID = "contentuniqueid";
    private static final String KEY_ACTUAL_PAGE_NUMBER = "actualpagenumber";

    private static final String KEY_CREATED_BY = "createdby";
    private static final String KEY_CREATED_ON = "createdon";
    private static final String KEY_MODIFIED_BY = "modifiedby";
    private static final String KEY_MODIFIED_ON = "modifiedon";


    /**
     * Copies every view point field into a row and passes it to the ContentValues overload.
     */
    public void addViewPoint(ViewPoint viewPoint) {
        ContentValues values = new ContentValues();
        values.put(KEY_ID, viewPoint.getId());
        values.put(KEY_UNIQUE_ID, viewPoint.getUniqueId());
        values.put(KEY_NAME, viewPoint.getName());
        values.put(KEY_DESCRIPTION, viewPoint.getDescription());
        values.put(KEY_CANVAS_TYPE, viewPoint.getCanvasType());
        values.put(KEY_DATA, viewPoint.getData());
        values.put(KEY_CONTENT_UNIQUEID, viewPoint.getContentId());
        values.put(KEY_ACTUAL_PAGE_NUMBER, viewPoint.getActualPageNumber());
        values.put(KEY_CREATED_BY, viewPoint.getCreatedBy());
        values.put(KEY_CREATED_ON, viewPoint.getCreatedOn());
        values.put(KEY_MODIFIED_BY, viewPoint.getModifiedBy());
        values.put(KEY_MODIFIED_ON, viewPoint.getModifiedOn());
        addViewPoint(values);
    }

    public void addViewPoint(ContentValues cv) {
        // CONFLICT_REPLACE deletes any row that clashes on a unique key before inserting, so
        // adding an existing view point overwrites it instead of failing.
        getWritableDb().insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }


    public List<ViewPoint> getAllViewPoints(int canvasType, String contentUniqueId, long zoneId, int pageNumber, String keyword, int offset, int limit) {
        String query = buildGetAllViewPointsQuery(canvasType, contentUniqueId, zoneId, pageNumber, keyword, offset, limit);
        List<ViewPoint> viewPoints = new LinkedList<>();
        Cursor cursor = getReadableDb().rawQuery(query, null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        ViewPoint viewPoint = new ViewPoint();
                        // The unique id is lowercased before it is stored on the view point and
                        // used for the thumbnail lookup.
                        String uniqueId = cursor.getString(0).toLowerCase();
                        viewPoint.setUniqueId(uniqueId);
                        viewPoint.setContentId(cursor.getString(1));
                        viewPoint.setCanvasType(cursor.getInt(2));
                        viewPoint.setName(cursor.getString(3));
                        viewPoint.setDescription(cursor.getString(4));
                        viewPoint.setCreatedBy(cursor.getString(5));
                        viewPoint.setCreatedOn(cursor.getLong(6));
                        viewPoint.setModifiedBy(cursor.getString(7));
                        viewPoint.setModifiedOn(cursor.getLong(8));
                        viewPoint.setData(cursor.getString(9));
                        // The thumbnail name is the unique id with dashes removed, so "ab-12"
                        // gives "ab12". It is set only if the cache path for that name exists, and
                        // otherwise it stays null.
                        viewPoint.setThumbnailUrl(IQUtils.checkIfFileExist(Configuration.getCurrentZoneThumbnailCache(uniqueId.replace("-", ""))) ?
                                uniqueId.replace("-", "") : null);
                        viewPoint.setPageUniqueId(cursor.getString(10));
                        viewPoints.add(viewPoint);
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            cursor.close();
        }
        return viewPoints;
    }

    public int getTotalViewPoints(int canvasType, String contentUniqueId, long zoneId, int pageNumber, String keyword) {
        // Offset 0 and limit 0 leave out the limit clause, so the count covers every matching row
        // rather than one page.
        String query = buildGetAllViewPointsQuery(canvasType, contentUniqueId, zoneId, pageNumber, keyword, 0, 0);
        Cursor cursor = getReadableDb().rawQuery(query, null);
        try {
            if (cursor != null) {
                // getCount gives the number of result rows without moving the cursor.
                return cursor.getCount();
            }
        } finally {
            cursor.close();
        }
        return 0;
    }

    /**
     * Builds the shared select in stages: columns, joins, one of two where clauses, an optional
     * name filter, then optional paging.
     */
    private String buildGetAllViewPointsQuery(int canvasType, String contentUniqueId, long zoneId, int pageNumber, String keyword, int offset, int limit) {
        String query = "select distinct vp.uniqueid, vp.contentuniqueid, vp.canvastype, vp.name, vp.description, "
                + " cu.lastname  || \", \" || cu.firstname as createdby, "
                + " vp.createdon, "
                + " mu.lastname || \", \" || mu.firstname as  modifiedby, vp.modifiedon, vp.data, cp.uniqueid as pageuniqueid from viewpoints vp ";
        // With a zone, content pages are joined through smartitems to hidden folders and folders.
        // This lets the where clause keep view points whose smart app sits in the zone's project
        // through either table.
        if (zoneId > 0) {
            // The users joins are left joins, so a view point whose creator or modifier is missing
            // still appears, with a null name.
            query = query.concat(" left join users cu on vp.createdby = cu.id "
                    + " left join users mu on vp.modifiedby = mu.id "
                    + " join contentpages cp on cp.contentuniqueid = vp.contentuniqueid and vp.actualpagenumber = cp.actualpagenumber")
                    .concat(" join smartitems s on s.id = cp.parentid "
                            + " left join hiddenfolders hf on hf.smartapp = s.smartapp "
                            + " left join folders f on f.smartapp = s.smartapp ");
        } else {
            query = query.concat(" left join users cu on vp.createdby = cu.id "
                    + " left join users mu on vp.modifiedby = mu.id "
                    + " join contentpages cp on cp.contentuniqueid = vp.contentuniqueid and vp.actualpagenumber = cp.actualpagenumber");
        }

        if (zoneId > 0) {
            // distinct in the select collapses repeated rows when a smart app matches both a
            // hidden folder and a folder of the project.
            query = query.concat(String.format("where (hf.project = %d or f.project = %d) ", zoneId, zoneId));
        } else {
            // Without a zone, rows are filtered by content unique id without regard to case.
            query = query.concat(
                    String.format(" where lower(vp.contentuniqueid) = lower('%s') ", String.valueOf(contentUniqueId).replace("'", "''")));
        }

        // quotes are doubled so the keyword stays inside its SQL literal
        if (keyword.trim().length() > 0)
            query = query.concat(String.format("and vp.name like '%s%s%s' ", "%", keyword.replace("'", "''"), "%"));

        // Paging is applied only for a positive limit, as in " limit 20 offset 40 ".
        if (limit > 0)
            query = query.concat(String.format(" limit %d offset %d ", limit, offset));
        return query;
    }


    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
