/*
 * Stores and reads smart app rows in the local smartapps table. Server JSON goes through
 * buildContentValues and then addSmartApp, which hands the row to the base repository's queue. The
 * read methods return layouts, favourite flags, shortcut lists, file metadata ids and badge
 * counts. Several queries adapt to the schema in place. The constructor checks for the
 * isauthorized column once, while the statustype and isglobal columns and the hiddenfolders table
 * are checked on each call. Both getAllAppShortcuts and getAppsList pass their SQL to
 * buildAppShortcuts, which maps cursor rows to AppShortcut objects.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.AppShortcut;
import com.weltavia.clientmodel.Constants;
import com.weltavia.clientmodel.SmartAppAttachmentDetails;
import com.weltavia.clientmodel.SmartAppMainDetails;
import com.weltavia.clientmodel.SmartAppSubDetails;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.Configuration;
import com.weltavia.service.SecurityService;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartAppRepo extends SyncBaseRepo {

    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_MIANLAYOUT = "mainlayout";
    private static final String KEY_SUBLAYOUT = "sublayout";
    private static final String KEY_ATTCHMENTLAYOUT = "attachmentlayout";
    private static final String KEY_TYPE = "type";
    private static final String KEY_UNIQUEID = "uniqueid";
    private static final String KEY_FILEMD_FIELDS = "filemdfields";
    private static final String KEY_IS_AUTHORIZED = "isauthorized";
    private static final String KEY_IS_GLOBAL = "isglobal";
    private static final String KEY_ISFAV = "isfavourite";
    private static final String KEY_STATUS_TYPE = "statustype";
    private static final String TABLE_SMARTAPP = "smartapps";
    private static final String[] COLUMNS = {KEY_ID,KEY_NAME,KEY_MIANLAYOUT,KEY_SUBLAYOUT,KEY_ATTCHMENTLAYOUT,KEY_ISFAV, KEY_TYPE};    // Whether isauthorized column exists in database or not
    /**
     * Set once in the constructor and read by getAllAppShortcuts, getAppsList and
     * buildAppShortcuts, so a repository built before the column is added keeps using the older
     * query shapes.
     */
    private boolean colIsAuthorizedExist;

    public SmartAppRepo(){
        super();
        colIsAuthorizedExist = checkIfColumnExists(TABLE_SMARTAPP,KEY_IS_AUTHORIZED);
    }

    @Override
    public String getTableName() {
        return TABLE_SMARTAPP;
    }

    /**
     * The row is not inserted here; it is passed to the base class queue as built by
     * buildContentValues.
     */
    public void addSmartApp(ContentValues smartApp) {
        super.addRowToQueue(smartApp);

    }

    /**
     * getLong and getString throw JSONException when id, name, uniqueId or type is missing.
     * fileMDFields is stored as null when the key is absent or JSON null. The method returns null
     * for a negative id. Each built row carries isfavourite 0.
     */
    public ContentValues  buildContentValues(JSONObject jsonSmartApp) throws JSONException {
        long smartAppId = jsonSmartApp.getLong("id");
        String smartAppName = jsonSmartApp.getString("name");
        String uniqueId = jsonSmartApp.getString("uniqueId");
        String smartAppType = jsonSmartApp.getString("type");
        String fileMDFields = (!jsonSmartApp.isNull("fileMDFields")) ? jsonSmartApp.getString("fileMDFields") : null;

        // This runs before the id check below, so the security data is also deleted for rows that
        // end up returning null.
        if(IQUtils.GetServerVersionAsDouble() >= 17.3f)
            SecurityService.deleteSecurityDataForSmartappId(smartAppId);

        int isGlobal = 0;
        // isglobal stays 0 when the key is absent, and optBoolean also yields 0 when the value is
        // not a boolean.
        if(jsonSmartApp.has("global"))
            isGlobal = jsonSmartApp.optBoolean("global") ? 1 : 0;

        if (smartAppId < 0 || smartAppName == null) {
            return null;
        }

        ContentValues values = new ContentValues();
        values.put(KEY_NAME, smartAppName); // get name
        values.put(KEY_ID, smartAppId);
        values.put(KEY_UNIQUEID, uniqueId);
        values.put(KEY_TYPE, smartAppType);
        values.put(KEY_ISFAV, 0);
        values.put(KEY_FILEMD_FIELDS,fileMDFields);
        // isglobal is only put when the column exists, so a schema without it still accepts the
        // row.
        if(IQUtils.isFieldExist(getWritableDb(),TABLE_SMARTAPP,KEY_IS_GLOBAL))
            values.put(KEY_IS_GLOBAL, isGlobal);
        return values;
    }

    /**
     * The meaning of smartAppId depends on callingFrom. "instance" treats it as a folder id joined
     * through folders.smartapp, "item" treats it as a smart item id joined through
     * smartitems.smartapp, and any other value treats it as the smart app's own id. The result is
     * null when no row matches.
     */
    public SmartAppMainDetails getSmartAppMainDetails(String smartAppId,String callingFrom) {
        SmartAppMainDetails smartApp = null;
        String query = String.format("select %s,%s,%s,%s,%s from SmartApps where id=?", KEY_ID, KEY_NAME, KEY_MIANLAYOUT, KEY_ISFAV,KEY_UNIQUEID);
        switch (callingFrom){
            case "instance":
                query = String.format("select s.%s,s.%s,s.%s,s.%s,s.%s from SmartApps s join folders f on f.smartapp = s.id where f.id=?", KEY_ID, KEY_NAME, KEY_MIANLAYOUT, KEY_ISFAV,KEY_UNIQUEID);
                break;
            case "item":
                query = String.format("select s.%s,s.%s,s.%s,s.%s,s.%s from SmartApps s join smartitems i on i.smartapp=s.id where i.id=?", KEY_ID, KEY_NAME, KEY_MIANLAYOUT, KEY_ISFAV,KEY_UNIQUEID);
                break;
            default:
                break;
        }
        Cursor cursor = getReadableDb().rawQuery(query, new String[]{smartAppId});
        try {
            if (cursor != null){
                if(cursor.moveToFirst()){
                    smartApp = new SmartAppMainDetails();
                    // Columns are read by position, so this order must match the five columns
                    // selected above.
                    smartApp.setId(Integer.parseInt(cursor.getString(0)));
                    smartApp.setName(cursor.getString(1));
                    smartApp.setLayout(cursor.getString(2));
                    // Only a stored value of exactly 1 counts as favourite; 0 or any other number
                    // gives false.
                    smartApp.setFavourite(Integer.parseInt(cursor.getString(3)) == 1);
                    smartApp.setUniqueId(cursor.getString(4));
                }
            }
        } finally {
            cursor.close();
        }
        return smartApp;
    }

    /**
     * The sublayout column becomes the layout. The result is null when no smart app has this id.
     */
    public SmartAppSubDetails getSmartAppSubDetails(int smartAppId) {
        SmartAppSubDetails smartApp = null;

        Cursor cursor = getReadableDb().query(TABLE_SMARTAPP, new String[]{KEY_ID,KEY_NAME,KEY_SUBLAYOUT,KEY_ISFAV}, " id = ?",
                new String[]{String.valueOf(smartAppId)}, null, null, null, null);
        try {
            if (cursor != null){
                if(cursor.moveToFirst()) {
                    smartApp = new SmartAppSubDetails();
                    smartApp.setId(Integer.parseInt(cursor.getString(0)));
                    smartApp.setName(cursor.getString(1));
                    smartApp.setLayout(cursor.getString(2));
                }
            }
        } finally {
            cursor.close();
        }
        return smartApp;
    }

    /**
     * Every id is set in a single UPDATE. An empty list returns before any SQL runs. The builder
     * is seeded with -100 so each id can be appended after a comma. For example, ids [5, 7] give
     * "where id in (-100,5,7)".
     */
    public void updateSmartAppAsFavorite (List<Long> smartAppId,boolean isFavorite){

        if (smartAppId.size() < 1){
            return;
        }
        StringBuilder builder = new StringBuilder("-100");
        for(Long id : smartAppId){
            builder.append(",");
            builder.append(id);
        }

        String query = String.format("update smartapps set isfavourite = %d where id in  (%s)", isFavorite?1:0, builder.toString());
        getWritableDb().execSQL(query);
    }

    /**
     * Nothing is deleted; the row's isfavourite is set to 0. The return value is the number of
     * rows updated, so it is 0 when the id is not stored.
     */
    public int deleteSmartAppId(long smartAppId){
        ContentValues values = new ContentValues();
        values.put("isfavourite", 0);
        return getWritableDb().update(TABLE_SMARTAPP, values, KEY_ID + " = ?",
                new String[]{String.valueOf(smartAppId)});
    }
    /**
     * The attachmentlayout column becomes the layout. The result is null when no smart app has
     * this id.
     */
    public SmartAppAttachmentDetails getSmartAppAttachmentDetails(int smartAppId) {
        SmartAppAttachmentDetails smartApp = null;

        Cursor cursor = getReadableDb().query(TABLE_SMARTAPP, new String[]{KEY_ID,KEY_NAME,KEY_ATTCHMENTLAYOUT,KEY_ISFAV}, KEY_ID + " = ?",
                new String[]{String.valueOf(smartAppId)}, null, null, null, null);

        try {
            if (cursor != null){
                if(cursor.moveToFirst()){
                    smartApp = new SmartAppAttachmentDetails();
                    smartApp.setId(Integer.parseInt(cursor.getString(0)));
                    smartApp.setName(cursor.getString(1));
                    smartApp.setLayout(cursor.getString(2));
                }
            }
        } finally {
            cursor.close();
        }
        return smartApp;
    }

    /**
     * There are three query shapes. When isauthorized exists, the query selects it and drops rows
     * whose statustype is 3. Otherwise, when the hiddenfolders table exists, a left join keeps
     * only apps with no hiddenfolders row. Failing both, a plain query without the type column is
     * used. Every shape excludes the pmo, project and externalweb types and sorts by name ignoring
     * case.
     */
    public List<AppShortcut> getAllAppShortcuts(){
        LinkedList<AppShortcut> smartApps = new LinkedList<>();

        String query;
        if (colIsAuthorizedExist)
        {
            query = String.format("SELECT distinct s.%s, s.%s, s.%s, s.%s, s.%s FROM %s s  where s.%s not in ('pmo','project','externalweb' ) and s.%s != 3   ORDER BY s.%s COLLATE NOCASE", KEY_ID, KEY_NAME, KEY_UNIQUEID, KEY_TYPE, KEY_IS_AUTHORIZED, TABLE_SMARTAPP, KEY_TYPE, KEY_STATUS_TYPE, KEY_NAME);
        }
        else if (checkIfTableExists("hiddenfolders"))
            query = String.format("SELECT distinct s.%s, s.%s, s.%s, s.%s FROM %s s  left join hiddenfolders hf on hf.smartapp = s.%s where hf.smartapp is null and s.%s not in ('pmo','project','externalweb' )  ORDER BY s.%s COLLATE NOCASE", KEY_ID, KEY_NAME, KEY_UNIQUEID, KEY_TYPE, TABLE_SMARTAPP, KEY_ID, KEY_TYPE, KEY_NAME);
        else
            query = String.format("SELECT %s,%s,%s FROM %s where %s not in ('pmo','project','externalweb' ) ORDER BY %s COLLATE NOCASE", KEY_ID, KEY_NAME, KEY_UNIQUEID, TABLE_SMARTAPP, KEY_TYPE, KEY_NAME);

        return buildAppShortcuts(smartApps,query);
    }

    /**
     * Selects only rows whose isfavourite is 1; buildFavAppShortcuts then marks each of them as
     * favourite.
     */
    public Iterable<AppShortcut> getFavouriteAppShortcuts(){
        LinkedList<AppShortcut> smartApps = new LinkedList<>();
        String query = String.format("SELECT  %s,%s,%s FROM %s where %s = %d", KEY_ID, KEY_NAME, KEY_UNIQUEID, TABLE_SMARTAPP, KEY_ISFAV, 1);
        return buildFavAppShortcuts(smartApps,query);
    }

    /**
     * Expects id, name and uniqueid at positions 0 to 2. It appends one shortcut per row to the
     * given list and returns that same list, unchanged when the query finds nothing.
     */
    private Iterable<AppShortcut> buildFavAppShortcuts(List<AppShortcut> appShortcuts, String query){
        Cursor cursor = getReadableDb().rawQuery(query, null);
        try {
            if(cursor.moveToFirst()) {
                do {
                    AppShortcut appShortcut = new AppShortcut();
                    appShortcut.setId(Integer.parseInt(cursor.getString(0)));
                    appShortcut.setName(cursor.getString(1));
                    appShortcut.setUniqueId(cursor.getString(2));
                    appShortcut.setFavourite(true);
                    appShortcuts.add(appShortcut);
                } while (cursor.moveToNext());
            }
        }
        finally {
            cursor.close();
        }
        return appShortcuts;
    }

    /**
     * Like buildFavAppShortcuts, it expects id, name and uniqueid at positions 0 to 2 and marks
     * every shortcut as not favourite. It serves both getAllAppShortcuts and getAppsList.
     */
    private List<AppShortcut> buildAppShortcuts(List<AppShortcut> appShortcuts, String query){
        Cursor cursor = getReadableDb().rawQuery(query, null);
        try {
            if(cursor.moveToFirst()) {
                do {
                    AppShortcut appShortcut = new AppShortcut();
                    appShortcut.setId(Integer.parseInt(cursor.getString(0)));
                    appShortcut.setName(cursor.getString(1));
                    appShortcut.setUniqueId(cursor.getString(2));
                    // Type is looked up by name because the plain fallback query in
                    // getAllAppShortcuts does not select it.
                    if(cursor.getColumnIndex(KEY_TYPE) != -1)
                        appShortcut.setType(cursor.getString(cursor.getColumnIndex(KEY_TYPE)));

                    // Every query that reaches this builder selects isauthorized whenever the flag
                    // is set, so getColumnIndex finds the column here.
                    if(colIsAuthorizedExist)
                        appShortcut.setAuthorized(cursor.getInt(cursor.getColumnIndex(KEY_IS_AUTHORIZED)) == 1);

                    appShortcut.setFavourite(false);
                    appShortcuts.add(appShortcut);
                } while (cursor.moveToNext());
            }
        }
        finally {
            cursor.close();
        }
        return appShortcuts;
    }

    /**
     * The SELECT is built from four pieces. countForAuthorizedApps collects the joins,
     * statusTypeQuery adds the optional hiddenfolders join, status opens the WHERE clause, and
     * subQueryForCanCreateItems adds " and ..." conditions. For example, with projectId 7,
     * partnerGroupId 0, canCreateItemsOnly false and a server at 16.9 or later, the query joins
     * folders and ends with "and (f.project = '7' or s.isglobal = 1) and type not like '%project%'
     * and type not like '%pmo%'".
     */
    public Iterable<AppShortcut> getAppsList(long partnerGroupId, long projectId,boolean canCreateItemsOnly)
    {
        List<AppShortcut> appShortcuts = new LinkedList<>();

        String subQueryForCanCreateItems = "";
        String canCreateItems = colIsAuthorizedExist ? ",s.isauthorized " :"";
        String countForAuthorizedApps = "";
        String query;

        // When projectId is 1, the folders join is added here. The later group branches test
        // projectId != 1 so they do not join folders a second time.
        if(canCreateItemsOnly && projectId == 1)
        {
            subQueryForCanCreateItems = " and f.cancreateitems = 1"
                    +" and type not like '%project%' and type not like '%pmo%'";
            countForAuthorizedApps += " join folders f on f.smartapp=s.id";
        }

        if(partnerGroupId > 0){
            // This branch assigns rather than appends. The conditions become isauthorized = 1,
            // plus cancreateitems = 1 when canCreateItemsOnly is true, replacing anything set just
            // above.
            if(partnerGroupId == Constants.GROUP_ID_MY_APPS && colIsAuthorizedExist){
                countForAuthorizedApps += (canCreateItemsOnly && projectId != 1) ? " join folders f on f.smartapp=s.id" :"";
                subQueryForCanCreateItems = " and s.isauthorized = 1"
                        +(canCreateItemsOnly ? (" and f.cancreateitems = 1"):"");
            }else{
                // This branch is reached for any other group, or for GROUP_ID_MY_APPS when
                // isauthorized is missing. It restricts apps to those mapped to partnerGroupId in
                // appgroupmapping.
                countForAuthorizedApps += " join appgroupmapping g on g.appid=s.id";
                countForAuthorizedApps += (canCreateItemsOnly && projectId != 1) ? " join folders f on f.smartapp=s.id" :"";
                subQueryForCanCreateItems += " and g.groupid= "+ partnerGroupId
                    +(canCreateItemsOnly ? (" and f.cancreateitems = 1"):"");
            }   
        }

        if(projectId > 1){
            // Project filtering needs folders. The contains check stops the same alias f from
            // being joined twice.
            if(!countForAuthorizedApps.contains(" join folders f on f.smartapp=s.id"))
                countForAuthorizedApps += " join folders f on f.smartapp=s.id";
            // From 16.9 onward, apps with isglobal = 1 match any project, and cancreateitems is
            // required when canCreateItemsOnly is true. Older servers filter by project alone.
            if (IQUtils.GetServerVersionAsDouble() >= 16.9f)
            {
                subQueryForCanCreateItems += " and (f.project = '"+ projectId +"' or s.isglobal = 1) and type not like '%project%' and type not like '%pmo%'"
                    + (!canCreateItemsOnly ? "" : " and f.cancreateitems = 1");
            }
            else{
                subQueryForCanCreateItems += " and (f.project = '"+ projectId +"') and type not like '%project%' and type not like '%pmo%'";
            }
        }
        
        // status always starts with " where", so the " and ..." conditions built above can follow
        // it directly.
        String statusTypeQuery = "",status;

        // Weather "statustype" column exists in database or not
        if (checkIfColumnExists(TABLE_SMARTAPP,KEY_STATUS_TYPE))
        {
            status = " where s." + KEY_STATUS_TYPE + " != 3 ";
        }
        else if(checkIfTableExists("hiddenfolders")){
            statusTypeQuery = " left join hiddenfolders hf on hf.smartapp = s.id ";
            status = " where hf.smartapp is null  ";
        }
        else
            status=" where 1 = 1 ";

        // The pieces are assembled in the order select, joins, hidden join, where, extra
        // conditions, then a lower-cased name sort.
        query=
                "select DISTINCT s." + KEY_ID + "," +
                " s." + KEY_NAME + "," +
                " s." + KEY_UNIQUEID +", " +
                "s." +KEY_TYPE+
                canCreateItems +
                " from smartapps s " +
                countForAuthorizedApps+
                statusTypeQuery+
                status+
                subQueryForCanCreateItems+
                " order by lower(s." + KEY_NAME + ") "
                ;
        return buildAppShortcuts(appShortcuts, query);
    }

    /**
     * Each array element must be an object with an id. All deletes share one transaction, so if a
     * later element throws, the earlier deletes are rolled back rather than committed.
     */
    public void deleteSmartAppsFromSync(JSONArray smartAppIds) throws JSONException, IOException {
        SQLiteDatabase database = getWritableDb();
        database.beginTransaction();
        try {
            for (int i = 0; i < smartAppIds.length(); i++) {
                long smartAppId = smartAppIds.getJSONObject(i).getLong("id");
                deleteItem(smartAppId, database);
            }
            database.setTransactionSuccessful();
        }
        finally {
            database.endTransaction();
        }
    }


    /**
     * Takes the database from the caller so the delete joins the caller's transaction.
     */
    public void deleteItem(long smartAppId, SQLiteDatabase database)
    {
        database.delete(getTableName(), KEY_ID
                + " = ?", new String[]{String.valueOf(smartAppId)});
        Log.d("deleteSmartApp", String.format("%s", smartAppId));
    }

    /**
     * Returns null when no row matches or filemdfields is null. Otherwise the stored text is split
     * on commas without trimming, so "3,9" gives ["3", "9"].
     */
    public String[] getFileMdIds(long smartappId)
    {
        String fileMDIds = null;
        String query = String.format("select s.%s from %s s where s.%s = %d ", KEY_FILEMD_FIELDS, TABLE_SMARTAPP, KEY_ID,smartappId);
        Cursor cursor = getReadableDb().rawQuery(query, null);
        try {
            if(cursor != null)
            {
                if(cursor.moveToNext())
                    fileMDIds = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        return (fileMDIds != null) ? fileMDIds.split(",") : null;
    }

    /**
     * Counts SmartItem_Create operations in IsDirty, Pending or SyncIncomplete status for the
     * current device mode, grouped per smart app. The result maps uniqueid to totalCount,
     * itemToSyncCount and hasSyncFailed. For example, 2 pending and 1 incomplete operations give
     * "3", 2 and true. An empty uniqueId covers every app, and no matching operations gives an
     * empty object.
     */
    public JSONObject getSmartAppBadgeCount(String uniqueId) throws JSONException {
        JSONObject jObject = new JSONObject();
        int deviceMode = Configuration.getDeviceMode();
        String query = !uniqueId.isEmpty() ?
                String.format(
                        "select sa.uniqueid, count(*) as totalcount, " +
                                "SUM(CASE WHEN serverstatus in ('"+ Constants.SyncOperationStatus.IsDirty.getValue()+"', '" + Constants.SyncOperationStatus.Pending.getValue() + "') THEN 1 ELSE 0 END) AS itemstosync, " +
                                "SUM(CASE WHEN serverstatus in ('"+ Constants.SyncOperationStatus.SyncIncomplete.getValue() +"') THEN 1 ELSE 0 END)  AS itemsFailed  " +
                                "from operations o " +
                                "join smartitems s on s.id = o.itemid " +
                                "join smartapps sa on sa.id = s.smartapp " +
                                "where o.operation = 'SmartItem_Create' and (o.serverstatus = %d or o.serverstatus = %d or o.serverstatus = %d) and o.devicemode = %d and sa.uniqueid = ? group by sa.uniqueid ",
                                Constants.SyncOperationStatus.IsDirty.getValue(),
                                Constants.SyncOperationStatus.Pending.getValue(),
                                Constants.SyncOperationStatus.SyncIncomplete.getValue(),
                                deviceMode
                ) :
                String.format(
                        "select sa.uniqueid, count(*) as totalcount, " +
                                "SUM(CASE WHEN serverstatus in ('"+ Constants.SyncOperationStatus.IsDirty.getValue()+"', '" + Constants.SyncOperationStatus.Pending.getValue() + "') THEN 1 ELSE 0 END) AS itemstosync, " +
                                "SUM(CASE WHEN serverstatus in ('"+ Constants.SyncOperationStatus.SyncIncomplete.getValue()+"') THEN 1 ELSE 0 END)  AS itemsFailed  " +
                                "from operations o " +
                                "join smartitems s on s.id = o.itemid " +
                                "join smartapps sa on sa.id = s.smartapp " +
                                "where o.operation = 'SmartItem_Create' and (o.serverstatus = %d or o.serverstatus = %d or  o.serverstatus = %d) and o.devicemode = %d group by sa.uniqueid ",
                                Constants.SyncOperationStatus.IsDirty.getValue(),
                                Constants.SyncOperationStatus.Pending.getValue(),
                                Constants.SyncOperationStatus.SyncIncomplete.getValue(),
                                deviceMode
                );
        // The argument array is passed only when the query contains the placeholder, since
        // rawQuery needs one argument per "?".
        String[] queryArgs = !uniqueId.isEmpty() ? new String[]{uniqueId} : null;

        Cursor cursor = getReadableDb().rawQuery(query, queryArgs);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        JSONObject arrayObj = new JSONObject();
                        // totalCount is stored as text, while the other two values are stored as a
                        // number and a boolean.
                        arrayObj.put("totalCount", cursor.getString(1));
                        arrayObj.put("itemToSyncCount", cursor.getInt(2));
                        arrayObj.put("hasSyncFailed",cursor.getInt(3) > 0);
                        jObject.put(cursor.getString(0), arrayObj);
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            cursor.close();
        }
        return jObject;
    }

}
