/*
 * Lists view points for a canvas, content item and page, and adds a total count for paging. Both
 * repository calls get the same canvas, content, project, page and search filters, so the total is
 * computed over the same filters as the returned page but without start and limit.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.clientmodel.ViewPoint;
import com.weltavia.dal.ViewPointsRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetViewPoints extends BaseTask {
    @Override
    protected ExecutionResult<Iterable<ViewPoint>> executeCommand(TaskParam param) throws Exception {
        JSONArray data = param.getData();
        ExecutionResult<Iterable<ViewPoint>> execResult = new ExecutionResult<>();
        execResult.setStatus(ExecutionStatus.FAIL);
        execResult.setMessage("Unknown");

        if (data != null) {
            JSONObject jsonparams = data.getJSONObject(0);
            if (jsonparams != null) {
                int canvasType = jsonparams.optInt("canvasType");
                String contentId = jsonparams.getString("contentId");
                // A missing projectId becomes -1 instead of failing, while contentId and
                // pageNumber are required and throw when absent.
                long projectId = jsonparams.has("projectId") ? jsonparams.getLong("projectId") : -1;
                int pageNumber = jsonparams.getInt("pageNumber");
                String searchText = jsonparams.optString("searchText");
                int limit = jsonparams.optInt("limit");
                // Subtracts one from the client's start: start 1 gives 0, and an absent start,
                // read as 0 by optInt, gives -1.
                int start = jsonparams.optInt("start") - 1;
                ViewPointsRepo viewPointsRepo = null;

                viewPointsRepo = new ViewPointsRepo();
                Iterable<ViewPoint> viewPoints = viewPointsRepo.getAllViewPoints(canvasType, contentId, projectId, pageNumber, searchText, start, limit);

                execResult.setData(viewPoints);
                execResult.setTotal(viewPointsRepo.getTotalViewPoints(canvasType, contentId, projectId, pageNumber, searchText));
                execResult.setStatus(ExecutionStatus.SUCCESS);
            }
        }
        return execResult;
    }
}
