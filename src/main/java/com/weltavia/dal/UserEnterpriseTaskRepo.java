/*
 * Checks a JSON list of task names against userenterprisetasks. Each name found is returned first,
 * marked supported with its stored task id, followed by one unsupported entry with id 0 for each
 * name left over.
 */
package com.weltavia.dal;

import android.database.Cursor;

import com.weltavia.servermodel.UserEnterpriseTaskDetails;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class UserEnterpriseTaskRepo extends SyncBaseRepo {

	private static final String TABLE_NAME = "userenterprisetasks";

	private static final String KEY_TASKID = "taskid";
	private static final String KEY_TASK = "task";

	public List<UserEnterpriseTaskDetails> getTaskValidationList(JSONArray jArray) throws JSONException{
		List<UserEnterpriseTaskDetails> taskDetailsList = new LinkedList<>();
		List<String> taskNames = new ArrayList<>();

		if(jArray != null){
			for(int i = 0; i < jArray.length();i++){
				taskNames.add(jArray.getString(i));
			}
		}

		StringBuilder taskList = new StringBuilder();
		List<String> selectionArgs = new ArrayList<>();
		// Adds one ? placeholder per name. The closing '' keeps the IN list valid when there are
		// no names, so two names give "IN (?,?,'')".
		for (int j = 0; j < taskNames.size(); j++) {
			try {
				selectionArgs.add(jArray.getString(j));
				taskList.append("?").append(",");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		taskList.append("''");

		String sqlQuery = String.format("SELECT %s, %s FROM %s WHERE %s IN (%s)",KEY_TASKID,KEY_TASK, TABLE_NAME, KEY_TASK, taskList);
		final Cursor cursor = getReadableDb().rawQuery(sqlQuery, selectionArgs.toArray(new String[0]));
		if(cursor != null){
			if(cursor.moveToFirst()){
				do{
					UserEnterpriseTaskDetails details = new UserEnterpriseTaskDetails();
					details.setTaskid(cursor.getInt(0));
					String task = cursor.getString(1);
					details.setTask(task);
					details.setTaskSupported(true);
					// Only the first copy of a matched name is removed. If "A" appears twice in
					// the input but once in the table, one "A" comes back supported and one
					// unsupported.
					taskNames.remove(task);
					taskDetailsList.add(details);
				}while (cursor.moveToNext());
			}
			cursor.close();
		}

		// Any names still in the list had no matching row and are added after all supported
		// entries.
		for(int i = 0; i < taskNames.size();i++){
			UserEnterpriseTaskDetails details = new UserEnterpriseTaskDetails();
			details.setTaskid(0);
			details.setTask(taskNames.get(i));
			details.setTaskSupported(false);
			taskDetailsList.add(details);
		}

		return taskDetailsList;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}
}
