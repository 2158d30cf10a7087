/*
 * Imports starred entries from a JSON array. Each element's "smartItemId" and "followingSince" are
 * copied into a Starred model and passed to a StarredRepo, and the repo is flushed and closed once
 * the loop ends. run is the entry point and logs any exception instead of rethrowing it.
 */
package com.weltavia.service.ImportServices;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.StarredRepo;
import com.weltavia.servermodel.Starred;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StarredItemsRunnable extends BaseRunnable {

    public static final String TAG = "StarredItemsRunnable";
    JSONArray itemsNode = null;

    public StarredItemsRunnable(JSONArray itemsNode) {
        this.itemsNode = itemsNode;


    }

    public void run() {
        try {
            importItemsFromJson();
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);

        }
    }

    private void importItemsFromJson()
            throws JSONException, IOException {
        StarredRepo starredRepo = new StarredRepo();

        try {
            for (int i = 0; i < itemsNode.length(); i++) {
                JSONObject jsnItem = itemsNode.getJSONObject(i);

                String smartItemId = jsnItem.getString("smartItemId");
                // Both keys are required. A missing key, or a value that can't be read as a long,
                // throws JSONException and ends the loop, while rows added before it still reach
                // flushRows.
                long followingSince = jsnItem.getLong("followingSince");

                if (smartItemId != null) {
                    Starred starred = new Starred();
                    starred.setId(smartItemId);
                    starred.setFollowingSince(followingSince);
                    starredRepo.addStarred(starred);
                }
            }

        } finally {
            starredRepo.flushRows();
            starredRepo.close();
        }
    }


}
