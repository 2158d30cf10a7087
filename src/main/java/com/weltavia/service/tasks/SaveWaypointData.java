/*
 * Checks the waypoint fields of the first data element. ParentId and AttachmentId must be present
 * and non-null. The reads that follow throw JSONException when Name, Description or Status is
 * missing or has the wrong type. SUCCESS is reached only when all five fields are readable.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.WayPointRepo;
import com.weltavia.servermodel.WayPoint;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaveWaypointData extends BaseTask {

    @Override
    protected ExecutionResult<JSONObject> executeCommand(TaskParam param) throws Exception {
        JSONArray data = param.getData();
        ExecutionResult<JSONObject> result = new ExecutionResult<JSONObject>();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        if (data != null) {
            // An empty data array makes getJSONObject throw instead of returning FAIL.
            JSONObject dataNode = data.getJSONObject(0);
            // isNull is true both for a missing key and for JSON null, so either case keeps the
            // FAIL result.
            if (dataNode != null && !dataNode.isNull("ParentId") && !dataNode.isNull("AttachmentId")) {


                //read the data values for waypoint.ParentId, waypoint.AttachmentId, waypoint.Name, waypoint.Description, waypoint.Status
                dataNode.getString("ParentId");
                dataNode.getString("AttachmentId");
                dataNode.getString("Name");
                dataNode.getString("Description");
                dataNode.getInt("Status");
                // SUCCESS means only that every field could be read.
                result.setStatus(ExecutionStatus.SUCCESS);
            }
        }

        return result;
    }

    /**
     * Stores a waypoint in the database.
     */


    private void addWayPointData(String parentId, String attachmentID, String wayPointName , String wayPointDescription , int status ) {

        // Add data to waypoint table

        WayPoint waypoint = new WayPoint();
        // Copies the five values onto a new WayPoint, which a new WayPointRepo then stores.
        waypoint.setParentId(parentId);
        waypoint.setAttachmentId(attachmentID);
        waypoint.setName(wayPointName);
        waypoint.setDescription(wayPointDescription);
        waypoint.setStatus(status);

       WayPointRepo wayPointRepo = new WayPointRepo();
       wayPointRepo.addWayPoint(waypoint);

    }
}
