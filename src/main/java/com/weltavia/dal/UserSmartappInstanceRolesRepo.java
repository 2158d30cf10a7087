/*
 * Stores which custom role ids apply to a smart app instance. Rows are added through the inherited
 * queue, deleted for a whole instance at once, and read back as lowercased role ids.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.servermodel.UserSmartAppInstanceRole;

import java.util.ArrayList;
import java.util.List;

public class UserSmartappInstanceRolesRepo extends SyncBaseRepo {
    private static final String TABLE_NAME = "usersmartappinstanceroles";
    private static final String KEY_SMARTAPPINSTANCE_ID = "smartappinstanceid";
    private static final String KEY_CUSTOM_ROLE_ID = "customroleid";

    public void addUserSmartAppInstanceRole(UserSmartAppInstanceRole role){
        ContentValues values = new ContentValues();
        values.put(KEY_SMARTAPPINSTANCE_ID, role.getSmartAppInstanceId());
        values.put(KEY_CUSTOM_ROLE_ID, role.getCustomRoleId());
        // Each call queues one pair of instance id and role id.
        super.addRowToQueue(values);
    }

    public void deleteUserSmartAppInstanceRole(long smartAppInstanceId){
        // Removes every role row of the instance in one statement.
        String query = String.format("delete from %s where smartappinstanceid = %d", TABLE_NAME, smartAppInstanceId);
        SQLiteDatabase db = getWritableDb();
        db.execSQL(query);
    }

    public List<String> getSupportedRolesForInstance(long smartAppInstanceId){
        List<String> roles = new ArrayList<>();
        String query = String.format("select customroleid from usersmartappinstanceroles where smartappinstanceid = %d", smartAppInstanceId);
        Cursor cursor = getReadableDb().rawQuery(query, null);
        try{
            if(cursor != null){
                // On a fresh cursor, moveToNext moves to the first row just as moveToFirst would.
                // An instance with no rows returns an empty list.
                if(cursor.moveToNext()){
                    do {
                        String uniqueId = cursor.getString(0);
                        // Role ids are lowercased so callers can compare them without regard to
                        // case.
                        roles.add(uniqueId.toLowerCase());
                    }while (cursor.moveToNext());
                }
            }
        }finally {
            cursor.close();
        }
        return roles;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
