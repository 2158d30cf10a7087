package com.weltavia.dal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.Closeable;

/**
 * All instances share one static LocalDatabase. initiate must run before any getter, and close
 * leaves it open.
 */
public abstract class SmartAppServerRepo implements Closeable {

    private static LocalDatabase _database;

    public static void initiate(Context context, String SmartAppServer){
        _database = new LocalDatabase();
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
