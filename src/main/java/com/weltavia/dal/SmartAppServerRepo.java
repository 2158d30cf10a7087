/*
 * Holds one static LocalDatabase that all subclasses share. initiate must run before any instance
 * calls getWritableDb or getReadableDb, since both read that field.
 */
package com.weltavia.dal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.Closeable;

public abstract class SmartAppServerRepo implements Closeable {

    /**
     * Null until initiate runs, and replaced on each later call.
     */
    private static LocalDatabase _database;

    public static void initiate(Context context, String SmartAppServer){
        // the app's own list of zone servers (smartapp.db), made on first use
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(SmartAppServer, null);
        // The zones table is created and the handle closed before LocalDatabase opens the same
        // path.
        db.execSQL("CREATE TABLE IF NOT EXISTS zones (name TEXT, username TEXT, password TEXT, url TEXT, id TEXT PRIMARY KEY, session TEXT, version TEXT)");
        db.close();
        _database = new LocalDatabase();
        _database.initiate(context, SmartAppServer);
    }

    public SQLiteDatabase getWritableDb(){
        return _database.getWritableDb();
    }

    public SQLiteDatabase getReadableDb(){
        return _database.getReadableDb();
    }

    @Override
    public void close(){
    }
}
