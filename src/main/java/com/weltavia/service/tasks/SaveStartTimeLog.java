/*
 * Starts a time log for an item. It reads ids, a start time, a source and an optional start
 * location from the first data element. Both the start time and the created date come from the
 * same UTC value, and the current user becomes both owner and creator. The log is stored through
 * TimeLogRepo.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.Constants;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.TimeLogRepo;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.AppUser;
import com.weltavia.servermodel.TimeLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaveStartTimeLog extends BaseTask {
    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {
        JSONArray data = param.getData();
        ExecutionResult result = new ExecutionResult<JSONObject>();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        if (data != null) {
            // An empty data array makes getJSONObject throw, so the caller gets an exception
            // rather than a FAIL result.
            JSONObject dataNode = data.getJSONObject(0);
            if (dataNode != null) {
                // Missing keys read as empty strings through optString.
                String itemUniqueId = dataNode.optString("itemUniqueId");
                String uniqueId = dataNode.optString("uniqueId");
                String startTime = dataNode.optString("startTime");
                JSONObject locationObj = dataNode.has("location") ? dataNode.getJSONObject("location") : null;
                if(itemUniqueId != null && uniqueId != null && startTime != null) {
                    TimeLog timeLog = new TimeLog();
                    timeLog.setItemId(itemUniqueId);
                    timeLog.setUniqueId(uniqueId);
                    // The created date is derived from the same startTime string, so both fields
                    // share one UTC value.
                    timeLog.setStartTime(IQUtils.convertToUTCLong(startTime));
                    timeLog.setUserId(AppUser.getCurrentUser().getUserId());
                    timeLog.setCreatedBy(AppUser.getCurrentUser().getUserId());
                    // "source" is required and is upper-cased before the lookup, so "manual" and
                    // "MANUAL" map the same way.
                    timeLog.setSource(Constants.TimeLogSourceType.fromString(dataNode.getString("source").toUpperCase()));
                    timeLog.setCreatedDate(IQUtils.convertToUTCLong(startTime));
                    // Without a "status" key the log starts as ACTIVE.
                    timeLog.setStatus((dataNode.has("status")) ? dataNode.getInt("status"):Constants.TimeLogStatus.ACTIVE.getTimeLogStatus());

                    // Start coordinates are kept as strings; a missing lat or lng reads as an
                    // empty string.
                    if(locationObj !=null && locationObj.has("start")){
                        timeLog.setStartLatitude(locationObj.getJSONObject("start").optString("lat"));
                        timeLog.setStartLongitude(locationObj.getJSONObject("start").optString("lng"));
                    }

                    TimeLogRepo timeLogRepo = new TimeLogRepo();
                    // insertOrUpdate lets the same uniqueId be sent again without creating a
                    // second record.
                    timeLogRepo.insertOrUpdateTimeLog(timeLog);

                    result.setData(true);
                    result.setStatus(ExecutionStatus.SUCCESS);
                }
            }
        }
        return result;
    }
}
