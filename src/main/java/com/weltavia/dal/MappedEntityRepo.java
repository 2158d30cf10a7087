/*
 * Writes MappedEntity objects into the mappedentities table that MapCacheManager later queries by
 * bounding box.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.servermodel.MappedEntity;

public class MappedEntityRepo extends SyncBaseRepo {

    /**
     * These column names must match the ones MapCacheManager's entity query reads, such as
     * entityid, cx, cy, minzoom and encodedpolyline.
     */
    private static final String TABLE_MAPPED_ENTITTIES = "mappedentities";
    private static final String KEY_ENTITY_ID = "entityid";
    private static final String KEY_ENTITY_TYPE = "entitytype";
    private static final String KEY_OBJECT_ID = "objectid";
    private static final String KEY_ITEM_ID = "itemid";
    private static final String KEY_OBJECT_TYPE = "objecttype";
    private static final String KEY_OBJECT_APP_ID = "objectappid";
    private static final String KEY_CX = "cx";
    private static final String KEY_CY = "cy";
    private static final String KEY_MIN_ZOOM = "minzoom";
    private static final String KEY_MAX_ZOOM = "maxzoom";
    private static final String KEY_ENCODED_POLYLINE = "encodedpolyline";

    @Override
    public String getTableName() {
        return TABLE_MAPPED_ENTITTIES;
    }

    /**
     * Copies all eleven fields of the entity into one row, including position, zoom range and
     * encoded polyline. CONFLICT_REPLACE deletes a row that clashes on a unique key and inserts
     * this one, so writing the same entity again overwrites it instead of throwing. The table's
     * keys decide which rows count as the same.
     */
    public void addMappedEntity(MappedEntity mappedEntity) {
        ContentValues values = new ContentValues();
        values.put(KEY_ENTITY_ID, mappedEntity.getEntityId());
        values.put(KEY_ENTITY_TYPE, mappedEntity.getEntityType());
        values.put(KEY_OBJECT_ID, mappedEntity.getObjectId());
        values.put(KEY_ITEM_ID, mappedEntity.getItemId());
        values.put(KEY_OBJECT_TYPE, mappedEntity.getObjectType());
        values.put(KEY_OBJECT_APP_ID, mappedEntity.getObjectAppId());
        values.put(KEY_CX, mappedEntity.getCx());
        values.put(KEY_CY, mappedEntity.getCy());
        values.put(KEY_MIN_ZOOM, mappedEntity.getMinZoom());
        values.put(KEY_MAX_ZOOM, mappedEntity.getMaxZoom());
        values.put(KEY_ENCODED_POLYLINE, mappedEntity.getEncodedPolyline());
        SQLiteDatabase db = getWritableDb();
        db.insertWithOnConflict(getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
