/*
 * Reads file tags for a project from tagdetails, left-joined to tagobjectmapping to tell which
 * tags are linked to a given object. getProjectFileTags builds the SQL in steps, adding an
 * optional object filter, a search filter and paging, then maps each row to a
 * ClientProjectTagItem.
 */
package com.weltavia.dal;

import android.database.Cursor;

import com.weltavia.clientmodel.ClientProjectTagItem;

import java.util.LinkedList;
import java.util.List;

public class ProjectFileTagRepo extends SyncBaseRepo {

    private static final String TABLE_NAME = "tagobjectmapping";
    private static final String KEY_ID     = "id";
    private static final String KEY_TYPE_ID     = "type";
    private static final String KEY_TOKEN_ID     = "token";
    private static final String KEY_PROJECT_ID     = "projectid";
    private static final String KEY_PARENT_ID     = "parentid";
    private static final String KEY_OBJECT_ID     = "objectid";
    private static final String KEY_TAG_ID     = "tagid";
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * isMapped and type are constants in the SQL, so every item reports set as true and type File.
     * isTagged is 1 when any mapping links this project, object, parent and tag. The ids are
     * formatted in as %d numbers, while the search text is passed as a bound parameter.
     */
    public List<ClientProjectTagItem> getProjectFileTags(long projectId, long objectId, boolean applyFilter, String strSearch, int pageSize, int pageNumber) {
        String selectQuery = String.format("select distinct td.token as text, " +
                "td.uniqueid as uniqueId, " +
                "td.parentid as parentId, " +
                "1 as isMapped, " +
                "case when EXISTS (select 1 FROM tagobjectmapping WHERE projectid = %d AND objectid = %d and parentid = tom.parentid and tagid = tom.tagid) then 1 else 0 end as isTagged, " +
                "'File' as type, " +
                "td.id as id " +
                " from tagdetails td " +
                " left join tagobjectmapping tom on td.uniqueid = tom.tagid " +
                " where td.projectid = %d and td.type = 2 ",
                projectId, objectId, projectId);
        String[] selectionArgs = null;

        // Requiring tom.objectid drops tags with no mapping row, since for them the left join
        // leaves objectid NULL.
        if (applyFilter) {
            selectQuery += String.format("and tom.objectid = %d ", objectId);
        }

        // strSearch must not be null; the text is wrapped in % so that LIKE finds it anywhere in
        // the token.
        if (strSearch.trim().length() > 0) {
            selectQuery += "and td.token like ? ";
            selectionArgs = new String[] { "%" + strSearch + "%" };
        }
        // pageNumber is used directly as the OFFSET, so with pageSize 20 and pageNumber 40 the
        // rows 41 to 60 are returned. A pageSize of 0 or less returns all rows.
        selectQuery += "GROUP BY td.token,td.uniqueid ," +
                " td.parentid ORDER BY text ASC " + (pageSize > 0 ? String.format("LIMIT %d OFFSET %d ",pageSize,pageNumber) : "");


        Cursor cursor = getReadableDb().rawQuery(selectQuery, selectionArgs);
        List<ClientProjectTagItem> clientResult = new LinkedList<ClientProjectTagItem>();

        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {

                        ClientProjectTagItem row = new ClientProjectTagItem();
                        row.setText(cursor.getString(0));
                        row.setUniqueId(cursor.getString(1));
                        row.setParentId(cursor.getString(2));
                        row.setSet(cursor.getInt(3) == 1 ? true:false);
                        row.setTagged(cursor.getInt(4) == 1 ? true:false);
                        row.setType(cursor.getString(5));
                        row.setId(cursor.getLong(6));
                        clientResult.add(row);

                    } while (cursor.moveToNext());
                }
            }
        } finally {
            cursor.close();
        }
        return clientResult;
    }
}
