/*
 * Writes the tasks allowed per smart app and custom role into smartapptasks. Inserts go through
 * the base class queue, while removal deletes every task row of one smart app directly.
 */
package com.weltavia.dal;

import android.content.ContentValues;

import com.weltavia.servermodel.SmartAppTask;

public class SmartAppTaskRepo extends SyncBaseRepo {

    private static final String TABLE_NAME = "smartapptasks";
    private static final String KEY_SMARTAPP_ID = "smartappid";
    private static final String KEY_CUSTOM_ROLE_ID = "customroleid";
    private static final String KEY_TASK = "task";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Queues one row holding the smart app id, custom role id and task.
     */
    public void addSmartAppTask(SmartAppTask smartAppTask) {
        ContentValues values = new ContentValues();
        values.put(KEY_SMARTAPP_ID, smartAppTask.getSmartAppId());
        values.put(KEY_CUSTOM_ROLE_ID, smartAppTask.getCustomRoleId());
        values.put(KEY_TASK, smartAppTask.getTask());
        super.addRowToQueue(values);
    }

    /**
     * Runs at once rather than through the queue, and clears the tasks of every role for this app.
     */
    public void deleteSmartappTask(long smartAppId) {
        getWritableDb().execSQL(String.format("delete from %s where smartappid = %d", TABLE_NAME, smartAppId));
    }

}
