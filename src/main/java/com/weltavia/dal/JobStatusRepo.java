/*
 * Records job run status in the "jobstatus" table as id, name, last run date, hash and backup
 * flag. addOrUpdate uses INSERT OR REPLACE so a single call creates or overwrites a row, while
 * updateJobStatus rewrites the fields of an existing row by id.
 */
package com.weltavia.dal;

import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.servermodel.JobStatus;

public class JobStatusRepo extends SyncBaseRepo {

	public static final String TAG = "JobStatusRepo";

	static final String KEY_ID = "Id";
	static final String KEY_NAME = "name";
	static final String KEY_LASTRUNDATE = "lastrundate";
	static final String KEY_HASH = "hash";
	static final String KEY_BACKUPDB = "backupdb";

	static final String TABLE_NAME = "jobstatus";

	/*
	 * Add an entry to the datastore. Returns true if added and false if failure
	 */
	public boolean addOrUpdate(JobStatus jobInfo) {
		// Returns true unless executeInsert reports -1. A SQLException is logged and gives false.
		try {
			SQLiteStatement movestatement = getWritableDb()
					.compileStatement(
							"INSERT OR REPLACE INTO jobstatus(Id,name,lastrundate,hash,backupdb) VALUES (?,?,?,?,?)");
			try {
			movestatement.bindLong(1, jobInfo.id);
			// bindString needs non-null name, date and hash. A null throws
			// IllegalArgumentException, which the SQLException catch does not handle.
			movestatement.bindString(2, jobInfo.name);
			movestatement.bindString(3, jobInfo.lastrunDate);
			movestatement.bindString(4, jobInfo.jobHash);
			movestatement.bindLong(5, jobInfo.backupDB);
			int cnt = (int) movestatement.executeInsert();
			movestatement.clearBindings();
			return cnt != -1;
			} finally {
				movestatement.close();
			}
		} catch (SQLException e) {
			Log.e(TAG, "IOException", e);
			return false;
		}
	}

	public void updateJobStatus(JobStatus jobInfo) {
		String insertQuery = String
				.format("UPDATE jobstatus SET %s = ?, %s = ?, %s = ?, %s = ? WHERE id = ? ",
						KEY_NAME, KEY_LASTRUNDATE, KEY_HASH, KEY_BACKUPDB);
		SQLiteStatement statement = getWritableDb().compileStatement(
				insertQuery);
		try {
			// bindObjectToProgram binds a null as SQL NULL, so here, unlike addOrUpdate, null
			// name, date or hash values are stored as NULL.
			DatabaseUtils.bindObjectToProgram(statement, 1, jobInfo.name);
			DatabaseUtils.bindObjectToProgram(statement, 2, jobInfo.lastrunDate);
			DatabaseUtils.bindObjectToProgram(statement, 3, jobInfo.jobHash);
			statement.bindLong(4, jobInfo.backupDB);
			statement.bindLong(5, jobInfo.id);
			// Runs the compiled UPDATE. When no row has that id, nothing changes and no error is
			// raised.
			statement.executeInsert();
			statement.clearBindings();
			statement.close();
		} catch (SQLException e) {
			Log.e(TAG, "IOException", e);
		}
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

}
