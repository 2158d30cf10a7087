package com.weltavia.dal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.weltavia.InquestLogcatHandler.Log;

import java.io.File;

/**
 * One handle on a zone SQLite file. Each initiate call opens a fresh helper on the given path, so
 * a file that was replaced on disk is read anew. The getters return null until initiate has run,
 * while the file does not exist (it is never created here) or when it cannot be opened.
 */
public class LocalDatabase {
    private static final String TAG = "LocalDatabase";

    private DbHelper mHelper;
    private String mDbPath;

    public void initiate(Context context, String dbPath) {
        if (mHelper != null) {
            mHelper.close();
        }
        mDbPath = dbPath;
        mHelper = new DbHelper(context, dbPath);
    }

    public SQLiteDatabase getReadableDb() {
        if (!isAvailable()) {
            return null;
        }
        try {
            return mHelper.getReadableDatabase();
        } catch (SQLiteException e) {
            Log.e(TAG, "Cannot open " + mDbPath, e);
            return null;
        }
    }

    public SQLiteDatabase getWritableDb() {
        if (!isAvailable()) {
            return null;
        }
        try {
            return mHelper.getWritableDatabase();
        } catch (SQLiteException e) {
            Log.e(TAG, "Cannot open " + mDbPath, e);
            return null;
        }
    }

    private boolean isAvailable() {
        return mHelper != null && mDbPath != null && new File(mDbPath).exists();
    }
}
