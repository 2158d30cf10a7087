/*
 * Stores grid views from a JSON array in the grid view repo, one row per element. For each object
 * it reads an optional smartAppId and userId and a required id, and keeps the whole object's JSON
 * text as the view data. The repo is flushed and closed even when parsing fails, and run() logs
 * any exception.
 */
package com.weltavia.service.ImportServices;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.GridViewRepo;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GridViewsRunnable extends BaseRunnable {
    public static final String TAG = "GridViewsRunnable";
    JSONArray gridViewsNode = null;

    public GridViewsRunnable(JSONArray items) {
        this.gridViewsNode = items;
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
        GridViewRepo repo = new GridViewRepo();

        try {
            for (int i = 0; i < gridViewsNode.length(); i++) {
                JSONObject jsonObject = gridViewsNode.getJSONObject(i);


                // Zero stands for an absent field; isNull is true for a missing key and for JSON
                // null, so neither case throws.
                long smartAppId = 0;
                long userId = 0;

                if (!jsonObject.isNull("smartAppId")) {
                    smartAppId = jsonObject.getLong("smartAppId");
                }

                if (!jsonObject.isNull("userId")) {
                    userId = jsonObject.getLong("userId");
                }

                // The id has no guard, so getLong throws here and ends the loop; elements before
                // it were already passed to addGridView.
                long gridviewid = jsonObject.getLong("id");
                // The full object, including the id fields read above, is stored as text.
                String data = jsonObject.toString();

                com.weltavia.servermodel.GridView gridview = new com.weltavia.servermodel.GridView();
                gridview.setSmartAppId(smartAppId);
                gridview.setUserId(userId);
                gridview.setGridViewId(gridviewid);
                gridview.setGridViewData(data);

                repo.addGridView(gridview);
            }

        } finally {
            repo.flushRows();
            repo.close();
        }
    }


}
