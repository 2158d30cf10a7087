/*
 * Fetches the sketch links of the Sketch_Waypoint item type for a content item and returns them
 * wrapped in a JSON object under "items". The links are first placed in a temporary
 * ExecutionResult and serialized with toJson so that its "data" array can be lifted out. The outer
 * result becomes SUCCESS only when that value is a JSONArray.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.Constants;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.SketchLinksRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetWaypointLinks extends BaseTask {
    public static boolean isWaypointLinks = true;

    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {
        JSONArray data = param.getData();
        ExecutionResult execResult = new ExecutionResult();
        execResult.setStatus(ExecutionStatus.FAIL);
        execResult.setMessage("Unknown");

        if (data != null) {
            JSONObject jsonparams = data.getJSONObject(0);
            if (jsonparams != null) {

                String contentId = jsonparams.optString("contentId");
                long projectId = jsonparams.optLong("projectId");
                // start and limit are required, and getInt throws without them; start is shifted
                // down by one, so a client start of 1 becomes index 0.
                int startIndex = jsonparams.getInt("start") - 1;
                int limit = jsonparams.getInt("limit");

                SketchLinksRepo linkRepo = new SketchLinksRepo();

                ExecutionResult associatedSketchRes = new ExecutionResult();
                associatedSketchRes.setData(linkRepo.getSketchLinks(contentId, new JSONArray(), projectId, "", true, startIndex, limit, Constants.ItemType.Sketch_Waypoint.ordinal()));
                associatedSketchRes.setStatus(ExecutionStatus.SUCCESS);
                JSONObject associatedSketchResJSON = associatedSketchRes.toJson();
                JSONObject associatedSketches = new JSONObject();
                // getJSONArray throws if the serialized result holds no "data" array, so the task
                // ends with an exception rather than a FAIL result.
                associatedSketches.put("items", associatedSketchResJSON.getJSONArray("data"));
                if (associatedSketches.get("items") instanceof JSONArray) {
                    execResult.setData(associatedSketches);
                    execResult.setStatus(ExecutionStatus.SUCCESS);
                }
            }
        }
        return execResult;
    }
}
