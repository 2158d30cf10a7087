/*
 * Reads and updates the sync bookkeeping rows in the datasyncmanager table and builds item lists
 * for the drive module from the bbitems, mdhashes and starred tables. Read methods run a raw SQL
 * query on the readable database and map each cursor row to a model object by column position. So
 * the SELECT column order and the getter indexes must stay in step. Update methods format numeric
 * values straight into the SQL text and bind names as arguments. Most of them match rows by
 * groupname, while updateFileSize matches by id. Progress, requested and synced timestamps are
 * linked: a progress of 100 moves the requested time into the synced time.
 */
package com.weltavia.dal;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.clientmodel.ClientDataSet;
import com.weltavia.clientmodel.ClientDataSetItem;
import com.weltavia.clientmodel.Constants;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.Configuration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DataSetsRepo extends SyncBaseRepo {

    private static final String TABLE_NAME = "datasyncmanager";

    // Table columns
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_FILE_SIZE = "filesize";
    private static final String KEY_LAST_REQUESTED_ON = "lastrequestedon";
    private static final String KEY_LAST_SYNCED_ON = "lastsyncedon";
    private static final String KEY_LAST_UPDATED_ON = "lastupdatedon";
    private static final String KEY_PROGRESS = "progress";
    private static final String KEY_GROUP_NAME = "groupname";
    private static final String KEY_IS_SUBSET = "issubset";
    private static final String KEY_RESPONSE_TYPE = "responsetype";


    /**
     * get data set info by data set name
     */
    public ClientDataSet getDataSetInfo(String module, String dataSetName) {
        // Delegates with no ordering or paging and keeps only the first row, so a group name that
        // matches several subset rows returns whichever row SQLite yields first.
        List<ClientDataSet> dataSets = getDataSets(module, dataSetName, null, 0, 0);
        return dataSets.isEmpty() ? null : dataSets.get(0);
    }

    public ClientDataSetItem getDataSetItemInfo(String module, String dataSetName, String objectId) throws JSONException {
        // Passes the UNDEFINED item type, so in the drive module getDataSetItems takes the branch
        // that unions drawings and starred files. A non-null objectId there narrows the union to
        // that objectid.
        List<ClientDataSetItem> driveSetItems = getDataSetItems(dataSetName, module, objectId, Constants.DriveSetItemType.UNDEFINED.getValue(), null, null, null, 0, 0);
        // Expects at least one match; with an empty list, get(0) throws IndexOutOfBoundsException
        // instead of returning null as getDataSetInfo does.
        return driveSetItems.get(0);
    }

    /**
     * get the subset data sets, optionally filtered by group name
     */
    public List<ClientDataSet> getDataSets(String module, String dataSetName, String orderBy, int offset, int fetch) {
        // Only rows flagged issubset = 1 are returned. The nine selected columns are read below by
        // index 0 to 8 in this exact order.
        String selectQueryFormat = "SELECT id, name, filesize, lastrequestedon, lastsyncedon, lastupdatedon, progress, groupname, responsetype FROM %s where issubset = 1";
        String selectQuery = String.format(selectQueryFormat, TABLE_NAME);
        String[] selectionArgs = null;

        // A blank or whitespace-only name adds no filter, so every subset row is returned.
        // Otherwise the name is matched against groupname, not the name column, and is bound as an
        // argument.
        if (dataSetName != null && dataSetName.trim().length() > 0) {
            selectQuery = String.format("%s and groupname = ?", selectQuery);
            selectionArgs = new String[]{dataSetName};
        }

        List<ClientDataSet> dataSets = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDb();
        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);
        try {
            if (cursor != null)
                if (cursor.moveToFirst()) {
                    do {
                        ClientDataSet dataSet = new ClientDataSet();
                        dataSet.setId(cursor.getString(0));
                        dataSet.setName(cursor.getString(1));
                        dataSet.setFileSize(cursor.getLong(2));
                        dataSet.setLastRequestedOn(cursor.getLong(3));
                        dataSet.setLastSyncedOn(cursor.getLong(4));
                        dataSet.setLastUpdatedOn(cursor.getLong(5));
                        dataSet.setProgress(cursor.getInt(6));
                        dataSet.setGroupName(cursor.getString(7));
                        dataSet.setResponseType(cursor.getString(8));
                        dataSets.add(dataSet);
                    }
                    while (cursor.moveToNext());
                }
        } finally {
            cursor.close();
        }

        return dataSets;
    }

    public List<ClientDataSetItem> getDataSetItems(
            String module,
            String driveset,
            String uniqueId,
            int driveSetItemType,
            String dataSetItemOrderBy,
            String dataSetItemWhere,
            String appRequest,
            int offset,
            int fetch) throws JSONException {
        String selectQuery = null;
        String[] selectionArgs = null;

        // Only the "drive" module builds a query; for any other module selectQuery stays null.
        switch (module) {
            case "drive":
                // Drawings are bbitems rows inside a folder that have an mdhashes row and a file
                // type matching "Drawings". With no wildcard in the pattern, SQLite LIKE here is a
                // case-insensitive equality test for ASCII text.
                if (driveSetItemType == Constants.DriveSetItemType.DRAWINGS.getValue()) {
                    selectQuery = String.format("select bb.id, bb.objectid, bb.name, bb.filename, bb.filesmodefiletype, bb.folderid, bb.data, bb.modifieddate, mdh.syncedon, mdh.progress from bbitems bb " +
                            " join mdhashes mdh on mdh.streamid = bb.objectid " +
                            " where bb.folderid IS NOT NULL and bb.filesmodefiletype like '%s'", "Drawings");
                } else {
                    // drawings
                    String selectQuery1 = String.format("select bb.id, bb.objectid, bb.name, bb.filename, bb.filesmodefiletype, bb.folderid, bb.data, bb.modifieddate, mdh.syncedon, mdh.progress from bbitems bb " +
                            " join mdhashes mdh on mdh.streamid = bb.objectid " +
                            " where bb.folderid IS NOT NULL and bb.filesmodefiletype like '%s'", "Drawings");

                    // starred (offline) files other than drawings, BIM and schedules
                    String selectQuery2 = String.format("select bb.id, bb.objectid, bb.name, bb.filename, bb.filesmodefiletype,  bb.folderid, bb.data, bb.modifieddate, mdh.syncedon, mdh.progress from bbitems bb " +
                            " join mdhashes mdh on mdh.streamid = bb.objectid " +
                            " join starred s on s.id = bb.objectid " +
                            " where bb.folderid IS NOT NULL and bb.filesmodefiletype not in('Drawings','BIM', 'Schedule') ");

                    // The item type picks the result. OFFLINE_FILES gives only starred non-drawing
                    // files. DRAWINGS, handled above, gives only drawings. Any other value gives
                    // both sets joined with UNION ALL.
                    if (driveSetItemType == Constants.DriveSetItemType.OFFLINE_FILES.getValue()) {
                        selectQuery = selectQuery2;
                    } else {
                        // UNION ALL keeps duplicate rows, for example one bbitems row joined to
                        // two mdhashes rows with the same streamid.
                        selectQuery = String.format("select * from (%s UNION ALL %s) ", selectQuery1, selectQuery2);
                        if (uniqueId != null) {
                            // When one object is looked up, DISTINCT removes identical duplicate
                            // rows and the objectid filter is bound as an argument.
                            selectQuery = String.format("select distinct * from (%s UNION ALL %s) where objectid = ? ", selectQuery1, selectQuery2);
                            selectionArgs = new String[]{uniqueId};
                        }
                    }
                }
                break;
        }

        SQLiteDatabase db = this.getReadableDb();
        Cursor cursor = db.rawQuery(selectQuery, selectionArgs);
        List<ClientDataSetItem> dataSets = new ArrayList<>();
        try {

            if (cursor != null)
                if (cursor.moveToFirst()) {
                    do {
                        ClientDataSetItem driveSetItem = new ClientDataSetItem();
                        driveSetItem.setId(cursor.getString(0));
                        driveSetItem.setObjectId(cursor.getLong(1));
                        driveSetItem.setName(cursor.getString(2));
                        driveSetItem.setFileName(cursor.getString(3));
                        driveSetItem.setFilesModeFileType(cursor.getString(4));
                        driveSetItem.setFolderUniqueId(cursor.getString(5));
                        // Column 6 holds a JSON document. A missing key or malformed text throws
                        // JSONException out of the loop: the cursor is still closed by the finally
                        // block, and the rows built so far are discarded.
                        JSONObject jsonObject = new JSONObject(cursor.getString(6));
                        driveSetItem.setModifiedOn(cursor.getLong(7));
                        driveSetItem.setLastSyncedOn(cursor.getLong(8));
                        driveSetItem.setProgress(cursor.getInt(9));

                        // Reads smartAppUniqueId from the top level of the document, while the
                        // instance id, version, size and thumbnail come from data.systemData.
                        JSONObject jsSystemData = jsonObject.getJSONObject("data").getJSONObject("systemData");
                        driveSetItem.setSmartAppUniqueId(jsonObject.getString("smartAppUniqueId"));
                        driveSetItem.setSmartAppInstanceUniqueId(jsSystemData.getString("smartAppInstanceUniqueId"));
                        driveSetItem.setVersion(jsSystemData.getInt("version"));
                        driveSetItem.setSize(jsSystemData.getString("size"));
                        // The stored thumbnailUrl is passed through the current zone's thumbnail
                        // cache helper before it is kept.
                        driveSetItem.setThumbnailUrl(Configuration.getCurrentZoneThumbnailCache(jsSystemData.getString("thumbnailUrl")));
                        dataSets.add(driveSetItem);
                    }

                    while (cursor.moveToNext());
                }
        } finally {
            cursor.close();
        }

        return dataSets;
    }


    public void updateRequestedOn(String dataSetId, String dataSetName, long requestOnTimeStamp) {
        // Stamps the request time on every row of the group, since the row is matched by
        // groupname.
        String updateDataSetRequestTime = "UPDATE %s SET " + KEY_LAST_REQUESTED_ON + " = %d where groupname = ?";
        String query = String.format(updateDataSetRequestTime, TABLE_NAME, requestOnTimeStamp);
        getWritableDb().execSQL(query, new Object[]{dataSetName});
    }

    public void updateLastUpdatedOn(String dataSetId, String dataSetName, long lastUpdatedOn) {
        // Sets lastupdatedon to the given time and copies the group's own lastrequestedon into
        // lastsyncedon. The subquery reads the value before the update, so lastsyncedon becomes
        // the time the sync was requested, not the time it finished. If the group has several
        // rows, the subquery takes the value from one of them.
        String updateLastUpdatedTime = "UPDATE %s SET " + KEY_LAST_UPDATED_ON + " = %d , " + KEY_LAST_SYNCED_ON + " = (select lastrequestedon from " + TABLE_NAME + " where groupname = ?) where groupname = ?";
        String query = String.format(updateLastUpdatedTime, TABLE_NAME, lastUpdatedOn);
        getWritableDb().execSQL(query, new Object[]{dataSetName, dataSetName});
    }

    public void updateLastSyncedOn(String dataSetId, String dataSetName, long lastSyncedOn) {
        // Overwrites only lastsyncedon and leaves lastupdatedon and lastrequestedon as they are.
        String updateLastSyncedOnTime = "UPDATE %s SET " + KEY_LAST_SYNCED_ON + " = %d where groupname = ?";
        String query = String.format(updateLastSyncedOnTime, TABLE_NAME, lastSyncedOn);
        getWritableDb().execSQL(query, new Object[]{dataSetName});
    }

    public void updateProgress(String dataSetId, String dataSetName, int progress) {
        String updateProgress = "UPDATE %s SET " + KEY_PROGRESS + " = %d where groupname = ?";
        String query = String.format(updateProgress, TABLE_NAME, progress);
        getWritableDb().execSQL(query, new Object[]{dataSetName});

        // Completion is detected only at exactly 100. Example: with lastrequestedon = 1000 and the
        // current UTC time = 5000, progress 100 leaves progress = 100, lastupdatedon = 5000 and
        // lastsyncedon = 1000. Progress 99 changes only the progress column.
        if (progress == 100) {
            long utcLong = IQUtils.getCurrentUTCLong();
            updateLastUpdatedOn(dataSetId, dataSetName, utcLong);
        }
    }

    public void updateFileSize(String dataSetId, long fileSize) {
        // Unlike the other updates, this one matches the row by id.
        String updateFileSize = "UPDATE %s SET " + KEY_FILE_SIZE + " = %d where id = ?";
        String query = String.format(updateFileSize, TABLE_NAME, fileSize);
        getWritableDb().execSQL(query, new Object[]{dataSetId});
    }

    public void resetProgress() {
        // Zeroes progress on every sync row and then on every mdhashes row, which holds
        // per-drawing progress.
        String updateProgress = "UPDATE %s SET " + KEY_PROGRESS + " = 0";
        String query = String.format(updateProgress, TABLE_NAME);
        getWritableDb().execSQL(query);

        String updateDrawingsProgress = "UPDATE mdhashes SET progress = 0";
        getWritableDb().execSQL(updateDrawingsProgress);
    }

    public void updateLastSyncedOnDeltaTimeSync(long lastSyncedOn) {
        // Applies one timestamp to both lastrequestedon and lastsyncedon on every row, with no
        // group filter.
        String updateLastSyncedOnTime = "UPDATE %s SET " + KEY_LAST_REQUESTED_ON + " = %d , " + KEY_LAST_SYNCED_ON + " = %d";
        String query = String.format(updateLastSyncedOnTime, TABLE_NAME, lastSyncedOn, lastSyncedOn);
        getWritableDb().execSQL(query);
    }

    public List<JSONObject> getDataSetObjectIds(String module, int driveSetItemType) throws JSONException {
        String selectQuery = null;

        switch (module) {
            case "drive":
                // Uses the same branching and the same joins as getDataSetItems but selects only
                // objectid. Both methods must change together so that they see the same items.
                if (driveSetItemType == Constants.DriveSetItemType.DRAWINGS.getValue()) {
                    selectQuery = String.format("select bb.objectid from bbitems bb " +
                            " join mdhashes mdh on mdh.streamid = bb.objectid " +
                            " where bb.folderid IS NOT NULL and bb.filesmodefiletype like '%s'", "Drawings");
                } else {
                    // drawings
                    String selectQuery1 = String.format("select bb.objectid from bbitems bb " +
                            " join mdhashes mdh on mdh.streamid = bb.objectid " +
                            " where bb.folderid IS NOT NULL and bb.filesmodefiletype like '%s'", "Drawings");


                    // starred (offline) files other than drawings, BIM and schedules
                    String selectQuery2 = String.format("select bb.objectid from bbitems bb " +
                            " join mdhashes mdh on mdh.streamid = bb.objectid " +
                            " join starred s on s.id = bb.objectid " +
                            " where bb.folderid IS NOT NULL and bb.filesmodefiletype not in('Drawings','BIM','Schedule')");


                    if (driveSetItemType == Constants.DriveSetItemType.OFFLINE_FILES.getValue()) {
                        selectQuery = selectQuery2;
                    } else {
                        selectQuery = String.format("select * from (%s UNION ALL %s) ", selectQuery1, selectQuery2);
                    }
                }
                break;

        }


        List<JSONObject> dataSets = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDb();
        Cursor cursor = db.rawQuery(selectQuery, null);
        try {
            if (cursor != null)
                if (cursor.moveToFirst()) {
                    do {
                        JSONObject jsonObject = new JSONObject();
                        // Each id becomes a small request object, with the file metadata flag
                        // always set to false.
                        jsonObject.put("Id", cursor.getLong(0));
                        jsonObject.put("IncludeFileMd", false);
                        dataSets.add(jsonObject);
                    }
                    while (cursor.moveToNext());
                }
        } finally {
            cursor.close();
        }

        return dataSets;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
