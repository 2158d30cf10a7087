/*
 * Applies a downloaded server changeset, attached to the connection under the schema name deltaDb,
 * to the local databases. updateDataFromDeltaDB is the main entry: it hands a fixed table list to
 * the inherited updateDB, then runs table-specific steps in a set order.
 * updateListMangerDataFromDeltaDB does the same generic copy for the list manager database with
 * its own two tables. Most steps copy rows with INSERT OR REPLACE ... SELECT * FROM deltaDb, and
 * several first walk the delta rows to clear dependent local state such as security data, files,
 * image tiles or active template versions. Every table-specific step catches and logs its own
 * SQLException, so one failing table does not stop the steps after it, and some steps start
 * background services or network downloads.
 */
package com.weltavia.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.CheckListTemplateRepo;
import com.weltavia.dal.SketchRevisionsRepo;
import com.weltavia.dal.SyncBaseRepo;
import com.weltavia.dal.UserSmartappInstanceRolesRepo;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.iqmobile.core.GenericCallBackHandler;
import com.weltavia.iqmobile.core.PullServiceDependantData;
import com.weltavia.iqmobile.core.PullServiceDownloadDataSource;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSyncDeltaDBDataUpdates extends SyncBaseRepo {
    public static final String TAG = "DeviceSyncDeltaDBDataUpdates";

    @Override
    public String getTableName() {
        // The class works across many tables, so no single table name is reported.
        return null;
    }

    /**
     * Names of the main-database tables handed to updateDB for the generic copy from deltaDb. Some
     * of them, such as smartitems, datasource, geometricmarkups and geometriclinks, are also read
     * or copied again by dedicated steps later in updateDataFromDeltaDB.
     */
    private String[] tablesToUpdateMainDB() {
        return new String[]{
                "recentitems",
                "starred",
                "smartitems",
                "myactivities",
                "workflow",
                "waypointsmartitems",
                "appgroups",
                "comments",
                "commentthreads",
                "symbolstokendata",
                "datasource",
                "pinneditems",
                "waypointdetails",
                "deletedchecklisttemplates",
                "projects",
                "links",
                "sketchreferences",
                "contacts",
                "company",
                "companylocations",
                "users",
                "projectteammembers",
                "projectcalendarevents",
                "gridViews",
                "smartitemtimelog",
                "contentpages",
                "timelogadhocusers",
                "userenterprisetasks",
                "bimmodeldetail",
                "geometricmarkups",
                "geometriclinks",
                "workplannermultidaytask",
                "filesmodefolders",
                "viewpoints",
                "projectlocationitems",
                "projectlocationlevels",
                "projectmanpowerdetails",
                "dailyviewreports",
                "tagobjectmapping",
                "sketchworkspaces",
                "categorytrademapping",
                "projecttrades",
                "projecttradecompanymapping",
                "workplannerteams",
                "filetemplates",
                "tagdetails",
                "projectskills",
                "smartappconfigdetails",
                "sketchrecentitems",
                "sketchlinks",
                "mapcachemanagerdata",
                "mappedentities",
                "maplinks",
                "vpmetadatasecurity",
                "projectdetails",
                "projectschedulerollup",
                "stacategories",
                "stacategoryinstructions",
                "stacategoryattachments",
                "schedulemdstacategories",
                "safetypermits",
                "safetypermitrequests",
                "stacategorytrades",
                "workplannercategories",
                "rtlsuserdata",
                "fileroutepackages",
                "fileroutestampsettingoutcomes",
                "fileroutestampsettings",
                "fileroutepackageusers"
        };
    }

    private String[] tablesToUpdateListMangerDB() {
        return new String[]{
                "listmanagerlists",
                "listmanagerlistvalues"
        };
    }

    /**
     * Opens the list manager connections itself, unlike updateDataFromDeltaDB, whose connections
     * the caller supplies. No table-specific steps follow the generic copy here.
     */
    public void updateListMangerDataFromDeltaDB() {
        SQLiteDatabase db = this.getWritableListManagerDB();
        SQLiteDatabase readableDb = this.getReadableListManagerDb();
        String schemaName = "deltaDb";
        List<String> tablesToUpdate = Arrays.asList(tablesToUpdateListMangerDB());
        updateDB(db, readableDb, schemaName, tablesToUpdate);
    }

    /**
     * Order matters here: the generic table copy runs first, then the dependent field hash check,
     * then the hash copy, then the table-specific steps, and the role check runs last. The caller
     * must already have the changeset attached as deltaDb on db, since every query here names that
     * schema.
     */
    public void updateDataFromDeltaDB(SQLiteDatabase db, SQLiteDatabase readableDb) {
        String schemaName = "deltaDb";
        List<String> tablesToUpdate = Arrays.asList(tablesToUpdateMainDB());
        updateDB(db, readableDb, schemaName, tablesToUpdate);
        // Must run before updateMDhashesFromDeltaDB, because that step copies the delta hashes
        // into mdhashes, after which the two hashes compared here would match and no change could
        // be seen.
        String dependantDatafileToCompare = validateDependentFieldDB(db);
        updateMDhashesFromDeltaDB(db);
        downloadDataSourceFiles(db);
        updateBadgeCountsFromDeltaDB(db); // update badge count from delta file
        updateBBitemDeltaDB(db);
        updateSmartItemsFromDeltaDB(db);
        updateSmartItemsFromDeltaDB(db);
        updateSmartAppsFromDeltaDB(db); // should be called before updateFavoritesFromDeltaDB(db)
        updateFavoritesFromDeltaDB(db); // should be called after updateSmartAppsFromDeltaDB(db)
        updateSmartAppInstancesFromDeltaDB(db);
        updateMDSecurityDataFromDeltaDB(db);
        updateSketchCustomPagesDataFromDeltaDB(db);
        updateWayPointDataFromDeltaDB(db);
        updateGeometricDataFromDeltaDB(db);
        updateWorkplannerteammembersFromDeltaDB(db);
        updateCheckListTemplateDataFromDeltaDB(db);
        // Only reads deltaDB.userssecuritystatus. SQLite matches schema names without regard to
        // case, so deltaDB and deltaDb name the same attached schema.
        checkForUserRoleChange(db);

        // older servers need the dependent field data pulled when its hash changed
        if (!(IQUtils.GetServerVersionAsDouble() >= 18.4f) && !IQUtils.empty(dependantDatafileToCompare)) {
            // Example: with server version 18.2 and a returned hash, the pull starts with that
            // hash. On 18.4 or later, or when the hash is null or empty, nothing is started.
            PullServiceDependantData.startActionFileDependantData(IQMobile.appMobile, dependantDatafileToCompare);
        }
    }

    /**
     * Treats any row at all in the delta userssecuritystatus table as a role change; the selected
     * columns are never read. On a change it stores true in the RoleChange preferences under the
     * current zone folder name, so the flag is kept per zone, and also sets kValidateFirst. If the
     * table is absent, the query fails, the error is logged and no flag is written.
     */
    private void checkForUserRoleChange(SQLiteDatabase db) {
        Cursor cursor = null;
        boolean isRoleChanged = false;
        Context context = IQMobile.appMobile;
        try {
            String usersecuritystatus = "SELECT" + " userid,lastupdatedon" + " FROM deltaDB.userssecuritystatus";
            cursor = db.rawQuery(usersecuritystatus, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    isRoleChanged = true;
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Preferences are written in finally, after the cursor is closed, so a flag already
            // set is saved even if a later call threw. commit writes synchronously before
            // returning.
            if (isRoleChanged) {
                SharedPreferences roleprefs = context.getSharedPreferences("RoleChange", Context.MODE_PRIVATE);
                SharedPreferences.Editor rolepreferenceeditor = roleprefs.edit();
                String key = Configuration.getCurrentZoneFolderName();
                rolepreferenceeditor.putBoolean(key, isRoleChanged);
                rolepreferenceeditor.putBoolean("kValidateFirst", true);
                rolepreferenceeditor.commit();
            }
        }
    }

    private void updateMDhashesFromDeltaDB(SQLiteDatabase db) {
        // Drop delta rows whose MD5 and streamId already match the main database, then copy the rest

        String deleteSql = String.format("DELETE FROM deltaDb.mdhashes WHERE deltaDb.mdhashes.streamid IN ( "
                + "SELECT dDB.streamid FROM deltaDb.mdhashes as dDB, mdhashes as mDB "
                + "WHERE " + "lower(dDB.md5hash)" + " == " + "lower(mDB.md5hash)"
                + " AND " + "lower(dDB.streamid)" + " == " + "lower(mDB.streamid)"
                + ")");
        // Hash and stream id are both compared in lower case, so a hash that differs only in
        // letter case counts as unchanged. Example: a stream with AB12 locally and ab12 in the
        // delta has its delta row deleted, while a stream with a different hash keeps its delta
        // row and replaces the main row below.
        try {
            db.execSQL(deleteSql);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }

        // Runs even if the delete failed, in which case every delta hash is copied, whether it
        // matched or not.
        String insertSql = String.format("INSERT OR REPLACE INTO mdhashes SELECT * FROM deltaDb.mdhashes");
        try {
            db.execSQL(insertSql);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Only counts the delta datasource rows and copies nothing. A count above zero starts the data
     * source download service once, with false as its flag; an empty delta table starts nothing.
     */
    private void downloadDataSourceFiles(SQLiteDatabase db) {
        int totalRecs = 0; //records in the delta file
        try {
            String rowCountSql = "SELECT count(*) as totalRecs FROM deltaDb.datasource";
            Cursor cursor = db.rawQuery(rowCountSql, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        totalRecs = cursor.getInt(0);
                    }
                }
                finally {
                    cursor.close();
                }
            }
            if (totalRecs > 0) {
                PullServiceDownloadDataSource.startActionDownloadDataSource(IQMobile.appMobile, false);
            }
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void updateBBitemDeltaDB(SQLiteDatabase db) {
        try {
            // Copies every delta bbitems row, replacing any main row that conflicts with it on a
            // unique key.
            String sql = "INSERT OR REPLACE INTO " + "bbitems" + " SELECT * FROM deltaDb." + "bbitems";
            db.execSQL(sql);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void updateSmartItemsFromDeltaDB(SQLiteDatabase db) {
        try {
            //skip applying changes to smartitems that still have operations with serverstatus 0
            String sql = "INSERT OR REPLACE INTO " + "smartitems" + " SELECT * FROM deltaDb." + "smartitems"
                    + " WHERE " + "deltaDb.smartitems.id" + " NOT IN "
                    + "(SELECT DISTINCT itemid FROM operations WHERE serverstatus == 0"
                    + ")";
            // Example: if operations holds a row with itemid 42 and serverstatus 0, the delta row
            // for smart item 42 is not copied and the local row stays as it is. Once no such
            // operation remains, a later delta that contains item 42 is applied.
            db.execSQL(sql);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /*
     * this method will update the badge counts from the server changeset
     */
    private void updateBadgeCountsFromDeltaDB(SQLiteDatabase db) {
        try {
            // The count is read first so that the table is only replaced when the delta actually
            // carries counters.
            int totalRecs = 0; //records in the delta file
            String rowCountSql = "SELECT count(*) as totalRecs FROM deltaDb.counters";
            Cursor cursor = db.rawQuery(rowCountSql, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        totalRecs = cursor.getInt(0);
                    }
                }
                finally {
                    cursor.close();
                }
            }

            // An empty delta counters table leaves the local counts untouched. With even one delta
            // row, every local counter row is deleted and only the delta rows remain, so counters
            // absent from the delta are dropped rather than merged.
            if (totalRecs > 0) {
                // replace the rows of the counter table with those of the delta
                String sql = "delete from " + "counters";
                db.execSQL(sql);

                sql = "INSERT OR REPLACE INTO " + "counters" + " SELECT * FROM deltaDb" + "."
                        + "counters";
                db.execSQL(sql);
            }
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * For servers at 17.3 or later, each smartapp id in the delta first has its security data
     * deleted and the app definitions re-cached. cacheAppDefinitions runs once per delta row, so
     * three changed apps cache three times. The row copy at the end runs for every server version.
     */
    private void updateSmartAppsFromDeltaDB(SQLiteDatabase db) {
        try {
            if (IQUtils.GetServerVersionAsDouble() >= 17.3f)
            {
                String sql = "SELECT id FROM deltaDb" + "."
                        + "smartapps";
                Cursor c = db.rawQuery(sql, null);
                try {
                    if (c != null) {
                        // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop
                        // body never runs; the same pattern is used by the other cursor loops
                        // below.
                        c.moveToFirst();
                        while (c.isAfterLast() == false) {
                            long objectId = c.getLong(0);
                            SecurityService.deleteSecurityDataForSmartappId(objectId);
                            SyncService.DefaultSyncService defaultSyncService = new SyncService.DefaultSyncService();
                            defaultSyncService.cacheAppDefinitions();
                            c.moveToNext();
                        }
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
            String sql = "INSERT OR REPLACE INTO " + "smartapps" + " SELECT * FROM deltaDb" + "." + "smartapps";
            db.execSQL(sql);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Only ever sets isfavourite to 1 for ids flagged in the delta. It never clears the flag, so a
     * 0 can only come from the preceding row copy.
     */
    private void updateFavoritesFromDeltaDB(SQLiteDatabase db) {
        try {
            //sql to sync favorite data from changeset
            String sql = "UPDATE " + "smartapps" + " SET isfavourite = 1 WHERE id in (SELECT id from deltaDb." + "smartapps" + " where isfavourite = 1)";
            db.execSQL(sql);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * For each delta folder on 17.3 or later servers, removes the folder's user instance roles and
     * its stored mdsecurity JSON file, then saves the delta's mdsecurity text when it is
     * non-empty. An empty value therefore leaves the folder with no file. A save failure is logged
     * and the loop goes on to the next folder. The folders rows are copied afterwards for every
     * server version.
     */
    private void updateSmartAppInstancesFromDeltaDB(SQLiteDatabase db) {
        try {
            if (IQUtils.GetServerVersionAsDouble() >= 17.3f) {
                UserSmartappInstanceRolesRepo userSmartappInstanceRolesRepo = new UserSmartappInstanceRolesRepo();
                String sql = "SELECT id, mdsecurity FROM deltaDb.folders";
                Cursor c = db.rawQuery(sql, null);
                try {
                    if (c != null) {
                        c.moveToFirst();
                        while (c.isAfterLast() == false) {
                            long folderid = c.getLong(0);
                            String mdsecurity = c.getString(1);
                            userSmartappInstanceRolesRepo.deleteUserSmartAppInstanceRole(folderid);
                            String jsonFile = Configuration.getMdSecurityFilePath(folderid);
                            if (jsonFile != null) {
                                IQUtils.deleteFile(jsonFile);
                            }
                            if (!IQUtils.empty(mdsecurity)) {
                                try {
                                    SmartAppStorageService.saveMdSecurity(folderid, mdsecurity);
                                } catch (Exception exc) {
                                    Log.e(TAG, "Exception", exc);
                                }
                            }
                            c.moveToNext();
                        }
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
            String sql = "INSERT OR REPLACE INTO " + "folders" + " SELECT * FROM deltaDb" + "." + "folders";
            db.execSQL(sql);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Copies the four smartapp security tables only for servers at 17.3 or later. They share one
     * try, so a failure on one table skips the tables after it.
     */
    private void updateMDSecurityDataFromDeltaDB(SQLiteDatabase db) {
        try {
            if (IQUtils.GetServerVersionAsDouble() >= 17.3f)
            {
                String sql = "INSERT OR REPLACE INTO " + "smartapprolessecurity" + " SELECT * FROM deltaDb" + "." + "smartapprolessecurity";
                db.execSQL(sql);
                sql = "INSERT OR REPLACE INTO " + "smartapptabsecurity" + " SELECT * FROM deltaDb" + "." + "smartapptabsecurity";
                db.execSQL(sql);
                sql = "INSERT OR REPLACE INTO " + "smartapptasks" + " SELECT * FROM deltaDb" + "." + "smartapptasks";
                db.execSQL(sql);
                sql = "INSERT OR REPLACE INTO " + "usersmartappinstanceroles" + " SELECT * FROM deltaDb" + "." + "usersmartappinstanceroles";
                db.execSQL(sql);
            }
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * For servers at 17.3 or later, each delta revision first has its local record deleted. For
     * PDF revisions, with type pdf or .pdf in any case, the cached image tiles folder is cleared
     * except for entries matched by "_P". Unlike the smartapps and folders steps, the
     * sketchrevisions copy is also skipped on older servers.
     */
    private void updateSketchCustomPagesDataFromDeltaDB(SQLiteDatabase db) {
        try {
            if (IQUtils.GetServerVersionAsDouble() >= 17.3f) {
                String sql = "SELECT uniqueid, filetype FROM deltaDb" + "." + "sketchrevisions";
                Cursor c = db.rawQuery(sql, null);
                SketchRevisionsRepo repo = new SketchRevisionsRepo();
                try {
                    if (c != null) {
                        c.moveToFirst();
                        while (c.isAfterLast() == false) {
                            String uniqueId = c.getString(0);
                            String fileType = c.getString(1);

                            //Delete the existing SketchRevision.
                            repo.deleteItem(uniqueId);

                            if (fileType != null && (fileType.equalsIgnoreCase("pdf") || fileType.equalsIgnoreCase(".pdf"))) {
                                // The tiles folder is located by the revision's uniqueId within
                                // the current zone and is only touched when it exists.
                                String fileTilesStorePath = Configuration.getCurrentZoneImageTilesFolder(uniqueId);
                                boolean status = IQUtils.checkIfFileExist(fileTilesStorePath);
                                if (status) {
                                    IQUtils.deleteFolderContentExceptFileName(new File(fileTilesStorePath), "_P");
                                }
                            }
                            c.moveToNext();
                        }
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
                sql = "INSERT OR REPLACE INTO " + "sketchrevisions" + " SELECT * FROM deltaDb" + "." + "sketchrevisions";
                db.execSQL(sql);
            }
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void updateWayPointDataFromDeltaDB(SQLiteDatabase db) {
        try {
            // Copies every delta waypoints row into the main table, replacing rows that conflict
            // on a key.
            String sql = "INSERT OR REPLACE INTO " + "waypoints" + " SELECT * FROM deltaDb" + "." + "waypoints";
            db.execSQL(sql);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void updateGeometricDataFromDeltaDB(SQLiteDatabase db) {
        try {
            // Both tables share one try, so if the markups copy fails, the links are not copied.
            String sql = "INSERT OR REPLACE INTO " + "geometricmarkups" + " SELECT * FROM deltaDb" + "." + "geometricmarkups";
            db.execSQL(sql);

            sql = "INSERT OR REPLACE INTO " + "geometriclinks" + " SELECT * FROM deltaDb" + "." + "geometriclinks";
            db.execSQL(sql);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void updateWorkplannerteammembersFromDeltaDB(SQLiteDatabase db) {
        try {
            // Copies only when IQUtils.isTableExist reports the table on db; otherwise the step
            // does nothing and logs nothing.
            boolean status = IQUtils.isTableExist(db, "workplannerteammembers");
            if (status) {
                String sql = "INSERT OR REPLACE INTO " + "workplannerteammembers" + " SELECT * FROM deltaDb" + "." + "workplannerteammembers";
                db.execSQL(sql);
            }
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Every delta version is queued for download. If the template has an active version, that
     * version is marked with state 0 before the delta rows are copied in. Lookup and update both
     * use templateUniqueId.
     */
    private void updateCheckListTemplateDataFromDeltaDB(SQLiteDatabase db) {
        Cursor c = null;
        JSONArray templatesToDownload = new JSONArray();
        try {
            String sql = "SELECT templateUniqueId, uniqueid FROM deltaDb" + "." + "checklisttemplateversions";
            c = db.rawQuery(sql, null);

            // Versions are read from the delta before the copy, so the active version looked up
            // below is still the local one.
            CheckListTemplateRepo checkListTemplateRepo = new CheckListTemplateRepo();
            if (c != null) {
                c.moveToFirst();
                while (c.isAfterLast() == false) {
                    String templateUniqueId = c.getString(0);
                    String uniqueId = c.getString(1);

                    templatesToDownload.put(uniqueId);
                    // Example: template T with active version v1 and delta version v2. v1 is set
                    // to state 0 here, then the copy below inserts v2's row, and v2's uniqueid is
                    // already queued for download.
                    String currentTemplateVersion = checkListTemplateRepo.getCheckListTemplateActiveVersion(templateUniqueId);
                    if(currentTemplateVersion != null)
                        checkListTemplateRepo.updateCheckListTemplateVersionState(templateUniqueId, currentTemplateVersion, 0);

                    c.moveToNext();
                }
            }
            // The copy runs even when the delta held no versions, in which case it inserts nothing
            // and no download is requested.
            sql = "INSERT OR REPLACE INTO " + "checklisttemplateversions" + " SELECT * FROM deltaDb" + "." + "checklisttemplateversions";
            db.execSQL(sql);
            // All queued ids go in one request. The callbacks only log, so nothing is saved by
            // this method and a failed download is not retried here.
            if(templatesToDownload.length()>0)
            {
                ClientService.AnyConnectService connectService = new ClientService.AnyConnectService();
                connectService.getCheckListTemplatesData(templatesToDownload, new GenericCallBackHandler(){

                    @Override
                    public void onSuccess(JSONObject jResult) {
                        Log.e("Success","Success");
                    }

                    @Override
                    public void onFailed(Throwable error) {
                        Log.e("failed to download ChecklistTemplateData zip", error.getMessage());
                    }
                });
            }
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage());
        } finally {
            // Closing in finally covers both normal completion and a logged SQLException.
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Fetches one template version by uniqueId and, on success, stores the returned JSON through
     * the repository under templateId and uniqueId. JSON or IO failures while saving, and network
     * failures, are only logged.
     */
    private void getCheckListTemplateData(final CheckListTemplateRepo repo, final String uniqueId, final String templateId) {
        ClientService.AnyConnectService anyConnectService = new ClientService.AnyConnectService();
        anyConnectService.getCheckListTemplateData(uniqueId, new GenericCallBackHandler() {

            @Override
            public void onSuccess(JSONObject jResult) {
                try {
                    repo.saveTemplateJson(templateId, uniqueId, jResult);
                } catch (JSONException error) {
                    Log.e(TAG, error.getMessage());
                } catch (IOException error) {
                    Log.e(TAG, error.getMessage());
                }
            }

            @Override
            public void onFailed(Throwable error) {
                Log.e(TAG, error.getMessage());
            }

        });
    }

    /**
     * Returns the delta hash of the dependantfielddata stream when it differs, ignoring case, from
     * the hash in the main mdhashes, and null when they match. A missing row leaves that side
     * empty. So with no local row and a delta hash it returns the delta hash; with no row on
     * either side it returns null; with a local row but no delta row it returns an empty string,
     * which the caller's empty check ignores.
     */
    private String validateDependentFieldDB(SQLiteDatabase db) {
        String deltaDependentFieldsData = "";
        String goldenDependentFieldsData = "";
        try {
            //Check In Gold Db
            String goldenFileSql = "SELECT md.md5hash as mdMd5hash FROM mdhashes as md where md.streamid = " + "'dependantfielddata'";

            Cursor cursor = null;
            try {
                cursor = db.rawQuery(goldenFileSql, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        goldenDependentFieldsData = cursor.getString(0);
                    }
                }
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage());
                // After a failed local query the comparison still goes ahead, with an empty local
                // hash.
                goldenDependentFieldsData = "";
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            //Check Delta Db
            goldenFileSql = "SELECT dmd.md5hash as dmdMd5hash FROM deltaDb" + "." + "mdhashes" + " as dmd where dmd.streamid = " + "'dependantfielddata'";

            cursor = null;
            try {
                cursor = db.rawQuery(goldenFileSql, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        deltaDependentFieldsData = cursor.getString(0);
                    }
                }
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            {
                // Only the first row of each query is compared, so a stream id present more than
                // once is judged by whichever row comes first.
                if (goldenDependentFieldsData.compareToIgnoreCase(deltaDependentFieldsData) != 0)
                {
                    return deltaDependentFieldsData;
                }
            }
        } catch (Throwable e) {
            throw e;
        }
        return null;
    }
}
