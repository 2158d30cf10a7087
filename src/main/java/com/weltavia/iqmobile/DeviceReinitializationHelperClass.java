package com.weltavia.iqmobile;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.BaseRepo;
import com.weltavia.service.Configuration;

public class DeviceReinitializationHelperClass extends BaseRepo {
    public static final String TAG = DeviceReinitializationHelperClass.class.getSimpleName();

    /**
     * Copy all pending operations to main database
     */
    public void copyAllPendingOperationsToMainDb() {
        // The attach must come first because the INSERT reads through the backupDb alias.
        attachBackupDB(Configuration.getCurrentZoneBackUpDatabase(), getWritableDb());
        try {
            // Rows whose key already exists are overwritten by the backup copy. SELECT * needs
            // both tables to have the same column order.
            getWritableDb().execSQL("INSERT OR REPLACE INTO operations SELECT * FROM backupDb.operations");
        } catch (SQLException exception) {
            // A failed copy is only logged, and the detach below still runs.
            Log.e(TAG, exception.getMessage());
        }
        detachBackupDb(getWritableDb());

    }

    /**
     * @param dbFile          attached database path
     * @param myWritableDb, database we want to work on
     */
    private void attachBackupDB(String dbFile, SQLiteDatabase myWritableDb) {
        myWritableDb.execSQL("ATTACH DATABASE ? AS backupDb", new Object[]{dbFile});
    }

    /**
     * Detach database
     *
     * @param myWritableDb database we want to work on
     */
    private void detachBackupDb(SQLiteDatabase myWritableDb) {
        myWritableDb.execSQL("DETACH backupDb");
        // This also closes the writable database passed in.
        myWritableDb.close();
    }
}
