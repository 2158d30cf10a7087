/*
 * Stores sketch reference rows in the sketchreferences table with replace-on-conflict, and deletes
 * them by uniqueid, either singly or as a batch taken from a sync payload. The batch delete opens
 * one transaction and passes that same database handle to each single delete, so all removals in a
 * batch commit or roll back together.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.servermodel.SketchReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SketchReferenceRepo extends SyncBaseRepo {

	private static final String TABLE_SKETCH_REFERENCES = "sketchreferences";	
	private static final String KEY_ID = "id";
	private static final String KEY_PARENT_ID = "parentid";
	private static final String KEY_STREAM_ID = "streamid";
	private static final String KEY_UNIQUE_ID = "uniqueid";
	private static final String KEY_ACTIVE = "active";

	public void addOrReplace(SketchReference aSketchReference) {

		ContentValues values = new ContentValues();
		values.put(KEY_ID, aSketchReference.getId());
		values.put(KEY_PARENT_ID, aSketchReference.getParentId());
		values.put(KEY_STREAM_ID, aSketchReference.getStreamId());
		values.put(KEY_UNIQUE_ID, aSketchReference.getUniqueId());
		// The boolean is stored through ContentValues, and SQLite keeps it as 1 or 0.
		values.put(KEY_ACTIVE, aSketchReference.isActive());
		addOrReplace(values);
	}

	private void addOrReplace(ContentValues values){
		SQLiteDatabase db = getWritableDb();
		db.insertWithOnConflict(TABLE_SKETCH_REFERENCES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void deleteSketchReferences(JSONArray deletedSketchReferenceIds) throws JSONException{

		SQLiteDatabase database = this.getWritableDb();
		database.beginTransaction();

		try {
			JSONArray aSketchReferenceIdsDeletedFromServer = deletedSketchReferenceIds;
			int len  = aSketchReferenceIdsDeletedFromServer.length();
			for(int i = 0; i < len; i ++){
				JSONObject aJSONObject = aSketchReferenceIdsDeletedFromServer.getJSONObject(i);
				// Each entry must carry a uniqueId string. A missing key throws JSONException,
				// endTransaction then runs without setTransactionSuccessful, and none of the
				// deletes in the batch are kept.
				String aUniqueId = aJSONObject.getString("uniqueId");
				deleteSketchReference(aUniqueId, database);
			}

			database.setTransactionSuccessful();
		}
		finally{
			database.endTransaction();
		}
	}

	public void deleteSketchReference(String uniqueId) {
		// Runs outside any explicit transaction, so the delete commits at once.
		deleteSketchReference(uniqueId, getWritableDb());
	}

	public void deleteSketchReference(String uniqueId, SQLiteDatabase database) {

		String deleteQuery = String.format("delete from %s where uniqueid = ?", TABLE_SKETCH_REFERENCES);
		// An unknown uniqueid deletes nothing and raises no error.
		database.execSQL(deleteQuery, new Object[] { String.valueOf(uniqueId) });

	}
	
	@Override
	public String getTableName() { 
		return TABLE_SKETCH_REFERENCES;
	}
}
