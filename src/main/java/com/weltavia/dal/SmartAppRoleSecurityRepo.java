/*
 * Writes role-based security rows for smart apps, with read and write flags per smart app,
 * collection, custom role, stage and sub-item flag. New rows go through the base class queue, and
 * removal deletes every row of one smart app directly.
 */
package com.weltavia.dal;

import android.content.ContentValues;

import com.weltavia.servermodel.SmartAppSecurity;

public class SmartAppRoleSecurityRepo extends SyncBaseRepo {

    private static final String TABLE_NAME = "smartapprolessecurity";
    private static final String KEY_SMARTAPP_ID = "smartappid";
    private static final String KEY_COLLECTION_ID = "collectionid";
    private static final String KEY_CUSTOM_ROLE_ID = "customroleid";
    private static final String KEY_STAGE = "stage";
    private static final String KEY_CANREAD = "canread";
    private static final String KEY_CANWRITE = "canwrite";
    private static final String KEY_IS_SUBITEM = "issubitem";


    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Maps one SmartAppSecurity to one row; getters are copied column by column.
     */
    public void addSmartAppRoleSecurity(SmartAppSecurity smartAppSecurity) {
        ContentValues values = new ContentValues();
        values.put(KEY_SMARTAPP_ID, smartAppSecurity.getSmartAppId());
        values.put(KEY_COLLECTION_ID, smartAppSecurity.getCollectionId());
        values.put(KEY_CUSTOM_ROLE_ID, smartAppSecurity.getCustomRoleId());
        values.put(KEY_STAGE, smartAppSecurity.getStage());
        values.put(KEY_CANREAD, smartAppSecurity.getCanRead());
        values.put(KEY_CANWRITE, smartAppSecurity.getCanWrite());
        values.put(KEY_IS_SUBITEM, smartAppSecurity.getIsSubItem());
        super.addRowToQueue(values);
    }

    /**
     * Runs at once rather than through the queue, and removes every role and stage row of that
     * app.
     */
    public void deleteSmartAppRoleSecurity(long smartAppId) {
        getWritableDb().execSQL(String.format("delete from %s where smartappid = %d", TABLE_NAME, smartAppId));
    }

}
