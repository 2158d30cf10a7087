/*
 * Stores location data in two SQLite tables. devicelocations is a queue of fixes with
 * ever-increasing ids; it is read and deleted oldest-first in batches of equal size, and each row
 * uses the short JSON keys lt, lg, alt, acc, dt, rd both in and out. smartitemswithingps records
 * the items the device is currently inside, with a discarded flag. The entry and exit methods
 * compare an incoming list of items currently inside against that table. They return the items
 * newly entered or left, and insert or delete rows so the same change is not reported twice.
 */
package com.weltavia.IQLocationManger;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.Constants;
import com.weltavia.dal.SyncBaseRepo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationRepo extends SyncBaseRepo {
    public static final String TAG = "LocationRepo";



    /**
     * Columns of the table that holds items the device is inside; isdiscarded receives the
     * allowGPSTrack value or the flag set by updateDiscardedFlag.
     */
    static final String TABLE_SMARTITEMSWITHINGPS = "smartitemswithingps";
    static final String KEY_SMARTITEMID = "smartitemid";
    static final String KEY_NAME = "name";
    static final String KEY_GEOEVENT = "geoevent";
    static final String KEY_ALERTTYPE = "alerttype";
    static final String KEY_ISDISCARDED = "isdiscarded";


    /**
     * Returned by getTableName for the base repository; the other table is addressed only through
     * its own constant.
     */
    static final String TABLE_NAME = "devicelocations";
    static final String KEY_ID = "id";
    static final String KEY_LATITUDE = "latitude";
    static final String KEY_LONGITUDE = "longitude";
    static final String KEY_ALTITUDE = "altitude";
    static final String KEY_ACCURACY = "accuracy";
    static final String KEY_DATATYPE = "datatype";
    static final String KEY_RECEIVED = "received";
    static final String KEY_HORIZONTAL = "horizontal";
    static final String KEY_VERTICAL = "vertical";


    /**
     * Needs all of the keys lt, lg, alt, acc, dt and rd. A missing key throws JSONException, so
     * the row is not inserted and the error is only logged. The horizontal and vertical columns
     * are never written.
     */
    public void addOrUpdateFromJson(final JSONObject object) {
        final SQLiteStatement bindings = getWritableDb().compileStatement("INSERT OR REPLACE INTO devicelocations(id, latitude, longitude, altitude, accuracy, datatype, received) VALUES (?,?,?,?,?,?,?)");
        try {
            // The id is one above the current maximum, so rows keep their arrival order for the
            // oldest-first reads and deletes.
            bindings.bindLong(1, getMAXCountRecrods());
            bindings.bindDouble(2, object.getDouble("lt"));
            bindings.bindDouble(3, object.getDouble("lg"));
            bindings.bindDouble(4, object.getDouble("alt"));
            bindings.bindDouble(5, object.getDouble("acc"));
            bindings.bindString(6, object.getString("dt"));
            bindings.bindString(7, object.getString("rd"));

            bindings.executeInsert();
            bindings.clearBindings();
        } catch (JSONException | SQLException e) {
            Log.e(TAG, "IOException", e);
        } finally {
            bindings.close();
        }
    }

    /**
     * Example: with ids 1 to 5 stored, max is 5 and the result is 6; on an empty table the NULL
     * maximum reads as 0, so the first id is 1.
     */
    private long getMAXCountRecrods() {
        long value = 0;
        String MAXQUERY = "select max(id) as maxValue from  devicelocations";
        Cursor cursorMAX = getReadableDb().rawQuery(MAXQUERY, null);
        try {
            if (cursorMAX != null && cursorMAX.moveToFirst()) {
                // The aggregate query yields one row, so the loop runs once.
                do {
                    value = cursorMAX.getLong(0);
                } while (cursorMAX.moveToNext());
            }
        } finally {
            cursorMAX.close();
        }
        return value + 1;
    }

    /**
     * Returns up to limit of the oldest rows in the same key format that addOrUpdateFromJson
     * accepts. Example: with ids 1, 2, 3 and limit 2, rows 1 and 2 are returned; an empty table
     * gives an empty array.
     */
    public JSONArray getLocationData(int limit) {
        final JSONArray jsonArray = new JSONArray();
        final String query = "select latitude, longitude, altitude, accuracy, datatype, received from devicelocations order by id ASC limit " + limit;
        final Cursor cursor = getReadableDb().rawQuery(query, null);
        try {
            if (cursor == null || !cursor.moveToFirst()) {
                return jsonArray;
            }
            do {
               try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("lt", cursor.getDouble(0));
                    jsonObject.put("lg", cursor.getDouble(1));
                    jsonObject.put("alt", cursor.getDouble(2));
                    jsonObject.put("acc", cursor.getDouble(3));
                    jsonObject.put("dt", cursor.getString(4));
                    jsonObject.put("rd", cursor.getString(5));

                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        } finally {
            cursor.close();
        }
        return jsonArray;
    }

    public void deleteLocations(int limit) {
        // Removes the same oldest rows that getLocationData(limit) read. Rows inserted in between
        // get higher ids, so they are not deleted.
        String query = "DELETE FROM devicelocations WHERE  id  IN (SELECT  id  FROM devicelocations ORDER BY id ASC LIMIT " + limit + ")";
        try {
            SQLiteStatement bindings = getWritableDb().compileStatement(query);
            bindings.execute();
            bindings.clearBindings();
            bindings.close();
        } catch (SQLException e) {
            Log.e(TAG, "IOException", e);
        }
    }

    /**
     * Expects keys id, name, geoEvent, alertType and allowGPSTrack; allowGPSTrack is stored in the
     * isdiscarded column. A row with the same key is replaced.
     */
    public void addOrUpdatePGSTrackingItems(final JSONObject object) {
        final SQLiteStatement bindings = getWritableDb().compileStatement("INSERT OR REPLACE INTO smartitemswithingps(smartitemid, name, geoevent, alerttype, isdiscarded ) VALUES (?,?,?,?,?)");
        try {
            bindings.bindDouble(1, object.getDouble("id"));
            bindings.bindString(2, object.getString("name"));
            bindings.bindDouble(3, object.getDouble("geoEvent"));
            bindings.bindDouble(4, object.getDouble("alertType"));
            bindings.bindDouble(5, object.getInt("allowGPSTrack"));

            bindings.executeInsert();
            bindings.clearBindings();
        } catch (JSONException | SQLException e) {
            Log.e(TAG, "IOException", e);
        } finally {
            bindings.close();
        }
    }

    /**
     * Takes the items the device is currently inside and returns the stored entry rows (geoevent
     * 1) whose id is absent from that list, meaning items the device has left. Each is returned as
     * an exit with geoEvent 0 and then deleted from the table.
     */
    public JSONArray getListOfGPSItemsWithExitEvent(JSONArray jsonArray) {
        int length = jsonArray.length();
        StringBuilder strBuildIds = new StringBuilder();
        for(int i=0;i<length;i++)
        {
            try {
                // An element without an integer id is skipped, so it counts as not currently
                // inside.
                strBuildIds.append(jsonArray.getJSONObject(i).getInt("id"));
                strBuildIds.append(",");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String strList = "";
        // Drops the trailing comma, e.g. ids 4 and 7 build "4,7," and become "4,7".
        if(strBuildIds.length()>0)
            strList = strBuildIds.substring(0,strBuildIds.length()-1);
        JSONArray exitEventAcceptedProjects = new JSONArray();
        final String queryGpsTableWithEventExit = String.format("select smartitemid, name, geoevent, alerttype, isdiscarded from %s where smartitemid not in (%s) and geoevent = 1",TABLE_SMARTITEMSWITHINGPS,strList);
        Cursor cursor = getReadableDb().rawQuery(queryGpsTableWithEventExit, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("id", cursor.getDouble(0));
                        jsonObject.put("name", cursor.getString(1));
                        // geoEvent 0 marks this object as an exit, while the stored row had
                        // geoevent 1.
                        jsonObject.put("geoEvent", 0);
                        int alerttype = cursor.getInt(3);
                        int allowGPSTrack = cursor.getInt(4);
                        jsonObject.put("alertType", alerttype);
                        jsonObject.put("allowGPSTrack", allowGPSTrack);
                        exitEventAcceptedProjects.put(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        strBuildIds = new StringBuilder();
        length = exitEventAcceptedProjects.length();
        for(int i=0;i<length;i++)
        {
            try {
                strBuildIds.append(exitEventAcceptedProjects.getJSONObject(i).getInt("id"));
                strBuildIds.append(",");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        strList = "";
        if(strBuildIds.length()>0)
            strList = strBuildIds.substring(0,strBuildIds.length()-1);
        // remove the exited items from the local table

        final String deleteGeoEntryItems = String.format("delete from %s where smartitemid in (%s) ", TABLE_SMARTITEMSWITHINGPS, strList);
        try {
            SQLiteStatement bindings = getWritableDb().compileStatement(deleteGeoEntryItems);
            bindings.execute();
            bindings.clearBindings();
            bindings.close();
        } catch (SQLException e) {
            Log.e(TAG, "IOException", e);
        }

        return exitEventAcceptedProjects;
    }


    /**
     * Takes the items the device is currently inside and returns the ones not yet stored, meaning
     * newly entered items, with tracking settings attached. Each is also inserted, so a later call
     * with the same id finds it stored and does not report it again.
     */
    public JSONArray getListOfGPSItemsWithEntryEvent(JSONArray jsonArray) {

        JSONArray entryEventRejectedProjects = new JSONArray();
        int length = jsonArray.length();
        Map<Integer,JSONObject> geofencingItems = new HashMap<>();
        StringBuilder strBuildIds = new StringBuilder();
        for (int i = 0; i < length; i++) {
            try {
                int num = jsonArray.getJSONObject(i).getInt("id");
                // Keyed by id, so a duplicate id keeps only the last object.
                geofencingItems.put(num, jsonArray.getJSONObject(i));
                strBuildIds.append(num);
                strBuildIds.append(",");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String strList = "";
        if (strBuildIds.length() > 0)
            strList = strBuildIds.substring(0,strBuildIds.length()-1);

        String query = String.format("select smartitemid, name, geoevent, alerttype from %s where smartitemid in (%s)",TABLE_SMARTITEMSWITHINGPS,strList);
        Cursor cursor = getReadableDb().rawQuery(query, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("id", cursor.getDouble(0));
                        jsonObject.put("name", cursor.getDouble(1));
                        // Removing the ids already stored leaves only the items that are new.
                        geofencingItems.remove((int)cursor.getDouble(0));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // Nothing new means an empty result and no further queries.
        if (geofencingItems.size() <= 0)
            return entryEventRejectedProjects;



        strBuildIds = new StringBuilder();
        for(Map.Entry<Integer,JSONObject> map : geofencingItems.entrySet())
        {
            strBuildIds.append(map.getKey());
            strBuildIds.append(",");
        }

         strList = null;
        if (strBuildIds.length() > 0)
            strList = strBuildIds.substring(0, strBuildIds.length() - 1);


        // Looks up the tracking setting and alert type for each new item by joining its mapped
        // entity to its smart app.
        String readDataQuery = String.format("select sa.id, sa.allowgpstracking, sa.gpstrackingalerttype, me.objectid, me.objectappid from smartapps sa JOIN mappedentities me on me.objectappid = sa.id where me.objectid in (%s)", strList);
        Cursor mdata = getReadableDb().rawQuery(readDataQuery, null);
        try {

            if (mdata != null && mdata.moveToFirst()) {
                do {
                    int alertType = 0;
                    try {
                         alertType = (int) mdata.getDouble(2);
                         int smartItemId = (int) mdata.getLong(3);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("id", smartItemId);
                        jsonObject.put("name", geofencingItems.get(smartItemId).getString("name"));
                        jsonObject.put("alertType", alertType);
                        jsonObject.put("geoEvent", Constants.GeoEvent.EVENT_ENTRY.getGeoLocationEvent());

                        // allowgpstracking is stored as a 0/1 flag
                        double wasAcceptedByPGS = mdata.getDouble(1);
                        // An allowgpstracking value of 1 becomes allowGPSTrack 0 and any other
                        // value becomes 1. That value lands in the isdiscarded column through
                        // addOrUpdatePGSTrackingItems.
                        jsonObject.put("allowGPSTrack", wasAcceptedByPGS == 1.0?0:1);
                        // The input object is replaced by the built one; only the name is taken
                        // from the input.
                        geofencingItems.remove(smartItemId);
                        geofencingItems.put(smartItemId, jsonObject);
                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException", e);
                    }
                } while (mdata.moveToNext());
            }
        } finally {
            if (mdata != null)
                mdata.close();
        }

       Iterator<Map.Entry<Integer,JSONObject>> iterator =  geofencingItems.entrySet().iterator();
        try {
            while (iterator.hasNext()) {
                JSONObject item = iterator.next().getValue();
                // An item that still lacks either key gets the defaults: an entry event,
                // allowGPSTrack 1 and alertType 0.
                if(!item.has("geoEvent") || !item.has("allowGPSTrack"))
                {
                    item.put("geoEvent",Constants.GeoEvent.EVENT_ENTRY.getGeoLocationEvent());
                    item.put("allowGPSTrack", 1);
                    item.put("alertType", 0);
                }
                entryEventRejectedProjects.put(item);
                // Stored here so the next call sees this id as already inside.
                addOrUpdatePGSTrackingItems(item);
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }
        return entryEventRejectedProjects;
    }

    /**
     * Deletes the rows whose flag is 2, a value only updateDiscardedFlag passes through unchanged.
     */
    public void resetisDiscardedFlag()
    {
        try {
            SQLiteStatement bindings = getWritableDb().compileStatement("delete from smartitemswithingps where isdiscarded = 2");
            bindings.execute();
            bindings.clearBindings();
            bindings.close();
        } catch (SQLException e) {
            Log.e(TAG, "IOException", e);
        }
    }

    public void updateDiscardedFlag(int discardedFlag, long smartitemid)
    {
        final String str = "update %s set isdiscarded = %d where smartitemid = %d";
        int newDiscardedFlag = discardedFlag;
        // Maps 1 to 0, 0 to 1, keeps 2 as 2, and turns any other value into 1.
        if(discardedFlag!=2)
        {
            newDiscardedFlag = discardedFlag == 1?0:1;
        }
        final String updateFlag = String.format(str,TABLE_SMARTITEMSWITHINGPS, newDiscardedFlag, smartitemid);
        try {
            SQLiteStatement bindings = getWritableDb().compileStatement(updateFlag);
            bindings.execute();
            bindings.clearBindings();
            bindings.close();
        } catch (SQLException e) {
            Log.e(TAG, "IOException", e);
        }
    }

    /**
     * Returns the ids with flag 1 joined by commas, e.g. "12,40", or null when there are none.
     */
    public String getListOfDiscardedItemIds()
    {
        StringBuilder stringBuilder = new StringBuilder();
        final String query = String.format("select smartitemid from %s where isdiscarded = 1 ", TABLE_SMARTITEMSWITHINGPS);
        Cursor cursor = getReadableDb().rawQuery(query, null);

        try
        {
            if (cursor != null && cursor.moveToFirst())
            {
                do {
                    String entity = cursor.getString(0);
                    stringBuilder.append(entity);
                    stringBuilder.append(",");


                } while(cursor.moveToNext());
            }
        }
        finally
        {
            cursor.close();
        }
        String str =null;
        if(stringBuilder.length()>0)
            str = stringBuilder.substring(0, stringBuilder.length() - 1);
        return str;
    }


    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
