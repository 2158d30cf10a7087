/*
 * Marks smart apps as favourites from a JSON array whose objects each carry a smartAppId. run()
 * calls importItemsFromJson, which collects every id into one list and passes it to a single
 * updateSmartAppAsFavorite call. The repo is then flushed and closed in a finally block, and any
 * exception is logged rather than rethrown.
 */
package com.weltavia.service.ImportServices;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.SmartAppRepo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavouriteAppsRunnable extends BaseRunnable {
    public static final String TAG = "FavouriteAppsRunnable";
    JSONArray itemsNode = null;

    public FavouriteAppsRunnable(JSONArray items) {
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
        SmartAppRepo repo = new SmartAppRepo();

        try {
            List<Long> ids = new ArrayList<>();

            for (int i = 0; i < itemsNode.length(); i++) {
                JSONObject object = itemsNode.getJSONObject(i);
                // getLong throws on a missing or non-numeric smartAppId, so one bad entry stops
                // the whole batch before any update is made.
                ids.add(object.getLong("smartAppId"));
            }


            repo.updateSmartAppAsFavorite(ids, true);

        } finally {
            repo.flushRows();
            repo.close();
        }
    }


}
