/*
 * Stores the files-mode folder tree in the local SQLite table filesmodefolders and reads it back
 * as JSON for folder browsing. Server folder JSON enters through addOrReplaceFolder, which writes
 * one row per folder. getFilesModeFolders picks one of three SQL builders (default folders,
 * project folders by parent, smart-app folders) and runs the result in getFilesModeFoldersArray,
 * which issues further queries per row for routing state and child and file counts. Which optional
 * columns are written and selected depends on flags set once in the constructor, so the select
 * builders and the positional reader must agree with them on column order. Search text and ids are
 * placed in SQL text with single quotes doubled.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.weltavia.clientmodel.Constants;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.iqmobile.core.NetworkUtils;
import com.weltavia.servermodel.AppUser;
import com.weltavia.servermodel.FilesModeFolder;
import com.weltavia.servermodel.Folder;
import com.weltavia.servermodel.User;
import com.weltavia.service.Configuration;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilesModeFoldersRepo extends SyncBaseRepo {

    public static final String KEY_CANVIEW = "canview";
    public static final String TABLE_NAME = "filesmodefolders";
    private static final String KEY_ID = "uniqueid";
    private static final String KEY_NAME = "name";
    private static final String KEY_PATH = "path";
    private static final String KEY_PARENT_ID = "parentid";
    private static final String KEY_CREATED_BY = "createdby";
    private static final String KEY_MODIFIED_BY = "modifiedby";
    private static final String KEY_CREATED_ON = "createdon";
    private static final String KEY_MODIFIED_ON = "modifiedon";
    private static final String KEY_PROJECT_ID = "projectid";
    private static final String KEY_FOLDER_TYPE = "foldertype";
    private static final String KEY_PRIORITY_TYPE = "priority";
    private static final String KEY_SMARTAPPID = "smartappid";
    private static final String KEY_CANEDIT = "canedit";
    private static final String KEY_CANMANAGE = "canmanage";
    private static final String KEY_ISSYSTEM = "issystem";
    private static final String KEY_ISHIDDEN = "ishidden";
    private static final String KEY_DESCRIPTION = "Description";
    private static final String KEY_FOLDER_COUNT = "folderscount";
    private static final String KEY_FILE_COUNT = "filescount";
    /**
     * Priority given to every folder this class inserts. When reading, rows with a priority below
     * this value are treated as system folders, so 100 separates default folders from user
     * folders.
     */
    private static final int USER_FOLDER_PRIORITY = 100;
    public static final String TAG = FilesModeFoldersRepo.class.getSimpleName();
    /**
     * These flags are set only by the constructor from the table's actual columns. They decide
     * whether the description, folderscount, filescount and permission columns are written or
     * read.
     */
    private boolean isFolderDescriptionColExist = false;
    private boolean isFolderCountColExist = false;
    private boolean isFileCountColExist = false;
    /**
     * Only the canview column is checked. When it is present, the canedit, canmanage and ishidden
     * columns are selected from the table as well; otherwise the fixed values 1, 1, 1 and 0 are
     * selected.
     */
    private boolean securityExist = false;

    /**
     * Reads the table schema once per instance, and the flags stay fixed afterwards, so a column
     * added later is only used by a repository created after that.
     */
    public FilesModeFoldersRepo() {

        isFolderDescriptionColExist = checkIfColumnExists(TABLE_NAME, KEY_DESCRIPTION);
        isFolderCountColExist = checkIfColumnExists(TABLE_NAME, KEY_FOLDER_COUNT);
        isFileCountColExist = checkIfColumnExists(TABLE_NAME, KEY_FILE_COUNT);
        securityExist = checkIfColumnExists(TABLE_NAME, KEY_CANVIEW);

    }

    /**
     * Maps one server folder object plus its permission object onto a FilesModeFolder and stores
     * it. getString, getLong and getInt throw JSONException when a key is missing, so every field
     * except parentFolderId is required, and description is required only when that column exists.
     * The permission flags use optBoolean, so a missing flag becomes 0.
     */
    public void addOrReplaceFolder(JSONObject folderObj, JSONObject security) throws JSONException {
        FilesModeFolder srvFilesModeFolder = new FilesModeFolder();
        srvFilesModeFolder.setId(folderObj.getString("ObjectId"));
        srvFilesModeFolder.setName(folderObj.getString("name"));
        srvFilesModeFolder.setPath(folderObj.getString(("path")));
        // isNull is true both for a JSON null and for a missing key, so either case skips
        // setParentId.
        if (!folderObj.isNull("parentFolderId")) {
            srvFilesModeFolder.setParentId(folderObj.getString("parentFolderId"));
        }
        srvFilesModeFolder.setCreatedBy(folderObj.getLong("createdbyId"));
        srvFilesModeFolder.setModifiedBy(folderObj.getLong("modifiedbyId"));
        srvFilesModeFolder.setCreatedOn(folderObj.getLong("createddate"));
        srvFilesModeFolder.setModifiedOn(folderObj.getLong("modifieddate"));
        srvFilesModeFolder.setProjectId(folderObj.getLong("projectId"));
        srvFilesModeFolder.setFolderType(folderObj.getInt("folderType"));
        // Every folder coming through here is stored as a user folder: priority 100 is not below
        // the system threshold, and issystem and ishidden are 0.
        srvFilesModeFolder.setPriority(USER_FOLDER_PRIORITY);
        srvFilesModeFolder.setSmartAppId(folderObj.getLong("SmartAppId"));
        srvFilesModeFolder.setCanView(security.optBoolean("canView") ? 1 : 0);
        srvFilesModeFolder.setCanEdit(security.optBoolean("canEdit") ? 1 : 0);
        srvFilesModeFolder.setCanManage(security.optBoolean("canManage") ? 1 : 0);
        srvFilesModeFolder.setIsSystem(0);
        srvFilesModeFolder.setIsHidden(0);
        if (isFolderDescriptionColExist) {
            srvFilesModeFolder.setDescription(folderObj.getString("description"));
        }

        addOrReplaceFolder(srvFilesModeFolder);
    }

    /**
     * Writes one folder row. CONFLICT_REPLACE deletes any existing row that clashes on a unique
     * constraint and inserts this one, so storing the same folder again overwrites it instead of
     * failing. The folderscount and filescount columns are not part of these values.
     */
    public void addOrReplaceFolder(FilesModeFolder folder) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_ID, folder.getId());
        contentValues.put(KEY_NAME, folder.getName());
        contentValues.put(KEY_PATH, folder.getPath());
        contentValues.put(KEY_PARENT_ID, folder.getParentId());
        contentValues.put(KEY_CREATED_BY, folder.getCreatedBy());
        contentValues.put(KEY_MODIFIED_BY, folder.getModifiedBy());
        contentValues.put(KEY_CREATED_ON, folder.getCreatedOn());
        contentValues.put(KEY_MODIFIED_ON, folder.getModifiedOn());
        contentValues.put(KEY_PROJECT_ID, folder.getProjectId());
        contentValues.put(KEY_FOLDER_TYPE, folder.getFolderType());
        contentValues.put(KEY_PRIORITY_TYPE, folder.getPriority());
        contentValues.put(KEY_SMARTAPPID, folder.getSmartAppId());
        contentValues.put(KEY_CANVIEW, folder.getCanView());
        contentValues.put(KEY_CANEDIT, folder.getCanEdit());
        contentValues.put(KEY_CANMANAGE, folder.getCanManage());
        contentValues.put(KEY_ISSYSTEM, folder.getIsSystem());
        contentValues.put(KEY_ISHIDDEN, folder.getIsHidden());
        // The description column is only named when it exists, because ContentValues naming an
        // absent column would make the insert fail.
        if (isFolderDescriptionColExist) {
            contentValues.put(KEY_DESCRIPTION, folder.getDescription());
        }

        SQLiteDatabase db = getWritableDb();
        db.insertWithOnConflict(TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Chooses the query for one folder listing. Reserved listings combine the default folders and
     * the folders under the given parent with UNION ALL, each wrapped in a subselect because each
     * part carries its own ORDER BY. Otherwise, no parent and no search text returns the default
     * folders, APP_FILES returns smart-app folders, and anything else returns project folders.
     * Example: a null parentFolderUId with hasWords "plan" and a non-APP_FILES type goes to
     * buildUserFoldersQuery, which searches the whole project.
     */
    public JSONArray getFilesModeFolders(long projectId, String parentFolderUId, Constants.FilesModeFolderType folderType, JSONObject filters, String sortField, String direction, boolean isReservedFolder) throws JSONException {

        boolean hasSearchWords = false;
        // Whitespace-only search text counts as no search.
        if (filters.optString("hasWords").trim().length() > 0) {
            hasSearchWords = true;
        }
        long userId = AppUser.getCurrentUser().getId();
        String query;
        if (isReservedFolder) {
            // Passing -1 when the permission columns are missing makes buildDefaultFoldersQuery
            // drop its project and ishidden filters.
            query = "select * from (" + buildDefaultFoldersQuery(securityExist ?
                    projectId : -1, userId, filters) + ") UNION ALL select * from (" + buildUserFoldersQuery(userId, projectId, parentFolderUId, filters, sortField, direction) + ")";
        } else {
            if ((parentFolderUId == null && !hasSearchWords)) {
                query = buildDefaultFoldersQuery(securityExist ? projectId : -1, userId, filters);
            } else if (folderType == Constants.FilesModeFolderType.APP_FILES) {
                query = buildAppFilesFolderQuery(projectId, parentFolderUId, filters);
            } else {
                query = buildUserFoldersQuery(userId, projectId, parentFolderUId, filters, sortField, direction);
            }
        }
        return getFilesModeFoldersArray(query, projectId);
    }

    /**
     * Builds the select list shared by the default and user folder queries.
     * getFilesModeFoldersArray reads the result by position, so columns 0 to 25 must keep this
     * order, and the app-folder select must match it column for column. isowner is 1 where
     * createdby equals the current user id; for example, user 42 gets 1 on rows created by 42. The
     * left joins keep folders whose creator or modifier is not in users, with null name fields.
     * smartappid is always null here.
     */
    private String getSelectStatementFilesModeFolders(long currentUserId) {

        return "select fd.uniqueid, fd.parentid, fd.projectid, fd.name, fd.path, fd.createdon, fd.modifiedon, fd.folderType, " +
                "cu.id as cuId, cu.firstname as cuFirstName, cu.lastname as cuLastName, cu.uniqueid as cuUniqueId, cu.thumbnail as cuThumbnail, " +
                "mu.id as muId, mu.firstname as muFirstName, mu.lastname as muLastName, mu.uniqueid as muUniqueId, mu.thumbnail as muThumbnail, " +
                "case fd.createdby when '" + currentUserId + "' then 1 else 0 end " + "as isowner, fd.priority as priority" +
                (securityExist ? ", fd.canview, fd.canedit, fd.canmanage, fd.ishidden " : ", 1 as canview, 1 as canedit,  1 as canmanage, 0 as ishidden ") +
                ", null as smartappid " + (isFolderDescriptionColExist ? ",fd.Description as description " : "") +
                "from filesmodefolders fd left join users cu on cu.id = fd.createdby left join users mu on mu.id = fd.modifiedby ";
    }

    /**
     * Returns rows in the same 26-column layout from the folders and smartapps tables. Creator and
     * modifier are the configured admin user, timestamps are the current UTC time, isowner is 0
     * and priority is 100, so the rows read as non-system folders. The admin strings are
     * concatenated into the format pattern itself, so formatLiteral doubles % as well as quotes.
     * parentId is passed as a format argument and only needs its quotes doubled.
     */
    private String getSelectStatementAppFolders(String parentId, Constants.FilesModeFolderType folderType) {
        User adminUser = Configuration.getAdminUserInfo();
        return String.format(
                "select fd.uniqueid as uniqueid, '%1$s' as parentid, fd.project as projectid, fd.name as name, " +
                        " fd.path as path, %2$d as createdon, %3$d as modifiedon, %4$d as folderType, " +
                        " '" + adminUser.getId() + "' as cuId, '" + formatLiteral(adminUser.getFirstName()) + "' as cuFirstName," +
                        " '" + formatLiteral(adminUser.getLastName()) + "' as cuLastName, '" + adminUser.getUniqueId() + "' as cuUniqueId, '" + formatLiteral(adminUser.getThumbnail()) + "' as cuThumbnail, " +
                        " '" + adminUser.getId() + "' as muId, '" + formatLiteral(adminUser.getFirstName()) + "' as muFirstName, '" + formatLiteral(adminUser.getLastName()) + "' as muLastName," +
                        " '" + adminUser.getUniqueId() + "' as muUniqueId, '" + formatLiteral(adminUser.getThumbnail()) + "' as muUniqueId, " +
                        " %5$d as isowner, " + " %6$d as priority, fd.canread as canview, fd.canwrite as canedit, 0 as canmanage, " +
                        " 0 as ishidden, sa.uniqueid as smartappid, '' as description " +
                        "from folders fd join smartapps sa on fd.smartapp = sa.id ",
                escapeLiteral(parentId), IQUtils.getCurrentUTCLong(), IQUtils.getCurrentUTCLong(), folderType.ordinal(),
                0, USER_FOLDER_PRIORITY);
    }

    /**
     * Lists the smart-app folders of the project, excluding apps whose type is project or pmo and
     * apps with statustype 3. Search text adds a name LIKE filter. The parent id only fills the
     * parentid column and does not filter rows.
     */
    private String buildAppFilesFolderQuery(long projectId, String parentFolder, JSONObject filters) {
        String searchCondition = "";
        String query = getSelectStatementAppFolders(parentFolder, Constants.FilesModeFolderType.APP_FILES);
        String hasWords = filters.optString("hasWords");
        if (hasWords.trim().length() > 0) {
            // quotes are doubled so the search text stays inside the SQL literal
            searchCondition = String.format(" AND (fd.name like '%s%s%s') ", "%", hasWords.replace("'", "''"), "%");
        }
        return (query + String.format("WHERE fd.project = %d and sa.type not in ('project', 'pmo') and sa.statustype != 3 ", projectId) + searchCondition);
    }

    /**
     * Returns default folders (priority below 100) ordered by priority. With projectId -1 only the
     * priority filter applies; otherwise rows must also belong to the project and not be hidden.
     * Example: hasWords "Q3" adds AND (fd.name like '%Q3%').
     */
    private String buildDefaultFoldersQuery(long projectId, long userId, JSONObject filters) {
        String query = getSelectStatementFilesModeFolders(userId);
        String searchCondition = "";
        String hasWords = filters.optString("hasWords");
        if (hasWords.trim().length() > 0) {
            // quotes are doubled so the search text stays inside the SQL literal
            searchCondition = String.format(" AND (fd.name like '%s%s%s') ", "%", hasWords.replace("'", "''"), "%");
        }
        String whereClause = projectId > -1 ? String.format("WHERE fd.projectid = %d AND fd.priority < 100 and fd.ishidden != 1 ", projectId) : String.format("WHERE fd.priority < 100 ");

        return query + whereClause +
                searchCondition + "order by fd.priority";
    }

    /**
     * Lists project folders with no priority filter. The parent id and search text choose one of
     * four filters. Neither gives root folders (parentid null or empty). Search text alone matches
     * names anywhere in the project. Both match names among the parent's direct children. A parent
     * alone lists its children. sortField must be non-null because equalsIgnoreCase is called on
     * it, and an unrecognised field adds no ORDER BY.
     */
    private String buildUserFoldersQuery(long userId, long projectId, String parentFolder, JSONObject filters, String sortField, String direction) {
        String query = getSelectStatementFilesModeFolders(userId);
        String searchCondition = "";
        String hasWords = filters.optString("hasWords");
        if (hasWords.trim().length() > 0) {
            // quotes are doubled so the search text stays inside the SQL literal
            searchCondition = String.format(" AND (fd.name like '%s%s%s') ", "%", hasWords.replace("'", "''"), "%");
        }
        String whereClause = String.format("WHERE fd.projectid = %d ", projectId);
        String lastModifiedClause = "";
        if (parentFolder == null && hasWords.trim().length() == 0) {
            whereClause = String.format(" %s AND (fd.parentid is null or fd.parentid = '') ", whereClause);
        } else if (parentFolder == null && hasWords.trim().length() > 0) {
            whereClause += searchCondition;
        } else if (parentFolder != null && hasWords.trim().length() > 0) {
            whereClause = String.format(" %s AND fd.parentid = '%s' ", whereClause, escapeLiteral(parentFolder)) + searchCondition;
        } else {
            whereClause = String.format(" %s AND fd.parentid = '%s' ", whereClause, escapeLiteral(parentFolder));
        }

        // Only "desc" sorts descending, in any case and with surrounding spaces ignored; null or
        // any other value sorts ascending. The owner sort ignores this and always puts the user's
        // own folders first (isowner 1 before 0).
        String sortDirection = direction != null && direction.trim().equalsIgnoreCase("desc") ? "DESC" : "ASC";
        if (sortField.equalsIgnoreCase("name")) {
            lastModifiedClause += String.format(" order by fd.name COLLATE NOCASE %s ", sortDirection);
        } else if (sortField.equalsIgnoreCase("lastModified")) {
            lastModifiedClause += String.format(" order by fd.modifiedon COLLATE NOCASE %s ", sortDirection);
        } else if (sortField.equalsIgnoreCase("owner")) {
            lastModifiedClause += " order by isowner COLLATE NOCASE DESC ";
        }

        return query + whereClause + lastModifiedClause;
    }

    /**
     * Doubles single quotes so a value can sit inside a SQL string literal; for example, O'Neil
     * becomes O''Neil. A null value is returned as null.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Also doubles % for values placed directly in a String.format pattern. After formatting they
     * keep doubled quotes and a single %; for example, 50% O'Neil becomes 50%% O''Neil in the
     * pattern.
     */
    private static String formatLiteral(String value) {
        return value == null ? null : escapeLiteral(value).replace("%", "%%");
    }

    /**
     * Runs the query and turns each row into a folder JSON object by column position. For every
     * row it also calls getFoldersContentCount, and isFolderRouted for non-system rows, so one
     * listing costs several extra queries per folder.
     */
    private JSONArray getFilesModeFoldersArray(String query, long projectId) throws JSONException {
        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.rawQuery(query, null);
        JSONArray filesModeFolders = new JSONArray();
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    JSONObject filesModeFolder = new JSONObject();
                    String uniqueId = cursor.getString(0);
                    filesModeFolder.put("folderUId", uniqueId);
                    filesModeFolder.put("parentId", cursor.getString(1));
                    filesModeFolder.put("projectId", cursor.getLong(2));
                    filesModeFolder.put("name", cursor.getString(3));
                    filesModeFolder.put("path", cursor.getString(4));
                    filesModeFolder.put("createdOn", IQUtils.convertToUTCDateString(cursor.getLong(5)));
                    filesModeFolder.put("modifiedOn", IQUtils.convertToUTCDateString(cursor.getLong(6)));
                    Constants.FilesModeFolderType folderType = Constants.FilesModeFolderType.getFileModeFrolderType(cursor.getInt(7));
                    filesModeFolder.put("folderType", Constants.FilesModeFolderType.fromInt(cursor.getInt(7)));

                    JSONObject createdBy = new JSONObject();
                    createdBy.put("id", cursor.getLong(8));
                    createdBy.put("firstName", cursor.getString(9));
                    createdBy.put("lastName", cursor.getString(10));
                    createdBy.put("uniqueId", cursor.getString(11));
                    createdBy.put("thumbnail", cursor.getString(12));
                    filesModeFolder.put("createdBy", createdBy);

                    JSONObject modifiedBy = new JSONObject();
                    modifiedBy.put("id", cursor.getLong(13));
                    modifiedBy.put("firstName", cursor.getString(14));
                    modifiedBy.put("lastName", cursor.getString(15));
                    modifiedBy.put("uniqueId", cursor.getString(16));
                    modifiedBy.put("thumbnail", cursor.getString(17));
                    filesModeFolder.put("modifiedBy", modifiedBy);

                    // Column 18 (isowner) is not read. Column 19 is priority, and any value below
                    // 100 marks a system folder.
                    boolean isSystem = cursor.getInt(19) < 100;
                    filesModeFolder.put("isSystem", isSystem);
                    filesModeFolder.put("canView", cursor.getInt(20) == 1);
                    filesModeFolder.put("canEdit", cursor.getInt(21) == 1);
                    filesModeFolder.put("canManage", cursor.getInt(22) == 1);
                    filesModeFolder.put("ishidden", cursor.getInt(23) == 1);
                    filesModeFolder.put("smartappId", cursor.getString(24));
                    filesModeFolder.put("hasRoutedFiles", isSystem ? false : isFolderRouted(uniqueId));
                    // The default and user selects only include column 25 when the description
                    // column exists, so it is read under the same flag.
                    if (isFolderDescriptionColExist) {
                        filesModeFolder.put("description", cursor.getString(25));
                    }
                    JSONObject contentCount = getFoldersContentCount(uniqueId, projectId, folderType, isSystem);
                    // A folder is a leaf when it has no child folders. System folders report only
                    // their file count, while user folders report children plus files; for
                    // example, 2 subfolders and 3 files give an itemCount of 5 and leaf false.
                    filesModeFolder.put("leaf", contentCount.getInt("folders") == 0);
                    if (isSystem) {
                        // System - Shared
                        filesModeFolder.put("itemCount", contentCount.getInt("files"));
                    } else {
                        // User created folder
                        filesModeFolder.put("itemCount", contentCount.getInt("folders") + contentCount.getInt("files"));
                    }
                    filesModeFolders.put(filesModeFolder);

                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return filesModeFolders;
    }

    /**
     * Looks up a folder by exact name within a project and returns the first match's id and name,
     * or null when none exists. A null name is formatted as the text null.
     */
    public Folder checkIfAlbumExist(String folderName, long projectId) {
        Folder folder = null;
        // quotes are doubled so the name stays inside the SQL literal
        String query = String.format("select fmfld.uniqueid, fmfld.name from " + "filesmodefolders fmfld " + "where fmfld.name = '%s' and fmfld.projectid =  %d",
                folderName == null ? null : folderName.replace("'", "''"), projectId);
        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                folder = new Folder();
                folder.setFolderUId(cursor.getString(0));
                folder.setName(cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        return folder;
    }

    /**
     * APP_FILES folders take their folder count from getAppFilesFolderCount and a file count of 0.
     * Other types count child folders and files with the online and offline rules of the two
     * helpers. isSharedFilesFolder carries the row's isSystem value.
     */
    private JSONObject getFoldersContentCount(String folderUId, long projectId, Constants.FilesModeFolderType folderType, boolean isSharedFilesFolder) throws JSONException {
        JSONObject contentCount = new JSONObject();
        if (folderType == Constants.FilesModeFolderType.APP_FILES) {
            contentCount.put("folders", getAppFilesFolderCount(folderUId, projectId));
            contentCount.put("files", 0);

        } else {
            int foldersCount = getFoldersCount(folderUId, projectId);
            contentCount.put("folders", foldersCount);
            contentCount.put("files", getFilesCount(folderUId, projectId, folderType, isSharedFilesFolder));
        }
        return contentCount;
    }

    /**
     * When the filescount column exists and the device is connected, the stored count on the
     * folder's own row is read, with ids compared case-insensitively. Otherwise a system folder
     * counts the bbitems across the project's folders whose filesmodefiletype equals fromInt of
     * its type, and a user folder counts the bbitems directly in it. An empty result gives 0.
     */
    private int getFilesCount(String folderUId, long projectId, Constants.FilesModeFolderType folderType, boolean isSharedFilesFolder) {

        String query;
        if (isFileCountColExist && NetworkUtils.isConnected()) {
            query = String.format("select filescount as count from filesmodefolders where lower(uniqueid) = lower('%s') and projectid = %d", escapeLiteral(folderUId), projectId);

        } else if (isSharedFilesFolder) {
            query = String.format("select count(*) as count from bbitems bb join filesmodefolders fm on fm.uniqueid = bb.folderid where bb.[filesmodefiletype]='%s' and fm.projectId = %d", Constants.FilesModeFolderType.fromInt(folderType.ordinal()), projectId);

        } else {
            query = String.format("select count(*) as count from bbitems bb where lower(bb.folderid) = lower('%s') ", escapeLiteral(folderUId));

        }
        int count = 0;
        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Returns 0 for every input, so APP_FILES folders always report no subfolders and are listed
     * as leaves.
     */
    private int getAppFilesFolderCount(String appUId, long projectId) {
        return 0;
    }

    /**
     * When connected and the folderscount column exists, the stored count on the folder's own row
     * is read; otherwise the direct children are counted by parentid. A projectId above 0 adds a
     * project filter in both cases, so 0 or -1 searches all projects.
     */
    private int getFoldersCount(String folderUId, long projectId) {

        String query;

        if (isFolderCountColExist && NetworkUtils.isConnected()) {
            if (projectId > 0) {
                query = String.format("select folderscount as count from filesmodefolders where lower(uniqueid) = lower('%s') and projectid = %d", escapeLiteral(folderUId), projectId);
            } else {
                query = String.format("select folderscount as count from filesmodefolders where lower(uniqueid) = lower('%s')", escapeLiteral(folderUId));

            }

        } else {
            if (projectId > 0) {
                query = String.format("select count(*) as count from filesmodefolders where lower(parentid) = lower('%s') and projectid = %d", escapeLiteral(folderUId), projectId);
            } else {
                query = String.format("select count(*) as count from filesmodefolders where lower(parentid) = lower('%s')", escapeLiteral(folderUId));

            }

        }
        int count = 0;
        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Names the table that the inherited repository logic works on.
     */
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Returns the edit, view and manage flags for a folder, or null when no row matches. For a
     * system folder, a recursive CTE starts at the folder and climbs parentid links through its
     * ancestors, and the flags come from the first returned row with issystem 1. This lets a
     * folder inside a system folder take that folder's rights. Otherwise the folder's own row is
     * matched with LIKE, which in SQLite ignores ASCII letter case.
     */
    public FilesModeFolder getFilesModeFolderInfo(String parentFolder, boolean isSystemFolder) {
        FilesModeFolder folder = null;

        String query = isSystemFolder ? "with drivefolders as ( select uniqueid, parentid, issystem, canedit, canview, canmanage " + "from filesmodefolders where uniqueid = ?" + "  union all " + " select pf.uniqueid, pf.parentid, " + " pf.issystem , pf.canedit, pf.canview, pf.canmanage " + " from filesmodefolders pf " + " join drivefolders f " + " on f.parentid = pf.uniqueid ) " + " select canedit, canview, canmanage from drivefolders " + " where issystem = 1 " : "select canedit, canview, canmanage from filesmodefolders where uniqueid like ?";
        SQLiteDatabase db = getReadableDb();
        // String.valueOf turns a null id into the text null, so the bind array never holds null.
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(parentFolder)});
        try {
            if (cursor != null && cursor.moveToFirst()) {
                folder = new FilesModeFolder();
                folder.setCanEdit(cursor.getInt(0));
                folder.setCanView(cursor.getInt(1));
                folder.setCanManage(cursor.getInt(2));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return folder;
    }

    /**
     * Returns the permissions of the first row with the given folder type as 0/1 integers, or an
     * empty object when no row matches.
     */
    public JSONObject getFolderSecurityForFolderType(int systemFolderType) {
        JSONObject security = new JSONObject();
        String query = String.format("select  canedit, canview, canmanage  from filesmodefolders where foldertype = %d ", systemFolderType);
        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    security.put("canEdit", cursor.getInt(0));
                    security.put("canView", cursor.getInt(1));
                    security.put("canManage", cursor.getInt(2));
                } catch (JSONException jsonException) {
                    cursor.close();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return security;
    }

    /**
     * Deletes folder rows by uniqueid in one statement, and a null or empty collection does
     * nothing. Ids are escaped and joined inside the pattern's quotes; for example, a and b'c give
     * in ('a','b''c').
     */
    public void delete(Collection<String> folders) {
        if (folders == null) {
            return;
        }
        if (!folders.isEmpty()) {
            SQLiteDatabase db = getWritableDb();
            StringBuilder ids = new StringBuilder();
            for (String folder : folders) {
                if (ids.length() > 0) {
                    ids.append("','");
                }
                ids.append(escapeLiteral(folder));
            }
            db.execSQL(String.format("delete from %1$s where [%2$s] in ('%3$s') ", TABLE_NAME, KEY_ID, ids.toString()));
        }
    }

    /**
     * Tells whether the folder holds any smart item with an active routing package, meaning status
     * 0 and either no expiration date or one later than the current UTC time. Returns false when
     * the fileroutepackages table is absent, because the query joins it.
     */
    public boolean isFolderRouted(String parentFolderUId) {
        if (!checkIfTableExists("fileroutepackages")) {
            return false;
        }
        String query = String.format("select count(*) as routedCount from smartitems s  " +
                "join filesmodefolders fm on fm.id = s.parent  " +
                "join fileroutepackages frp on frp.itemid = s.objectid  " +
                "where frp.status = 0 and (frp.expirationdate is null OR frp.expirationdate > %d)  " +
                "and fm.uniqueid = ? ", IQUtils.getCurrentUTCLong());

        SQLiteDatabase db = getReadableDb();
        int routedCount = 0;
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(parentFolderUId)});
        try {
            if (cursor != null && cursor.moveToFirst()) {
                routedCount = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return routedCount > 0;
    }
}
