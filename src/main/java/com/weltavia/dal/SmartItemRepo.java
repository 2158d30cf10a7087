/*
 * Reads and writes smart item rows in the smartitems SQLite table and the mdhashes table that
 * drives content downloads, and builds the list, detail and work planner queries the screens read.
 * New items become ContentValues handed to the SyncBaseRepo queue. Hash rows move from syncstatus
 * 0 (new or changed) to 1 (handed out in a download bucket) to a recorded final status. List
 * methods share doSmartItemQuery and its fixed column order. Many queries probe the schema or
 * compare the server version read at construction, so one call can emit different SQL on different
 * databases.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.weltavia.IQLocationManger.IQLocationManager;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.ClientScheduledItem;
import com.weltavia.clientmodel.Constants;
import com.weltavia.clientmodel.InstanceSpecificData;
import com.weltavia.clientmodel.ItemSecurity;
import com.weltavia.clientmodel.SmartItemDetails;
import com.weltavia.clientmodel.SmartItemSummary;
import com.weltavia.clientmodel.TabState;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.AppUser;
import com.weltavia.servermodel.DailyViewReport;
import com.weltavia.servermodel.Md5HashItem;
import com.weltavia.servermodel.ProjectManPowerDetail;
import com.weltavia.servermodel.SmartItem;
import com.weltavia.servermodel.WorkActivity;
import com.weltavia.service.Configuration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits getReadableDb, getWritableDb, addRowToQueue, checkIfColumnExists and checkIfTableExists
 * from SyncBaseRepo; the getTableName override at the bottom points that base class at the
 * smartitems table.
 */
public class SmartItemRepo extends SyncBaseRepo{

    /**
     * Public so callers outside this class can name the smart item table; getTableName returns the
     * same constant.
     */
    public static final String TABLE_SMARTITEM = "smartitems";
    /**
     * Holds stream ids with their expected MD5 hash, the hash recorded at the last successful
     * download, a hash type and a sync status; updates locate rows by streamid.
     */
    private static final String TABLE_MDHASHES = "mdhashes";
    /**
     * Multi-day task table: updateScheduleCategoryApproved inserts approval rows into it, and the
     * work planner subqueries read its approvedon times and partial date ranges.
     */
    private static final String TABLE_WORKPLANNERMULTIDAYTASK = "workplannermultidaytask";


    /**
     * The location columns may be absent from older smartitems schemas, so writers test for them
     * with isFieldExist before putting values.
     */
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";


    /**
     * Column names in smartitems. SQLite matches column names without regard to case, so
     * mixed-case keys such as createdDate and modifiedBy reach the same columns that the lowercase
     * SQL elsewhere in this class selects.
     */
    private static final String KEY_ISSUBITEM = "issubitem";
    private static final String KEY_DATA = "data";
    private static final String KEY_ITEMTYPE = "itemtype";
    private static final String KEY_VERSION = "version";
    private static final String KEY_OBJECTID = "objectid";
    private static final String KEY_PARENT = "parent";
    private static final String KEY_PATH = "path";
    private static final String KEY_VIEWMODE = "viewmode";
    private static final String KEY_CHECKLIST_TEMPLATE_NAME = "checklisttemplatename";

    private static final String KEY_ID = "id";
    private static final String KEY_CREATEDBY = "createdby";
    private static final String KEY_CREATEDDATE = "createdDate";
    private static final String KEY_MODIFIEDBY = "modifiedBy";
    private static final String KEY_MODIFIEDDATE = "modifiedDate";
    private static final String KEY_NAME = "name";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_STAGE = "stage";
    private static final String KEY_STAMP = "stamp";
    private static final String KEY_MAINITEMID = "mainitemid";
    private static final String KEY_SMARTAPP = "smartApp";
    private static final String KEY_FILETYPE = "filetype";

    /**
     * Column names in mdhashes. syncstatus is 0 for a hash still to fetch, 1 once
     * getNextBucketOfItemsToDownload hands it out, and whatever status
     * updateSyncStatusForMdHashSuccessfullyDownloaded records after that.
     */
    private static final String KEY_MD5STREAMID = "streamid";
    private static final String KEY_MD5HASH = "md5hash";
    private static final String KEY_MD5HASHTYPE = "hashtype";
    private static final String KEY_MD5DOWNLOADHASH = "downloadedmd5hash";
    private static final String KEY_MD5SYNCSTATUS = "syncstatus";
    /**
     * Read once when the repo is constructed, so a later change of server version is seen only by
     * repos created afterwards. Comparisons against float literals widen them to double: 16.9f
     * becomes 16.8999996..., so a server version of exactly 16.9 passes the >= 16.9f checks, and
     * likewise 17.3 passes >= 17.3f.
     */
    private Double mServerVersion = IQUtils.GetServerVersionAsDouble();

    /**
     * The row is handed to addRowToQueue in SyncBaseRepo rather than written with the database
     * handles this class uses in its other methods.
     */
    public void addSmartItem(SmartItem smartItem) {
        ContentValues values = getContentValuesForSmartItem(smartItem);
        super.addRowToQueue(values);
    }

    /**
     * Logs the whole list first, so a null list throws at the toString call before any item is
     * queued, and an empty list only logs. Items are queued one at a time in list order.
     */
    public void addSmartItems(List<SmartItem> items) {
        Log.d("SmartItem", items.toString());
        for(SmartItem item: items) {
            addSmartItem(item);
        }
    }

    /**
     * Maps a SmartItem to smartitems columns. Enum fields are stored by ordinal, so the stored
     * numbers change meaning if those enum constants are reordered. Optional columns depend on the
     * server version and, for location, on the column existing; the version column is put last in
     * every case.
     */
    public ContentValues getContentValuesForSmartItem(SmartItem smartItem) {
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, smartItem.getName());
        values.put(KEY_ID, smartItem.getId());
        values.put(KEY_OBJECTID, smartItem.getObjectId());
        values.put(KEY_CREATEDDATE, smartItem.getCreatedDate());
        values.put(KEY_MODIFIEDDATE, smartItem.getModifiedDate());
        values.put(KEY_PARENT, smartItem.getParent());
        values.put(KEY_DESCRIPTION, smartItem.getDescription());
        values.put(KEY_MODIFIEDBY, smartItem.getModifiedBy());
        values.put(KEY_STAGE, smartItem.getStage());
        values.put(KEY_ISSUBITEM, smartItem.getIsSubitem());
        values.put(KEY_DATA, smartItem.getData());
        values.put(KEY_PATH, smartItem.getPath());
        values.put(KEY_CREATEDBY, smartItem.getCreatedBy());
        values.put(KEY_FILETYPE, smartItem.getFileType());
        values.put(KEY_STAMP, smartItem.getStamp());
        values.put(KEY_MAINITEMID, smartItem.getMainitemid());
        // getItemType and getViewMode must be non-null because ordinal() is called on them
        // directly; getSmartItemDetails later turns the stored itemtype back with
        // Constants.ItemType.fromInt.
        values.put(KEY_ITEMTYPE, smartItem.getItemType().ordinal());
        values.put(KEY_VIEWMODE, smartItem.getViewMode().ordinal());
        values.put(KEY_SMARTAPP, smartItem.getSmartAppId());

        // The template name is written only for servers at 16.9 or later; below that the key is
        // left out of the row entirely rather than set to null.
        if(mServerVersion >= 16.9f) {
            values.put(KEY_CHECKLIST_TEMPLATE_NAME, smartItem.getTemplateName());
        }
        // Each call asks the schema whether the column exists, once for latitude and again for
        // longitude, so adding many items repeats these probes. Both the column and a server at
        // 17.3 or later are required; otherwise the coordinate is omitted from the row.
        if(IQUtils.isFieldExist(getWritableDb(),TABLE_SMARTITEM,KEY_LATITUDE) && mServerVersion >= 17.3f) {
            values.put(KEY_LATITUDE, smartItem.getLatitude());
        }
        if(IQUtils.isFieldExist(getWritableDb(),TABLE_SMARTITEM,KEY_LONGITUDE) && mServerVersion >= 17.3f) {
            values.put(KEY_LONGITUDE, smartItem.getLongitude());
        }
        values.put(KEY_VERSION, smartItem.getVersion());


        return values;
    }
    /* ---------------------------------
    *
    * Auto Sync Functions
    *
    -----------------------------------*/




    /*
     * Insert or update MD Hash
     */
    public void insertOrUpdateMdhash(long streamId, String md5Hash,Md5HashItem.HashType hashType){
        // A null handle from getWritableDb turns the call into a silent no-op; otherwise the
        // static helper does the work on that handle.
        SQLiteDatabase db = getWritableDb();
        if(db == null)
            return;
        insertMdHashWithTransaction(streamId,md5Hash,hashType,db);

    }

    /**
     * Static so a caller can pass its own database handle; it opens no transaction itself, so
     * atomicity comes from a transaction the caller already holds. Stream ids below 10 and null or
     * empty hashes are ignored. A new stream is inserted with status 0 and an empty downloaded
     * hash; a known stream keeps its downloaded hash while its hash, type and status are
     * rewritten.
     */
    public static void insertMdHashWithTransaction(long streamId, String md5Hash,Md5HashItem.HashType hashType,SQLiteDatabase db){
        if(streamId<10 || md5Hash == null || md5Hash.isEmpty())
            return;
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_MD5STREAMID, streamId);
        initialValues.put(KEY_MD5SYNCSTATUS, 0);
        initialValues.put(KEY_MD5HASHTYPE,hashType.ordinal());
        initialValues.put(KEY_MD5DOWNLOADHASH,"");
        initialValues.put(KEY_MD5HASH,md5Hash);
        // With CONFLICT_IGNORE an insert that violates a constraint returns -1 instead of
        // throwing, and that result triggers the fallback update of the existing stream row.
        long id = db.insertWithOnConflict(TABLE_MDHASHES, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
        if(id < 1){
            // streamid is the update key, so it is not rewritten, and dropping the empty
            // downloaded hash keeps the value recorded by the last successful download, so md5hash
            // != downloadedmd5hash later shows whether the hash changed. Status still goes back to
            // 0, so the stream is fetched again even when the hash is unchanged.
            initialValues.remove(KEY_MD5STREAMID);
            initialValues.remove(KEY_MD5DOWNLOADHASH);
            db.update(TABLE_MDHASHES,
                    initialValues, KEY_MD5STREAMID + " = ?",
                    new String[] { String.valueOf(streamId) });
        }
    }

    /**
     * Records the outcome of a download for the streams named in either list; the two lists are
     * merged and either may be null. Only rows still at status 1 change, so a stream reset to 0 by
     * insertMdHashWithTransaction in the meantime keeps its pending state.
     */
    public void updateSyncStatusForMdHashSuccessfullyDownloaded(List<Md5HashItem> items,
                                                                List<String> itemIds,
                                                                int status) {

        SQLiteDatabase db = getWritableDb();
        if (db == null)
            return;
        // Example: items with stream ids 12 and 15 plus itemIds ["20"] give three ids and the
        // clause streamid in (?,?,?). With both lists empty the clause is in (), which SQLite
        // accepts and which matches no row.
        List<String> mdHashStreamIds = new ArrayList<String>();
        if (items != null) {
            for (Md5HashItem item : items) {
                mdHashStreamIds.add(String.valueOf(item.getStreamId()));
            }
        }
        if (itemIds != null) {
            for (String itemId : itemIds) {
                mdHashStreamIds.add(String.valueOf(itemId));
            }

        }
        // The status is compared with the SUCCESS ordinal, so callers pass
        // Md5HashItem.DownloadStatus ordinals. On success md5hash is copied into
        // downloadedmd5hash, which stops the row matching the md5hash != downloadedmd5hash test
        // used by the bucket and count queries; other statuses leave the downloaded hash as it
        // was.
        if(status == Md5HashItem.DownloadStatus.SUCCESS.ordinal()) {
            // Set MD hash downloaded status and insert hash in downloaded column
            db.execSQL(String.format("update " + TABLE_MDHASHES + " set "
                            + KEY_MD5SYNCSTATUS + " = '" + status
                            + "',"+ KEY_MD5DOWNLOADHASH +"="+ KEY_MD5HASH
                            +" where "
                            + KEY_MD5SYNCSTATUS+"=1"
                            + " and "+ KEY_MD5STREAMID +" in (%s)",
                    makePlaceholders(mdHashStreamIds.size())),
                    mdHashStreamIds.toArray());
        }
        else {
            // Set MD hash downloaded status
            db.execSQL(String.format("update " + TABLE_MDHASHES + " set "
                            + KEY_MD5SYNCSTATUS + " = '" + status
                            + "' where " + KEY_MD5SYNCSTATUS +"=1"
                            + " and "+ KEY_MD5STREAMID + " in (%s)",
                    makePlaceholders(mdHashStreamIds.size())),
                    mdHashStreamIds.toArray());
        }

    }

    /**
     * Builds the comma-separated bind markers for an IN list: 3 gives "?,?,?", 1 gives "?" and 0
     * gives an empty string.
     */
    private static String makePlaceholders(int count) {
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < count; i++) {
            placeholders.append(i == 0 ? "?" : ",?");
        }
        return placeholders.toString();
    }




    /*
     * Delete hashes whose parent item no longer exists in the smartitems table
     */
    public void deleteOrphansFromMd5Hashes(org.json.JSONObject item) {
        // Removes hash rows whose parentid matches no id in smartitems. A row with a null parentid
        // survives, because NOT IN with a null left side yields null rather than true; when
        // smartitems is empty, every row with a non-null parentid is deleted.
        SQLiteDatabase db = getWritableDb();
        if (db == null)
            return;
        String clause = " delete from " + TABLE_MDHASHES
                        + " where parentid not in (select " +KEY_ID
                                    + " from "+ TABLE_SMARTITEM + ") ";

        db.execSQL(clause);
    }


    /*
     * Returns Bucket of items with MD hash
     */
    public List<Md5HashItem> getNextBucketOfItemsToDownload(int noToDownload ,int type) {

        // Returns up to noToDownload pending hash rows and marks them status 1. A positive type
        // restricts the query to that hash type; otherwise types 0 and up except 10 and 11 are
        // taken, lowest type first. A row is pending while its status is 0 or its hash differs
        // from the downloaded one. A negative limit means no limit in SQLite and 0 returns
        // nothing; a null database gives an empty list.
        List<Md5HashItem> mdHashItems = new LinkedList<Md5HashItem>();
        SQLiteDatabase db = getWritableDb();

        if (db != null) {
            Cursor cursor = null;
                // type and noToDownload are formatted into the SQL with %d, so only integer text
                // reaches the statement; the stream id, hash and type columns come back in that
                // order for the mapping below.
                if(type > 0) {
                    cursor = db.rawQuery(String.format("select "+KEY_MD5STREAMID+","+KEY_MD5HASH+","+KEY_MD5HASHTYPE+" from "+TABLE_MDHASHES
                            +" where ("+KEY_MD5HASHTYPE +" = %d)"
                            +" and ("
                            + KEY_MD5SYNCSTATUS + "=0"
                            + " or "+ KEY_MD5HASH +" != "+ KEY_MD5DOWNLOADHASH + ")"
                            + " limit %d",type,noToDownload),null);
                }
                else{
                    cursor = db.rawQuery("select "+KEY_MD5STREAMID+","+KEY_MD5HASH+","+KEY_MD5HASHTYPE+" from "+TABLE_MDHASHES
                            +" where ("+KEY_MD5HASHTYPE +" >= 0 and " + KEY_MD5HASHTYPE + " != 10"
                            + " and " +KEY_MD5HASHTYPE + " != 11 )"
                            +" and ("
                            + KEY_MD5SYNCSTATUS + "=0"
                            + " or "+ KEY_MD5HASH +" != "+ KEY_MD5DOWNLOADHASH + ")"
                            + " order by "+ KEY_MD5HASHTYPE+ " asc"
                            + " limit "+noToDownload, null);
                }

                try {
                    // Each row becomes an Md5HashItem; the stream id is read with getString, which
                    // returns an integer column in its decimal text form.
                    if (cursor.moveToFirst()) {
                        do {
                            Md5HashItem item = new Md5HashItem();
                            item.setStreamId(cursor.getString(0));
                            item.setMd5Hash(cursor.getString(1));
                            item.setType(cursor.getInt(2));

                            mdHashItems.add(item);

                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }

            // Mark the fetched items as being processed

            List<String> mdHashStreamIds = new ArrayList<String>();
            // Rows marked 1 whose hash still differs from the downloaded hash keep matching the
            // pending filter, so a later call can return them again until a success copies the
            // hash across.
            for (Md5HashItem item : mdHashItems) {
                mdHashStreamIds.add(String.valueOf(item.getStreamId()));
            }

                // With an empty bucket the statement reads streamid in (), which SQLite accepts
                // and which updates no rows.
                db.execSQL(String.format("update " + TABLE_MDHASHES + " set "
                                + KEY_MD5SYNCSTATUS + " = 1"
                                + " where " + KEY_MD5STREAMID + " in (%s) ",
                        makePlaceholders(mdHashStreamIds.size())),
                        mdHashStreamIds.toArray());

        }

        return mdHashItems;
    }

    /*
     * Return number of items to be downloaded in Hashes
     */

    public int getNoOfItemsToBeDownloaded(int type) {

        // Counts rows at status 0 or 1 whose hash differs from the downloaded hash, optionally for
        // one positive type. Unlike the bucket query it includes types 10 and 11 when type is 0 or
        // less, and it leaves out status-0 rows whose hash already equals the downloaded one,
        // which the bucket query still returns.
        String getDirtyItemsSQL = "select count(" + KEY_MD5SYNCSTATUS
                + ") from " + TABLE_MDHASHES + " where (" + KEY_MD5SYNCSTATUS + "=0 or " + KEY_MD5SYNCSTATUS + "=1)" +
                " and "+ KEY_MD5HASH +"!="+ KEY_MD5DOWNLOADHASH + " " + (type > 0 ? "and "+ KEY_MD5HASHTYPE +" = "+ type:"");
        Log.d("getDirtyItems ", getDirtyItemsSQL);
        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.rawQuery(getDirtyItemsSQL, null);
        try {
            // count without group by yields exactly one row, so the else branch returning 0 is
            // reached only if the cursor reports no row.
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            } else {
                return 0;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Lists the item ids that have at least one operation in the IsDirty state; distinct folds
     * several dirty operations on one item into one entry, and the order is whatever SQLite
     * returns.
     */
    public List<String> getDirtyItems()
    {
        String getDirtyItemsSQL = String.format("select distinct itemid from operations where serverstatus=%d",
                Constants.SyncOperationStatus.IsDirty.getValue() );
        Log.d("getDirtyItems ", getDirtyItemsSQL);
        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.rawQuery(getDirtyItemsSQL, null);
        List<String> dirtyItems = new LinkedList<String>();
		try {
			if (cursor.moveToFirst()) {
				do {
					dirtyItems.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}

        return dirtyItems;
    }

    /**
     * Lists items in folders of the given smart app that have a dirty operation, newest created
     * first. The where test on o.serverstatus drops rows with no operation, so the left join acts
     * as an inner join, and an item with several dirty operations appears once per operation. The
     * like join ignores ASCII case and treats % or _ in ids as wildcards.
     */
    public List<SmartItemSummary> getSmartItemsSummaryForSmartApp(int smartAppId, int numberOfRecords)
    {
        List<SmartItemSummary> smartItemSummaries = new LinkedList<SmartItemSummary>();
        String qryFormat =
                "select " +
                        "s.id,"+
                        "s.createddate," +
                        "s.modifieddate," +
                        "s.name," +
                        "s.parent," +
                        "s.description, " +
                        "s.createdby, " +
                        "s.modifiedby ," +
                        "s.stage, " +
                        "s.path, " +
                        "s.smartapp, " +
                        "sa.uniqueid , " +
                        "sa.type " +
                        (mServerVersion >= 16.9f ? ", s.checklisttemplatename " : " ") +
                        "from " +
                        "smartitems s " +
                        " left join smartapps sa on sa.id = s.smartapp " +
                        "join folders f on f.id = s.parent " +
                        " left join operations o on o.itemid like s.id " +
                        " where f.smartapp=" + smartAppId + " and o.serverstatus = " + Constants.SyncOperationStatus.IsDirty.getValue() + " order by createddate desc ";

        // The template name column is added only for servers at 16.9 or later, and
        // doSmartItemQuery reads it only when the fourteenth column is present.
        smartItemSummaries = doSmartItemQuery(qryFormat);
        return smartItemSummaries;
    }

    /**
     * Recently viewed items, newest view first. page is the SQL row offset rather than a page
     * number: page 20 with size 10 gives limit 20, 10, which returns rows 21 to 30. The join
     * depends on whether recentitems has a uniqueid column, matched to the item id, or not, in
     * which case its id is matched to the item objectid.
     */
    public List<SmartItemSummary> getRecentItems(int page,int size) {
        List<SmartItemSummary> smartItemSummaries = new LinkedList<SmartItemSummary>();
        String joinclause = "";
        boolean isFile = IQUtils.isFieldExist(getReadableDb(),"recentitems","uniqueid");
        if(isFile) {
            joinclause = "join recentitems rt on rt.uniqueid = s.id ";
        }
        else {
            joinclause = "join recentitems rt on rt.id = s.objectid ";
        }

        String  qryFormat = "";
        // From server 16.9 the result unions two sets: items whose own smart app name does not end
        // in PMO, and items tied to projects through pmoid, whose app comes from the project
        // folder. UNION ALL keeps duplicates, so an item meeting both conditions can appear twice.
        if(mServerVersion >= 16.9f) {
            String qryFormatFolder =
                    "select " +
                            "s.id,"+
                            "s.createddate," +
                            "s.modifieddate," +
                            "s.name," +
                            "s.parent," +
                            "s.description, " +
                            "s.createdby, " +
                            "s.modifiedby, " +
                            "s.stage," +
                            "s.path," +
                            "s.smartapp, " +
                            "sa.uniqueid, "+
                            "sa.type, " +
                            " s.checklisttemplatename, "+
                            "rt.viewedon " +
                            "from smartitems s " +
                            " join smartapps sa on sa.id = s.smartapp "+ joinclause +
                            " where sa.name not like '%PMO' ";

        String  qryFormatFolder1="select " +
                "s.id,"+
                "s.createddate," +
                "s.modifieddate," +
                "s.name," +
                "s.parent," +
                "s.description, " +
                " s.createdby, " +
                " s.modifiedby, " +
                " s.stage," +
                " s.path," +
                " s.smartapp, " +
                " sa.uniqueid, "+
                " sa.type, " +
                " s.checklisttemplatename, "+
                "rt.viewedon " +
                "from smartitems s "+
                " join projects p on s.objectid=p.pmoid"+
                " join folders f ON f.id=p.id " +
                " join smartapps sa on (sa.id = f.smartapp) " + joinclause ;

            qryFormat = qryFormatFolder + " UNION ALL " + qryFormatFolder1;

        // For zone 20 and above the union is wrapped in an outer select so apps listed in
        // filesmodefolders can be excluded; the outer order by and limit then cover the whole
        // union.
        if(IQUtils.isZone20AndAbove()) {
            qryFormat = String.format(" select * from ( %s ) where smartapp not in ( select smartappid from  filesmodefolders) order by viewedon desc " +
                    " limit %d, %d ",qryFormat, page, size);
        }
            else {
                // Appended after the second select, the order by and limit apply to the whole
                // compound query, because SQLite attaches them to the union as a whole.
                qryFormat =  qryFormat + String.format(" order by viewedon desc limit %d, %d", page, size);
            }
        } else {
            // Servers before 16.9 select only thirteen columns, so doSmartItemQuery skips the
            // template name; the smart app join is a left join here, so items without a matching
            // app still appear with null app fields.
            qryFormat = "select " + "s.id," + "s.createddate," + "s.modifieddate," + "s.name," + "s.parent," + "s.description, " + "s.createdby, " + "s.modifiedby, " + "s.stage," + "s.path," + "s.smartapp, " + "sa.uniqueid, " + "sa.type " + "from smartitems s " + " left join smartapps sa on sa.id = s.smartapp " + joinclause + " order by viewedon desc " + "limit %d, %d ";
            qryFormat = String.format(qryFormat, page, size);
        }
        smartItemSummaries = doSmartItemQuery(qryFormat);
        return smartItemSummaries;
    }

    /**
     * Starred items, most recently followed first, paged by row offset as in getRecentItems; the
     * starred row is matched to the item objectid.
     */
    public List<SmartItemSummary> getStarredItems(int page, int size) {
        List<SmartItemSummary> smartItemSummaries = new LinkedList<SmartItemSummary>();
        String qryFormat = "";
        if(mServerVersion >= 16.9f) {
            String qryFormatFolder =
                    "select " +
                            "s.id,"+
                            "s.createddate," +
                            "s.modifieddate," +
                            "s.name," +
                            "s.parent," +
                            "s.description, " +
                            "s.createdby, " +
                            "s.modifiedby, " +

                            "s.stage, " +
                            "s.path, " +
                            "s.smartapp ," +
                            " sa.uniqueid , " +
                            "sa.type "+
                            "," +
                            " s.checklisttemplatename, "+
                            "st.followingsince from smartitems s " +
                            " join smartapps sa on sa.id = s.smartapp " +
                            " join starred st on st.id = s.objectid where sa.name not like '%PMO' ";

                    String qryFormatFolder1 =
                    "select " +
                            "s.id,"+
                            "s.createddate," +
                            "s.modifieddate," +
                            "s.name," +
                            "s.parent," +
                            "s.description, " +
                            " s.createdby, " +
                            " s.modifiedby, " +
                            " s.stage, " +
                            " s.path, " +
                            " s.smartapp ," +
                            " sa.uniqueid , " +
                            " sa.type "+
                            "," +
                            " s.checklisttemplatename, "+
                            "st.followingsince from smartitems s "+
                            " join projects p on s.objectid=p.pmoid"+
                            " join folders f ON f.id=p.id " +
                            " join smartapps sa on (sa.id = f.smartapp)" +
                            " join starred st on st.id = s.objectid ";

            // The order by and limit follow the second select and so sort and cut the combined
            // union; page 0 with size 25 gives the first 25 rows.
            qryFormat = qryFormatFolder + " UNION ALL " + qryFormatFolder1 + " order by followingsince desc  limit " + page + "," + size;
        } else {
            // Before 16.9 no template name is selected and the smart app join is a left join, so
            // items whose app row is missing are still listed.
            qryFormat = "select " +
                    "s.id,"+
                    "s.createddate," +
                    "s.modifieddate," +
                    "s.name," +
                    "s.parent," +
                    "s.description, " +
                    "s.createdby, " +
                    "s.modifiedby, " +

                    "s.stage, " +
                    "s.path, " +
                    "s.smartapp ," +
                    " sa.uniqueid , " +
                    "sa.type "+
                    " from smartitems s " +
                    " left join smartapps sa on sa.id = s.smartapp " +
                    " join starred st on st.id = s.objectid  " +
                    "order by followingsince desc  limit "+ (page) +","+size;
        }
        smartItemSummaries = doSmartItemQuery(qryFormat);
        return smartItemSummaries;
    }


    /**
     * Maps summary rows by position, so callers must select id, createddate, modifieddate, name,
     * parent, description, createdby, modifiedby, stage, path, smartapp, app uniqueid and app type
     * in that order, optionally followed by the template name. Any further columns, such as
     * viewedon or followingsince, are ignored. The varargs are bound to the query's placeholders
     * in order.
     */
    List<SmartItemSummary> doSmartItemQuery(String query, String... args)
    {
        SQLiteDatabase db = getReadableDb();
        // rawQuery expects null when there is nothing to bind, so an empty varargs array is turned
        // into null.
        Cursor cursor = db.rawQuery(query, args.length > 0 ? args : null);
        List<SmartItemSummary> smartItemSummaries = new LinkedList<SmartItemSummary>();
        try {
            if (cursor.moveToFirst()) {
                do {

                    SmartItemSummary smartItemSummary = new SmartItemSummary();
                    smartItemSummary.setId(cursor.getString(0));
                    smartItemSummary.setCreatedDate(cursor.getLong(1));
                    smartItemSummary.setModifiedDate(cursor.getLong(2));
                    smartItemSummary.setName(cursor.getString(3));
                    smartItemSummary.setParent(cursor.getString(4));
                    smartItemSummary.setDescription(cursor.getString(5));
                    smartItemSummary.setCreatedBy(cursor.getString(6));
                    smartItemSummary.setModifiedBy(cursor.getString(7));
                    smartItemSummary.setStage(cursor.getString(8));
                    smartItemSummary.setPath(cursor.getString(9));
                    smartItemSummary.setSmartApp(cursor.getString(10));
                    smartItemSummary.setSmartAppUniqueId(cursor.getString(11));
                    smartItemSummary.setAppType(cursor.getString(12));
                    // The template name is read only when the query selected a fourteenth column
                    // and its value is not null; otherwise the summary's template name is left
                    // unset.
                    if (cursor.getColumnCount() > 13 && !cursor.isNull(13)){
                        smartItemSummary.setTemplateName(cursor.getString(13));
                    }
                    smartItemSummaries.add(smartItemSummary);

                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return smartItemSummaries;

    }

    /**
     * The sub-items of one main item, newest first, for its sub-item grid. A non-empty search text
     * matches name or description, and a limit above 0 pages the rows from start.
     */
    public List<SmartItemSummary> getSubItems(String mainItemId, String searchText, int start, int limit) {
        // The where clause is SUB_ITEMS_FILTER, which getSubItemsCount also uses, so the count
        // matches the unpaged list.
        String query = "select s.id, s.createddate, s.modifieddate, s.name, s.parent, s.description, s.createdby, s.modifiedby, "
                + "s.stage, s.path, s.smartapp, sa.uniqueid, sa.type, s.checklisttemplatename from smartitems s "
                + "left join smartapps sa on sa.id = s.smartapp " + SUB_ITEMS_FILTER + " order by s.createddate desc";
        // A null search text concatenates to the pattern %null%, so it matches only names or
        // descriptions containing that text.
        String pattern = "%" + searchText + "%";
        if (limit > 0) {
            // Bind values follow the placeholder order: main item id, the pattern twice, then
            // offset and count. start 40 and limit 20 give limit 40, 20, which returns rows 41 to
            // 60.
            return doSmartItemQuery(query + " limit ?, ?", mainItemId, pattern, pattern, String.valueOf(start), String.valueOf(limit));
        }
        return doSmartItemQuery(query, mainItemId, pattern, pattern);
    }

    /**
     * Counts with the same filter and bind values as getSubItems but without paging; count always
     * yields one row, so the 0 fallback applies only to an empty cursor.
     */
    public int getSubItemsCount(String mainItemId, String searchText) {
        String pattern = "%" + searchText + "%";
        Cursor cursor = getReadableDb().rawQuery("select count(1) from smartitems s " + SUB_ITEMS_FILTER,
                new String[] { mainItemId, pattern, pattern });
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    // an empty search text gives the pattern "%%", which matches every sub-item
    private static final String SUB_ITEMS_FILTER =
            "where s.issubitem = 1 and lower(s.mainitemid) = lower(?) and (ifnull(s.name, '') like ? or ifnull(s.description, '') like ?)";

    /**
     * Loads one item with its app, folder project and, when bbitems has a filename column, its
     * file fields, then adds tab counts and the sync status from OperationsRepo. A null id or no
     * matching row gives null. The id is compared with like after lower(), so case is ignored and
     * % or _ in the id act as wildcards; with several matches the first row is used.
     */
    public SmartItemDetails getSmartItemDetails(String itemId)
    {
        SmartItemDetails itemDetails = null;
        if(itemId != null) {
            // The bbitems join and its two columns come as a pair: without the filename column
            // neither is added, and createdbyid moves from position 21 to 19.
            String fileJoinClause  = IQUtils.isFieldExist(getReadableDb(),"bbitems","filename") ? " left join bbitems bbi on bbi.id = s.id " : " ";
            String qryFormat =
                    "select s.id,s.createddate, " +
                            "s.modifieddate, " +
                            "s.name, " +
                            "s.parent, " +
                            "s.description, " +
                            "s.modifiedby, " +
                            "s.createdby, " +
                            "s.stage, " +
                            "s.path, " +
                            "s.data, " +
                            "s.smartapp, " +
                            "s.viewmode, " +
                            "s.objectid, " +
                            "sa.uniqueid," +
                            "s.itemtype," +
                            "s.stamp," +
                            "p.pmoid," +
                            " p.id as projectfolderid, " +
                            (fileJoinClause.contains("bbitems") ? " s.filetype, bbi.filename, " : " ") +
                            " s.createdbyid " +
                            " from smartitems s " +
                            " left join smartapps sa on sa.id = s.smartapp " +
                            " left join folders f on f.id = s.parent " +
                            " left join projects p on p.id = f.project " +
                            fileJoinClause +
                            " where lower(s.id) like lower(?) ";

            SQLiteDatabase db = getReadableDb();
            Cursor cursor = db.rawQuery(qryFormat, new String[] { itemId });

            try {
                if (cursor != null && cursor.moveToFirst()) {
                    itemDetails = new SmartItemDetails();
                    itemDetails.setId(cursor.getString(0));
                    itemDetails.setCreatedDate(IQUtils.convertToDate(cursor.getLong(1)));
                    itemDetails.setModifiedDate(IQUtils.convertToDate(cursor.getLong(2)));
                    itemDetails.setName(cursor.getString(3));
                    itemDetails.setParent(cursor.getString(4));
                    itemDetails.setDescription(cursor.getString(5));
                    itemDetails.setModifiedBy(cursor.getString(6));
                    itemDetails.setCreatedBy(cursor.getString(7));
                    itemDetails.setStage(cursor.getString(8));
                    itemDetails.setPath(cursor.getString(9));
                    itemDetails.setData(cursor.getString(10));
                    itemDetails.setSmartApp(cursor.getString(11));
                    itemDetails.setViewMode(cursor.getInt(12));
                    itemDetails.setObjectId(cursor.getString(13));
                    itemDetails.setSmartAppUniqueId(cursor.getString(14));
                    itemDetails.setItemType(Constants.ItemType.fromInt(cursor.getInt(15)));
                    itemDetails.setStamp(cursor.getString(16));
                    // Security is assembled from separate count queries per tab, run while the
                    // detail cursor is still open.
                    ItemSecurity itemSecurity = getItemSecurity(itemId);
                    itemDetails.setSecurity(itemSecurity);
                    // pmoid and the project folder id come from left joins and are null when the
                    // parent folder has no project; in that case they stay unset.
                    if (!cursor.isNull(17))
                        itemDetails.setPmoId(cursor.getLong(17));

                    if (!cursor.isNull(18))
                        itemDetails.setProjectSmartFolderId(cursor.getString(18));

                    if (fileJoinClause.contains("bbitems") && !cursor.isNull(19))
                        itemDetails.setFileType(cursor.getString(19));

                    if (fileJoinClause.contains("bbitems") && !cursor.isNull(20))
                        itemDetails.setFileName(cursor.getString(20));

                    // createdbyid is looked up by name because its position depends on the file
                    // join; getColumnIndex gives -1 when the column is missing, and position 0 is
                    // the id, so > 0 accepts any real position.
                    int createdUserIdIndex = cursor.getColumnIndex("createdbyid");
                    if(createdUserIdIndex > 0) {
                        itemDetails.setCreatedbyId(cursor.getLong(createdUserIdIndex));
                    }
                }
            } finally {
                cursor.close();
            }
            if(itemDetails != null){
                // The sync status is attached only to a found item, using the item status
                // OperationsRepo reports for this id.
                int itemStatus = new OperationsRepo().getItemStatus(itemId);
                itemDetails.setServerSyncStatus(Constants.SyncOperationStatus.fromInt(itemStatus));
            }
        }

        return itemDetails;
    }

    /**
     * Every tab state allows show, edit, add and delete; only the row counts differ. Links use the
     * notImplemented case, which returns a fixed state with 0 rows without touching the database.
     */
    public ItemSecurity getItemSecurity(String itemId)
    {
        ItemSecurity itemSecurity = new ItemSecurity();
        itemSecurity.setComments(getTabCount(itemId, "comments"));
        itemSecurity.setSubItems(getTabCount(itemId, "subItems"));
        itemSecurity.setAttachments(getTabCount(itemId, "attachments"));
        // TODO: need to get these tab info
        itemSecurity.setLinks(getTabCount(itemId, "notImplemented"));
        itemSecurity.setWorkflow(getTabCount(itemId, "workflow"));
        return itemSecurity;
    }

    /**
     * Chooses a count query by tab name and binds the item id to its single placeholder.
     * attachments counts itemtype 2 rows under the main item, subItems counts rows with issubitem
     * set, comments counts comment threads and workflow counts workflow rows linked to the item;
     * collate nocase makes the mainitemid comparisons ignore case.
     */
    public TabState getTabCount(String itemId, String tab)
    {
        int rows = 0;
        String queryToExecute = null;
        switch (tab)
        {
            case "attachments":
                queryToExecute = "select count(1) from smartitems s where itemtype = 2 and s.mainitemid = ? collate nocase";
                break;
            case "comments":
                queryToExecute = "select count(1) from commentthreads ct  where ct.itemid =  ?";
                break;
            case "subItems":
                queryToExecute = "select count(s.issubitem) from smartitems s where s.issubitem=1 and s.mainitemid = ? collate nocase";
                break;
            case "links":
                queryToExecute = null;
                break;
            case "workflow":
                // The left join followed by where s.id = ? keeps only workflow rows that have a
                // matching item, so it behaves as an inner join.
                queryToExecute = "select count(1) from workflow wf left join smartitems s on  wf.id = s.objectid where s.id = ?";
                break;
            case "notImplemented":
                TabState t = new TabState();
                t.setRows(0);
                t.setShow(true);
                t.setEdit(true);
                t.setAdd(true);
                t.setDelete(true);
                return t;
        }
        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.rawQuery(queryToExecute, new String[] { String.valueOf(itemId) });
        // A count query returns one row, so rows becomes that count; the TabState flags below are
        // set to true regardless of the count.
        if(cursor != null) {
            if (cursor.moveToFirst())
            {
                rows = cursor.getInt(0);
            }
        }

        TabState ts = new TabState();
        ts.setRows(rows);
        ts.setEdit(true);
        ts.setShow(true);
        ts.setAdd(true);
        ts.setDelete(true);
        cursor.close();
        return ts;
    }

    /**
     * Returns the raw data column for an exact, case-sensitive id match, or null when no row
     * matches.
     */
    public String getMetadataForItem(String itemId) {
        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.query(TABLE_SMARTITEM,
                new String[] { KEY_DATA },
                KEY_ID + " = ?",
                new String[] { itemId }, null, null, null, null);
        String data = null;
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    data = cursor.getString(0);
                }
            }
        }
        finally {
            cursor.close();
        }
        return data;
    }


    /**
     * Returns the item's filetype, or ".png" when no item matches; a matching item whose filetype
     * is null returns null. The like comparison ignores ASCII case.
     */
    public String getFileType(String itemId) {
        String qryFormat = "select s.filetype from smartitems s where s.id like ?";

        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.rawQuery(qryFormat, new String[] { String.valueOf(itemId) });
        String fileType = null;

        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    fileType = cursor.getString(0);
                } else {
                    fileType = ".png";
                }
            } else {
                fileType = ".png";
            }
        } finally {
            cursor.close();
        }
        return fileType;
    }

    /**
     * Applies a queued edit to the local row using name, description and stage from
     * data.systemData. Returns the number of rows changed, and 0 when the operation has no data
     * object. A data object without systemData throws NullPointerException.
     */
    public int updateSmartItemFromSyncQueueNode(JSONObject operation){
        int count =0;
        String itemId = operation.optString("id");
        JSONObject itemQueueEntryData = operation.optJSONObject("data");
        if(itemQueueEntryData != null)
        {
            JSONObject systemData = itemQueueEntryData.optJSONObject("systemData");
            // optString yields an empty string when name or stage is missing, so those columns are
            // overwritten with empty text; description alone becomes null when missing or JSON
            // null, since isNull is true in both cases.
            String name = systemData.optString("name");

            String description = null;
            if (!systemData.isNull("description")) {
                description = systemData.optString("description");
            }

            String stage = systemData.optString("stage");

            SQLiteDatabase smartItemDb = getWritableDb();

            ContentValues values = new ContentValues();
            values.put(KEY_NAME, name);
            values.put(KEY_DESCRIPTION, description);
            values.put(KEY_STAGE, stage);

            // The id is upper-cased before the exact = comparison, so only rows whose stored id is
            // in upper case are updated.
            count =smartItemDb.update(TABLE_SMARTITEM, values, KEY_ID + " = ?", new String[] { String.valueOf(itemId.toUpperCase()) });
        }
        return count;
    }

    /**
     * Exact, case-sensitive id match; returns the number of rows changed, 0 when the id is
     * unknown.
     */
    public int updateSmartItem(ContentValues values, String itemId) {
        SQLiteDatabase smartItemDb = getWritableDb();

        int count = smartItemDb.update(TABLE_SMARTITEM, values, KEY_ID + " = ?", new String[] { itemId });
        return count;
    }

    /**
     * Inserts the new smartitem into the DB, replacing an existing row on conflict
     *
     * @param items column values of the smartitem
     * @return the row id of the inserted row
     */
    public long insertSmartItem(ContentValues items)
    {
        SQLiteDatabase smartItemDb = getWritableDb();

        // CONFLICT_REPLACE deletes the conflicting row and inserts a new one, so columns absent
        // from items fall back to their defaults instead of keeping old values; the result is -1
        // if the insert fails.
        long id = smartItemDb.insertWithOnConflict(TABLE_SMARTITEM, null, items, SQLiteDatabase.CONFLICT_REPLACE);
        return id;
    }

    /**
     * Deletes the items listed in a sync payload inside one transaction. Each entry needs a
     * numeric id, matched against objectid; if an entry lacks one, getLong throws,
     * setTransactionSuccessful is skipped and endTransaction rolls back every deletion made so
     * far.
     */
    public void deleteSmartItemsFromSync(JSONArray arr) throws JSONException,
            IOException {
        SQLiteDatabase db = getWritableDb();
        db.beginTransaction();
        try {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                long id = obj.getLong("id");
                deleteItem(id, db);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes by objectid rather than by the item id, on the caller's handle so it can share the
     * caller's transaction.
     */
    public void deleteItem(long id, SQLiteDatabase db) {

        db.delete(TABLE_SMARTITEM, KEY_OBJECTID + " = ?",
                new String[]{String.valueOf(id)});
        Log.d("delete recent", String.format("%s", id));

    }

    /**
     * Reports whether the item exists and the serverstatus of a joined operation, as JSON with
     * itemExists and syncStatus. No matching row gives itemExists false and syncStatus 0. With
     * several operations only the first row returned is read, and the query sets no order.
     */
    public JSONObject getSmartItemCurrentStatus(String itemId) throws JSONException {
        JSONObject itemState = new JSONObject();

        String query = "select s.id , o.serverstatus  from smartitems s left join operations o on o.itemid = s.id where s.id like ?";
        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(itemId) });
        boolean recordState = true;
        int syncStatus = 0;
        if (cursor != null){
            if (cursor.moveToFirst()) {
                syncStatus =cursor.getInt(1);
            }
            else{
                recordState = false;
            }

        } else {
            recordState = false;
        }
        itemState.put("itemExists", recordState);
        itemState.put("syncStatus",syncStatus);
        cursor.close();
        return itemState;
    }

    /**
     * Builds the work planner list. When workflow has activitycreatedon and the server is at 17.3
     * or later, the query is the three-way union from getWorkPlannerQuery if
     * projectmanpowerdetails exists, or a workflow-only query otherwise, and filters use the outer
     * column names. Otherwise the base query is kept and and-clauses on f.project and itemname are
     * appended. The query is then wrapped, filtered, ordered and paged.
     */
    public List<ClientScheduledItem> getScheduledItemsList(long projectId, String sortingOrder,String anotherSortOrder, String searchText, int pageNumber, int pageSize) throws JSONException {
        boolean isActivityCreatedOnExists = IQUtils.isFieldExist(getWritableDb(), "workflow", "activitycreatedon");
        boolean isStartdateExists = IQUtils.isFieldExist(getWritableDb(), "workflow", "startdate");
        boolean isTeamActivity = IQUtils.isFieldExist(getWritableDb(), "workflow", "teamid");
        String teamCondition = "";
        String workActiveCondition = "";
        String scheduledCondition = "";
        if (isTeamActivity) {
            teamCondition = " ,w.teamid, w.customiconcolor, w.customiconcharacters";
        }

        if(checkIfColumnExists("workflow","isscheduled")) {
            scheduledCondition = " ,w.isscheduled ";
        }

        if(checkIfColumnExists("workflow","isworkactive")) {
            workActiveCondition = " ,w.isworkactive, w.isworkcomplete ";
        }

        boolean isLocationMDDataExist = IQUtils.isFieldExist(getWritableDb(), "workflow", "locationmddata");

        // Show workitem and completed and inactive schedule table) instances
        String workflowType = " w.type = 'WorkActivity' ";
        // With isworkactive present, completed and inactive ScheduleItem rows are listed beside
        // WorkActivity rows.
        if(checkIfColumnExists("workflow","isworkactive"))
            workflowType = " (w.type = 'WorkActivity' or (w.type = 'ScheduleItem'  and w.isworkcomplete = 1 and w.isworkactive = 0)) ";

        boolean isProjectManpowerTableThere = checkIfTableExists("projectmanpowerdetails");
        // Default query when the planner branch is not taken. The left join to Workflow_Action
        // operations with serverstatus 0, 1, 2 or 4, plus op.itemid is null, keeps only items that
        // have no such operation.
        String qryFormat = "select distinct s.id, s.objectid, s.name as itemname, s.description, s.smartapp, s.latitude, s.longitude, " +
                "sa.uniqueid, w.activityid, s.createddate, w.showstart, w.showfinish , null as locationmddata" +
                " from workflow w " +
                "join smartitems s on s.objectid = w.id " +
                "join folders f on f.id = s.parent " +
                "join smartapps sa on sa.id = s.smartapp " +
                "left join operations op on op.itemid = s.id and op.operation = 'Workflow_Action' and  (op.serverstatus in (0, 1, 2, 4) " +
                ")" +
                " where w.type = 'WorkActivity' " +
                " and  w.showstart in (1, 0) and w.showfinish in (1, 0) " +
                " and op.itemid is null ";

        String filterString  = "";
        String orderString = "";
        // The search pattern is the only bind value, and each branch adds exactly one itemname
        // like ? when the search text is non-empty, so array and placeholders line up. A null
        // searchText throws NullPointerException here.
        String[] queryArgs = searchText.isEmpty() ? null : new String[] { "%" + searchText + "%" };
        if(isActivityCreatedOnExists && mServerVersion >= 17.3f) {
            if(isProjectManpowerTableThere){
                qryFormat =  getWorkPlannerQuery(projectId);
            }
            else{
            qryFormat = "select distinct s.id, s.objectid, s.name as itemname, s.description, s.smartapp, s.latitude, s.longitude, " +
                    "sa.uniqueid, w.activityid, w.activitycreatedon, w.showstart, w.showfinish"+
                    (isStartdateExists ? ", w.startdate as startdate, w.enddate " + teamCondition + scheduledCondition + workActiveCondition : " ") +
                    " , null as locationmddata" +
                    " from workflow w " +
                    "join smartitems s on s.objectid = w.id " +
                    "join folders f on f.id = s.parent " +
                    "join smartapps sa on sa.id = s.smartapp " +
                    "left join operations op on op.itemid = s.id and op.operation = 'Workflow_Action' and  (op.serverstatus in (0, 1, 2, 4) " +
                    ")" +
                    " where "+workflowType+" " +
                    " and  w.showstart in (1, 0) and w.showfinish in (1, 0) " +
                    " and op.itemid is null ";}

            // projectId is formatted with %d; values of 1 or less leave the list unfiltered by
            // project.
            if (projectId > 1){
                filterString = String.format(" where project = %d ", projectId);
            }

            if (!searchText.isEmpty()) {
                if(filterString.trim().length() > 0){
                    filterString += " and itemname like ?";
                }
                else{
                    filterString = " where itemname like ?";
                }
            }

            // earliest sorts by startdate when that column exists, else by activitycreatedon, and
            // anotherSortOrder is appended as raw SQL only in that case. Other sort orders leave
            // rows in query order; closest affects only the distance field.
            if (sortingOrder.equalsIgnoreCase("earliest")){
                if (isStartdateExists){
                    orderString = " order by startdate ";
                }
                else{
                    orderString = " order by activitycreatedon  ";
                }
            }
            if(anotherSortOrder != null) {
                if (sortingOrder.equalsIgnoreCase("earliest")) {
                    orderString += anotherSortOrder;
                }
            }

        }
        else{

            if (projectId > 1){
                filterString = String.format(" and f.project = %d ", projectId);
            }

            if (!searchText.isEmpty()) {
                filterString += " and itemname like ?";
            }

            if (sortingOrder.equalsIgnoreCase("earliest")){
                orderString = " order by w.createddate desc";
            }
        }

        // The a alias closes the union subquery returned by getWorkPlannerQuery, whose correlated
        // subqueries refer to it as a.itemid. pageSize > 0 appends limit pageNumber, pageSize with
        // pageNumber as the row offset: 0 and 50 give the first 50 rows.
        qryFormat = String.format("select * from (%s a) %s %s %s", qryFormat, filterString, orderString,
                (pageSize > 0 ? "" + String.format(" limit %d, %d", pageNumber, pageSize) : ""));

        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.rawQuery(qryFormat, queryArgs);
        // Entries keep first-insertion order. Activities and reports get a random key so each row
        // stays separate; manpower rows are keyed by manpowerid so rows for one manpower record
        // merge into a single entry.
        Map<String,ClientScheduledItem> scheduledItems = new LinkedHashMap<>();
        try {
        if(cursor!=null) {
            if (cursor.moveToFirst()) {
                    do {
                        ClientScheduledItem scheduledItem = new ClientScheduledItem();
                        String key = UUID.randomUUID().toString();
                    // activityType is the first column of the planner union; rows whose type
                    // Constants.ActivityType.fromString does not recognise give -1 and are not
                    // added to the map.
                    String type = cursor.getString(cursor.getColumnIndex("activityType"));
                    int typeId = Constants.ActivityType.fromString(type);
                    if(typeId != -1){
                        scheduledItem.setType(typeId);
                        if(type.equals("WorkActivity") || type.equals("WorkReviewActivity") || type.equals("Approval") || type.equals("InspectWork")){
                            String metaData = cursor.getString(cursor.getColumnIndex("mdata"));
                            WorkActivity workActivity = new WorkActivity();
                            workActivity.setMetaData(metaData);
                            workActivity.setWfJSON(cursor.getString(cursor.getColumnIndex("wfdata")));
                            workActivity.setItemUniqueId(cursor.getString(cursor.getColumnIndex("itemuniqueid")));
                            workActivity.setItemId(cursor.getLong(cursor.getColumnIndex("itemid")));
                            workActivity.setItemName(cursor.getString(cursor.getColumnIndex("itemname")));
                            workActivity.setDescription(cursor.getString(cursor.getColumnIndex("itemdescption")));
                            workActivity.setSmartAppId(cursor.getLong(cursor.getColumnIndex("smartapp")));
                            // getScheduledData returns null when metaData has no scheduleData,
                            // hence the check; the assigned color loses its # sign.
                            JSONObject scheduledData = getScheduledData(metaData);
                            if(scheduledData != null){
                                workActivity.setPercentageCompleted(scheduledData.optInt("percentComplete"));
                                workActivity.setAssignedToColor(scheduledData.optString("AssignedToColor").replace("#",""));
                                workActivity.setAssignedToInfo(scheduledData.optJSONObject("assignedTo"));
                            }
                            workActivity.setShowTime(cursor.getInt(cursor.getColumnIndex("showtime")));
                            Location location = new Location("itemLocation");
                            // A polyline geo symbol supplies the location from its first point;
                            // otherwise the row's latitude and longitude are used. getGeoSymbolObj
                            // returns an empty object when there is no map, and optInt on it gives
                            // entityType 0.
                            JSONObject scheduleGeoSymbol = getGeoSymbolObj(metaData);
                            int entityType = 0;
                            if(scheduleGeoSymbol != null)
                                entityType = scheduleGeoSymbol.optInt("entityType");
                            if(scheduleGeoSymbol != null && Constants.MapEntityType.fromInt(entityType) == Constants.MapEntityType.POLYLINE) {
                                // points is stored as a JSON string inside the symbol and is
                                // parsed again here; an empty array leaves the location and
                                // location info unset.
                                JSONArray points = new JSONArray(scheduleGeoSymbol.getString("points"));
                                JSONObject point = points.optJSONObject(0);
                                if(point!= null) {
                                    location.setLatitude(point.getDouble("lat"));
                                    location.setLongitude(point.getDouble("lng"));
                                    WorkActivity.LocationInfo locationInfo = getItemLocationInfo(point.getString("lat"), point.getString("lng"), metaData,entityType);
                                    workActivity.setLocationInfo(locationInfo);
                                }
                            }

                            else {
                                location.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                                location.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                                WorkActivity.LocationInfo locationInfo = getItemLocationInfo(cursor.getString(cursor.getColumnIndex("latitude")), cursor.getString(cursor.getColumnIndex("longitude")),metaData, scheduleGeoSymbol != null ? scheduleGeoSymbol.optInt("entityType") : 0);
                                workActivity.setLocationInfo(locationInfo);
                            }

                            // Distance to the device's current location is computed only for the
                            // closest sort order; every other order stores 0.
                            Location currentLocation = IQLocationManager.getInstance().getCurrentLocationInfo();
                            workActivity.setDistance(sortingOrder.equalsIgnoreCase("closest") ?
                                    IQUtils.getDistanceBetweenLocations(currentLocation, location): 0);
                            workActivity.setSmartAppUniqueId(cursor.getString(cursor.getColumnIndex("smartappuniqueid")));
                            workActivity.setActivityId(cursor.getLong(cursor.getColumnIndex("activityid")));
                            workActivity.setCreatedOn(IQUtils.convertToDateString(cursor.getLong(cursor.getColumnIndex("activitycreatedon"))));
                            int showStart = cursor.getInt(cursor.getColumnIndex("showstart"));
                            int showFinish = cursor.getInt(cursor.getColumnIndex("showfinish"));
                            int requirestarttocomplete = cursor.getInt(cursor.getColumnIndex("requirestarttocomplete"));
                            // showstart and showfinish hold WorkPlannerWorkflowAction ordinals:
                            // the HIDE ordinal hides the button, while the DISABLE ordinal keeps
                            // it shown but disabled.
                            workActivity.setShowStart(showStart == Constants.WorkPlannerWorkflowAction.HIDE.ordinal() ? false : true);
                            workActivity.setShowFinish(showFinish == Constants.WorkPlannerWorkflowAction.HIDE.ordinal() ? false : true);
                            workActivity.setStartDisabled(showStart == Constants.WorkPlannerWorkflowAction.DISABLE.ordinal());
                            workActivity.setFinishDisabled(showFinish == Constants.WorkPlannerWorkflowAction.DISABLE.ordinal());
                            workActivity.setRequireComplete(requirestarttocomplete != 0 ? true:false);
                            // Approval and InspectWork rows take dates from the metadata fields
                            // that the server config names under permitlogapp.Fields, falling back
                            // to the startdate and enddate columns, and take duration and reason
                            // from the same mapping. Without that config section their dates stay
                            // unset. Other types read the date columns as UTC date strings.
                            if(type.equalsIgnoreCase("Approval") || type.equalsIgnoreCase("InspectWork")){
                                JSONObject smartAppConfig = Configuration.getServerConfig();
                                JSONObject permitLog = smartAppConfig.optJSONObject("permitlogapp");
                                JSONObject fieldsObj = permitLog != null ? permitLog.getJSONObject("Fields") : null;
                                if(fieldsObj != null) {
                                    JSONObject mdDataJSONObj = getMetaData(metaData);
                                    String startDateId = fieldsObj.has("PermitLogStartDate")? fieldsObj.getString("PermitLogStartDate") : null;
                                    if(startDateId != null && mdDataJSONObj.has(startDateId))
                                        workActivity.setStartDate(IQUtils.convertToDateUTCString(mdDataJSONObj.getLong(startDateId)));
                                    else
                                        workActivity.setStartDate(IQUtils.convertToDateString(cursor.getLong(cursor.getColumnIndex("startdate"))));
                                    String endDateId = fieldsObj.has("PermitLogEndDate")? fieldsObj.getString("PermitLogEndDate") : null;
                                    if(endDateId != null && mdDataJSONObj.has(endDateId))
                                            workActivity.setEndDate(IQUtils.convertToDateUTCString(mdDataJSONObj.getLong(endDateId)));
                                    else
                                        workActivity.setEndDate(IQUtils.convertToDateString(cursor.getLong(cursor.getColumnIndex("enddate"))));
                                    if(fieldsObj.has("PermitLogDuration"))
                                        workActivity.setSafetyAuthRequestDuration(mdDataJSONObj.optInt(fieldsObj.getString("PermitLogDuration")));
                                    if(fieldsObj.has("PermitLogReasonForRequest"))
                                        workActivity.setDescription(mdDataJSONObj.optString(fieldsObj.getString("PermitLogReasonForRequest")));
                                }
                            }
                            else{
                                workActivity.setStartDate(IQUtils.convertToUTCDateString(cursor.getLong(cursor.getColumnIndex("startdate"))));
                                workActivity.setEndDate(IQUtils.convertToUTCDateString(cursor.getLong(cursor.getColumnIndex("enddate"))));
                            }
                            workActivity.setTeamid(cursor.getLong(cursor.getColumnIndex("teamid")));
                            workActivity.setCustomiconcolor(cursor.getString(cursor.getColumnIndex("customiconcolor")));
                            workActivity.setCustomiconcharacters(cursor.getString(cursor.getColumnIndex("customiconcharacters")));
                            workActivity.setScheduled((cursor.getInt(cursor.getColumnIndex("isscheduled")) != 0) ? true: false );
                            workActivity.setWorkActive((cursor.getInt(cursor.getColumnIndex("isworkactive")) != 0) ? true: false );
                            workActivity.setWorkComplete((cursor.getInt(cursor.getColumnIndex("isworkcomplete")) != 0) ? true: false );
                            workActivity.setLocationMDData(cursor.getString(cursor.getColumnIndex("locationmddata")));
                            workActivity.setActivityName(cursor.getString(cursor.getColumnIndex("activityname")));

                            // Multi-day ranges and location tags each run another query per row,
                            // keyed by the item unique id and the locationmddata text.
                            workActivity.setMultiDay(getMultiDayTasks(cursor.getString(cursor.getColumnIndex("itemuniqueid"))));
                            workActivity.setLocationTagsData(getLocationTags(cursor.getString(cursor.getColumnIndex("locationmddata"))));
                            // staapprovedby comes from the outer select's subquery, which accepts
                            // only approvals whose approvedon lies between today's zero hour and
                            // end of day, so an approval from an earlier day leaves the task
                            // unacknowledged.
                            long stacategoryid=cursor.getLong(cursor.getColumnIndex("stacategoryid"));
                            long stapprovedBy=cursor.getLong(cursor.getColumnIndex("staapprovedby"));
                            // A positive category id marks a task that needs STA acknowledgement;
                            // a positive approver adds approvedById, approvedBy and approvedOn and
                            // marks it acknowledged.
                            if(stacategoryid>0) {
                                workActivity.setShowSTAReview(true);
                                long itemId=cursor.getLong(cursor.getColumnIndex("itemid"));
                                if (stapprovedBy>0) {
                                    JSONObject obj=new JSONObject();
                                    obj.put("approvedById",stapprovedBy);
                                    obj.put("approvedBy",cursor.getString(cursor.getColumnIndex("staapprovedbyname")));
                                    obj.put("approvedOn",cursor.getLong(cursor.getColumnIndex("staapprovedon")));
                                    workActivity.setSTAAcknowledged(true);

                                    workActivity.setsTAAcknowledgeData(obj);
                                }
                                else{
                                    workActivity.setSTAAcknowledged(false);
                                }
                            }
                            workActivity.setRequiresInspection(cursor.getInt(cursor.getColumnIndex("inspectionrequired")) == 1 ? true:false);
                            workActivity.setHasPermits(cursor.getInt(cursor.getColumnIndex("hasPermits")) == 1 ? true:false);
                            scheduledItem.setWorkActivity(workActivity);
                        }
                        else if(type.equals("ManPower")){
                            // The first row for a manpowerid fills the whole record; later rows
                            // with the same id only refresh the modification fields and replace
                            // the category. Example: rows M1 with category A, then M1 with
                            // category B, give one entry holding category B.
                            key = cursor.getString(cursor.getColumnIndex("manpowerid"));
                            ProjectManPowerDetail projectManPowerDetail;
                            if(scheduledItems.get(key) == null){
                                projectManPowerDetail = new ProjectManPowerDetail();
                                projectManPowerDetail.setManPoweId(key);
                                projectManPowerDetail.setCreatedBy(cursor.getLong(cursor.getColumnIndex("createdby")));
                                projectManPowerDetail.setCreatedOn(cursor.getLong(cursor.getColumnIndex("createdon")));
                                projectManPowerDetail.setModifiedBy(cursor.getLong(cursor.getColumnIndex("modifiedBy")));
                                projectManPowerDetail.setModifiedOn(cursor.getLong(cursor.getColumnIndex("modifiedOn")));
                                projectManPowerDetail.setProjectId(cursor.getLong(cursor.getColumnIndex("project")));
                                projectManPowerDetail.setManPowerStatus(getManpowerStatus(cursor.getString(cursor.getColumnIndex("stage"))));
                                projectManPowerDetail.setManPowerType(Constants.ManPowerType.fromString(cursor.getString(cursor.getColumnIndex("type"))));
                                projectManPowerDetail.setCompanyColor(cursor.getString(cursor.getColumnIndex("companyColor")));
                                projectManPowerDetail.setCompanyName(cursor.getString(cursor.getColumnIndex("companyName")));
                                projectManPowerDetail.setComment(cursor.getString(cursor.getColumnIndex("comments")));
                                projectManPowerDetail.setTotalResources(cursor.getInt(cursor.getColumnIndex("totalResources")));
                                projectManPowerDetail.setTotalHours(cursor.getFloat(cursor.getColumnIndex("totalHours")));
                                projectManPowerDetail.setCanCreate(cursor.getInt(cursor.getColumnIndex("canCreate")));
                                projectManPowerDetail.setCanVerify(cursor.getInt(cursor.getColumnIndex("canVerify")));
                                projectManPowerDetail.setTradeName(cursor.getString(cursor.getColumnIndex("tradeName")));
                                projectManPowerDetail.setCompanyThumbnail(cursor.getString(cursor.getColumnIndex("companythumbnail")));

                                ProjectManPowerDetail.Category categoryObj = (new ProjectManPowerDetail()).new Category();
                                categoryObj.setCategoryName(cursor.getString(cursor.getColumnIndex("category")));
                                categoryObj.setRtlsChangeReason(cursor.getString(cursor.getColumnIndex("rtlschangereason")));
                                // For the SHORT manpower type the category takes totalResources
                                // and totalHours; other types use the per-row resources and hours
                                // columns.
                                categoryObj.setResourceNumber(cursor.getInt(cursor.getColumnIndex(projectManPowerDetail.getManPowerType() == Constants.ManPowerType.SHORT.ordinal() ? "totalResources" : "resources")));
                                categoryObj.setDuration(cursor.getFloat(cursor.getColumnIndex(projectManPowerDetail.getManPowerType() == Constants.ManPowerType.SHORT.ordinal() ? "totalHours" : "hours")));
                                projectManPowerDetail.setCategory(categoryObj);
                            }
                            else{
                                projectManPowerDetail = scheduledItems.get(key).getProjectManPowerDetail();
                                projectManPowerDetail.setModifiedBy(cursor.getLong(cursor.getColumnIndex("modifiedBy")));
                                projectManPowerDetail.setModifiedOn(cursor.getLong(cursor.getColumnIndex("modifiedOn")));
                                ProjectManPowerDetail.Category categoryObj = (new ProjectManPowerDetail()).new Category();
                                categoryObj.setCategoryName(cursor.getString(cursor.getColumnIndex("category")));
                                categoryObj.setResourceNumber(cursor.getInt(cursor.getColumnIndex("resources")));
                                categoryObj.setDuration(cursor.getFloat(cursor.getColumnIndex("hours")));
                                categoryObj.setRtlsChangeReason(cursor.getString(cursor.getColumnIndex("rtlschangereason")));
                                projectManPowerDetail.setCategory(categoryObj);
                            }
                            scheduledItem.setProjectManPowerDetail(projectManPowerDetail);
                        }
                        else if(type.equals("DailyViewReport")){
                            // Each report row fills three DVRUserInfo records from the us*, ur*
                            // and uv* columns with their companies and event dates; names are
                            // joined as last, first, so a missing user gives "null, null".
                            DailyViewReport dailyViewReport  = new DailyViewReport();
                            dailyViewReport.setName(cursor.getString(cursor.getColumnIndex("dvrname")));
                            dailyViewReport.setCreatedDate(IQUtils.convertToDateString(cursor.getLong(cursor.getColumnIndex("dvrcreateddate"))));
                            dailyViewReport.setCreatedBy(cursor.getString(cursor.getColumnIndex("dvrcreatedby")));
                            dailyViewReport.setStatus(cursor.getInt(cursor.getColumnIndex("dvrstatus")));
                            dailyViewReport.setCanVerify(cursor.getInt(cursor.getColumnIndex("dvrcanverify")));
                            dailyViewReport.setCanReview(cursor.getInt(cursor.getColumnIndex("dvrcanreview")));
                            dailyViewReport.setDvrId(cursor.getLong(cursor.getColumnIndex("dvrid")));
                            dailyViewReport.setObjectId(cursor.getLong(cursor.getColumnIndex("dvrobjectid")));
                            dailyViewReport.setItemUniqueId(cursor.getString(cursor.getColumnIndex("itemuniqueid")));
                            dailyViewReport.setCompanyColor(cursor.getString(cursor.getColumnIndex("companyColor")));
                            dailyViewReport.setCompanyName(cursor.getString(cursor.getColumnIndex("companyName")));
                            dailyViewReport.setCompanyId(cursor.getLong(cursor.getColumnIndex("companyid")));

                            DailyViewReport.DVRUserInfo userInfo = (new DailyViewReport()).new DVRUserInfo();
                            userInfo.setUserName(cursor.getString(cursor.getColumnIndex("usLastName")) + ", " + cursor.getString(cursor.getColumnIndex("usFirstName")));
                            userInfo.setCompanyColor(cursor.getString(cursor.getColumnIndex("csCompanyColor")));
                            userInfo.setCompanyName(cursor.getString(cursor.getColumnIndex("csCompanyName")));
                            userInfo.setEventDate(IQUtils.convertToDateString(cursor.getLong(cursor.getColumnIndex("sentBackOn"))));
                            dailyViewReport.setSentBackBy(userInfo);
                            DailyViewReport.DVRUserInfo verifiedBy = (new DailyViewReport()).new DVRUserInfo();
                            verifiedBy.setUserName(cursor.getString(cursor.getColumnIndex("uvLastName")) + ", " + cursor.getString(cursor.getColumnIndex("uvFirstName")));
                            verifiedBy.setCompanyColor(cursor.getString(cursor.getColumnIndex("cvCompanyColor")));
                            verifiedBy.setCompanyName(cursor.getString(cursor.getColumnIndex("cvCompanyName")));
                            verifiedBy.setEventDate(IQUtils.convertToDateString(cursor.getLong(cursor.getColumnIndex("verifiedOn"))));
                            dailyViewReport.setVerifiedBy(verifiedBy);
                            DailyViewReport.DVRUserInfo reviewedBy = (new DailyViewReport()).new DVRUserInfo();
                            reviewedBy.setUserName(cursor.getString(cursor.getColumnIndex("urLastName")) + ", " + cursor.getString(cursor.getColumnIndex("urFirstName")));
                            reviewedBy.setCompanyColor(cursor.getString(cursor.getColumnIndex("crCompanyColor")));
                            reviewedBy.setCompanyName(cursor.getString(cursor.getColumnIndex("crCompanyName")));
                            reviewedBy.setEventDate(IQUtils.convertToDateString(cursor.getLong(cursor.getColumnIndex("reviewedOn"))));
                            dailyViewReport.setReviewedBy(reviewedBy);
                            scheduledItem.setDailyViewReport(dailyViewReport);
                        }
                        // Putting an existing manpower key again replaces the value but keeps the
                        // entry at its original position, since LinkedHashMap order follows first
                        // insertion.
                        scheduledItems.put(key,scheduledItem);
                    }
                } while (cursor.moveToNext());
            }
        }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new ArrayList<ClientScheduledItem>(scheduledItems.values());
    }

    /**
     * Counts only joined workflow rows that match the type and showstart/showfinish filters,
     * optionally narrowed by project and by s.name with the search pattern.
     */
    public int getScheduledItemsTotalCount(long projectId, String searchText) {
        String qryFormat = "";
        String workflowType = " w.type = 'WorkActivity' ";
        if(checkIfColumnExists("workflow","isworkactive"))
            workflowType = " (w.type = 'WorkActivity' or (w.type = 'ScheduleItem'  and w.isworkcomplete = 1 and w.isworkactive = 0)) ";

        qryFormat = "SELECT distinct COUNT(1) FROM workflow w join smartitems s on s.objectid = w.id join folders f on f.id = s.parent  join smartapps sa on sa.id = s.smartapp where "+workflowType+
                " and  w.showstart in (1, 0) and w.showfinish in (1, 0) " ;


        String filterString  = "";
        String[] queryArgs = null;
        if (projectId > 1){
            filterString = String.format(" and f.project = %d ", projectId);
        }
        if (!searchText.isEmpty()) {
            filterString += " and s.name like ?";
            queryArgs = new String[] { "%" + searchText + "%" };
        }
        qryFormat += filterString;

        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.rawQuery(qryFormat, queryArgs);
        try {
            // count(1) without group by returns one row, so moveToFirst succeeds and getInt reads
            // the total.
            if(cursor != null)
                cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Builds the STA categories of one item as JSON, each with its trade, skill, safety
     * instructions and attachments. Skill comes from a left join, so its values can be null. Each
     * category runs two further queries, for instructions and attachments.
     */
    public JSONArray getSTACategories(long itemId) throws JSONException {
        String qryFormat ="select " +
                "sc.id as categoryid, " +
                "sc.projectid as projectid, " +
                "sc.name as categoryname, " +
                "sc.description as categorydiscription," +
                " pt.id as tradeid, " +
                "pt.name as tradename , " +
                "pt.color as tradecolor, " +
                " ps.id as skillid, " +
                "ps.name as skillname " +
                "from schedulemdstacategories smdc " +
                " join stacategories sc on smdc.stacategoryid = sc.id " +
                " join projecttrades pt on pt.id = sc.tradeid " +
                " left join projectskills ps on ps.id = sc.skillid " +
                " where smdc.itemid = %d";
        qryFormat = String.format(qryFormat, itemId);

        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.rawQuery(qryFormat, null);
        JSONArray categories = new JSONArray();
        try {
            if (cursor.moveToFirst()) {
                do {
                    JSONObject stacategory = new JSONObject();
                    long categoryId = cursor.getLong(0);
                    stacategory.put("STACategoryId",categoryId);
                    stacategory.put("ProjectId", cursor.getLong(1));
                    stacategory.put("Name",cursor.getString(2));
                    stacategory.put("Description",cursor.getString(3));

                    JSONObject trade=new JSONObject();
                    trade.put("Id",cursor.getLong(4));
                    trade.put("Name",cursor.getString(5));
                    trade.put("Color",cursor.getString(6));
                    stacategory.put("Trade",trade);

                    JSONObject skill=new JSONObject();
                    skill.put("Id",cursor.getLong(7));
                    skill.put("Name",cursor.getString(8));
                    stacategory.put("Skill",skill);
                    JSONArray instructions=getSTACategoryInstruction(categoryId);
                    stacategory.put("SafetyInstructions",instructions);
                    JSONArray attachments=getSTACategoryAttachment(categoryId);
                    stacategory.put("Attachments",attachments);
                    categories.put(stacategory);
                } while (cursor.moveToNext());

            }
        } finally {
            cursor.close();
        }

        return categories;
    }

    /**
     * Lists the instructions of one STA category as objects with Id and Text; the id is formatted
     * into the SQL with %d.
     */
    public JSONArray getSTACategoryInstruction(long categodryId) throws JSONException {
        JSONArray instructions = new JSONArray();
        String qryFormat ="select " +
                "id," +
                " instruction" +
                " from stacategoryinstructions" +
                " where stacategoryid = %d";
        qryFormat = String.format(qryFormat,categodryId);
        SQLiteDatabase db = getReadableDb();

        Cursor cursor = db.rawQuery(qryFormat, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    JSONObject object = new JSONObject();
                    object.put("Id",cursor.getLong(0));
                    object.put("Text",cursor.getString(1));
                    instructions.put(object);
                } while (cursor.moveToNext());
            }
        }
        finally {
            cursor.close();
        }
        return instructions;
    }

    /**
     * Lists one category's attachments as objects with ContentId, ID, FileType and FileName, in
     * query order.
     */
    public JSONArray getSTACategoryAttachment(long categoryId) throws JSONException {
        JSONArray attachments = new JSONArray();
        String qryFormat ="select " +
                "contentid," +
                " contentuniqueid," +
                " filetype," +
                " filename" +
                " from stacategoryattachments" +
                " where stacategoryid = %d";
        qryFormat = String.format(qryFormat,categoryId);
        SQLiteDatabase db = getReadableDb();

        Cursor cursor = db.rawQuery(qryFormat, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    JSONObject object = new JSONObject();
                    object.put("ContentId",cursor.getLong(0));
                    object.put("ID",cursor.getString(1));
                    object.put("FileType",cursor.getString(2));
                    object.put("FileName",cursor.getString(3));
                    attachments.put(object);
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return attachments;
    }



    /**
     * Records an STA approval by the current user at the current UTC time, either as a new
     * workplannermultidaytask row or by stamping approvedby and approvedon on the item's
     * schedulemdstacategories row for categoryId. getWorkPlannerQuery reads both places to decide
     * whether a task was approved today.
     */
    public void updateScheduleCategoryApproved(String itemId, String workplannerId, String categoryId, long itemActivityId, boolean insertRowInMultidayTbl) {
        long currentTime = IQUtils.getCurrentUTCLong();
        long userId = AppUser.getCurrentUser().getId();
        String query = "";
        Object[] bindArgs;
        if(insertRowInMultidayTbl){
            // Positional format: %1$s is the table, %2$s to %6$s the columns, %7$s a subquery
            // turning the item id into its objectid, then activity id, user and time as numbers.
            // The two bind values fill the uniqueid placeholder and the subquery placeholder, both
            // with itemId.
            query = String.format("insert into %1$s (%2$s, %3$s, %4$s, %5$s, %6$s) values (?, %7$s, %8$d, %9$d, %10$d)",
                    TABLE_WORKPLANNERMULTIDAYTASK,
                    "uniqueid",
                    "itemid",
                    "activityid",
                    "approvedby",
                    "approvedon ",
                    "(select objectid from smartitems where id = ?)",
                    itemActivityId,
                    userId,
                    currentTime );
            bindArgs = new Object[] { String.valueOf(itemId), String.valueOf(itemId) };
        }
        else {
            // categoryId must parse as a long, or NumberFormatException is thrown before any SQL
            // runs; the item is matched through the same objectid subquery.
            query = query + String.format(" UPDATE schedulemdstacategories SET approvedby = %d, approvedon = %d WHERE itemid = " +
                    "(select objectid from smartitems where id = ?) and stacategoryid = %d",
                    userId, currentTime, Long.parseLong(categoryId));
            bindArgs = new Object[] { String.valueOf(itemId) };
        }
        getWritableDb().execSQL(query, bindArgs);
    }

    /**
     * Lists items under the parent folder destinationId with thumbnail URLs. requestData must hold
     * destinationId, start, limit and searchText, since the JSON getters throw when a key is
     * missing. limit > 0 adds limit start, limit with start as the row offset.
     */
    public List<InstanceSpecificData> getInstanceSpecificData(JSONObject requestData) throws JSONException {
        long destinationId = requestData.getLong("destinationId");
        int pageNumber = requestData.getInt("start");
        int pageSize = requestData.getInt("limit");
        String searchText = requestData.getString("searchText");

        String qryFormat = "SELECT s.id, " +
                "s.objectid, " +
                " s.createddate," +
                "s.modifieddate," +
                "s.name," +
                "s.parent," +
                "s.description," +
                "s.path, " +
                "s.stage, " +
                "s.smartapp, " +
                "s.modifiedby, " +
                "s.itemtype, " +
                "sa.type, " +
                "sa.uniqueid " +
                "FROM smartitems s JOIN smartapps sa on sa.id = s.smartapp WHERE s.parent = %d ";
        qryFormat = String.format(qryFormat,
                destinationId
                );
        qryFormat = qryFormat + (pageSize > 0 ? "" + String.format(" limit %d, %d", pageNumber, pageSize) : "");

        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.rawQuery(qryFormat,null);
        List<InstanceSpecificData> instanceSpecificDatas = new LinkedList<>();
        try {
            if(cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        InstanceSpecificData data = new InstanceSpecificData();
                        data.setObjectGUID(cursor.getString(0));
                        data.setItemId(cursor.getLong(1));
                        data.setModifiedOn(IQUtils.convertToDateString(cursor.getLong(3)));
                        data.setName(cursor.getString(4));
                        data.setModifiedBy(cursor.getString(10));
                        // Column 11 is itemtype, read as text and stored as the file type. Form
                        // apps get a thumbnail URL only when that value parses to 2, otherwise an
                        // empty one; file apps always get one from the lower-cased item id. A
                        // non-numeric itemtype in a form app throws NumberFormatException.
                        data.setFileType(cursor.getString(11));
                        data.setAppType(cursor.getString(12));
                        if(data.getAppType().equalsIgnoreCase("form")) {
                            data.setThumbnailUrl("");
                            if(Integer.parseInt(data.getFileType()) ==2){
                                String thumbnailpath = Configuration.getFileStream(data.getObjectGUID().toLowerCase());
                                data.setThumbnailUrl(thumbnailpath);
                            }
                        }else if(data.getAppType().equalsIgnoreCase("file")){
                            String thumbnailpath = Configuration.getFileStream(data.getObjectGUID().toLowerCase());
                            data.setThumbnailUrl(thumbnailpath);
                        }
                        instanceSpecificDatas.add(data);
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return instanceSpecificDatas;
    }

    /**
     * Counts the rows getInstanceSpecificData lists, without paging; count(*) yields a single row,
     * so the loop reads it once.
     */
    public int getTotalInstanceSpecificData(JSONObject requestData) throws JSONException {
        long destinationId = requestData.getLong("destinationId");
        String qryFormat = "SELECT count(*) as totalCount FROM smartitems s JOIN smartapps sa on sa.id = s.smartapp WHERE s.parent = %d ";

        qryFormat = String.format(qryFormat,
                destinationId);

        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.rawQuery(qryFormat,null);
        int totalCount = 0;
        try {
            if(cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        totalCount = cursor.getInt(0);
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return totalCount;
    }

    /**
     * Counts pending rows of hash type 10 with the same pending test as the bucket query; the
     * count is read as text and parsed.
     */
    public int getTotalMBTilesItemsToDownload() {

        Cursor cursor = getReadableDb().rawQuery("select count(*) as totalCount from mdhashes where (hashtype = 10) and (syncstatus=0 or md5hash != downloadedmd5hash)",null);
        int totalCount = 0;
        try {
            if(cursor != null) {
                if (cursor.moveToFirst()) {
                    totalCount = Integer.parseInt(cursor.getString(0));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return totalCount;
    }

    /**
     * Returns the name of the item whose id matches ignoring case, or an empty string when none
     * does; an SQLException while reading the cursor also gives the empty string.
     */
    public String getSmartItemsName(String itemId)
    {
        String result = "";
        String qryFormat =
                "select name from smartitems where lower(id) = lower(?)";

        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.rawQuery(qryFormat, new String[] { String.valueOf(itemId) });
        try
        {
            if(cursor != null)
                if (cursor.moveToFirst()) {
                    result = cursor.getString(0);
                }
        } catch (SQLException sqlex)
        {
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the stored content version for an id matched ignoring case, or 0 when no item
     * matches or reading fails with SQLException.
     */
    public int getContentVersion(String itemId){
        int version = 0;
        String qryFormat = "select version from smartitems where lower(id) = lower(?) ";

        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.rawQuery(qryFormat, new String[] { String.valueOf(itemId) });
        try
        {
            if(cursor != null)
                if (cursor.moveToFirst()) {
                    version = cursor.getInt(0);
                }
        } catch (SQLException sqlex)
        {
            return version;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return version;
    }

    private WorkActivity.LocationInfo getItemLocationInfo(String latitude, String longitude, String metaData, int entityType) throws JSONException {
        WorkActivity.LocationInfo locationInfo = (new WorkActivity()).new LocationInfo();
        locationInfo.setLatitude(latitude);
        locationInfo.setLongitude(longitude);
        if(metaData != null){
            JSONObject systemDataObj = new JSONObject(metaData);
            JSONObject mapObj = systemDataObj.getJSONObject("systemData").optJSONObject("map");
            if(mapObj != null){
                locationInfo.setAddress1(mapObj.getString("street"));
                locationInfo.setAddress2("");
                locationInfo.setCity(mapObj.getString("city"));
                locationInfo.setState(mapObj.getString("state"));
                locationInfo.setZip(mapObj.getString("zip"));
                locationInfo.setGeoSymbol(mapObj.optJSONObject("geoSymbol"));
                locationInfo.setEntityType(entityType);
            }
        }
        return locationInfo;
    }

    /**
     * Returns metaData.scheduleData; null when metaData exists without scheduleData, and an empty
     * object when the string is null or lacks metaData.
     */
    private JSONObject getScheduledData(String metaData) throws JSONException {
        if(metaData != null){
            JSONObject metaDataObj = new JSONObject(metaData);
            if(metaDataObj.has("metaData")) {
                return metaDataObj.getJSONObject("metaData").optJSONObject("scheduleData");
            }
        }
        return new JSONObject();
    }

    /**
     * Returns the metaData object or an empty object, so callers can call has() on the result
     * without a null check.
     */
    private JSONObject getMetaData(String metaData) throws JSONException {
        if(metaData != null){
            JSONObject metaDataObj = new JSONObject(metaData);
            JSONObject scheduledDataObj = metaDataObj.has("metaData")?
                    metaDataObj.getJSONObject("metaData"):
                    null;
            if (scheduledDataObj != null){
                return scheduledDataObj;
            }
        }
        return new JSONObject();
    }

    /**
     * Returns systemData.map.geoSymbol; null when the map has no geoSymbol, and an empty object
     * when the string is null or lacks systemData or map.
     */
    private JSONObject getGeoSymbolObj(String metaData) throws JSONException {
        if(metaData != null){
            JSONObject metaDataObj = new JSONObject(metaData);
            JSONObject systemDataObj = metaDataObj.has("systemData")?
                    metaDataObj.getJSONObject("systemData"):
                    null;
            if (systemDataObj != null && systemDataObj.has("map")) {
                return systemDataObj.getJSONObject("map").optJSONObject("geoSymbol");
            }
        }
        return new JSONObject();
    }

    /**
     * True when at least one role id configured in the project's daily settings is also supported
     * for the project instance. Example: configured [3, 5] and supported [5, 7] leave [5], so the
     * result is true. retainAll changes the list returned by getConfiguredRoleIdsToCreate in
     * place.
     */
    public boolean canCreateJournalEntryBasedOnRole(long projectId) throws JSONException {

        UserSmartappInstanceRolesRepo userSmartappInstanceRolesRepo = new UserSmartappInstanceRolesRepo();
        ProjectRepo projectRepo = new ProjectRepo();
        JSONObject dailySettings = projectRepo.getProjectDailySettings(projectId);
        List<String> configuredRoles = IQUtils.getConfiguredRoleIdsToCreate(dailySettings);
        List<String> instanceSupportedRoles = userSmartappInstanceRolesRepo.getSupportedRolesForInstance(projectId);
        configuredRoles.retainAll(instanceSupportedRoles);
        return configuredRoles.size() > 0;
    }

    /**
     * Wraps the three branch queries in an outer select that adds today's STA approval fields. The
     * returned SQL ends with the union's closing parenthesis and no alias; getScheduledItemsList
     * appends a, and the correlated subqueries refer to that alias as a.itemid.
     */
    private String getWorkPlannerQuery(long projectId) {
        String planActivityJson = buildWorkActivityQuery(projectId);
        String planManpower = buildManPowerQuery(projectId);
        String planDailyViewReport = buildDailyViewReportQuery();

        /*For getting properties to check verification done or not and related fields also push to
        * client side
        */
        long zeroLongStamp = IQUtils.getTodaysZeroHourTimeStamp();
        // Approvals count only when approvedon lies between these two stamps, the start and end of
        // the current day as IQUtils computes them.
        long endOFDayLongStamp = IQUtils.getTodayEndHourTimeStamp();

        // The outer select picks columns by name, and a compound select takes its column names
        // from its first branch, so these names must match the aliases in buildWorkActivityQuery.
        String selectPart = "select activityType, project, wfdata, itemuniqueid, itemid, itemname, itemdescption, smartapp, latitude, longitude, " +
                "smartappuniqueid , activityid, activitycreatedon, showstart , showfinish, startdate, enddate, teamid, customiconcolor, " +
                "customiconcharacters, isscheduled, isworkactive, isworkcomplete, locationmddata, activityname, mdata, requirestarttocomplete, " +
                "showtime, stacategoryid, ";

        /*to check if approved date satifies then we need to send these fields*/
        String verificationClause = String.format("(SELECT us.id FROM schedulemdstacategories sc " +
                        " LEFT JOIN workplannermultidaytask md ON sc.itemid=md.itemid " +
                        " LEFT JOIN users us ON (us.id=sc.Approvedby OR us.id=md.approvedby)" +
                        " WHERE sc.Itemid = a.itemid AND (sc.ApprovedOn BETWEEN %d AND %d " +
                        "OR md.ApprovedOn BETWEEN %d AND %d ))", zeroLongStamp,
                endOFDayLongStamp, zeroLongStamp, endOFDayLongStamp) + " as staapprovedby, " +
                String.format("(SELECT us.firstname || ' '|| us.lastname  FROM schedulemdstacategories sc " +
                        "LEFT JOIN workplannermultidaytask md ON sc.itemid=md.itemid " +
                        " LEFT JOIN users us ON us.id=sc.Approvedby  WHERE sc.Itemid=a.itemid" +
                        " AND sc.ApprovedOn BETWEEN %d AND %d)", zeroLongStamp, endOFDayLongStamp) +
                " as staapprovedbyname, " +
                String.format("(SELECT Case WHEN sc.approvedon is NOT NULL THEN  sc.approvedon ELSE md.approvedon END " +
                " FROM schedulemdstacategories sc " +
                " LEFT JOIN workplannermultidaytask md ON sc.itemid=md.itemid " +
                " WHERE sc.Itemid=a.itemid AND (sc.ApprovedOn BETWEEN %d AND %d OR md.ApprovedOn BETWEEN %d AND %d ))",
                zeroLongStamp, endOFDayLongStamp, zeroLongStamp, endOFDayLongStamp) + " as staapprovedon, " +
                String.format("CASE WHEN EXISTS (SELECT 1 FROM schedulemdstacategories sc WHERE sc.Itemid = a.itemid " +
                                "AND sc.ApprovedOn  BETWEEN %d AND %d )  OR EXISTS " +
                                "(SELECT 1 FROM workplannermultidaytask mt WHERE mt.itemid=a.itemid AND mt.ApprovedOn   BETWEEN %d AND %d ) THEN 0 ELSE 1 END ",
                        zeroLongStamp, endOFDayLongStamp, zeroLongStamp, endOFDayLongStamp) + " as showSTAReview, " +
        " inspectionrequired, hasPermits, "+
        /* ManPower - fields */
        "manpowerid, ason, createdby, createdon, modifiedBy, modifiedOn,  stage, type, category, resources, hours, companyColor, companyName, companyid" +
                ", comments, totalResources, totalHours, canCreate, canVerify, tradeName, rtlschangereason, companythumbnail, " +
        /* DailyViewReport fields */
        " dvrname, dvrcreatedby, dvrcreateddate, dvrstatus, dvrcanverify, dvrcanreview, dvrid, dvrobjectid," +
                "usFirstName, usLastName, csCompanyColor, csCompanyName, sentBackOn, " +
                " urFirstName, urLastName, crCompanyColor, crCompanyName, reviewedOn, " +
                " uvFirstName, uvLastName, cvCompanyColor, cvCompanyName, verifiedOn from ( ";

        // UNION ALL matches columns by position, so the three branches must list the same number
        // of columns in the same order; the branches fill fields they do not use with null.
        String formatActivityQuery = selectPart + verificationClause + planActivityJson + " UNION ALL " + planManpower +
                " UNION ALL " + planDailyViewReport + ")";

        return formatActivityQuery;
    }

    /**
     * Selects workflow rows with item, app, activity name, STA category, permit flags and
     * locationmddata, padding manpower and report columns with null. A row is kept when it is a
     * visible WorkActivity, a completed inactive ScheduleItem, or another type other than
     * ScheduleItem and Acknowledge with no Workflow_Action or WorkReviewActivity operation in
     * states 0, 1, 2 or 4.
     */
    private String buildWorkActivityQuery(long projectId) {
        // get workactivity table info
        String selectPart = "select distinct w.type as activityType, w.data as wfdata, s.id as itemuniqueid, " +
                "s.objectid as itemid, s.name as itemname, " +
                " s.description as itemdescption, s.smartapp as smartapp, s.latitude as latitude, s.longitude as longitude, " +
                "sa.uniqueid as smartappuniqueid, w.activityid as activityid, " +
                " w.activitycreatedon as activitycreatedon, w.showstart as showstart, w.showfinish as showfinish, w.startdate as startdate, " +
                "w.enddate as enddate , w.teamid as teamid, w.customiconcolor as customiconcolor, w.customiconcharacters as customiconcharacters , " +
                "w.isscheduled  as isscheduled,  w.isworkactive as isworkactive, w.isworkcomplete as isworkcomplete ,  " +
                ((IQUtils.isFieldExist(getWritableDb(),"workflow", "locationmddata"))?
                        " w.locationmddata as locationmddata ":"null as locationmddata") +
                " " +
                " , ma.name as activityname,  f.project as project , s.data as mdata, w.requirestarttocomplete as requirestarttocomplete, " +
                "sd.showtimeforschedulemd as showtime, smsc.stacategoryid as stacategoryid, smsc.approvedby as staapprovedby, " +
                "u.firstname || ' '|| u.lastname as staapprovedbyname, smsc.approvedon as staapprovedon, " +
                "sp.isinspectionrequired as inspectionrequired, case when sprt.permits > 0 " +
                "  then 1 else 0 end as hasPermits, " +
                " null as manpowerid , null as ason, null as createdby, null as createdon, null as modifiedBy, " +
                "null as modifiedOn, f.project as project, null as stage, null as type,  null as category, " +
                "null as resources, null as hours, null as companyColor, null as companyName, null as companyid, " +
                "null as comments, null as totalResources, null as totalHours, null as canCreate, null as canVerify, " +
                "null as tradeName, null as rtlschangereason, null as companythumbnail, " +
                "f.project as project, null as dvrname, null as dvrcreatedby, null as dvrcreateddate, null as dvrstatus, " +
                "null as dvrcanverify, null  as dvrcanreview, null as dvrid, null as dvrobjectid, " +
                "null as usFirstName, null as usLastName, null as csCompanyColor, null as csCompanyName, null as sentBackOn, " +
                " null as urFirstName, null as urLastName, null as crCompanyColor, null as crCompanyName, null as reviewedOn, " +
                " null as uvFirstName, null as uvLastName, null as cvCompanyColor, null as cvCompanyName, null as verifiedOn" +
                " from workflow w ";

        // schedulemdstacategories is grouped by itemid so a task with several categories joins a
        // single row; SQLite fills the other columns from one row of each group.
        String joinToFetchStatus = "join smartitems s on s.objectid = w.id join folders f on f.id = s.parent " +
                "join smartapps sa on sa.id = s.smartapp " +
                "join myactivities ma on ma.activityid = w.activityid " +
                "left join smartappconfigdetails sd on sd.smartappid =  s.smartapp " +
                "left join (select  * from schedulemdstacategories GROUP BY itemid )  smsc on smsc.itemid = s.objectid " +
                "left join users u on u.id = smsc.approvedby " +
                "left join safetypermitrequests spr on spr.requestid = s.id " +
                "left join safetypermits sp on sp.id = spr.safetypermitid " +
                "left join sprt on sprt.taskid = s.id " +
                "left join operations op on op.itemid = s.id and op.operation in ('Workflow_Action','WorkReviewActivity') and " +
                " (op.serverstatus in (0, 1, 2, 4)) "+
                "where (" +
                "(w.type = 'WorkActivity' and w.showstart in (1, 0) and w.showfinish in (1, 0))" +
                " or " +
                "(w.type = 'ScheduleItem' and w.isworkcomplete = 1 and w.isworkactive = 0)" +
                " or " +
                "(w.type not in ('ScheduleItem','Acknowledge') and op.itemid is null)" +
                ") ";

        // The sprt common table counts, per task, the permit requests whose safetypermitid is
        // above 0; hasPermits is 1 when that count is positive. Placed at the start of the first
        // branch, the WITH clause heads the whole union inside the outer select.
        String hasPermitRequest =" WITH sprt AS ( select taskid,  count (1) as permits from safetypermitrequests spr where spr.safetypermitid > 0 GROUP BY spr.taskid ) ";
        String planActivity = hasPermitRequest + selectPart + joinToFetchStatus;
        return planActivity;
    }

    /**
     * Manpower branch: one row per projectmanpowerdetails entry with cancreate or canverify set,
     * with item dates and stage from its smartitems row. The company comes from pm.companyid when
     * that column exists, otherwise from the company of the user who last modified the item.
     * rtlschangereason is null when its column is absent.
     */
    private String buildManPowerQuery(long projectId) {
        // get projectmanpower table info
        boolean companyidExit = checkIfColumnExists("projectmanpowerdetails","companyid");
        boolean tradeidExist = checkIfColumnExists("projectmanpowerdetails","tradeid");
        String joinClauseManPower = "";
        String selectPart = "select distinct 'ManPower' as activityType, null as wfdata, null as itemuniqueid, null as itemid, " +
                "null as itemname, null as itemdescption, null as smartapp,  null as latitude, null as longitude, " +
                "null as smartappuniqueid, null as activityid, null as activitycreatedon, null as showstart, null as showfinish, " +
                "null as startdate,  null as enddate ,null as teamid,  null as customiconcolor, null as customiconcharacters ," +
                "null  as isscheduled , null as isworkactive, null as isworkcomplete, null as locationmddata, " +
                "null as activityname,  f.project as project, null as mdata, null as requirestarttocomplete, " +
                "null as showtime, null as stacategoryid, null as staapprovedby,  " +
                "null as staapprovedbyname, null as staapprovedon, null as inspectionrequired, 0 as hasPermits,  " +
                "pm.manpowerid as manpowerid " +", " +
                "pm.ason as ason, " +
                "s.createdbyid as createdby, " +
                "s.createddate as createdon, " +
                "s.modifiedbyid as modifiedBy, " +
                "s.modifieddate as modifiedOn,  " +
                "f.project as project,  " +
                "s.stage as stage, " +
                "pm.type as type,  " +
                "pm.category as category, " +
                "pm.resources as resources, " +
                "pm.hours as hours, " +
                "c.color as companyColor, " +
                "c.name as companyName, " +
                "null as companyid, " +
                "pm.comments as comments, " +
                "pm.totalresources as totalResources, " +
                "pm.totalhours as totalHours, " +
                " pm.cancreate as canCreate, " +
                " pm.canverify as canVerify, " +
                " pm.tradename as tradeName, " + (checkIfColumnExists("projectmanpowerdetails", "rtlschangereason") ?
                "pm.rtlschangereason as rtlschangereason" : "null as rtlschangereason") + " , " +
                " c.thumbnailurl as companythumbnail, f.project as project, null as dvrname, null as dvrcreatedby, " +
                "null as dvrcreateddate, null  as dvrstatus, null as dvrcanverify, null  as dvrcanreview, null as dvrid, " +
                "null as dvrobjectid,null as usFirstName, null as usLastName, null as csCompanyColor, " +
                "null as csCompanyName, null as sentBackOn,  null as urFirstName, null as urLastName, " +
                "null as crCompanyColor, null as crCompanyName, null as reviewedOn,  null as uvFirstName, " +
                "null as uvLastName, null as cvCompanyColor, null as cvCompanyName, null as verifiedOn" +
                " from " +
                "projectmanpowerdetails pm ";

        joinClauseManPower = companyidExit ? "join smartitems s on s.id = pm.manpowerid " +
                " left join folders f on f.id = s.parent left join company c on pm.companyid = c.id " :
                "join smartitems s on s.id = pm.manpowerid " +
                " left join folders f on f.id = s.parent left join users u on u.id = s.modifiedbyid " +
                "left join company c on u.companyid = c.id ";

        selectPart = selectPart + joinClauseManPower + "where (pm.cancreate = 1 OR pm.canverify = 1)";
        return selectPart;
    }

    /**
     * Daily view report branch for rows where either permission flag is 1. The item is matched by
     * objectid and must sit in a filesmodefolders folder, whose projectid supplies the project;
     * the company join is inner, so a report without a matching company is dropped. The three user
     * and company pairs are left joins, so absent users give null names.
     */
    private String buildDailyViewReportQuery(){
        String planDailyViewReport = "select distinct 'DailyViewReport' as activityType, null as wfdata,  s.id as itemuniqueid," +
                " s.objectid as itemid," +
                " null as itemname, null as itemdescption, null as smartapp,  null as latitude, null as longitude, " +
                "null as smartappuniqueid, null as activityid, null as activitycreatedon, null as showstart, null as showfinish, " +
                "null as startdate, null as enddate, null as teamid,  null as customiconcolor, null as customiconcharacters ," +
                "null  as isscheduled ," +
                "null as isworkactive, null as isworkcomplete, null as locationmddata, null as activityname, hf.projectid as project," +
                " null as mdata, null as requirestarttocomplete, null as showtime,"+
                " null as stacategoryid, null as staapprovedby, null as staapprovedbyname, null as staapprovedon,"+
                " null as inspectionrequired, 0 as hasPermits, " +
                "null as manpowerid , null as ason, null as createdby, " +
                "null as createdon, null as modifiedBy, null as modifiedOn, hf.projectid as project, " +
                " null as stage, null as type,  null as category,"+
                "null as resources, null as hours, c.color as companyColor, " +
                "c.name as companyName, c.id as companyid, null as comments, null as totalResources, null as totalHours, null as canCreate," +
                " null as canVerify, null as tradeName, null as rtlschangereason, null as companythumbnail, " +
                "hf.projectid as project, s.name as dvrname, s.createdby as dvrcreatedby, " +
                "s.createddate as dvrcreateddate, dvr.status as dvrstatus, dvr.canverify  as dvrcanverify, " +
                "dvr.canreview  as dvrcanreview, null as dvrid, dvr.objectid as dvrobjectid," +
                "us.firstname as usFirstName, us.lastname as usLastName, cs.color as csCompanyColor, cs.name as csCompanyName, " +
                "dvr.sentbackOn as sentBackOn, " +
                " ur.firstname as urFirstName, ur.lastname as urLastName, cr.color as crCompanyColor, cr.name as crCompanyName, " +
                "dvr.reviewedon as reviewedOn, " +
                " uv.firstname as uvFirstName, uv.lastname as uvLastName, cv.color as cvCompanyColor, " +
                "cv.name as cvCompanyName, dvr.verifiedon as verifiedOn from dailyviewreports dvr ";
        String joinClause = "join smartitems s on s.objectid = dvr.objectid " +
                " join filesmodefolders hf on hf.id = s.parent " +
                "inner join company c on c.id = dvr.companyid " +
                " left join users us on us.id = dvr.sentbackby left join company cs on cs.id = us.companyid " +
                " left join users ur on ur.id = dvr.reviewedby left join company cr on cr.id = ur.companyid " +
                " left join users uv on uv.id = dvr.verifiedby left join company cv on cv.id = uv.companyid " +
                " where dvr.canverify = 1 OR dvr.canreview = 1  ";

        return planDailyViewReport + joinClause;
    }

    /**
     * Returns a task's partial day ranges as objects with partialStart and partialEnd, each a UTC
     * date string or 0 when the stamp is not positive. A null id or a missing table yields an
     * empty array; uniqueid is matched ignoring case.
     */
    private JSONArray getMultiDayTasks(String uniqueId) throws JSONException {
        boolean isTablePresent = IQUtils.isTableExist(getWritableDb(), "workplannermultidaytask");
        JSONArray partialDates = new JSONArray();
        if (uniqueId != null && isTablePresent) {
            String query = "select startdate, enddate" +
                    " from workplannermultidaytask where lower(uniqueid) = lower(?)";

            Cursor cursor = getReadableDb().rawQuery(query, new String[] { uniqueId });
            try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    JSONObject dateInfo = new JSONObject();
                    long startdate = cursor.getLong(0);
                    long enddate = cursor.getLong(1);
                    dateInfo.put("partialStart", cursor.getLong(0) > 0 ? IQUtils.convertToUTCDateString(startdate) : 0);
                    dateInfo.put("partialEnd", cursor.getLong(1) > 0 ? IQUtils.convertToUTCDateString(enddate) : 0);
                    partialDates.put(dateInfo);
                } while (cursor.moveToNext());
            }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return partialDates;
    }

    /**
     * Resolves location tag ids for a task. locationTagIds is inserted verbatim into the IN list,
     * so it must be a comma-separated id list such as 4,9; null formats as in (null), which
     * matches nothing. A tag without its own drawing guid takes its parent's, or an empty string
     * when neither has one.
     */
    private ArrayList<WorkActivity.LocationTags> getLocationTags(String locationTagIds) {
        boolean isFeatureAdded = IQUtils.isFieldExist(getWritableDb(), "workflow", "locationmddata");
        ArrayList<WorkActivity.LocationTags> locationTags = new ArrayList<>();
        if (isFeatureAdded) {
            String qryFormat = "select pli.id, pli.projectid, pli.name, pli.path, " +
                    "ifnull(pli.contentguid, p.contentguid ) as drawingguid " +
                    " from projectlocationitems pli " +
                    " left join projectlocationitems p on p.id = pli.parentid " +
                    " where pli.id in (%s)";
            qryFormat = String.format(qryFormat, locationTagIds);
            SQLiteDatabase db = getReadableDb();
            Cursor cursor = db.rawQuery(qryFormat, null);
            try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    WorkActivity.LocationTags tag = (new WorkActivity()).new LocationTags();
                    tag.setId(cursor.getLong(0));
                    tag.setProjectId(cursor.getLong(1));
                    tag.setName(cursor.getString(2));
                    tag.setPath(cursor.getString(3));
                    tag.setDrawingGuid(!cursor.isNull(4) ? cursor.getString(4): "");
                    locationTags.add(tag);
                } while (cursor.moveToNext());
            }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return locationTags;
    }

    /**
     * Maps a manpower stage name to a status number ignoring case: Draft 0, the submitted and
     * awaiting approval stages 1, SentBack 2, Verified 3, anything else -1. A null stage throws
     * NullPointerException.
     */
    private int getManpowerStatus(String stage){
        int status = -1;
        if(stage.equalsIgnoreCase("Draft"))
            status = 0;
        else if(stage.equalsIgnoreCase("Submitted for Review") || stage.equalsIgnoreCase("Awaiting Approval"))
            status = 1;
        else if(stage.equalsIgnoreCase("SentBack"))
            status = 2;
        else if(stage.equalsIgnoreCase("Verified"))
            status = 3;
        else if(stage.equalsIgnoreCase("SentBack"))
            status = 5;

        return status;
    }

    /**
     * Overrides the base class hook with the smartitems table name.
     */
    @Override
    public String getTableName() { return TABLE_SMARTITEM; }
}
