/*
 * Imports waypoint markups from a JSON array into a WaypointMarkupRepo, one WaypointMarkup per
 * element whose "attachmentId" is present and non-null, then flushes and closes the repo in a
 * finally block. run catches only JSONException and IOException and logs both under the message
 * "IOException", so other exceptions escape.
 */
package com.weltavia.service.ImportServices;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.WaypointMarkupRepo;
import com.weltavia.servermodel.WaypointMarkup;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaypointMarkupRunnable extends BaseRunnable {

    public static final String TAG = "WaypointMarkupRunnable";
    JSONArray itemNode = null;

    public WaypointMarkupRunnable(JSONArray itemNode) {
        this.itemNode = itemNode;

    }

    public void run() {
        try {
            importUpdatedWaypointMarkups();
        } catch (JSONException | IOException ex) {
            Log.e(TAG, "IOException", ex);
        }
    }

    private void importUpdatedWaypointMarkups()
            throws JSONException, IOException {
        WaypointMarkupRepo waypointMarkupRepo = new WaypointMarkupRepo();

        try {
            for (int index = 0; index < itemNode.length(); index++) {
                JSONObject jsonObject = itemNode.getJSONObject(index);

                // A missing or null attachmentId skips the element. Once the element is accepted,
                // "markupJson" and "markupId" are required, and a missing one throws and ends the
                // import.
                if (!jsonObject.isNull("attachmentId")) {
                    String attachmentId = jsonObject.getString("attachmentId");
                    String markupJson = jsonObject.getString("markupJson");
                    String markupId = jsonObject.getString("markupId");

                    WaypointMarkup waypointMarkup = new WaypointMarkup();
                    waypointMarkup.setAttachmentId(attachmentId);
                    waypointMarkup.setMarkUpJson(markupJson);
                    waypointMarkup.setMarkupId(markupId);

                    // This uses the same clamp as the linker import: a present version of 3 is
                    // kept, 0 or a negative value becomes 0, and an absent key leaves the version
                    // unset.
                    if (jsonObject.has("version"))
                        waypointMarkup.setVersion((jsonObject.getInt("version") > 0) ? jsonObject.getInt("version") : 0);

                    waypointMarkupRepo.addWayPointMarkup(waypointMarkup);
                }

            }

        } finally {
            waypointMarkupRepo.flushRows();
            waypointMarkupRepo.close();
        }
    }

}
