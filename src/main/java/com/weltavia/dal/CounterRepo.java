/*
 * Keeps named integer counters in the counters table, each row holding an id, a name and a value.
 * Counters are written with replace-on-conflict inserts, read and updated by name, and deleted by
 * id or all at once. getCounter can scope a name to a device by appending the device id to it.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.servermodel.Counter;

/**
 * Data access layer repository to manage counter entity.
 */
public class CounterRepo extends SyncBaseRepo {
    // Counters table name
    private static final String TABLE_COUNTER = "counters";

    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_VALUE = "value";

    private static final String[] COLUMNS = {KEY_ID, KEY_NAME, KEY_VALUE};

    /**
     * Replaces any existing row that collides on a unique key of the table. The counter is logged
     * before it is written.
     */
    public void addCounter(Counter counter) {
        //for logging
        Log.d("Counter", counter.toString());

        ContentValues values = new ContentValues();
        values.put(KEY_NAME, counter.getName());
        values.put(KEY_ID, counter.getId());
        values.put(KEY_VALUE, counter.getValue());

        getWritableDb().insertWithOnConflict(TABLE_COUNTER, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns the stored value for the name, or 0 when no row exists. For deviceId above 1 the
     * name becomes counterName_deviceId; e.g. ("sync", 7) looks up "sync_7", while 0 or 1 use the
     * bare name.
     */
    public int getCounter(String counterName, long deviceId) {
        String selectQuery = "select * from " + TABLE_COUNTER + " where name = ?";
        String name = deviceId > 1 ? String.format("%s%s%s", counterName, "_", deviceId) : String.valueOf(counterName);

        SQLiteDatabase db = getReadableDb();

        Counter counter = null;
        Cursor cursor = db.rawQuery(selectQuery, new String[]{name});
        if (cursor != null)
            try {
                if (cursor.moveToFirst()) {
                    counter = new Counter();
                    // Columns are read by position from SELECT *, so this depends on the table
                    // order id, name, value. A stored value that is not integer text makes
                    // parseInt throw NumberFormatException.
                    counter.setId(cursor.getString(0));
                    counter.setName(cursor.getString(1));
                    counter.setValue(Integer.parseInt(cursor.getString(2)));
                }
            } finally {
                cursor.close();
            }

        return counter != null ? counter.getValue() : 0;
    }

    /**
     * Updates the value of the counter with the given name
     */
    public int updateCounter(Counter counter) {
        // Returns the number of rows changed, which is 0 when no counter has that name. The id
        // column is left untouched.
        ContentValues values = new ContentValues();
        values.put(KEY_VALUE, counter.getValue());

        // updating row
        return getWritableDb().update(TABLE_COUNTER, values, KEY_NAME + " = ?",
                new String[]{String.valueOf(counter.getName())});
    }

    /**
     * Deletes by id, whereas updateCounter matches by name. The counter is logged after the
     * delete.
     */
    public void deleteCounter(Counter counter) {
        getWritableDb().delete(TABLE_COUNTER, KEY_ID + " = ?",
                new String[]{String.valueOf(counter.getId())});
        Log.d("deleteCounter", counter.toString());
    }

    /**
     * Delete all existing counters records
     */
    public void deleteAllCounterRecords() {
        String deleteQuery = String.format("delete from %s", TABLE_COUNTER);
        getWritableDb().execSQL(deleteQuery);
    }

    @Override
    public String getTableName() {
        return TABLE_COUNTER;
    }
}
