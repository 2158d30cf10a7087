/*
 * Imports link rows, each a from id and a to id, from a JSON array into the links repo, then
 * flushes and closes it in a finally block; run() logs any exception instead of rethrowing it.
 */
package com.weltavia.service.ImportServices;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.LinksRepo;
import com.weltavia.servermodel.Links;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinksRunnable extends BaseRunnable {
    public static final String TAG = "LinksRunnable";
    private JSONArray itemsNode = null;

    public LinksRunnable(JSONArray items) {
        this.itemsNode = items;
    }

    @Override
    public void run() {
        try {
            importUpdatedLinks();
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    private void importUpdatedLinks() throws JSONException, IOException {

        // An empty array returns before a repo is opened, so nothing is flushed or closed.
        if (itemsNode.length() == 0) {
            return;
        }

        LinksRepo repo = new LinksRepo();
        try {
            for (int i = 0; i < itemsNode.length(); i++) {
                JSONObject object = itemsNode.getJSONObject(i);

                Links link = new Links();
                // optString gives an empty string for a missing key, so a link with absent ids is
                // still stored instead of failing.
                link.setItemId(object.optString("fromId"));
                link.setToId(object.optString("toId"));
                repo.addLinks(link);
            }


        } finally {
            repo.flushRows();
            repo.close();
        }
    }
}
