/*
 * Keeps the registry of data sources in the datasource table, with each source's id, name and
 * hash, and serves lookups from each source's own database file. Rows are inserted or replaced by
 * id, and their hashes are updated from an id-to-hash map with case-insensitive id matching.
 * getDataSourceData opens the database of the requested source before querying it and closes it
 * afterwards. Deleting sources removes the registry rows inside one transaction and deletes each
 * source's .db file from the zone folder.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.servermodel.DataSource;
import com.weltavia.service.Configuration;

import java.io.File;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSourceRepo extends SyncBaseRepo {
    private static final String TABLE_NAME = "datasource";

    // Table columns
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_MD5_HASH = "hash";

    public void addDataSource(DataSource dataSource) {
        ContentValues dataSourceValues = new ContentValues();
        dataSourceValues.put(KEY_ID, dataSource.getId());
        dataSourceValues.put(KEY_NAME, dataSource.getName());
        // CONFLICT_REPLACE makes this an upsert: adding an id that already exists replaces the
        // whole row, so any hash stored for it is lost until updateDataSource runs again.
        getWritableDb().insertWithOnConflict(TABLE_NAME, null, dataSourceValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateDataSource(Map<String, String> map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Both sides are lowercased, so a map key "ABC" updates a stored id "abc". Each entry
            // runs its own UPDATE, and an id with no row is skipped without error.
            String dataSourceId = entry.getKey().toLowerCase();
            String updateQueryFormat = "update %s set " + KEY_MD5_HASH + " = ? where lower(" + KEY_ID + ") = ?";
            String updateQuery = String.format(updateQueryFormat, TABLE_NAME);
            getWritableDb().execSQL(updateQuery, new Object[]{entry.getValue(), dataSourceId});
        }
    }

    public JSONObject getDataSourceIds(boolean requiresHash) throws JSONException {
        String query = String.format("select %1$s ,%2$s from %3$s", KEY_ID, KEY_MD5_HASH, TABLE_NAME);
        SQLiteDatabase db = this.getReadableDb();
        Cursor cursor = db.rawQuery(query, null);
        JSONObject jsonIdArray = new JSONObject();
        try {
            if (cursor != null)
                if (cursor.moveToFirst()) {
                    do {
                        // Builds an object keyed by source id. When requiresHash is false, each
                        // value is an empty string, so callers see the ids but no hashes. A
                        // repeated id overwrites the earlier key.
                        if (requiresHash) {
                            jsonIdArray.put(cursor.getString(0), cursor.getString(1));
                        } else {
                            jsonIdArray.put(cursor.getString(0), "");
                        }
                    } while (cursor.moveToNext());
                }
        } finally {
            cursor.close();
        }
        return jsonIdArray;
    }

    public JSONArray getDataSourceData(String dataSourceId, String linkedFields, String displayFields, String whereClause, String orderby) throws JSONException {

        String finalQuery = null;

        // An empty linkedFields produces no query and returns an empty array. The where and
        // order-by fragments are spliced into the SQL as given.
        if (linkedFields.length() > 0)
            finalQuery = String.format("select %1$s, %2$s from %3$s", linkedFields, displayFields, TABLE_NAME);

        if (finalQuery != null && whereClause.length() > 0)
            finalQuery += String.format(" WHERE %1$s ", whereClause);

        if (finalQuery != null && orderby.length() > 0)
            finalQuery += String.format(" ORDER BY %1$s", orderby);

        JSONArray dataArray = new JSONArray();

        if (finalQuery != null) {
            Cursor cursor = null;
            SQLiteDatabase db = null;
            try {
                // The query runs against the data source's own database, not the main one. That
                // database must be initiated for this id before getReadableDataSourceDb is called.
                BaseRepo.initiateDataSourceDb(IQMobile.appMobile, dataSourceId);
                db = getReadableDataSourceDb();
                cursor = db.rawQuery(finalQuery, null);
                JSONObject jsonDataObject;
                if (cursor != null)
                    if (cursor.moveToFirst()) {
                        do {
                            jsonDataObject = new JSONObject();
                            // Only the first two columns are read: the first item of linkedFields
                            // becomes "text" and the next column becomes "value". "adhoc" is the
                            // string "false", not a boolean.
                            jsonDataObject.put("text", cursor.getString(0))
                                    .put("value", cursor.getString(1))
                                    .put("adhoc", "false");
                            dataArray.put(jsonDataObject);
                        } while (cursor.moveToNext());
                    }
            } finally {
                if (cursor != null)
                    cursor.close();
                // The data source database is closed after each call, so each query opens it
                // again.
                if (db != null)
                    db.close();
            }
        }

        return dataArray;
    }

    public void deleteDataSources(JSONArray dataSources) throws JSONException {
        SQLiteDatabase db = getWritableDb();
        db.beginTransaction();
        try {
            // Each element must be an object with an "id" key; otherwise getString throws and the
            // row deletes roll back. File deletion is outside the database transaction, so files
            // removed before the failure stay removed.
            for (int i = 0; i < dataSources.length(); i++) {
                String dataSourceName = dataSources.getJSONObject(i).getString(KEY_ID);
                deleteDataSource(dataSourceName, db);
                deleteDataSourceDb(dataSourceName);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void deleteDataSource(String dataSourceId, SQLiteDatabase db) {
        db.delete(TABLE_NAME, "id = ? ", new String[]{dataSourceId});
        Log.d("deleteDataSource : ", dataSourceId);
    }

    private void deleteDataSourceDb(String dataSourceId) {
        // The file path is built as the zone's data source folder, a separator, the id and ".db".
        // A missing file is skipped.
        String dataSourceDbPath = String.format("%s%s%s%s", Configuration.getCurrentZoneDataSourceFolder(), File.separator, dataSourceId, ".db");
        File dataSourceDb = new File(dataSourceDbPath);
        if (dataSourceDb.exists()) {
            dataSourceDb.delete();
        }
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
