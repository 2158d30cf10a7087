/*
 * Builds a JSON description of what the current user may do in one folder instance, reading the
 * local SQLite database through BaseRepo. getItemSecurityData collects up to four one-key objects:
 * mainItem, subItem, roles and tasks. Each is left out when its query returns no rows. The two
 * item entries share one query builder that merges tab, role and participant metadata security and
 * keeps the highest permission per stage and reference. executeStageSecurity then nests those rows
 * by stage and reference name. Two static helpers remove stored security data for a smartapp or
 * for one instance.
 */
package com.weltavia.service;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.dal.BaseRepo;
import com.weltavia.dal.SmartAppRoleSecurityRepo;
import com.weltavia.dal.SmartAppTabSecurityRepo;
import com.weltavia.dal.SmartAppTaskRepo;
import com.weltavia.dal.SmartItemRepo;
import com.weltavia.dal.UserSmartappInstanceRolesRepo;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.AppUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityService extends BaseRepo{

    /**
     * Example: a folder with stage rows, two roles and no tasks yields
     * [{"mainItem":{...}},{"subItem":{...}},{"roles":[...]}]. Positions shift when an earlier
     * entry is missing, so readers should go by key rather than index.
     */
    public JSONArray getItemSecurityData(long folderId, String uId) throws JSONException {

        JSONArray jSecurityArr = new JSONArray();

        JSONObject jMainItemSecurity = getMainItemSecurity(folderId, uId);
        if (jMainItemSecurity != null){
            jSecurityArr.put(jMainItemSecurity);
        }

        JSONObject jSubItemSecurity = getSubItemSecurity(folderId, uId);
        if (jSubItemSecurity != null){
            jSecurityArr.put(jSubItemSecurity);
        }

        JSONObject jRoles = getRoleSecurity(folderId);
        if (jRoles != null){
            jSecurityArr.put(jRoles);
        }

        JSONObject jTasks = getTaskSecurity(folderId);
        if (jTasks != null){
            jSecurityArr.put(jTasks);
        }
        return jSecurityArr;
    }


    private JSONObject getMainItemSecurity(long folderId, String uId) throws JSONException {

        String sql = buildItemSecurityQuery(0, folderId, uId);
        JSONObject jMainStageSecurity = executeStageSecurity(sql);

        if (jMainStageSecurity != null){
            JSONObject jMainItem = new JSONObject();
            jMainItem.put("mainItem", jMainStageSecurity);
            return jMainItem;
        }
        return null;
    }

    private JSONObject getSubItemSecurity(long folderId, String uId) throws JSONException {

        String sql = buildItemSecurityQuery(1, folderId, uId);
        JSONObject jSubStageSecurity = executeStageSecurity(sql);

        if (jSubStageSecurity != null){
            JSONObject jSubItem = new JSONObject();
            jSubItem.put("subItem", jSubStageSecurity);
            return jSubItem;
        }
        return null;
    }

    /**
     * presentItemIsSubItem is 0 for the main item and 1 for sub-items, and it filters only the
     * first two subqueries. uId must not be null, and an empty uId keeps all three sources.
     */
    private String buildItemSecurityQuery(int presentItemIsSubItem, long folderId, String uId){

        // The LEFT JOIN keeps every tab security row for the app. The CASE turns a row into all
        // zeros when the user holds no matching role in this instance, so the reference is still
        // listed, with no rights.
        String itemSubItemRoleSecurity = String.format("SELECT srs.Stage as Stage"
                        + " , srs.ReferenceName as ReferenceName"
                        + " , CASE WHEN us.smartappinstanceid IS NULL THEN 0 ELSE srs.CanRead END as CanRead"
                        + " , CASE WHEN us.smartappinstanceid IS NULL THEN 0 ELSE srs.CanWrite END as CanWrite"
                        + " , CASE WHEN us.smartappinstanceid IS NULL THEN 0 ELSE srs.CanDelete END as CanDelete"
                        + " , 0 AS IsMetaDataSecurity"
                        + " FROM folders s JOIN smartapptabsecurity srs ON srs.smartappid=s.smartapp"
                        + " LEFT JOIN usersmartappinstanceroles us ON us.smartappinstanceid=s.id AND srs.CustomRoleId = us.CustomRoleId"
                        + " WHERE s.id = %d AND srs.IsSubItem = %d "
                , folderId, presentItemIsSubItem);

        // Same shape as the query above but drawn from role security and keyed by collection id.
        // It never grants delete and is flagged 1 as metadata security.
        String metaDataRoleSecurity = String.format("SELECT srs.Stage as Stage"
                        + " , srs.CollectionId as ReferenceName"
                        + " , CASE WHEN us.smartappinstanceid IS NULL THEN 0 ELSE srs.CanRead END as CanRead"
                        + " , CASE WHEN us.smartappinstanceid IS NULL THEN 0 ELSE srs.CanWrite END as CanWrite"
                        + " , 0 as CanDelete"
                        + " , 1 AS IsMetaDataSecurity"
                        + " FROM folders s JOIN smartapprolessecurity srs ON srs.smartappid=s.smartapp"
                        + " LEFT JOIN usersmartappinstanceroles us ON us.smartappinstanceid=s.id AND srs.CustomRoleId=us.CustomRoleId"
                        + " WHERE s.id=%d AND srs.IsSubitem = %d "
                , folderId, presentItemIsSubItem);

        // This query is not filtered by sub-item, so its participant rows appear in both the main
        // and the sub-item results. Negative Tabid values map to fixed names. A row with a null
        // metadataid and any other Tabid gets a NULL ReferenceName and is skipped by
        // executeStageSecurity. The lowercase stage alias does no harm because a UNION takes its
        // column names from the first SELECT.
        String metadataSpecificSecurity = String.format("SELECT srs.StageName as stage"
                        + " , CASE WHEN Metadataid IS NOT NULL THEN srs.collectionid"
                        + " WHEN Tabid=-1 THEN 'AttachmentsSecurity'"
                        + " WHEN Tabid=-2 THEN 'CommentsSecurity'"
                        + " WHEN Tabid=-3 THEN 'LinksSecurity'"
                        + " WHEN Tabid=-4 THEN 'Revisions'"
                        + " WHEN Tabid=-5 THEN 'SubItemsSecurity' END as ReferenceName "
                        + " ,srs.read as CanRead"
                        + " , srs.write as CanWrite"
                        + " , 0 as CanDelete"
                        + " ,CASE WHEN metadataid IS NULL THEN 0 ELSE 1 END AS IsMetaDataSecurity"
                        + " FROM folders s JOIN vpmetadatasecurity srs"
                        + " ON srs.smartappid=s.smartapp"
                        + " WHERE s.id = %d "
                        + " AND srs.participanttype = 1 ",
                folderId);

        // All three sources must list the same six columns in the same order for UNION ALL to line
        // up. GROUP BY with max merges duplicates so that any granting row wins: two rows for
        // stage S and reference R with CanRead 0 and 1 give CanRead 1.
        final String SECURITY_SQL_TEMPLATE = "SELECT Stage, ReferenceName,"
                + " max(CanRead) as CanRead, "
                + " max(CanWrite) as CanWrite,"
                + " max(CanDelete) as CanDelete, "
                + " IsMetaDataSecurity "
                + " FROM ( %1$s UNION ALL %2$s UNION ALL %3$s) Security "
                + " GROUP BY Stage,ReferenceName,IsMetaDataSecurity "
                + " ORDER bY Stage,ReferenceName";

        // The same merge, applied to only the two role-based sources.
        final String SECURITY_SQL_TEMPLATE_EXCLUDE_METADATA = "SELECT Stage, ReferenceName,"
                + " max(CanRead) as CanRead, "
                + " max(CanWrite) as CanWrite,"
                + " max(CanDelete) as CanDelete, "
                + " IsMetaDataSecurity "
                + " FROM ( %1$s UNION ALL %2$s ) Security "
                + " GROUP BY Stage,ReferenceName,IsMetaDataSecurity "
                + " ORDER bY Stage,ReferenceName";

        /* Items created by another user leave out the participant metadata security */
        if (uId.length() > 0){
            SmartItemRepo smartItemRepo = new SmartItemRepo();
            if(smartItemRepo.getSmartItemDetails(uId).getCreatedbyId() != AppUser.getCurrentUser().getUserId()) {
                return String.format(SECURITY_SQL_TEMPLATE_EXCLUDE_METADATA, itemSubItemRoleSecurity, metaDataRoleSecurity);
            }
        }
        // Reached when uId is empty or when the current user created the item.
        return String.format(SECURITY_SQL_TEMPLATE, itemSubItemRoleSecurity, metaDataRoleSecurity, metadataSpecificSecurity);
    }

    private JSONObject getRoleSecurity(long folderId) throws JSONException {

        // Selects the distinct role ids the user holds in this instance, read as strings.
        String roleSQL = String.format("SELECT distinct us.CustomRoleId as roles FROM folders s JOIN usersmartappinstanceroles us "
                + "ON us.smartappinstanceid=s.id WHERE s.id=%d", folderId);
        JSONArray jRoles = null;

        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.rawQuery(roleSQL, null);
        try {
            // jRoles stays null on an empty result, and getItemSecurityData uses that null to
            // leave the roles entry out.
            if (cursor != null && cursor.moveToFirst()) {
                jRoles = new JSONArray();
                do {
                    String role = cursor.getString(0);
                    jRoles.put(role);
                }
                while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        if (jRoles != null){
            JSONObject jRolesObj = new JSONObject();
            jRolesObj.put("roles", jRoles);
            return jRolesObj;
        }
        return null;
    }

    private JSONObject getTaskSecurity(long folderId) throws JSONException {

        // Joins tasks to the user's roles in this instance. With no DISTINCT, a task granted
        // through two roles appears twice.
        String taskSQL = String.format("SELECT srs.Task as tasks FROM folders s "
                + "JOIN usersmartappinstanceroles us ON us.smartappinstanceid=s.id "
                + "JOIN smartapptasks srs "
                + " ON srs.smartappid=s.smartapp AND srs.CustomRoleId=us.CustomRoleId"
                + " WHERE s.id=%d", folderId);
        JSONArray jTasks = null;

        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.rawQuery(taskSQL, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                jTasks = new JSONArray();
                do {
                    String task = cursor.getString(0);
                    jTasks.put(task);
                }
                while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        if (jTasks != null){
            JSONObject jTasksObj = new JSONObject();
            jTasksObj.put("tasks", jTasks);
            return jTasksObj;
        }
        return null;
    }

    /**
     * Returns null only when the query yields no rows. If every row is skipped for a null stage or
     * reference name, an empty object is returned, and the caller still wraps it.
     */
    private  JSONObject executeStageSecurity(String sql) throws JSONException {

        JSONObject jStageSecurity = null;
        SQLiteDatabase db = getReadableDb();

        Cursor cursor = db.rawQuery(sql, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                jStageSecurity = new JSONObject();

                do {
                    String stage = cursor.getString(0);
                    String referenceName = cursor.getString(1);

                    // A continue in a do-while jumps to the moveToNext condition, so skipping a
                    // row still advances the cursor.
                    if (stage == null || referenceName == null) continue;

                    JSONObject jMetaDataSecurity = new JSONObject();

                    int canRead = cursor.getInt(2);
                    int canWrite = cursor.getInt(3);
                    int canDelete = cursor.getInt(4);
                    int isMetaDataSecurity = cursor.getInt(5);

                    jMetaDataSecurity.put("read", canRead);
                    jMetaDataSecurity.put("write", canWrite);

                    // Delete is reported only for non-metadata rows; metadata entries carry just
                    // read and write.
                    if (isMetaDataSecurity == 0) {
                        jMetaDataSecurity.put("delete", canDelete);
                    }
                    // Resulting shape, for example:
                    // {"Draft":{"Title":{"read":1,"write":0,"delete":0}}}.
                    jStageSecurity = buildStageSecurity(jStageSecurity, stage, referenceName, jMetaDataSecurity);

                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return jStageSecurity;
    }

    /**
     * Adds the permission object under its stage and then its reference name, creating the stage
     * object on first use. A second row with the same stage and reference name overwrites the
     * first; this can happen when two rows differ only in IsMetaDataSecurity.
     */
    private JSONObject buildStageSecurity(JSONObject jStageSecurity, String stage, String referenceName, JSONObject jValue) throws JSONException {

        if (!jStageSecurity.has(stage)) {
            JSONObject jReferenceName = new JSONObject();
            jReferenceName.put(referenceName, jValue);
            jStageSecurity.put(stage, jReferenceName);
        } else {
            // JSONObject.put returns the same object, so this updates the existing stage map in
            // place and stores it again under the same key.
            jStageSecurity.put(stage, jStageSecurity.getJSONObject(stage).put(referenceName, jValue));
        }
        return jStageSecurity;
    }

      /* Delete all the security records for provided smartapp from all security tables */
    public static void deleteSecurityDataForSmartappId(long smartappId) {

        // Clears role, tab and task security for the smartapp, which are the app-level tables read
        // by the item and task queries. User instance roles are not touched here.
        SmartAppRoleSecurityRepo smartAppRoleSecurityRepo = new SmartAppRoleSecurityRepo();
        SmartAppTabSecurityRepo smartAppTabSecurityRepo = new SmartAppTabSecurityRepo();
        SmartAppTaskRepo smartAppTaskRepo = new SmartAppTaskRepo();
        /* Delete the security records*/
        smartAppRoleSecurityRepo.deleteSmartAppRoleSecurity(smartappId);
        smartAppTabSecurityRepo.deleteSmartappTabSecurity(smartappId);
        smartAppTaskRepo.deleteSmartappTask(smartappId);
    }

    /* Delete security data for an instance.*/
    public static void deleteInstanceSecurityData(long smartAppInstanceId) {

        // Removes the user's roles for this instance, after which the role and task queries return
        // no rows for it.
        UserSmartappInstanceRolesRepo userSmartappInstanceRolesRepo = new UserSmartappInstanceRolesRepo();
        /* User smart app instance roles */
        userSmartappInstanceRolesRepo.deleteUserSmartAppInstanceRole(smartAppInstanceId);
		/* Metadata securities.*/
        String folderFile = Configuration.getMdSecurityFilePath(smartAppInstanceId);
        // The metadata security file is deleted only when a path is returned.
        if (folderFile != null) {
            IQUtils.deleteFile(folderFile);
        }
    }

}
