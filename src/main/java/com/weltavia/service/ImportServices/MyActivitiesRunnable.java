/*
 * Imports activities from a JSON array into the activity repo. importItemsFromJson walks the array
 * and hands each object with the shared repo to importItem, which builds a MyActivity holding an
 * id, a due date and an activity id, then adds it. The repo is flushed and closed in a finally
 * block, and run() logs any exception.
 */
package com.weltavia.service.ImportServices;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.MyActivityRepo;
import com.weltavia.servermodel.MyActivity;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyActivitiesRunnable extends BaseRunnable {
    public static final String TAG = "MyActivitiesRunnable";
    JSONArray itemsNode = null;

    public MyActivitiesRunnable(JSONArray items) {
        this.itemsNode = items;
    }

    @Override
    public void run() {
        try {
            importItemsFromJson();
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }

    }

    private void importItemsFromJson() throws JSONException, IOException {
        MyActivityRepo repo = new MyActivityRepo();

        try {
            for (int i = 0; i < itemsNode.length(); i++) {
                JSONObject object = itemsNode.getJSONObject(i);
                importItem(object, repo);
            }
        } finally {
            repo.flushRows();
            repo.close();
        }
    }

    private void importItem(JSONObject object, MyActivityRepo repo) throws JSONException {


        // getString throws when smartItemId is missing, which stops the whole import rather than
        // skipping only that item.
        String id = object.getString("smartItemId");
        // Both numbers default to 0. activityId is read only when dueDate is present, so an object
        // that has an activityId but no dueDate keeps both values at 0.
        long duedate = 0;
        long activityId = 0;

        if (!object.isNull("dueDate")) {
            duedate = object.getLong("dueDate");

            // isNull() skips a missing or JSON-null activityId, which then stays 0.
            if (!object.isNull("activityId")) {
                activityId = object.getLong("activityId");
            }
        }

        if (id == null) {
            return;
        }

        MyActivity activity = new MyActivity();
        activity.setId(id);
        activity.setDueDate(duedate);
        activity.setActivityId(activityId);

        //update activities in database.
        repo.addMyActivity(activity);
    }
}
