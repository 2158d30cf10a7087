/*
 * Imports waypoints from a JSON array into a WayPointRepo, adding one WayPoint per element that
 * carries a non-null "attachmentId" and skipping the rest. Status, creator and creation date are
 * required for accepted elements, while parent, name and description are optional. The repo is
 * flushed and closed in a finally block, and run logs any exception.
 */
package com.weltavia.service.ImportServices;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.WayPointRepo;
import com.weltavia.servermodel.WayPoint;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WayPointsRunnable extends BaseRunnable {

    public static final String TAG = "WayPointsRunnable";
    JSONArray itemsNode = null;

    public WayPointsRunnable(JSONArray itemsNode) {
        this.itemsNode = itemsNode;


    }

    public void run() {
        try {
            importUpdatedWayPoints();
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);

        }
    }

    private void importUpdatedWayPoints()
            throws JSONException, IOException {
        WayPointRepo wayPointRepo = new WayPointRepo();

        try {
            for (int i = 0; i < itemsNode.length(); i++) {
                JSONObject jsnWayPointSmartItem = itemsNode.getJSONObject(i);
                String attachmentId = null;

                // isNull covers both a missing key and an explicit null, so attachmentId stays
                // null in either case and the next check skips the element.
                if (!jsnWayPointSmartItem.isNull("attachmentId")) {
                    attachmentId = jsnWayPointSmartItem.getString("attachmentId");
                }
                if (attachmentId != null) {

                    // These three values must be present and numeric. A missing one throws
                    // JSONException, which ends the loop for all later elements.
                    int status = jsnWayPointSmartItem.getInt("status");
                    long createdBy = jsnWayPointSmartItem.getLong("createdBy");
                    long createdDate = jsnWayPointSmartItem.getLong("createdDate");

                    String parentId = jsnWayPointSmartItem.isNull("parentId") ? null :
                            jsnWayPointSmartItem.getString("parentId");
                    // A missing or null name becomes an empty string, while a missing parent or
                    // description stays null.
                    String name = jsnWayPointSmartItem.isNull("name") ? "" :
                            jsnWayPointSmartItem.getString("name");
                    String description = jsnWayPointSmartItem.isNull("description") ? null :
                            jsnWayPointSmartItem.getString("description");

                    WayPoint wayPoint = new WayPoint();
                    wayPoint.setAttachmentId(attachmentId);
                    wayPoint.setStatus(status);
                    wayPoint.setCreatedBy(createdBy);
                    wayPoint.setCreatedDate(createdDate);
                    wayPoint.setParentId(parentId);
                    wayPoint.setName(name);
                    wayPoint.setDescription(description);

                    wayPointRepo.addWayPoint(wayPoint);
                }

            }

        } finally {
            wayPointRepo.flushRows();
            wayPointRepo.close();
        }
    }
}
