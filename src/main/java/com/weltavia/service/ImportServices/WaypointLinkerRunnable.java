/*
 * Imports waypoint linkers from a JSON array into a WaypointLinkerRepo, one WaypointLinker per
 * element, then flushes and closes the repo in a finally block. Every key except "version" is
 * required. run catches only JSONException and IOException, so any other exception, such as a
 * NullPointerException from a null array, propagates out of run after the repo is closed.
 */
package com.weltavia.service.ImportServices;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.WaypointLinkerRepo;
import com.weltavia.servermodel.WaypointLinker;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaypointLinkerRunnable extends BaseRunnable {

    public static final String TAG = "WaypointLinkerRunnable";
    JSONArray itemNode = null;

    public WaypointLinkerRunnable(JSONArray itemNode) {
        this.itemNode = itemNode;

    }

    public void run() {
        try {
            importUpdatedWaypointLinker();
        } catch (JSONException | IOException ex) {
            Log.e(TAG, "IOException", ex);
        }
    }

    private void importUpdatedWaypointLinker()
            throws JSONException, IOException {
        WaypointLinkerRepo waypointLinkerRepo = new WaypointLinkerRepo();

        try {
            for (int index = 0; index < itemNode.length(); index++) {
                JSONObject jsonObject = itemNode.getJSONObject(index);

                String attachmentId = jsonObject.getString("attachmentId");
                String linkerId = jsonObject.getString("linkerId");
                String linkedWaypointId = jsonObject.getString("linkedWaypointId");

                WaypointLinker waypointLinker = new WaypointLinker();
                waypointLinker.setAttachmentId(attachmentId);
                waypointLinker.setLinkerId(linkerId);
                waypointLinker.setLinkerWaypointId(linkedWaypointId);
                waypointLinker.setStatus(jsonObject.getInt("status"));
                // version is set only when the key exists, and it is clamped at zero: 4 stays 4,
                // while 0 or -2 become 0. When the key is absent, setVersion is not called.
                if (jsonObject.has("version"))
                    waypointLinker.setVersion((jsonObject.getInt("version") > 0) ? jsonObject.getInt("version") : 0);

                // The coordinate keys here are camel case ("xCoordinate"), unlike the lowercase
                // keys read for waypoint smart items, and the case must match exactly.
                waypointLinker.setxCoordinate(jsonObject.getDouble("xCoordinate"));
                waypointLinker.setyCoordinate(jsonObject.getDouble("yCoordinate"));
                waypointLinker.setzCoordinate(jsonObject.getDouble("zCoordinate"));

                waypointLinkerRepo.addWaypointLinker(waypointLinker);

            }

        } finally {
            waypointLinkerRepo.flushRows();
            waypointLinkerRepo.close();
        }
    }
}
