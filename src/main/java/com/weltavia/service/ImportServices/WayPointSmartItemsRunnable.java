/*
 * Imports waypoint smart items from a JSON array into a WayPointSmartItemRepo, creating one
 * WayPointSmartItem for each element that has both a waypoint smart item id and an attachment id.
 * Elements lacking either id are skipped silently, while a missing required field in an accepted
 * element throws and ends the import. The repo is flushed and closed in a finally block, and run
 * logs any exception.
 */
package com.weltavia.service.ImportServices;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.WayPointSmartItemRepo;
import com.weltavia.servermodel.WayPointSmartItem;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WayPointSmartItemsRunnable extends BaseRunnable {

    public static final String TAG = "WayPointSmartItemsRunnable";
    JSONArray itemsNode = null;

    public WayPointSmartItemsRunnable(JSONArray itemsNode) {
        this.itemsNode = itemsNode;


    }

    public void run() {
        try {
            importUpdatedWayPointSmartItems();
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);

        }
    }

    private void importUpdatedWayPointSmartItems()
            throws JSONException, IOException {
        WayPointSmartItemRepo wayPointSmartItemRepo = new WayPointSmartItemRepo();

        try {
            for (int i = 0; i < itemsNode.length(); i++) {
                JSONObject jsnWayPointSmartItem = itemsNode.getJSONObject(i);

                // isNull is true for a missing key as well as for an explicit null, so both cases
                // skip the element without an error.
                if (!jsnWayPointSmartItem.isNull("waypointSmartItemId") && !jsnWayPointSmartItem.isNull("attachmentId")) {

                    String waypointSmartItemId = jsnWayPointSmartItem.getString("waypointSmartItemId");

                    String attachmentId = jsnWayPointSmartItem.getString("attachmentId");
                    // Once an element passes the id check, "smartItemId", "smartAppIconUrl",
                    // "status", the three coordinates and "version" are all required.
                    String smartItemId = jsnWayPointSmartItem.getString("smartItemId");
                    String parentId = null;
                    // parentId stays null only when the key is absent. has is true for a key that
                    // holds null, so that case still goes to getString.
                    if (jsnWayPointSmartItem.has("parentId"))
                        parentId = jsnWayPointSmartItem.getString("parentId");
                    String smartAppIconUrl = jsnWayPointSmartItem.getString("smartAppIconUrl");
                    int status = jsnWayPointSmartItem.getInt("status");
                    // The coordinate keys here are all lowercase ("xcoordinate"). JSON keys are
                    // case-sensitive, so a camel-case key would not be found and would throw.
                    double x_co_ordinate = jsnWayPointSmartItem.getDouble("xcoordinate");
                    double y_co_ordinate = jsnWayPointSmartItem.getDouble("ycoordinate");
                    double z_co_ordinate = jsnWayPointSmartItem.getDouble("zcoordinate");
                    int version = jsnWayPointSmartItem.getInt("version");

                    WayPointSmartItem wayPointSmartItem = new WayPointSmartItem();
                    wayPointSmartItem.setAttachmentId(attachmentId);
                    wayPointSmartItem.setSmartItemId(smartItemId);
                    wayPointSmartItem.setWaypointSmartItemId(waypointSmartItemId);
                    wayPointSmartItem.setParentId(parentId);
                    wayPointSmartItem.setStatus(status);
                    wayPointSmartItem.setSmartAppIconUrl(smartAppIconUrl);
                    wayPointSmartItem.setVersion(version);
                    wayPointSmartItem.setX_co_ordinate(x_co_ordinate);
                    wayPointSmartItem.setY_co_ordinate(y_co_ordinate);
                    wayPointSmartItem.setZ_co_ordinate(z_co_ordinate);

                    wayPointSmartItemRepo.addWayPointSmartItem(wayPointSmartItem);
                }
            }

        } finally {
            wayPointSmartItemRepo.flushRows();
            wayPointSmartItemRepo.close();
        }
    }
}
