/*
 * Brings the device's dependent-field SQLite database up to date with a delta database built by
 * the server. syncDependentFieldData first attaches appzone_delta.db and compares its app details
 * table with the local one, sorting apps into new, changed and unchanged schemas. It then asks the
 * server for a delta build, checks the build status, downloads and unzips the result, and merges
 * it. Every step resets and reports through the one shared mRequestStatus holder, and a later step
 * runs only if the flag is true when the previous step returns. The merge keeps the rows of
 * unchanged tables, rebuilds changed or new tables from the delta, then stores the sync time and
 * the job status.
 */
package com.weltavia.service.tasks;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.Constants;
import com.weltavia.dal.DbHelper;
import com.weltavia.dal.DependentDBUpdateManagerRepo;
import com.weltavia.dal.JobStatusRepo;
import com.weltavia.dal.LocalDatabase;
import com.weltavia.dal.SyncHistoryRepo;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.iqmobile.core.GenericCallBackHandler;
import com.weltavia.servermodel.AppUser;
import com.weltavia.servermodel.JobStatus;
import com.weltavia.service.AnyConnectRestClient;
import com.weltavia.service.ClientService;
import com.weltavia.service.Configuration;
import com.weltavia.service.DeviceSyncManager;
import com.weltavia.service.PollingHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DependentDBManager184 {
    private static final String TAG = "DependentDBManager184";
    /**
     * Replaced on each sync. Every request step sets its flag false first and its success callback
     * sets it true, so the steps and their callbacks all read and write this one object.
     */
    private RequestStatus mRequestStatus;
    /**
     * Request id returned by the first server call. The status check and the download URL both use
     * it.
     */
    private String mUUID;
    /**
     * Copy of the change lists built during validation. The merge reads it back to pick which
     * tables keep their rows and which are rebuilt.
     */
    private JSONObject mDependentDBInfo;
    /**
     * Passed to the polling handler on each Processing answer and then raised by one, so it reads
     * 1, 2, 3 across successive polls on this instance.
     */
    private int mExponentialPollingCount = 1;
    /**
     * Taken when the sync starts and saved as the last sync time after the merge.
     */
    private long mDependentReqTime;

    private JobStatus mJobStatus;

    public void syncDependentFieldData(JobStatus jobStatus) {

        // A null job skips the sync entirely, so nothing is attached or requested.
        if (jobStatus == null) {
            return;
        }

        mRequestStatus = new RequestStatus();

        mJobStatus = jobStatus;

        mDependentReqTime = new Date().getTime();
        // Any exception from validation, such as a failed attach of the delta file, is printed and
        // ends the sync without contacting the server.
        try {
            JSONObject dependentFieldTableChanges = validateDependentFieldTableChanges();

            // Validation writes its four keys unless a JSONException interrupts it, so this check
            // only filters out an object left without keys by that failure.
            if (dependentFieldTableChanges.length() > 0) {
                getDeltaDependentDB(dependentFieldTableChanges);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: the delta lists apps A with hash h1, B with h2 and C with h3, and the local table
     * lists A with h1 and B with h9. The result is newSchemas [C], schemaChanged [B],
     * schemaNotChanged [A] and fTableChanges true.
     */
    private JSONObject validateDependentFieldTableChanges() throws Exception {

        JSONObject changes = new JSONObject();

        JSONArray newSchema = new JSONArray();
        JSONArray newSchemaNew = new JSONArray();
        JSONArray oldSchema = new JSONArray();

        boolean schemaChanged = false;

        String downloadPathForDeltaDatabase = DeviceSyncManager.getDownloadPathForDeltaDatabase("appzone_delta.db");

        SQLiteDatabase localDB = new DbHelper(IQMobile.appMobile, Configuration.getCurrentZoneDependentFldDbFile()).getWritableDatabase();

        // Attaching the delta beside the local database lets a single query read both. The attach
        // sits before the try, so a failed attach leaves nothing to detach.
        localDB.execSQL("ATTACH DATABASE '" + downloadPathForDeltaDatabase + "' AS appzoneDeltaDB");
        try {

        // Delta apps whose id, compared in lower case, has no local row are new schemas.
        String sql = "SELECT distinct dDB.smartappid as smartappId, dDB.hash as hashValue " +
                "FROM appzoneDeltaDB.dependantappdetails as dDB " +
                "WHERE lower(dDB.smartappid) NOT IN ( " +
                "SELECT lower(mDB.smartappid) " +
                "FROM dependantappdetails as mDB" +
                ")";

        Cursor cursor = localDB.rawQuery(sql, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String smartFormId = cursor.getString(0);
                    newSchema.put(smartFormId);
                    schemaChanged = true;
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Apps present on both sides, joined on the exact id, are sorted by hash. An equal hash,
        // ignoring case, means the schema is unchanged, and any other hash marks it changed.
        sql = "SELECT distinct dDB.smartappid as dSmartappId, dDB.hash as dHashValue, " +
                "mDB.smartappid as mSmartappId, mDB.hash as mHashValue " +
                "FROM appzoneDeltaDB.dependantappdetails as dDB " +
                "JOIN dependantappdetails as mDB ON mDB.smartappid = dDB.smartappid";

        cursor = localDB.rawQuery(sql, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String dSmartFormId = cursor.getString(0);
                    String dHashValue = cursor.getString(1);

                    String mSmartFormId = cursor.getString(2);
                    String mHashValue = cursor.getString(3);

                    if (dHashValue.compareToIgnoreCase(mHashValue) == 0) {
                        oldSchema.put(dSmartFormId);
                    } else {
                        newSchemaNew.put(mSmartFormId);
                        schemaChanged = true;
                    }

                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // These key names are what downLoadDataBaseUUIDRequest sends and what
        // onSuccessDeltaDependentDBDownload reads back.
        try {
            changes.put("newSchemas", newSchema);
            changes.put("schemaChanged", newSchemaNew);
            changes.put("schemaNotChanged", oldSchema);
            changes.put("fTableChanges", schemaChanged);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        } finally {
            // Runs even when a query throws, so every exit after a successful attach detaches the
            // delta and closes this connection.
            localDB.execSQL("DETACH appzoneDeltaDB");
            localDB.close();
        }

        return changes;
    }

    /**
     * Runs the three server steps in order and merges only after all three report success. It
     * returns the shared flag as the last step left it, and the caller ignores that value.
     */
    private boolean getDeltaDependentDB(JSONObject dependentFieldChanges) {

        RequestStatus requestStatus = downLoadDataBaseUUIDRequest(dependentFieldChanges);
        if (requestStatus.requestStatus) {
            requestStatus = dataBaseStatusRequest();
            if (requestStatus.requestStatus) {
                requestStatus = downloadDependentDB();
                if (requestStatus.requestStatus) {
                    onSuccessDeltaDependentDBDownload();
                }
            }
        }
        return mRequestStatus.requestStatus;
    }

    private RequestStatus downLoadDataBaseUUIDRequest(JSONObject dependentFieldTableChanges) {
        mRequestStatus.requestStatus = false;

        JSONObject requestParam = null;

        try {
            // Both copies are parsed from the same text, so the request fields added below never
            // reach mDependentDBInfo, which the merge reads.
            mDependentDBInfo = new JSONObject(dependentFieldTableChanges.toString());
            requestParam = new JSONObject(dependentFieldTableChanges.toString());

            // If any lookup below throws, the exception is printed and the request still goes out.
            // It carries whatever fields were already added, or a null body if parsing failed.
            requestParam.put("isPartialData", true);
            String LastSyncedOn = SyncHistoryRepo.getLastDeviceSyncTime(Constants.DeviceSyncRequest.DEPENDANTDB.getRequestId());
            System.out.println("Last Sync Times: " + LastSyncedOn);

            requestParam.put("lastSyncedOn", LastSyncedOn);
            requestParam.put("userId", AppUser.getCurrentUser().getUserId());
            requestParam.put("deviceId", Configuration.DeviceId);
            requestParam.put("pagingCount", Configuration.PageLimit);
            requestParam.put("sessionId", AppUser.getCurrentUser().getSessionId());
            requestParam.put("deviceDetails", IQUtils.getDeviceDetails());

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ClientService.AnyConnectService anyConnectServiceTask = new ClientService.AnyConnectService();
            anyConnectServiceTask.getDBCreationStatusForDeltaDB(new GenericCallBackHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        // The flag turns true only for a non-empty requestId. A missing id, or a
                        // failure callback that does nothing, leaves it false and stops the chain.
                        if (response.has("requestId")) {
                            mUUID = response.getString("requestId");
                            if (!IQUtils.empty(mUUID)) {
                                mRequestStatus.requestStatus = true;
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "JSONException", e);
                    }
                }

                @Override
                public void onFailed(Throwable t) {
                }
            }, "deltadependantfielddata", requestParam);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
        return mRequestStatus;
    }

    private RequestStatus dataBaseStatusRequest() {
        mRequestStatus.requestStatus = false;
        try {
            ClientService.AnyConnectService anyConnectServiceTask = new ClientService.AnyConnectService();

            anyConnectServiceTask.getDataBaseStatusRequest(new GenericCallBackHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    String dbStatus = null;
                    try {
                        dbStatus = response.getString("dbStatus");
                        // A Completed status is the only answer that sets the flag here. An Error
                        // status leaves it false.
                        if (dbStatus != null && dbStatus.equals("Completed")) {
                            mRequestStatus.requestStatus = true;

                        } else if (dbStatus != null && dbStatus.equals("Processing")) {
                            // A Processing answer leaves the flag false, so getDeltaDependentDB
                            // goes no further. The scheduled callback continues the work instead.
                            PollingHandler.handleInProcessingStatus(mExponentialPollingCount, new PollingHandler.PollingCallBack() {
                                @Override
                                public void execute() {
                                    // once built, the database is downloaded and merged as getDeltaDependentDB does
                                    if (dataBaseStatusRequest().requestStatus && downloadDependentDB().requestStatus) {
                                        onSuccessDeltaDependentDBDownload();
                                    }
                                }
                            });
                            // Raised after scheduling, so the first poll receives 1 and the next
                            // Processing answer passes 2.
                            mExponentialPollingCount++;
                        } else if (dbStatus != null && dbStatus.equals("Error")) {
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException", e);
                    }
                }

                @Override
                public void onFailed(Throwable t) {
                    // Only a socket timeout re-sends the status request. Any other failure leaves
                    // the flag false.
                    if (t instanceof SocketTimeoutException) {
                        dataBaseStatusRequest();
                    }
                }
            }, mUUID);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
        return mRequestStatus;
    }

    private RequestStatus downloadDependentDB() {
        mRequestStatus.requestStatus = false;

        String url = null;

        try {
            // The zone prefix fills the first slot and the URL-encoded request id fills the
            // second. The session id is appended as a query parameter, giving
            // prefix/devicesync/downloaddatabase/id/gzip?sessionId=session.
            url = String.format("%s/devicesync/downloaddatabase/%s/gzip" + "?sessionId=" + Configuration.getCurrentZoneData().getSession(), Configuration.getCurrentZonePrefix(),
                    URLEncoder.encode(mUUID, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {

            // The archive is written to this file and then unpacked to the plain delta path, which
            // is the path onSuccessDeltaDependentDBDownload attaches.
            File cachedFile = new File(DeviceSyncManager.getDownloadPathForDeltaDatabase("dependentDB_delta.db.gz"));
            final String deCompressedDeltaFilePath = DeviceSyncManager.getDownloadPathForDeltaDatabase("dependentDB_delta.db");

            if (!cachedFile.exists()) {
                cachedFile.createNewFile();
            }

            AnyConnectRestClient.get(url, null, null, new FileAsyncHttpResponseHandler(cachedFile) {
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    // A failed download removes the partial archive and leaves the flag false.
                    if (file.exists()) {
                        file.delete();
                    }
                }

                @Override
                public void onSuccess(int i, Header[] headers, final File file) {
                    if (file.exists()) {
                        try {
                            // The flag turns true only when extraction completes. The archive is
                            // deleted afterwards either way.
                            IQUtils.extractGZipFile(new FileInputStream(file.getAbsolutePath()), deCompressedDeltaFilePath);
                            mRequestStatus.requestStatus = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        file.delete(); // delete the Archive file
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mRequestStatus;
    }

    /**
     * SneakyThrows lets checked exceptions from the database and JSON calls leave this method
     * without a throws clause.
     */
    @SneakyThrows
    private void onSuccessDeltaDependentDBDownload() {
        LocalDatabase localDatabase = new LocalDatabase();
        String downloadPathForDeltaDatabase = DeviceSyncManager.getDownloadPathForDeltaDatabase("dependentDB_delta.db");

        localDatabase.initiate(IQMobile.appMobile, downloadPathForDeltaDatabase);

        SQLiteDatabase currentDependentFieldDatabase = new DbHelper(IQMobile.appMobile, Configuration.getCurrentZoneDependentFldDbFile()).getReadableDatabase();
        // The unpacked delta is attached as dependentDeltaDB so each table can be read and copied
        // in plain SQL next to the local tables.
        currentDependentFieldDatabase.execSQL("ATTACH DATABASE '" + downloadPathForDeltaDatabase + "' AS dependentDeltaDB");

        try {
            // Tables of unchanged schemas keep their local rows and take the delta rows on top of
            // them.
            JSONArray schemaNotChanged = mDependentDBInfo.getJSONArray("schemaNotChanged");
            for (int index = 0; index < schemaNotChanged.length(); index++) {
                final String formID = schemaNotChanged.getString(index);
                // A form id such as ab-12 becomes the quoted name "FLDab12", so it is always used
                // as one identifier in the SQL below.
                final String tableName = quoteIdentifier(String.format("FLD%s", formID.replace("-", "")));
                // Collects local rows whose objectid still equals their objectguid, ignoring case,
                // keyed by objectid.
                String sql = String.format("SELECT mDB.objectid as objectid, mDB.objectguid as objectguid FROM %s as mDB WHERE lower(mDB.objectid) = lower(mDB.objectguid)", tableName);
                Cursor cursor = null;
                Map<String, String> master = new LinkedHashMap<>();
                try {
                    cursor = currentDependentFieldDatabase.rawQuery(sql, null);
                    if (cursor.moveToFirst()) {
                        do {
                            String objectId = cursor.getString(0);
                            String objectGuid = cursor.getString(1);
                            master.put(objectId, objectGuid);
                        } while (cursor.moveToNext());
                    }
                } catch (SQLException sqlException) {
                    sqlException.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                Map<String, String> delta = new LinkedHashMap<>();
                // below Code will replace master table object id column values with corresponding delta table.
                for (Map.Entry<String, String> entry : master.entrySet()) {
                    String masterObjectGuid = entry.getValue();

                    // For each such guid, delta rows with the same guid, ignoring case, are
                    // gathered as objectid to objectguid. A repeated objectid keeps the last guid
                    // read.
                    String sqlDelta = String.format("SELECT dDB.objectid as objectid, dDB.objectguid as objectguid FROM dependentDeltaDB.%s as dDB WHERE lower(dDB.objectguid) = lower(?)", tableName);

                    cursor = null;

                    try {
                        cursor = currentDependentFieldDatabase.rawQuery(sqlDelta, new String[]{masterObjectGuid});
                        if (cursor.moveToFirst()) {
                            do {
                                String objectId = cursor.getString(0);
                                String objectGuid = cursor.getString(1);
                                delta.put(objectId, objectGuid);

                            } while (cursor.moveToNext());
                        }
                    } catch (SQLException sqlException) {
                        sqlException.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }

                // Example: a local row with objectid g1 and guid G1, plus a delta row with
                // objectid 42 and guid g1, leaves the local row with objectid 42 before the copy
                // below.
                for (Map.Entry<String, String> entry : delta.entrySet()) {
                    String objectId = entry.getKey();
                    String objectGuid = entry.getValue();

                    // Both guids are lower-cased, so rows are matched ignoring case.
                    sql = String.format("UPDATE %s SET objectid = ? WHERE lower(objectguid) = lower(?)", tableName);

                    try {
                        currentDependentFieldDatabase.execSQL(sql, new Object[]{objectId, objectGuid});
                    } catch (SQLException e1) {
                        e1.printStackTrace();
                    }
                }

                // Every delta row is then copied in. INSERT OR REPLACE replaces a local row that
                // collides on a unique key instead of failing. SELECT * maps columns by position,
                // so both tables need the same column order.
                sql = String.format("INSERT OR REPLACE INTO %s SELECT * FROM dependentDeltaDB.%s", tableName, tableName);

                try {
                    currentDependentFieldDatabase.execSQL(sql);
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }

            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // Changed and new schemas are not merged. Their tables are dropped and rebuilt from the
        // delta copy.
        try {
            List<String> schemaChanges = new ArrayList<>();
            JSONArray schemaChanged = mDependentDBInfo.getJSONArray("schemaChanged");
            for (int index = 0; index < schemaChanged.length(); index++) {
                final String formID = schemaChanged.getString(index);
                schemaChanges.add(formID);
            }

            JSONArray newSchemas = mDependentDBInfo.getJSONArray("newSchemas");
            for (int index = 0; index < newSchemas.length(); index++) {
                final String formID = newSchemas.getString(index);
                schemaChanges.add(formID);
            }

            for (int searchIndex = 0; searchIndex < schemaChanges.size(); searchIndex++) {
                String tableName = String.format("FLD%s", schemaChanges.get(searchIndex).replace("-", ""));
                dropAndCreateTable(tableName, currentDependentFieldDatabase);
            }
            // dependantappdetails is rebuilt on every merge, so the next validation compares
            // against the hashes that were just applied.
            dropAndCreateTable("dependantappdetails", currentDependentFieldDatabase);

            if (schemaChanges.size() > 0) {
                // tables were recreated, so refresh the dependent DB info
                DependentDBUpdateManagerRepo dependentDBUpdateManagerRepo = new DependentDBUpdateManagerRepo();
                dependentDBUpdateManagerRepo.updatedependentDBInfo();
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // The delta is detached and the connection closed before the delta file is deleted and the
        // repository runs its own updates.
        currentDependentFieldDatabase.execSQL("DETACH dependentDeltaDB");
        currentDependentFieldDatabase.close();
        // The stored time is the one taken when the sync began, not the time the merge finished.
        SyncHistoryRepo.setLastDeviceSyncTime(Constants.DeviceSyncRequest.DEPENDANTDB.getRequestId(), mDependentReqTime);

        IQMobile.appMobile.deleteDatabase(downloadPathForDeltaDatabase);

        DependentDBUpdateManagerRepo dependentDBUpdateManagerRepo = new DependentDBUpdateManagerRepo();
        dependentDBUpdateManagerRepo.updateDeltaValuesToDependentDB();

        // The job handed to syncDependentFieldData is saved only here, after a merge has run.
        updateJobStatusTable();
    }

    /**
     * Wraps the name in double quotes and doubles any quote inside it, so a"b becomes "a""b".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Drops only from main, so the attached delta table of the same name remains for the copy.
     * CREATE TABLE AS SELECT copies column names and rows but no keys or constraints. If the drop
     * fails, IF NOT EXISTS leaves the old table in place.
     */
    private void dropAndCreateTable(String tableName, SQLiteDatabase currentDependentFieldDatabase) {
        tableName = quoteIdentifier(tableName);
        String sql = String.format("DROP TABLE IF EXISTS main.%s", tableName);
        try {
            currentDependentFieldDatabase.execSQL(sql);
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        sql = String.format("CREATE TABLE IF NOT EXISTS %s AS SELECT * FROM dependentDeltaDB.%s", tableName, tableName);
        try {
            currentDependentFieldDatabase.execSQL(sql);
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
    }

    private void updateJobStatusTable() {
        JobStatusRepo jobStatusRepo = new JobStatusRepo();
        jobStatusRepo.addOrUpdate(mJobStatus);
    }

    /**
     * Mutable holder that lets the anonymous callbacks report success through the object each step
     * returns.
     */
    public class RequestStatus {
        public boolean requestStatus;
    }
}
