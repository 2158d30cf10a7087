/*
 * Tracks content hashes per stream in the mdhashes table to drive downloads. Rows are queued
 * through insertOrUpdateMdhash with syncstatus 0 and an empty downloaded hash.
 * getNextBucketOfItemsToDownload picks pending rows whose hash differs from the downloaded one and
 * marks them 1. The status updaters then record the outcome and, on success, copy md5hash into
 * downloadedmd5hash so the row stops qualifying. When a row for the stream already exists, the
 * write step resets it to pending but keeps its downloaded hash, so it is fetched again only if
 * the hash changed.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.Md5HashItem;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MdHashRepo extends SyncBaseRepo {
    @Override
    public String getTableName() {
        return TABLE_MDHASHES;
    }

    private static final String TABLE_MDHASHES = "mdhashes";
    private static final String KEY_MD5HASH = "md5hash";
    private static final String KEY_MD5HASHTYPE = "hashtype";

    private static final String KEY_MD5STREAMID = "streamid";
    private static final String KEY_MD5SYNCSTATUS = "syncstatus";
    private static final String KEY_MD5DOWNLOADHASH = "downloadedmd5hash";

    /**
     * Inserts with CONFLICT_IGNORE, which returns -1 when the row already exists. In that case the
     * row is updated by stream id instead. The stream id and downloaded hash are first removed
     * from values, so the update sets syncstatus 0, the new hash and the type, but keeps the
     * recorded downloaded hash. This changes the ContentValues passed in.
     */
    @Override
    protected long writeValuesToDatabase(SQLiteDatabase db, String tableName, ContentValues values) {

        long result = db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);

        if (result < 1) {
            // Row already exists: update it by stream id, keeping its stream id and downloaded hash
            String streamId = values.getAsString(KEY_MD5STREAMID);
            values.remove(KEY_MD5STREAMID);
            values.remove(KEY_MD5DOWNLOADHASH);
            db.update(tableName, values, KEY_MD5STREAMID + " = ?", new String[]{streamId});

        }
        return result;
    }

    /**
     * Queues a pending row for the stream; a null stream id, or a null or empty hash, is ignored.
     * The empty downloaded hash makes a new row differ from md5hash, so the row qualifies for
     * download.
     */
    public void insertOrUpdateMdhash(String streamId, String md5Hash, int hashType) {
        if (streamId == null || md5Hash == null || md5Hash.isEmpty()) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(KEY_MD5STREAMID, streamId);
        values.put(KEY_MD5SYNCSTATUS, 0);
        values.put(KEY_MD5HASHTYPE, hashType);
        values.put(KEY_MD5DOWNLOADHASH, "");
        values.put(KEY_MD5HASH, md5Hash);

        super.addRowToQueue(values);
    }

    /**
     * Same as the int overload but stores the enum's ordinal, so reordering the HashType constants
     * changes the meaning of rows already stored.
     */
    public void insertOrUpdateMdhash(String streamId, String md5Hash, Md5HashItem.HashType type) {
        if (streamId == null || md5Hash == null || md5Hash.isEmpty()) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(KEY_MD5STREAMID, streamId);
        values.put(KEY_MD5SYNCSTATUS, 0);
        values.put(KEY_MD5HASHTYPE, type.ordinal());
        values.put(KEY_MD5DOWNLOADHASH, "");
        values.put(KEY_MD5HASH, md5Hash);

        super.addRowToQueue(values);
    }

    /**
     * Records the result for hashes claimed earlier, touching only rows still at syncstatus 1. On
     * SUCCESS the downloaded hash is set equal to md5hash, which takes the row out of the pending
     * set. The literal '1' keeps the IN list valid when items is empty; with two items it reads
     * ('1' ,?,?).
     */
    public void updateSyncStatusForMdHashSuccessfullyDownloaded(List<Md5HashItem> items, int status) {
        SQLiteDatabase db = getWritableDb();
        if (db == null) return;
        Object[] md5Hashes = new Object[items.size()];
        int index = 0;
        for (Md5HashItem item:items) {
            md5Hashes[index++] = item.getMd5Hash();
            }
        String md5Params = placeholders(md5Hashes.length, true);
        if (status == Md5HashItem.DownloadStatus.SUCCESS.ordinal())
            db.execSQL("update mdhashes set syncstatus = '" + status + "',downloadedmd5hash=md5hash where syncstatus=1 and md5hash in ('1' " + md5Params + ")", md5Hashes);
        else
            db.execSQL("update mdhashes set syncstatus = '" + status + "' where syncstatus=1 and md5hash in ('1' " + md5Params + ")", md5Hashes);
    }

    /**
     * Builds count question marks separated by commas, with a comma in front when leadingComma is
     * set: count 3 gives ,?,?,? or ?,?,? and count 0 gives an empty string.
     */
    private static String placeholders(int count, boolean leadingComma) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (leadingComma || i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.toString();
    }

    /**
     * Removes hash rows whose parentid no longer appears among smartitems ids; under SQL NOT IN
     * rules, rows with a null parentid are kept.
     */
    public void deleteOrphansFromMd5Hashes(JSONObject items) {
        SQLiteDatabase db = getWritableDb();
        if (db == null) return;

        db.execSQL(" delete from mdhashes where parentid not in (select id from smartitems) ");
    }

    /**
     * Returns up to nos pending rows (syncstatus 0 and hash not yet downloaded) in rowid order. In
     * the same transaction it sets them to syncstatus 1, so later calls skip them. The update
     * matches by hash, so every row sharing one of those hashes is marked too. Returns null when
     * no database is available and an empty list when nothing is pending.
     */
    public List<Md5HashItem> getNextBucketOfItemsToDownload(int nos) {
        List<Md5HashItem> items = new LinkedList<Md5HashItem>();
        SQLiteDatabase db = getReadableDb();
        if (db == null) {
            return null;
        }
        db.beginTransaction();
        try {
            String sql = " select streamid,md5hash,hashtype from mdhashes where syncstatus=0 and md5hash != downloadedmd5hash order by rowid limit " + nos;
            Cursor c = db.rawQuery(sql, null);
            if (c.moveToFirst()) {
                do {
                    Md5HashItem item = new Md5HashItem();
                    item.setStreamId(c.getString(0));
                    item.setMd5Hash(c.getString(1));
                    item.setType(c.getInt(2));
                    items.add(item);
                }
                while (c.moveToNext());
            }
            c.close();
            Object[] md5Hashes = new Object[items.size()];
            int index = 0;
            for (Md5HashItem item:items) {
                md5Hashes[index++] = item.getMd5Hash();
            }
            db.execSQL("update mdhashes set syncstatus = 1 where md5hash in ('1' " + placeholders(md5Hashes.length, true) + ")", md5Hashes);
        } finally {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        return items;
    }

    /**
     * Counts rows under the same pending condition as getNextBucketOfItemsToDownload, and returns
     * 0 when the query yields no row.
     */
    public int getNoOfItemsToBeDownloaded() {
        String query = "select count(syncstatus) from mdhashes where syncstatus=0 and md5hash!=downloadedmd5hash";
        Log.d("getDirtyItems ", query);
        SQLiteDatabase db = getReadableDb();
        Cursor c = db.rawQuery(query, null);
        try {
            if (!c.moveToFirst()) return 0;
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    /**
     * Updates the rows named by resultObj.Items[].Id, matched against streamid, and does nothing
     * when mdhashes has no syncedon column. SUCCESS and FAILURE only touch rows at syncstatus 1
     * and store progress; SUCCESS also copies md5hash into downloadedmd5hash and stamps syncedon
     * with the current UTC time. Any other status sets the rows to 1 and stores progress whatever
     * their current status. Two items give streamid in (?,?).
     */
    public void updateProgressSyncStatus(JSONObject resultObj, int status, int noOfItemsProcessed) throws Exception {
        if (!IQUtils.isFieldExist(getReadableDb(), TABLE_MDHASHES, "syncedon"))
            return;
        JSONArray items = resultObj.getJSONArray("Items");
        Object[] ids = new Object[items.length()];
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            ids[i] = item.getString("Id");
        }
        String idParams = placeholders(ids.length, false);
        SQLiteDatabase db = getWritableDb();
        if (status == Md5HashItem.DownloadStatus.SUCCESS.ordinal())
            db.execSQL(String.format("update mdhashes set syncstatus =%d , progress =%d ,downloadedmd5hash=md5hash,syncedon =%d where syncstatus=1 and streamid in (%s)", status, noOfItemsProcessed, IQUtils.getCurrentUTCLong(), idParams), ids);
        else if (status == Md5HashItem.DownloadStatus.FAILURE.ordinal())
            db.execSQL(String.format("update mdhashes set syncstatus =%d , progress =%d where syncstatus=1 and streamid in (%s)", status, noOfItemsProcessed, idParams), ids);
        else
            db.execSQL(String.format("update mdhashes set syncstatus = 1, progress = %d where streamid in (%s) ", noOfItemsProcessed, idParams), ids);

    }

}
