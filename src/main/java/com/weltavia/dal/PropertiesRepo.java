/*
 * Stores name/value string pairs in the properties table with direct writes instead of the
 * inherited queue. Single reads go by name and return null when the name is absent, while the full
 * read returns every row by position. Updates change only the value of an existing name and never
 * create a row.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.ClientProperties;
import com.weltavia.servermodel.Properties;

import java.util.LinkedList;
import java.util.List;

public class PropertiesRepo extends SyncBaseRepo {

    // Properties table name
    private static final String TABLE_PROPERTIES = "properties";


    // Properties Table Columns names
    private static final String KEY_NAME = "name";
    private static final String KEY_VALUE = "value";


    private static final String[] COLUMNS = { KEY_NAME, KEY_VALUE };

    /**
     * Writes the pair directly rather than through the queue; CONFLICT_REPLACE only takes effect
     * when a uniqueness constraint on the table is hit.
     */
    public void addProperties(Properties properties) {

        Log.d("properties", properties.toString());
        ContentValues values = new ContentValues();
        values.put(KEY_NAME, properties.getName());
        values.put(KEY_VALUE, properties.getValue());


        SQLiteDatabase db = this.getWritableDb();
        db.insertWithOnConflict(TABLE_PROPERTIES, // table
                null, //nullColumnHack
                values, // key/value -> orgs
                SQLiteDatabase.CONFLICT_REPLACE); // If there is any data exists with the current data to be insert, replace is used
    }

    /**
     * Returns null when no row has this name; when several rows do, only the first is read.
     */
    public ClientProperties getProperties(String name) {

            SQLiteDatabase db = this.getWritableDb();

            Cursor cursor =
                    db.query(TABLE_PROPERTIES, // a. table
                            COLUMNS, // b. column names
                            "name = ?", // c. selections
                            new String[] { name }, // d. selections args
                            null, // e. group by
                            null, // f. having
                            null, // g. order by
                            null); // h. limit

            ClientProperties properties = null ;
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    properties = new ClientProperties();
                    properties.setName(cursor.getString(0));
                    properties.setValue(cursor.getString(1));
                }
            } finally{
                cursor.close();
            }


    // return properties
    return properties;
}

    public Iterable<Properties> getAllProperties() {

        List<Properties> propertiesList = new LinkedList<Properties>();
        // SELECT * is read by index, so this relies on name and value being the first two columns
        // in the table definition.
        String query = "SELECT * FROM " + TABLE_PROPERTIES;
        SQLiteDatabase db = this.getReadableDb();
        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor.moveToFirst()) {
                do {
                    Properties properties = new Properties();
                    properties.setName(cursor.getString(0));
                    properties.setValue(cursor.getString(1));
                    propertiesList.add(properties);
                } while (cursor.moveToNext());
            }
        }finally { //to close the cursor
            cursor.close();
        }
        Log.d("getAllProperties()", propertiesList.toString());
        return propertiesList;
    }

    /**
     * Changes only the value of rows whose name matches and returns how many changed; 0 means the
     * name is absent, and nothing is inserted.
     */
    public int updateProperties(Properties properties) {

        SQLiteDatabase db = this.getWritableDb();

        ContentValues values = new ContentValues();
        values.put(KEY_VALUE, properties.getValue());

        int i = db.update(TABLE_PROPERTIES, //table
                values,                       // column/value
                KEY_NAME+" = ?",            // where
                new String[] { properties.getName()}); //selection args

        return i;
    }

    /**
     * Only the argument's name matters here; its value is ignored.
     */
    public void deleteProperties(Properties properties) {

        SQLiteDatabase db = this.getWritableDb();

        db.delete(TABLE_PROPERTIES, //table name
                KEY_NAME + " = ?",  // selections
                new String[] { properties.getName() }); //selections args
        Log.d("deleteProperties", properties.getName());
    }

    @Override
    public String getTableName() {
        return TABLE_PROPERTIES;
    }
}
