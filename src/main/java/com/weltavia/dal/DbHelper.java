package com.weltavia.dal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens one zone SQLite file by its absolute path. The files come from the server with their
 * tables in place, so nothing is created or migrated here, whatever user_version the file carries.
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;

    public DbHelper(Context context, String dbFilePath) {
        super(context, dbFilePath, null, DATABASE_VERSION);
        // Rollback journal instead of the platform's default WAL: every commit lands in the file
        // itself, which the app renames, attaches, backs up and uploads as a whole.
        setWriteAheadLoggingEnabled(false);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The schema arrives with the downloaded file.
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Schema changes come from the server's update scripts, not from this helper.
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A server file may carry a higher user_version; it is opened as it is.
    }
}
