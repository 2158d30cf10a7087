/*
 * Keeps sketch workspaces in the sketchworkspaces table as one row per file. Each row repeats the
 * workspace's uniqueid, name, description and offline flag alongside the file's objectid,
 * isactive, ispublic and sequence. An update deletes every row of the workspace and inserts them
 * again from JSON. Listing groups rows by uniqueid, filters by a name search and a static owner
 * filter, then loads each workspace's files by joining smartitems. Recent sketch files are read
 * from sketchrecentitems joined with smartitems.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.clientmodel.ClientSketchRecentFile;
import com.weltavia.clientmodel.ClientSketchWorkSpace;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.AppUser;
import com.weltavia.servermodel.User;
import com.weltavia.service.Configuration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SketchWorkSpaceRepo extends SyncBaseRepo {

    private final static String TABLE_NAME = "sketchworkspaces";
    private final static String KEY_OBJECT_ID = "objectid";
    private final static String KEY_SEQUENCE = "sequence";
    private final static String KEY_NAME = "name";
    private final static String KEY_DESCRIPTION = "description";
    private final static String KEY_IS_PUBLIC = "ispublic";
    private final static String KEY_AVAILABLE_OFFLINE = "availableoffline";
    private final static String KEY_CREATED_BY = "createdby";
    private final static String KEY_CREATED_ON = "createdon";
    private final static String KEY_MODIFIED_ON = "modifiedon";
    private final static String KEY_IS_ACTIVE = "isactive";
    private final static String KEY_UNIQUE_ID = "uniqueid";
    /**
     * Shared by all instances. An empty value means no owner filter. Otherwise
     * Boolean.parseBoolean is applied, so "true" in any letter case selects the current user's
     * workspaces and any other text selects other users' workspaces.
     */
    private static String workspaceFilter = "";
    private static final String TAG = SketchWorkSpaceRepo.class.getSimpleName();


    public static String getWorkspaceFilter() {
        return workspaceFilter;
    }

    public static void setWorkspaceFilter(String workspaceFilter) {
        SketchWorkSpaceRepo.workspaceFilter = workspaceFilter;
    }

    /**
     * Inserts one row per element of items, with sequence set to the element's index. The single
     * ContentValues is reused, and every key is set on each pass, so no value leaks between files.
     * An empty items array inserts nothing. A missing uniqueId, name or description throws after
     * the earlier files' rows are already written, because no transaction is used.
     */
    public void addWorkSpace(JSONObject workspace) throws JSONException {

        ContentValues values = new ContentValues();
        JSONArray saveFilesArray = workspace.getJSONArray("items");
        JSONObject files;

        for (int i = 0; i < saveFilesArray.length(); i++) {
            files = saveFilesArray.getJSONObject(i);
            values.put(KEY_OBJECT_ID, files.getString("uniqueId"));
            values.put(KEY_IS_ACTIVE, files.optBoolean("isActive"));
            values.put(KEY_SEQUENCE, i);
            values.put(KEY_UNIQUE_ID, workspace.getString("uniqueId"));
            values.put(KEY_NAME, workspace.getString("name"));
            values.put(KEY_DESCRIPTION, workspace.getString("description"));
            values.put(KEY_AVAILABLE_OFFLINE, workspace.optBoolean("isAvailableOffline"));
            values.put(KEY_CREATED_BY, AppUser.getCurrentUser().getUserId());
            values.put(KEY_CREATED_ON, IQUtils.getCurrentUTCLong());
            values.put(KEY_MODIFIED_ON, IQUtils.getCurrentUTCLong());
            values.put(KEY_IS_PUBLIC, files.optBoolean("isPublic"));
            getWritableDb().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }


    /**
     * Delete then re-add, with no transaction. If addWorkSpace throws, the workspace keeps only
     * the rows inserted before the failure.
     */
    public void updateWorkSpace(JSONObject workspace) throws JSONException {
        deleteWorkSpace(workspace.getString("uniqueId"));
        addWorkSpace(workspace);
    }

    /**
     * Builds an optional WHERE from the name search and then the owner filter. GROUP BY uniqueid
     * collapses the per-file rows into one result per workspace. LIMIT and OFFSET are added only
     * when limit is positive. Each result triggers a further query for its files, and a user
     * lookup when another user created it.
     */
    public List<ClientSketchWorkSpace> getUserWorkSpaceList(String searchText, int offset, int limit) throws JSONException {
        List<ClientSketchWorkSpace> workSpacesList = new ArrayList<>();
        String query;
        String searchPattern = "";
        String[] searchArgs = null;

        if (searchText != null && searchText.trim().length() > 0) {
            searchPattern = "WHERE sw.name like ?";
            // The search text is bound between % wildcards, so any % or _ the user types also acts
            // as a wildcard.
            searchArgs = new String[]{"%" + searchText + "%"};
        }

        Boolean isOwner = false;
        if (!SketchWorkSpaceRepo.getWorkspaceFilter().isEmpty()) {
            isOwner = Boolean.parseBoolean(SketchWorkSpaceRepo.getWorkspaceFilter());
            // For example, search "road" with filter "true" gives "WHERE sw.name like ? AND
            // createdby = <current id>", and with no search it gives "WHERE createdby = <current
            // id>".
            searchPattern += searchPattern.isEmpty() ? "WHERE" : " AND";

            if (isOwner) {
                searchPattern += " createdby = " + AppUser.getCurrentUser().getUserId();
            } else {
                searchPattern += " createdby !=  " + AppUser.getCurrentUser().getUserId();
            }
        }

        query = "select sw.uniqueid, sw.name as workspacename, sw.description, sw.availableoffline, sw.ispublic, sw.createdby " +
                "  from sketchworkspaces sw " + searchPattern + " group by sw.uniqueid" + (limit > 0 ? String.format(" limit %d offset %d ", limit, offset) : "");


        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.rawQuery(query, searchArgs);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ClientSketchWorkSpace sketchWorkSpace = new ClientSketchWorkSpace();
                    String workSpaceUniqueId = cursor.getString(0);
                    sketchWorkSpace.setUniqueId(workSpaceUniqueId);
                    sketchWorkSpace.setName(cursor.getString(1));
                    sketchWorkSpace.setDescription(cursor.getString(2));
                    sketchWorkSpace.setAvailableOffline(cursor.getInt(3) == 1 ? true : false);
                    sketchWorkSpace.setItems(getWorkSpaceFileList(workSpaceUniqueId));
                    sketchWorkSpace.setIsPublic(cursor.getInt(4) == 1);
                    // Compares the createdby column, read as an int, with the current user's id. A
                    // match marks the workspace as owned and shows the creator as "Me".
                    boolean isUserWorkSpace = (cursor.getInt(5) == AppUser.getCurrentUser().getUserId()) ? true : false;

                    sketchWorkSpace.setIsOwner(isUserWorkSpace);
                    if (isUserWorkSpace) sketchWorkSpace.setCreatedBy("Me");
                    else {
                        // the creator's own name, or none when the creator is not among the
                        // zone's users
                        User creator = new UserRepo().getUser(cursor.getLong(5));
                        sketchWorkSpace.setCreatedBy(creator != null ? creator.getDisplayName() : "");
                    }

                    workSpacesList.add(sketchWorkSpace);

                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return workSpacesList;
    }


    /**
     * The inner join keeps only files whose objectid matches a smartitems id, so files missing
     * there are left out. There is no ORDER BY, so the order is whatever SQLite returns. LIKE
     * without wildcards still treats % or _ in the id as patterns and ignores ASCII letter case.
     */
    private ArrayList<JSONObject> getWorkSpaceFileList(String uniqueId) throws JSONException {
        ArrayList<JSONObject> workSpaceFileList = new ArrayList<>();
        String query = " select sw.objectid, sw.isactive, s.name from sketchworkspaces sw join smartitems s on s.id = sw.objectid " +
                " where sw.uniqueid like ?";

        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.rawQuery(query, new String[]{uniqueId});

        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    JSONObject workSpaceFile = new JSONObject();
                    workSpaceFile.put("uniqueId", cursor.getString(0));
                    boolean isActive = cursor.getInt(1) == 1 ? true : false;
                    workSpaceFile.put("isActive", isActive);
                    workSpaceFile.put("name", cursor.getString(2));

                    workSpaceFileList.add(workSpaceFile);

                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return workSpaceFileList;
    }

    /**
     * Has no ORDER BY or filter, and applies LIMIT and OFFSET only when limit is positive. The
     * canvas type comes from the smart item's filetype through Configuration.getCanvasType.
     */
    public List<ClientSketchRecentFile> getSketchRecentItemsList(int offset, int limit) {
        String query;

        query = "select sr.smartitemid, s.name, s.path, s.createdby, s.filetype, sr.lastaccessedon " +
                " from sketchrecentitems sr " +
                " join smartitems s on s.id = sr.smartitemid" + (limit > 0 ? String.format(" limit %d offset %d ", limit, offset) : "");


        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.rawQuery(query, null);
        List<ClientSketchRecentFile> recentfilesList = new ArrayList<>();

        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ClientSketchRecentFile sketchRecentFile = new ClientSketchRecentFile();
                    sketchRecentFile.setUniqueId(cursor.getString(0));
                    sketchRecentFile.setName(cursor.getString(1));
                    sketchRecentFile.setPath(cursor.getString(2));
                    sketchRecentFile.setCreatedBy(cursor.getString(3));
                    sketchRecentFile.setCanvasType(Configuration.getCanvasType(cursor.getString(4)));
                    sketchRecentFile.setLastAccessedOn(cursor.getLong(5));

                    recentfilesList.add(sketchRecentFile);

                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return recentfilesList;
    }

    /**
     * Removes every per-file row of the workspace, so the whole workspace disappears from
     * listings.
     */
    public void deleteWorkSpace(String workSpaceId) {
        String delete = String.format("DELETE from %1$s where %2$s = ?", TABLE_NAME, KEY_UNIQUE_ID);
        getWritableDb().execSQL(delete, new Object[]{workSpaceId});
    }

    /**
     * Lets the base repository know the table this class works on.
     */
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
