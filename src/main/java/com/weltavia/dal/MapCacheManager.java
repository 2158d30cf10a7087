/*
 * Reads map data from the local SQLite store and turns it into JSON for callers. It returns the
 * list of cached map areas, one area's details, the map items inside a bounding box, and the
 * details for a single smart item. getMapEntitiesList builds its SQL through buildMapEntitiesQuery
 * and, when a maplinks table is present, through MapLinksRepo.buildMapLinkQuery, joining the two
 * with UNION ALL so both feeds share one column layout. getCachedMapTileData works on separate
 * MBTiles databases instead, opening each in turn and writing its tiles out as PNG files on disk.
 */
package com.weltavia.dal;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.Configuration;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapCacheManager extends SyncBaseRepo {

    public static final String TAG = "MapCacheManager";

    static final String TABLE_MAPPED_ENTITIES = "mappedentities";
    static final String TABLE_MAP_CACHE_SMARTITEMS = "mapcachesmartitems";
    static final String TABLE_MAP_CACHE_MANAGER = "mapcachemanagerdata";


    /**
     * No single table backs this class; every query below names its tables directly.
     */
    @Override
    public String getTableName() {
        return "";
    }

    /**
     * Returns one {id, name} object per row of mapcachemanagerdata, in the order SQLite yields
     * them, and an empty array for an empty table. A JSON error stops the loop, and the rows built
     * so far are still returned.
     */
    public JSONArray getMapCacheList() {

        String mapCacheQuery = String.format("select id, name from %s ", TABLE_MAP_CACHE_MANAGER);
        SQLiteDatabase db = getReadableDb();
        Cursor c = db.rawQuery(mapCacheQuery, null);
        JSONArray mapCacheList = new JSONArray();
        try {
            if (c.moveToFirst()) {
                do {
                    JSONObject mapCacheObj = new JSONObject();
                    mapCacheObj.put("id", c.getString(0));
                    mapCacheObj.put("name", c.getString(1));
                    mapCacheList.put(mapCacheObj);
                } while (c.moveToNext());
            }
        } catch (JSONException e) {
            e.getMessage();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return mapCacheList;

    }

    /**
     * Looks up one cached map area by id and returns its id, name, tile key and polyline; the
     * mbtileskey column is returned under the key mbtilesfilelocation. With no matching row the
     * result is an empty object, and the cursor is closed on both branches.
     */
    public JSONObject getMapCacheItemDetails(long guid) {

        String mapCacheDetailsQuery = String.format("select id, name, mbtileskey, encodedpolyline from %s where id = '%d' ", TABLE_MAP_CACHE_MANAGER, guid);
        SQLiteDatabase db = getReadableDb();
        Cursor c = db.rawQuery(mapCacheDetailsQuery, null);
        JSONObject mapCacheData = new JSONObject();
        if (c.moveToFirst()) {
            try {
                mapCacheData.put("id", c.getLong(0));
                mapCacheData.put("name", c.getString(1));
                mapCacheData.put("mbtilesfilelocation", c.getString(2));
                mapCacheData.put("encodedpolyline", c.getString(3));
            } catch (JSONException e) {
                Log.e(TAG, "JSONException", e);
            } finally {
                c.close();
            }
        } else {
            c.close();
        }
        return mapCacheData;
    }

    /**
     * Builds the mapped-entities half of the map query. The where clause keeps entities whose cx
     * lies between SWcx and NEcx and whose cy lies between SWcy and NEcy, bounds included.
     * Locale.US keeps the decimal point a dot on any device locale, so 12.5 is written as
     * '12.500000'. A non-empty smartApps array adds an IN filter on the app's unique id.
     */
    private String buildMapEntitiesQuery(double NEcx, double NEcy, double SWcx, double SWcy, JSONArray smartApps) throws JSONException {
        String query = String.format(Locale.US, "where ((me.cx <= '%f' and me.cx >= '%f') and (me.cy <= '%f'  and me.cy >= '%f' ))", NEcx, SWcx, NEcy, SWcy);

        if (smartApps != null && smartApps.length() > 0) {
            query += String.format(" and sa.uniqueid in (%s) ", TextUtils.join(",", quoteAll(smartApps)));
        }

        // The select lists 20 columns in a fixed order that getMapEntitiesList reads by index and
        // that MapLinksRepo.buildMapLinkQuery mirrors for the UNION ALL. Link-only fields are
        // filled with empty strings, and itemtype is the constant 'document'. Changing the order
        // or count here breaks both.
        return "select me.entityid as entityid, me.entitytype as entitytype, me.objectid as objectid, me.itemid as itemid,  me.objecttype as objecttype, s.smartapp as smartapp, me.cx as cx, me.cy as cy, me.minzoom as minzoom, me.maxzoom as maxzoom,  me.encodedpolyline as encodedpolyline, sa.uniqueid as uniqueid, s.name as name, s.stage as stage, 'document' as itemtype, '' as linktype ,  '' as modifiedon, '' as description, '' as modifiedby, '' as stagecolor  from mappedentities me "
                + "  join smartitems s on lower(s.id) = lower(me.itemid)"
                + "  join smartapps sa on sa.id = s.smartapp "
                + query;
    }

    /**
     * Turns each element from IQUtils.getStringList into an SQL string literal with
     * DatabaseUtils.sqlEscapeString, which wraps it in single quotes and doubles any quote inside,
     * so abc becomes 'abc'. The results are joined with commas into the IN list.
     */
    private static List<String> quoteAll(JSONArray values) throws JSONException {
        List<String> quoted = new ArrayList<String>();
        for (Object value : IQUtils.getStringList(values)) {
            quoted.add(DatabaseUtils.sqlEscapeString(String.valueOf(value)));
        }
        return quoted;
    }

    /**
     * Returns the map items inside the given box as JSON objects, each with nested spatialData and
     * smartapp, plus a link or itemInfo object chosen by the row's item type.
     */
    public JSONArray getMapEntitiesList(double NEcx, double NEcy, double SWcx, double SWcy, JSONArray smartApps, String searchTxt) throws JSONException {

        String query = buildMapEntitiesQuery(NEcx, NEcy, SWcx, SWcy, smartApps);

        // When a maplinks table exists, link rows are appended with UNION ALL and the combined set
        // is limited to rows that have both coordinates; otherwise only mapped entities are
        // returned.
        if(checkIfTableExists("maplinks")) {
            String mapLinksQuery = new MapLinksRepo().buildMapLinkQuery(NEcx, NEcy, SWcx, SWcy, smartApps);
            query = String.format("select * from (%s UNION ALL %s) where cx is not null and cy is not null", query, mapLinksQuery);
        }

        SQLiteDatabase db = getReadableDb();
        Cursor c = db.rawQuery(query, null);
        JSONArray mapEntitiesList = new JSONArray();
        try {
            if (c.moveToFirst()) {
                do {
                    JSONObject mappedEntityObjectDetails = new JSONObject();

                    // Most values are read by position in the 20-column select (3 is itemid, 12 is
                    // name, 14 is itemtype), so these indices must follow the select order in both
                    // query builders. The id key comes from the itemid column, while itemId and
                    // objectId both come from objectid.
                    mappedEntityObjectDetails.put("entityId", c.getInt(c.getColumnIndex("entityid")));
                    mappedEntityObjectDetails.put("id", c.getString(3));
                    mappedEntityObjectDetails.put("itemId", c.getString(c.getColumnIndex("objectid")));
                    mappedEntityObjectDetails.put("itemType", c.getString(14));
                    mappedEntityObjectDetails.put("objectType", c.getLong(4));
                    mappedEntityObjectDetails.put("objectId", c.getLong(2));
                    mappedEntityObjectDetails.put("name", c.getString(12));
                    JSONObject linkJson = null;
                    // Only rows whose itemtype is 'link' get a link object with the link type and
                    // modification fields; other rows store null under link.
                    if(c.getString(14).equalsIgnoreCase("link")) {
                        linkJson = new JSONObject();
                        linkJson.put("linkType", c.getInt(15));
                        linkJson.put("modifiedBy", c.getLong(18));
                        linkJson.put("modifiedOn", c.getLong(16));
                    }
                    mappedEntityObjectDetails.put("link", linkJson);
                    JSONObject itemInfoJson = null;
                    // Only rows with itemtype 'document' get an itemInfo object; link rows store
                    // null under itemInfo.
                    if(c.getString(14).equalsIgnoreCase("document")) {
                        itemInfoJson = new JSONObject();
                        itemInfoJson.put("description", c.getString(17));
                        itemInfoJson.put("modifiedBy", c.getLong(18));
                        itemInfoJson.put("modifiedOn", c.getLong(16));
                        itemInfoJson.put("stage", c.getString(13));
                        itemInfoJson.put(" stageColor", c.getString(19));
                    }
                    JSONObject spatialData = new JSONObject();
                    spatialData.put("cx", c.getDouble(6));
                    spatialData.put("cy", c.getDouble(7));
                    // A null polyline is stored as an empty string, so the key is present on every
                    // object.
                    spatialData.put("encodedPolyline", c.getString(10) == null ? "" : c.getString(10));
                    spatialData.put("entityType", c.getString(1));
                    spatialData.put("maxZoom", c.getInt(9));
                    spatialData.put("minZoom", c.getInt(8));
                    mappedEntityObjectDetails.put("itemInfo", itemInfoJson);
                    mappedEntityObjectDetails.put("spatialData", spatialData);
                    // The smartapp object pairs the app's unique id (column 11) with its numeric
                    // id (column 5).
                    JSONObject smartApp = new JSONObject();
                    smartApp.put("id", c.getString(11));
                    smartApp.put("objectId", c.getLong(5));
                    mappedEntityObjectDetails.put("smartapp", smartApp);
                    mapEntitiesList.put(mappedEntityObjectDetails);
                } while (c.moveToNext());
            }
        } catch (JSONException e) {
            e.getMessage();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return mapEntitiesList;
    }

    /**
     * Fetches one smart item together with its app's unique id and type, binding itemId as a query
     * parameter. Returns null when no row matches. If several rows match, each pass overwrites the
     * same keys, so the last row's values are what remain.
     */
    public JSONObject getInfoBubbleDetails(String itemId) {
        String infoBubbleDetailsQuery = "select s.id, s.name, s.stage, s.modifieddate, s.modifiedby, s.createddate, s.createdby, s.description, s.parent, s.smartapp, sa.uniqueid, sa.type from smartitems s join smartapps sa on s.smartapp = sa.id where s.id = ?";
        SQLiteDatabase db = getReadableDb();
        Cursor c = db.rawQuery(infoBubbleDetailsQuery, new String[]{String.valueOf(itemId)});

        JSONObject itemInfoBubbleJson = null;
        try {
            if (c.moveToFirst()) {
                itemInfoBubbleJson = new JSONObject();
                do {
                    itemInfoBubbleJson.put("id", c.getString(0));
                    itemInfoBubbleJson.put("name", c.getString(1));
                    itemInfoBubbleJson.put("stage", c.getString(2));
                    itemInfoBubbleJson.put("lastModifiedOn", c.getString(3));
                    itemInfoBubbleJson.put("lastModifiedBy", c.getString(4));
                    itemInfoBubbleJson.put("createdOn", c.getString(5));
                    itemInfoBubbleJson.put("createdBy", c.getString(6));
                    itemInfoBubbleJson.put("description", c.getString(7));
                    itemInfoBubbleJson.put("documentSmartFolderObjectId", c.getString(8));
                    itemInfoBubbleJson.put("definedSmartFolderObjectId", c.getString(9));
                    itemInfoBubbleJson.put("definedSmartFolderObjectIdGuidID", c.getString(10));
                    itemInfoBubbleJson.put("appType", c.getString(11));
                } while (c.moveToNext());
            }
        } catch (JSONException e) {
            e.getMessage();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return itemInfoBubbleJson;
    }

    /**
     * Unpacks tiles from three fixed MBTiles databases into a folder tree of PNG files, one
     * database after another. Each tile's blob is written to zone tiles folder/database
     * id/zoom/column/row.png, so zoom 3, column 5, row 2 ends up in .../3/5/2.png. Missing folders
     * are created first.
     */
    public void getCachedMapTileData(String mbTilesId, String key) {

        String mbTilesDBFileId[] = {"0b52fb2b-b3d5-e711-a546-065cdbb7dfd5", "4f56616d-97d5-e711-a546-065cdbb7dfd5", "USARegion_4c4ae5"};
        for (int i = 0; i < mbTilesDBFileId.length; i++) {
            // The database for the current id is set up before the readable handle is fetched, and
            // that handle is closed at the end of each pass.
            initiateMBtilesDB(IQMobile.appMobile, Configuration.getMBTilesPath(mbTilesDBFileId[i]));
            SQLiteDatabase db = getReadableMBTilesDb();
            Cursor c = db.rawQuery("select zoom_level, tile_row, tile_column, tile_data from tiles", null);
            try {
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            int zoom, row, column;
                            byte[] data;
                            zoom = c.getInt(0);
                            row = c.getInt(1);
                            column = c.getInt(2);
                            data = c.getBlob(3);
                            File zoomLevelDir = new File(String.format("%s/%s/%s/%s", Configuration.getCurrentZoneMBTilesFolder(), mbTilesDBFileId[i], zoom, column));
                            if (!zoomLevelDir.exists()) {
                                zoomLevelDir.mkdirs();
                            }
                            File mbTilesFile = new File(zoomLevelDir, String.format("%s.png", row));
                            FileOutputStream mbTileFile = new FileOutputStream(mbTilesFile);
                            try {
                                mbTileFile.write(data);
                            } finally {
                                mbTileFile.close();
                            }
                        } while (c.moveToNext());
                    }
                }
            } catch (Exception ex) {
                // Any failure, such as a file write error, ends processing of the current
                // database; the loop then goes on to the next id.
                Log.e(TAG, "Exception", ex);
            } finally {
                // Closes the cursor and this database before the next id is opened.
                if (c != null && db != null) {
                    c.close();
                    db.close();
                }
            }
        }
    }
}
