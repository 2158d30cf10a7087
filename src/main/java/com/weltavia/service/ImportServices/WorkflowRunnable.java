/*
 * Imports workflows from a JSON object whose keys each map to a JSON array of activities, storing
 * WorkFlow rows through a WorkFlowRepo that is flushed and closed in a finally block. For each key
 * the value is parsed as an array, elements with "activityID" become rows, and an empty array
 * still yields one row. run skips the import when the object is null and logs any exception.
 */
package com.weltavia.service.ImportServices;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.WorkFlowRepo;
import com.weltavia.servermodel.WorkFlow;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkflowRunnable extends BaseRunnable {

    public static final String TAG = "WorkflowRunnable";
    JSONObject itemsNode = null;

    public WorkflowRunnable(JSONObject itemsNode) {
        this.itemsNode = itemsNode;


    }

    public void run() {
        try {
            if (itemsNode != null)
                importItemsFromJson();
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);

        }
    }

    private void importItemsFromJson()
            throws JSONException, IOException {
        WorkFlowRepo workFlowRepo = new WorkFlowRepo();

        try {
            Iterator<String> iterator = itemsNode.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String workflowData = itemsNode.getString(key);

                // The key's value is read as text and parsed again. A value that does not parse as
                // an array throws JSONException and stops the remaining keys.
                JSONArray workFlowDataArray = new JSONArray(workflowData);
                if (workFlowDataArray.length() > 0) {
                    for (int i = 0; i < workFlowDataArray.length(); i++) {

                        JSONObject jsonObject = workFlowDataArray.getJSONObject(i);
                        // Elements without "activityID" are skipped. Each kept element gives a row
                        // with the key as its id and the whole array text as its data. An array of
                        // three activities therefore yields three rows that share the same id and
                        // data and differ in activity id, type and flags.
                        if (jsonObject.has("activityID")) {

                            long activityData = jsonObject.getLong("activityID");
                            String type = jsonObject.optString("type");

                            // showStart and showFinish are required booleans and are stored as 1
                            // or 0. type is optional and becomes an empty string when it is
                            // missing.
                            boolean showStartValue = jsonObject.getBoolean("showStart");
                            boolean showFinishValue = jsonObject.getBoolean("showFinish");

                            int showStart = showStartValue ? 1 : 0;
                            int showFinish = showFinishValue ? 1 : 0;

                            WorkFlow workFlow = new WorkFlow();
                            workFlow.setData(workflowData);
                            workFlow.setId(key);
                            workFlow.setActivityid(activityData);
                            workFlow.setType(type);
                            workFlow.setShowStart(showStart);
                            workFlow.setShowFinish(showFinish);

                            if (jsonObject.has("activityCreatedOn") && !jsonObject.isNull("activityCreatedOn")) {
                                workFlow.setActivitycreatedon(jsonObject.getDouble("activityCreatedOn"));

                            }
                            workFlowRepo.addWorkFLows(workFlow);
                        }
                    }
                } else {
                    // An empty array still stores one row for the key, with the activity id read
                    // from the outer object. If that object has no "activityID", optLong gives 0
                    // and the import goes on.
                    long activityData = itemsNode.optLong("activityID");
                    WorkFlow workFlow = new WorkFlow();
                    workFlow.setData(workflowData);
                    workFlow.setId(key);
                    workFlow.setActivityid(activityData);
                    workFlowRepo.addWorkFLows(workFlow);
                }

            }

        } finally {
            workFlowRepo.flushRows();
            workFlowRepo.close();
        }
    }
}
