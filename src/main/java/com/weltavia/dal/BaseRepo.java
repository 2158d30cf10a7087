/*
 * Keeps one process-wide LocalDatabase handle per database (main, zone temp, data source,
 * dependent field, map tiles, BIM properties, list manager). Each handle is set by its own static
 * initiate method and shared by every repo subclass instance. Getters return SQLiteDatabase
 * objects from those handles. The dependent-field getters, the map tiles reader and the list
 * manager writer fall back to the main database when their own handle is missing or yields no
 * database; the others return null or need prior initiation. Instances hold no state of their own,
 * and close releases nothing.
 */
package com.weltavia.dal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.service.Configuration;

import java.io.Closeable;
import java.io.IOException;

public abstract class BaseRepo implements Closeable {

    /**
     * Main database. It is static, so every repository sees the handle from the most recent
     * initiate call.
     */
    private static LocalDatabase localDb;
    private  static LocalDatabase tempDb;
    private static LocalDatabase dataSourceDb;

    private static LocalDatabase dependentFldDb;
    private static LocalDatabase mbTilesDb;
    private static LocalDatabase bimDb;
    private static LocalDatabase listManagerDb;


    public static void initiate(Context context, String dbPath) {
        // set up before it is shared, so a background repo never gets the handle half made
        LocalDatabase db = new LocalDatabase();
        db.initiate(context, dbPath);
        localDb = db;
    }

    public static void initiateTempDb(Context context) {
        // The path is read from Configuration at call time, so each call rebinds tempDb to
        // whatever file Configuration names then.
        tempDb = new LocalDatabase();
        tempDb.initiate(context, Configuration.getCurrentZoneTempDatabaseFile());
    }

    public static void initiateDataSourceDb(Context context, String dbPath) {
        dataSourceDb = new LocalDatabase();
        dataSourceDb.initiate(context, dbPath);
    }

    public static void initiateDependentFldDb(Context context, String dbPath) {
        dependentFldDb = new LocalDatabase();
        dependentFldDb.initiate(context, dbPath);
    }

    public  static void initiateMBtilesDB(Context context,String dbPath){
        mbTilesDb = new LocalDatabase();
        mbTilesDb.initiate(context,dbPath);
    }

    public static void initiateBIMPropertiesDB(Context context, String dbPath) {
        bimDb = new LocalDatabase();
        bimDb.initiate(context, dbPath);
    }

    public static void initiateListManagerDB(Context context, String dbPath) {
        listManagerDb = new LocalDatabase();
        listManagerDb.initiate(context, dbPath);
    }

    /**
     * Closes nothing. The handles are static and shared, so closing one repo leaves them open for
     * all the others.
     */
    @Override
    public void close() throws IOException {

    }

    public SQLiteDatabase getWritableDb(){

        // Null when initiate has not run or the handle yields no database, so callers must check
        // before use.
        return localDb != null && localDb.getWritableDb()!= null ? localDb.getWritableDb() : null;
    }

    public SQLiteDatabase getWritableDependentFldDb() {

        if (dependentFldDb != null && dependentFldDb.getWritableDb() != null) {
            return dependentFldDb.getWritableDb();
        } else {
            // Falls back to the main database, so localDb must already be initiated for this
            // branch to return.
            return localDb.getWritableDb();
        }
    }


    public SQLiteDatabase getWritableListManagerDB() {
        if (listManagerDb != null && listManagerDb.getWritableDb() != null) {
            return listManagerDb.getWritableDb();
        } else {
            return localDb.getWritableDb();
        }
    }

    public SQLiteDatabase getReadableDb(){

        return localDb != null && localDb.getReadableDb()!= null ? localDb.getReadableDb() : null;
    }

    public SQLiteDatabase getReadabletempDb(){

        // Requires initiateTempDb to have run first.
        return tempDb.getReadableDb()== null ? null : tempDb.getReadableDb();
    }

    public SQLiteDatabase getReadableDataSourceDb(){

        // Requires initiateDataSourceDb to have run first.
        return dataSourceDb.getReadableDb()== null ? null : dataSourceDb.getReadableDb();
    }

    public SQLiteDatabase getReadableDependentFldDb(){

        if(dependentFldDb!=null&&dependentFldDb.getReadableDb()!=null){
            return  dependentFldDb.getReadableDb();
        }
        else{
            return  localDb.getReadableDb();
        }
    }

    public SQLiteDatabase getReadableMBTilesDb(){

        if(mbTilesDb!=null&&mbTilesDb.getReadableDb()!=null){
            return mbTilesDb.getReadableDb();
        }
        else{
            return  localDb.getReadableDb();
        }
    }

    public SQLiteDatabase getReadableBIMPropertiesDb(){

        // Unlike the map tiles reader, this has no fallback and returns null when the BIM handle
        // is missing.
        return bimDb!=null && bimDb.getReadableDb()!= null ? bimDb.getReadableDb() : null;
    }

    public SQLiteDatabase getReadableListManagerDb() {

        return listManagerDb != null && listManagerDb.getReadableDb() != null ? listManagerDb.getReadableDb() : null;
    }
}
