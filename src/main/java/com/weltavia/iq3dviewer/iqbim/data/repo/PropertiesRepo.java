/*
 * Reads BIM entities and their name/value properties from a per-zone properties database that the
 * constructor sets up through BaseRepo.initiateBIMPropertiesDB. Both public reads open it through
 * getReadableBIMPropertiesDb. buildPropertiesJSON lists every entity as a JSON object.
 * getPropertyDetails finds one entity by unique id and merges its properties in as extra keys,
 * which getPropertiesForEntityId fetches on the same open database before it is closed.
 */
package com.weltavia.iq3dviewer.iqbim.data.repo;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.dal.BaseRepo;
import com.weltavia.dal.SyncBaseRepo;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.service.Configuration;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertiesRepo extends SyncBaseRepo {

    private static final String TABLE_ENTITIES = "IQ_BIMEntities";
    private static final String TABLE_PROPERTIES = "IQ_BIMProperties";

    private static final String KEY_UNIQUE_ID = "uniqueid";
    private static final String KEY_TYPE = "type";
    private static final String KEY_NAME = "name";
    private static final String KEY_INSTANCE = "instance";
    private static final String KEY_OBJECT_TYPE = "objecttype";

    private static final String KEY_ENTITY_ID = "entityid";
    private static final String KEY_VALUE = "value";

    /**
     * Each instance points the properties database at the path Configuration gives for zoneId, so
     * a repo built for one zone reads that zone's entities.
     */
    public PropertiesRepo(String zoneId) {
        BaseRepo.initiateBIMPropertiesDB(IQMobile.appMobile, Configuration.getCurrentZoneBIMPropertiesDBPath(zoneId));
    }

    @Override
    public String getTableName() {
        // No single table backs this repo; the queries name IQ_BIMEntities and IQ_BIMProperties
        // directly.
        return null;
    }

    public JSONArray buildPropertiesJSON() {
        String query = String.format("select be.%s, be.%s, be.%s, be.%s, be.%s from %s be",
                KEY_UNIQUE_ID, KEY_TYPE, KEY_NAME, KEY_INSTANCE, KEY_OBJECT_TYPE,
                TABLE_ENTITIES);

        JSONArray jsonArray = new JSONArray();
        if (query != null) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = getReadableBIMPropertiesDb();
                // The whole entity table is read with no filter. Columns 0 to 4 become the keys
                // id, type, name, instance and objectType of each object.
                cursor = db.rawQuery(query, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("id", cursor.getString(0));
                        jsonObject.put("type", cursor.getString(1));
                        jsonObject.put("name", cursor.getString(2));
                        jsonObject.put("instance", cursor.getString(3));
                        jsonObject.put("objectType", cursor.getString(4));
                        jsonArray.put(jsonObject);
                    } while (cursor.moveToNext());
                }
            } catch (JSONException e) {
                // A JSONException throws away the partial array and returns null; an empty table
                // gives an empty array.
                return null;
            } finally {
                if (cursor != null && db != null) {
                    cursor.close();
                    db.close();
                }
            }
        }
        return jsonArray;
    }

    public JSONObject getPropertyDetails(String uniqueId) {
        // The sixth column is the entity's internal be.id, used to fetch its properties. Because
        // this is an inner join on bp.entityid, an entity with no property rows yields no row, and
        // the method returns null.
        String query = String.format("select be.%s, be.%s, be.%s, be.%s, be.%s, be.%s from %s be join %s bp on be.id = bp.%s where be.%s = ?",
                KEY_UNIQUE_ID, KEY_TYPE, KEY_NAME, KEY_INSTANCE, KEY_OBJECT_TYPE, "id",
                TABLE_ENTITIES, TABLE_PROPERTIES, KEY_ENTITY_ID, KEY_UNIQUE_ID);
        if (query != null) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = getReadableBIMPropertiesDb();
                cursor = db.rawQuery(query, new String[]{String.valueOf(uniqueId)});
                // Only the first row is read: the join repeats the entity columns once per
                // property row, so one row is enough for them and for the id.
                if (cursor != null && cursor.moveToFirst()) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", cursor.getString(0));
                    jsonObject.put("type", cursor.getString(1));
                    jsonObject.put("name", cursor.getString(2));
                    jsonObject.put("instance", cursor.getString(3));
                    jsonObject.put("objectType", cursor.getString(4));

                    Map<String, String> properties = getPropertiesForEntityId(db, cursor.getLong(5));
                    // Properties are put after the five entity fields, so a property named "name"
                    // replaces the entity's name in the result.
                    for(String key : properties.keySet()){
                        jsonObject.put(key, properties.get(key));
                    }
                    return jsonObject;
                }
            } catch (Exception e) {
                return null;
            } finally {
                if (cursor != null && db != null) {
                    cursor.close();
                    db.close();
                }
            }
        }
        return null;
    }

    private Map<String, String> getPropertiesForEntityId(SQLiteDatabase db, long entityId){

        // The entity id is formatted into the SQL with %d. The database belongs to the caller and
        // stays open; only this cursor is closed here.
        String query = String.format("select %s, %s from %s where %s = %d",
                KEY_NAME, KEY_VALUE, TABLE_PROPERTIES, KEY_ENTITY_ID, entityId);
        Map<String, String> properties = new HashMap<>();
        if(query != null) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(query, null);
                if(cursor != null && cursor.moveToFirst()){
                    do{
                        // Property names become map keys, so when an entity has two rows with the
                        // same name, the row read later wins.
                        properties.put(cursor.getString(0),
                                cursor.getString(1));
                    }while(cursor.moveToNext());
                }
            }finally{
                if(cursor != null) {
                    cursor.close();
                }
            }
        }
        return properties;
    }
}
