/*
 * Returns a page of the user's activities from MyActivityRepo together with a total count. The
 * first data element must hold start, limit, SortBy, SortDirection, GroupBy and SearchText, each
 * read with a getter that throws when the key is missing. ProjectId, ActivityName and smartAppId
 * are optional. All of them go straight to getAllMyActivities, and the same repo instance then
 * supplies the total.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ClientMyActivity;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.MyActivityRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMyActivitiesList extends BaseTask {

    @Override
    protected ExecutionResult<Iterable<ClientMyActivity>> executeCommand(TaskParam param) throws Exception {
        JSONArray jsonArray = param.getData();
        ExecutionResult<Iterable<ClientMyActivity>> result = new ExecutionResult<>();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        if (jsonArray != null) {
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            int start = jsonObject.getInt("start");
            int limit = jsonObject.getInt("limit");
            String sortBy = jsonObject.getString("SortBy");
            String sortDirection = jsonObject.getString("SortDirection");
            String groupBy = jsonObject.getString("GroupBy");
            String searchText = jsonObject.getString("SearchText");
            // optLong gives 0 when "ProjectId" is absent, and optString on the next line gives ""
            // for a missing ActivityName.
            long projectId = jsonObject.optLong("ProjectId");
            String activityName = jsonObject.optString("ActivityName");
            // This stays null, not "", when "smartAppId" is absent, which differs from how
            // ActivityName is defaulted.
            String smartAppUUID = null;
            if (jsonObject.has("smartAppId")) {
                smartAppUUID = jsonObject.getString("smartAppId");
            }
            if (jsonObject != null) {
                MyActivityRepo myActivityRepo = new MyActivityRepo();
                Iterable<ClientMyActivity> myActivities = myActivityRepo.getAllMyActivities(start, limit, sortBy, sortDirection, groupBy,
                        searchText, smartAppUUID, projectId, activityName);
                result.setData(myActivities);
                result.setStatus(ExecutionStatus.SUCCESS);
                // With a search, activity name or app filter the total is the number of rows the
                // filtered query gave; without one it is the project's badge count (projectId above
                // 1) or the number of all activities.
                result.setTotal(myActivityRepo.getMyActivityCount(projectId));
            }
        }
        return result;
    }
}
