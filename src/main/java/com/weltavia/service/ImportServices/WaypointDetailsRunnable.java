/*
 * Imports waypoint colours from a JSON array. Each element's "waypointId" and "color" are copied
 * into a WaypointDetailData and passed to the repo's addOrReplace, and the repo is flushed and
 * closed in a finally block. run logs any exception thrown along the way.
 */
package com.weltavia.service.ImportServices;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.WaypointDetailsRepo;
import com.weltavia.servermodel.WaypointDetailData;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaypointDetailsRunnable extends BaseRunnable {

    public static final String TAG = "WaypointDetailsRunnable";
    JSONArray itemsNode = null;

    public WaypointDetailsRunnable(JSONArray itemsNode) {
        this.itemsNode = itemsNode;


    }

    public void run() {
        try {
            importUpdatedWaypointDetails();
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);

        }
    }

    private void importUpdatedWaypointDetails()
            throws JSONException, IOException {
        WaypointDetailsRepo wayPointRepo = new WaypointDetailsRepo();

        try {
            for (int i = 0; i < itemsNode.length(); i++) {
                JSONObject jsonObject = itemsNode.getJSONObject(i);
                WaypointDetailData waypointDetailData = new WaypointDetailData();
                // Both keys are required and there is no null check, so a missing key throws and
                // stops the loop, while earlier rows still reach flushRows.
                waypointDetailData.setId(jsonObject.getString("waypointId"));
                waypointDetailData.setColor(jsonObject.getString("color"));
                wayPointRepo.addOrReplace(waypointDetailData);
            }

        } finally {
            wayPointRepo.flushRows();
            wayPointRepo.close();
        }
    }
}
