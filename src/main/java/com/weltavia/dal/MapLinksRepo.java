/*
 * Stores link records in the maplinks table and builds the SQL that returns them in the same shape
 * as mapped entities. addOrUpdateFromJson flattens one JSON object into a row. MapCacheManager
 * calls buildMapLinkQuery to produce the link half of its UNION ALL map query, so the column list
 * here must stay aligned with the entity query built there.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.weltavia.iqmobile.IQUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapLinksRepo extends SyncBaseRepo {

    private static final String TAG = MapLinksRepo.class.getSimpleName();

    private static final String TABLE_NAME = "maplinks";
    private static final String KEY_OBJECT_ID = "objectid";
    private static final String KEY_NAME = "name";
    private static final String KEY_UNIQUE_ID = "uniqueid";
    private static final String KEY_PROJECT_ID = "projectid";
    private static final String KEY_TYPE = "type";
    private static final String KEY_SMART_APP_ID = "smartappid";
    private static final String KEY_SMART_APP_GUID = "smartappguid";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";

    private static final String KEY_CREATED_BY = "createdby";
    private static final String KEY_CREATED_BY_NAME = "createdbyname";
    private static final String KEY_CREATED_ON = "createdon";
    private static final String KEY_MODIFIED_BY = "modifiedby";
    private static final String KEY_MODIFIED_BY_NAME = "modifiedbyname";
    private static final String KEY_MODIFIED_ON = "modifiedon";
    private static final String KEY_STAGE = "stage";
    private static final String KEY_STAGE_NAME = "stagename";
    private static final String KEY_DESCRIPTION = "description";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Flattens one JSON record into a maplinks row. link.name, link.id, link.type and
     * project.objectId are required, and a missing one throws JSONException before anything is
     * written. link.objectId defaults to 0, and a missing lat or lng becomes NaN through
     * optDouble. The smartApp block is optional; when it is absent, its two columns are left out
     * of the row.
     */
    public void addOrUpdateFromJson(JSONObject data) throws JSONException {

        ContentValues values = new ContentValues();
        JSONObject itemInfo = data.getJSONObject("link");
        values.put(KEY_OBJECT_ID, itemInfo.optLong("objectId"));
        values.put(KEY_NAME, itemInfo.getString("name"));
        values.put(KEY_UNIQUE_ID, itemInfo.getString("id"));
        values.put(KEY_TYPE, itemInfo.getInt("type"));

        JSONObject spatialData = data.getJSONObject("spatialData");
        values.put(KEY_LATITUDE, spatialData.optDouble("lat"));
        values.put(KEY_LONGITUDE, spatialData.optDouble("lng"));

        JSONObject smartApp = data.optJSONObject("smartApp");
        if (smartApp != null) {
            values.put(KEY_SMART_APP_ID, smartApp.optLong("objectId"));
            values.put(KEY_SMART_APP_GUID, smartApp.getString("id"));
        }
        values.put(KEY_PROJECT_ID, data.getJSONObject("project").getString("objectId"));

        SQLiteDatabase db = getWritableDb();
        // CONFLICT_REPLACE deletes any row that clashes on a unique key and inserts this one, so
        // writing the same record again replaces it instead of failing.
        db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }


    /**
     * Returns a 20-column select whose column order matches the one built in MapCacheManager, so
     * the two can be combined with UNION ALL. Link rows carry constants for entity fields
     * (entityid 0, entitytype 1, zooms 0, empty polyline) and 'link' as itemtype. Latitude is
     * bounded by the cx values and longitude by the cy values, with the same Locale.US formatting
     * and optional smart-app filter as the entity query.
     */
    public String buildMapLinkQuery(double NEcx, double NEcy, double SWcx, double SWcy, JSONArray smartApps) throws JSONException {
        String query = String.format(Locale.US, "where ((ml.latitude <= '%f' and ml.latitude >= '%f') and (ml.longitude <= '%f'  and ml.longitude >= '%f' ))", NEcx, SWcx, NEcy, SWcy);
        if (smartApps != null && smartApps.length() > 0) {
            query += String.format(" and sa.uniqueid in (%s) ", TextUtils.join(",", quoteAll(smartApps)));
        }
        // The name comes from bbitems when a match exists, otherwise from filesmodefolders. The
        // smart app is joined through either source, and myactivities supplies the stage for
        // bbitems matches.
        query = "select 0 as entityid, 1 as entitytype, ml.objectid as objectid, ml.uniqueid as itemid,  0 as objecttype, sa.id as smartapp, ml.latitude as cx," +
                " ml.longitude as cy, 0 as minzoom, 0 as maxzoom,  '' as encodedpolyline, sa.uniqueid as uniqueid, case when bb.name is NULL then fmfd.name else bb.name end as name, " +
                " ma.stage as stage, 'link' as itemtype, ml.type as linktype ,  ml.modifiedon as modifiedon, ml.description as description, ml.modifiedby as modifiedby, ml.stagecolor as stagecolor " +
                " from maplinks ml " +
                " left join bbitems bb on lower(bb.id) = lower(ml.uniqueid) " +
                " left join filesmodefolders fmfd on lower(fmfd.uniqueid) = lower(ml.uniqueid) " +
                " join smartapps sa on (sa.uniqueid = bb.parent) or (fmfd.smartappid = sa.id) " +
                " left join myactivities ma on ma.id = bb.objectid " + query;
        return query;
    }

    /**
     * Quotes each value as an SQL string literal for the IN list, as in MapCacheManager.
     */
    private static List<String> quoteAll(JSONArray values) throws JSONException {
        List<String> quoted = new ArrayList<String>();
        for (Object value : IQUtils.getStringList(values)) {
            quoted.add(DatabaseUtils.sqlEscapeString(String.valueOf(value)));
        }
        return quoted;
    }
}
