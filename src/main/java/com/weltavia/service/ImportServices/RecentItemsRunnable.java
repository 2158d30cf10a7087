/*
 * Imports recently viewed items from a JSON array, storing each smartItemId with its viewedOn
 * value in the recent item repo. The repo is flushed and closed in the finally block, and run()
 * logs any exception.
 */
package com.weltavia.service.ImportServices;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.RecentItemRepo;
import com.weltavia.servermodel.RecentItem;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentItemsRunnable extends BaseRunnable {
    public static final String TAG = "RecentItemsRunnable";
    JSONArray itemsNode = null;

    public RecentItemsRunnable(JSONArray items) {
        this.itemsNode = items;
    }

    @Override
    public void run() {
        try {
            importUpdatedRecentItems();
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }

    }

    private void importUpdatedRecentItems() throws JSONException, IOException {

        RecentItemRepo repo = new RecentItemRepo();
        try {
            for (int i = 0; i < itemsNode.length(); i++) {
                JSONObject object = itemsNode.getJSONObject(i);

                // Both keys are required: a missing one makes getString or getLong throw, ending
                // the import for the remaining elements.
                String smartItemId = object.getString("smartItemId");
                long viewedOn = object.getLong("viewedOn");


                if (smartItemId != null) {
                    // The smartItemId becomes the RecentItem's id.
                    RecentItem item = new RecentItem();
                    item.setId(smartItemId);
                    item.setViewedOn(viewedOn);
                    repo.addRecentItem(item);
                }
            }
        }
        finally
        {
            repo.flushRows();
            repo.close();
        }
    }
}
