/*
 * Writes tab-level security rows for smart apps. Each row holds a reference name, custom role,
 * stage, sub-item flag and read, write and delete flags. New rows go through the base class queue,
 * and removal clears every row of one smart app directly.
 */
package com.weltavia.dal;

import android.content.ContentValues;

import com.weltavia.servermodel.SmartAppSecurity;

public class SmartAppTabSecurityRepo extends SyncBaseRepo {

    private static final String TABLE_NAME = "smartapptabsecurity";
    private static final String KEY_SMARTAPP_ID = "smartappid";
    private static final String KEY_REFERENCE_NAME = "referencename";
    private static final String KEY_CUSTOM_ROLE_ID = "customroleid";
    private static final String KEY_STAGE = "stage";
    private static final String KEY_CANREAD = "canread";
    private static final String KEY_CANWRITE = "canwrite";
    private static final String KEY_CANDELETE = "candelete";
    private static final String KEY_IS_SUBITEM = "issubitem";


    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Maps one SmartAppSecurity to one row keyed by reference name. Unlike the role security rows,
     * it also copies the delete permission.
     */
    public void addSmartappTabSecurity(SmartAppSecurity smartappSecurity) {
        ContentValues values = new ContentValues();
        values.put(KEY_SMARTAPP_ID, smartappSecurity.getSmartAppId());
        values.put(KEY_REFERENCE_NAME, smartappSecurity.getReferenceName());
        values.put(KEY_CUSTOM_ROLE_ID, smartappSecurity.getCustomRoleId());
        values.put(KEY_STAGE, smartappSecurity.getStage());
        values.put(KEY_CANREAD, smartappSecurity.getCanRead());
        values.put(KEY_CANWRITE, smartappSecurity.getCanWrite());
        values.put(KEY_CANDELETE, smartappSecurity.getCanDelete());
        values.put(KEY_IS_SUBITEM, smartappSecurity.getIsSubItem());
        super.addRowToQueue(values);
    }

    /**
     * Runs at once rather than through the queue. It removes every tab, role and stage row stored
     * for this smart app id.
     */
    public void deleteSmartappTabSecurity(long smartAppId) {
        getWritableDb().execSQL(String.format("delete from %s where smartappid = %d", TABLE_NAME, smartAppId));
    }

}
