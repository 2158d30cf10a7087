/*
 * Stores checklist template version rows in the checklisttemplateversions table, and keeps each
 * template's JSON body as a file whose path Configuration builds from the lowercased template and
 * version ids. Server data comes in through addCheckListTemplateData, which hands a row to the
 * inherited addRowToQueue, and through saveTemplateJson, which writes the body. Reads combine a
 * row's icon URL with the file contents, pick a template's active version, or list the templates
 * for one smart app instance. Queries that filter on isactiveversion first check that the column
 * exists, so the code runs against schemas with or without it.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.clientmodel.ClientCheckListTemplate;
import com.weltavia.clientmodel.ClientCheckListTemplateData;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.CheckListTemplate;
import com.weltavia.service.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckListTemplateRepo extends SyncBaseRepo {

    private static final String TABLE_CHECKLIST_TEMPLATE_VERSIONS = "checklisttemplateversions";

    private static final String KEY_UNIQUE_ID    = "uniqueid";
    private static final String KEY_TEMPLATE_ID  = "templateid";
    private static final String KEY_NAME      = "templatename";

    private static final String KEY_TEMPLATE_UNIQUE_ID = "templateuniqueid";


    private static final String KEY_TEMPLATE_ICON_ID = "iconid";

    private static final String KEY_ICONURL = "iconurl";

    private static final String KEY_MAINITEM = "ismainitem";

    private static final String KEY_IS_ACTIVE = "isactive";

    private static final  String KEY_SMARTAPP_INSTANCE_ID = "smartappinstanceid";
    private static final  String KEY_SOURCE = "source";
    private static final  String KEY_ISACTIVEVERSION = "isactiveversion";
    private static final String KEY_SMARTAPP_ID = "smartappid";

    /**
     * Six columns are put for every server version. The instance id, name, icon id, template id,
     * source and active-version flag are added only when the server reports 17.3 or later, so rows
     * from older servers lack them.
     */
    public  void addCheckListTemplateData(CheckListTemplate checkListTemplate){

        ContentValues values = new ContentValues();

        values.put(KEY_ICONURL, checkListTemplate.getIconUrl());
        values.put(KEY_IS_ACTIVE, checkListTemplate.getIsActive());
        values.put(KEY_TEMPLATE_UNIQUE_ID,checkListTemplate.getTemplateUniqueId());
        values.put(KEY_UNIQUE_ID,checkListTemplate.getUniqueId());
        values.put(KEY_SMARTAPP_ID,checkListTemplate.getSmartAppId());
        values.put(KEY_MAINITEM,checkListTemplate.getIsMainItem());

        // 17.3f widens to about 17.29999923 as a double, so a server reporting exactly 17.3 passes
        // this check.
        if(IQUtils.GetServerVersionAsDouble() >= 17.3f) {
            values.put(KEY_SMARTAPP_INSTANCE_ID,checkListTemplate.getSmartappInstanceId());
            values.put(KEY_NAME, checkListTemplate.getName());
            values.put(KEY_TEMPLATE_ICON_ID,checkListTemplate.getIconId());
            values.put(KEY_TEMPLATE_ID, checkListTemplate.getTemplateId());
            values.put(KEY_SOURCE,checkListTemplate.getSource());
            values.put(KEY_ISACTIVEVERSION,checkListTemplate.getIsActiveVersion());
        }

        // Nothing is written to the table directly here; the values go to the inherited queue.
        super.addRowToQueue(values);
    }

    /**
     * Changes isactive, not isactiveversion, on rows that match both ids case-insensitively. The
     * state is formatted into the SQL as an integer, while the two ids are bound as arguments.
     */
    public  void updateCheckListTemplateVersionState(String templateUniqueId, String uniqueId , int isActiveState){

        SQLiteDatabase db = getWritableDb();
        String updateString = String.format("update %1$s set [%2$s] = %3$d where lower(%4$s) = lower(?) and lower(%5$s) = lower(?)",
                 TABLE_CHECKLIST_TEMPLATE_VERSIONS, KEY_IS_ACTIVE,isActiveState, KEY_TEMPLATE_UNIQUE_ID,KEY_UNIQUE_ID);

        db.execSQL(updateString, new Object[]{templateUniqueId, uniqueId});
    }

    /**
     * Returns an empty ClientCheckListTemplateData when no row matches. When a row does match, it
     * also reads the template JSON file, and any exception from that read propagates instead of
     * producing partial data.
     */
    public ClientCheckListTemplateData getCheckListTemplateData(String templateUniqueId, String uniqueId) throws  Exception{

        String sql = String.format("select [%1$s] from %2$s where lower(%3$s) = lower(?) " +
                        "and lower(%4$s) = lower(?)",

                KEY_ICONURL, TABLE_CHECKLIST_TEMPLATE_VERSIONS,

                KEY_TEMPLATE_UNIQUE_ID,KEY_UNIQUE_ID);


        SQLiteDatabase db = getReadableDb();

        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(templateUniqueId), String.valueOf(uniqueId)});

        ClientCheckListTemplateData data = new ClientCheckListTemplateData();

        try {

            if(cursor != null && cursor.moveToFirst()){

                data.setIconUrl(cursor.getString(0));

                data.setTemplateJson(getTemplateJson(templateUniqueId,uniqueId));
                // The template id on the result is the template unique id passed in, not the
                // version's unique id.
                data.setTemplateId(templateUniqueId);

            }
        } finally {
            cursor.close();
        }

        return data;
    }

    /**
     * Returns the unique id of a version with isactive = 1 for this template, or null if there is
     * none.
     */
    public String getCheckListTemplateActiveVersion(String templateUniqueid){

        String sql = String.format("select [%1$s] from %2$s where lower(%3$s) = lower(?) and %4$s = 1 ",
                KEY_UNIQUE_ID,TABLE_CHECKLIST_TEMPLATE_VERSIONS,KEY_TEMPLATE_UNIQUE_ID,KEY_IS_ACTIVE);

        SQLiteDatabase db = getWritableDb();

        // The isactiveversion filter is appended only when the column exists. Take version A
        // (isactive 1, isactiveversion 0) and version B (1, 1). With the column present, the query
        // returns B. Without it, both match and the first row the cursor returns wins.
        if(IQUtils.isFieldExist(db,TABLE_CHECKLIST_TEMPLATE_VERSIONS,KEY_ISACTIVEVERSION))
        {
            sql = sql + " and " + KEY_ISACTIVEVERSION + " = 1";
        }

        Cursor cursor = getReadableDb().rawQuery(sql, new String[]{String.valueOf(templateUniqueid)});

        try {

            if(cursor != null && cursor.moveToFirst()){

                return cursor.getString(0);

            }
        } finally {
            cursor.close();
        }

        return  null;
    }

    /**
     * Expects an array of objects that each carry a uniqueId key. All deletes share one
     * transaction. If any element lacks that key, getString throws before
     * setTransactionSuccessful, so endTransaction rolls back every delete made so far and the
     * exception reaches the caller.
     */
    public void deleteCheckListTemplateData(JSONArray checkListVersionUniqueIdsNotInServer) throws JSONException{

        SQLiteDatabase db = getWritableDb();

        db.beginTransaction();

        try {
            for (int iterator = 0; iterator < checkListVersionUniqueIdsNotInServer.length(); iterator++){

                JSONObject jsonObject = checkListVersionUniqueIdsNotInServer.getJSONObject(iterator);

                deleteCheckListTemplate(jsonObject.getString("uniqueId"),db);
            }

            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Matches the unique id exactly, not case-insensitively as the readers do. The caller passes
     * in the database so this can run inside an open transaction.
     */
    public void deleteCheckListTemplate(String uniqueId, SQLiteDatabase db){
        String delete = String.format("delete from %s where %s = ?",
                TABLE_CHECKLIST_TEMPLATE_VERSIONS,KEY_UNIQUE_ID);

        db.execSQL(delete, new Object[]{uniqueId});
    }

    /**
     * Returns null, not an empty array, when the table has no rows; otherwise it returns a flat
     * array of version unique id strings.
     */
    public JSONArray getChecklistTemplateVersionList(){

        SQLiteDatabase db = getReadableDb();

        String query = String.format("select %s from %s", KEY_UNIQUE_ID, TABLE_CHECKLIST_TEMPLATE_VERSIONS) ;

        Cursor cursor = db.rawQuery(query, null);

        JSONArray jsonArray = null;

        try {
            if(cursor == null || !cursor.moveToFirst()){

                return jsonArray;
            }
            jsonArray = new JSONArray();
            do{

                jsonArray.put(cursor.getString(0));

            } while(cursor.moveToNext());

        } finally {

            cursor.close();
        }
        return  jsonArray;
    }

    public void saveTemplateJson(String templateUniqueId, String uniqueid, JSONObject templateJson) throws JSONException, IOException {

        // Both ids are lowercased here, as getTemplateJson reads them.
        String filePath = Configuration.getCheckListTemplateFilePath(templateUniqueId.toLowerCase(),uniqueid.toLowerCase());

        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(templateJson.toString());

        IQUtils.writeToFile(stringBuilder.toString(), filePath);

    }

    /**
     * Reads the file saveTemplateJson wrote, using the same lowercased ids. Read errors propagate
     * to getCheckListTemplateData.
     */
    private static String getTemplateJson(String templateUniqueId,String uniqueId) throws Exception{

        return IQUtils.readFile(
                new File(Configuration.getCheckListTemplateFilePath(templateUniqueId.toLowerCase(),uniqueId.toLowerCase()))).toString();

    }

    /**
     * Returns the templates for one smart app instance, or null when nothing matches.
     */
    public List<ClientCheckListTemplate> getChecklistTemplates(String smartAppUniqueId,long smartAppInstanceId) {
        SQLiteDatabase db = getWritableDb();
        Boolean isActiveVersionExist = IQUtils.isFieldExist(db, TABLE_CHECKLIST_TEMPLATE_VERSIONS, KEY_ISACTIVEVERSION);
        // The left join to deletedchecklisttemplates, together with the is NULL test in the where
        // clause, keeps only templates not marked deleted for this instance. The instance id goes
        // into the SQL as a quoted literal.
        String join = " join smartapps sa on sa.id = ch." + KEY_SMARTAPP_ID + "  left join deletedchecklisttemplates dt on dt." + KEY_TEMPLATE_ID + " = ch." + KEY_TEMPLATE_ID +
                " and dt."+ KEY_SMARTAPP_INSTANCE_ID +" = '"+smartAppInstanceId+"' ";
        // Rows scoped to this instance and rows scoped to instance 0 both qualify. For instance
        // 42, a template row with smartappinstanceid 42 or 0 is listed, and one with 7 is not.
        String where = String.format(" where lower(sa.uniqueid) = lower(?)"
                .concat(" and (ch.smartappinstanceid = %d")
                .concat(" or ch.smartappinstanceid = 0)")
                .concat(" and dt."+KEY_SMARTAPP_INSTANCE_ID+" is NULL "), smartAppInstanceId);
        String query = "";
        // With the isactiveversion column, only rows that are active and are the active version
        // are returned. Without it, DISTINCT merges versions that share all five selected values,
        // but versions that differ in name or icon still appear as separate entries.
        if (isActiveVersionExist) {
            query = String.format("select ch.[%1$s], ch.[%2$s], ch.[%3$s], ch.[%4$s], ch.[%5$s] " +
                            "from %6$s ch %7$s %8$s and " +
                            "(ch." + KEY_IS_ACTIVE + " = 1 and ch." + KEY_ISACTIVEVERSION + " = 1" +
                            ")",
                    KEY_SMARTAPP_ID, KEY_TEMPLATE_UNIQUE_ID, KEY_NAME, KEY_ICONURL, KEY_TEMPLATE_ICON_ID,
                    TABLE_CHECKLIST_TEMPLATE_VERSIONS, join, where);
        } else {
            query = String.format("select DISTINCT ch.[%1$s], ch.[%2$s], ch.[%3$s], ch.[%4$s], ch.[%5$s] " +
                            "from %6$s ch %7$s %8$s",
                    KEY_SMARTAPP_ID, KEY_TEMPLATE_UNIQUE_ID, KEY_NAME, KEY_ICONURL, KEY_TEMPLATE_ICON_ID,
                    TABLE_CHECKLIST_TEMPLATE_VERSIONS, join, where);
        }

        SQLiteDatabase readableDb = getReadableDb();

        Cursor cursor = readableDb.rawQuery(query, new String[]{String.valueOf(smartAppUniqueId)});

        List<ClientCheckListTemplate> listTemplates = null;

        try {

            if(cursor != null && cursor.moveToFirst()){

               listTemplates = new ArrayList<>();

                do{
                    ClientCheckListTemplate clientCheckListTemplate = new ClientCheckListTemplate();

                    clientCheckListTemplate.setSmartAppId(cursor.getString(0));
                    clientCheckListTemplate.setTemplateId(cursor.getString(1));
                    clientCheckListTemplate.setName(cursor.getString(2));
                    clientCheckListTemplate.setIconUrl(cursor.getString(3));
                    clientCheckListTemplate.setIconId(cursor.getString(4));

                    listTemplates.add(clientCheckListTemplate);
                }while (cursor.moveToNext());

            }
        } finally {
            cursor.close();
        }

        return listTemplates;
    }

    /**
     * Supplies the versions table name through the SyncBaseRepo override.
     */
    @Override
    public String getTableName() {
        return TABLE_CHECKLIST_TEMPLATE_VERSIONS;
    }
}
