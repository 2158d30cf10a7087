/*
 * Returns a project's levels for a tag type. The type number is compared against the ordinals of
 * Constants.ProjectTagTypes, so reordering that enum changes which request reaches which branch.
 * Only LOCATION reaches ProjectLocationLevelsRepo.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.Constants;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.ProjectLocationLevelsRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetProjectLevelsForType extends BaseTask {


    @Override
    protected ExecutionResult<?> executeCommand(TaskParam param)
            throws Exception {
        JSONArray jsonArray = param.getData();
        ExecutionResult result = new ExecutionResult<>();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        if (jsonArray != null) {
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            if (jsonObject != null) {
                long projectId = jsonObject.getLong("projectId");
                int type = jsonObject.getInt("type");
                // Both values are optional: absent keys give "" and 0.
                String contentUniqueId = jsonObject.optString("contentUniqueId");
                int spatialType = jsonObject.optInt("spatialType");
                if (type == Constants.ProjectTagTypes.LOCATION.ordinal()) {
                    ProjectLocationLevelsRepo projectLocationLevelsRepo = new ProjectLocationLevelsRepo();
                    result.setData(projectLocationLevelsRepo.getProjectLocationLevels(projectId, contentUniqueId, spatialType));
                    result.setStatus(ExecutionStatus.SUCCESS);
                } else if (type == Constants.ProjectTagTypes.FILE.ordinal()) {

                } else if (type == Constants.ProjectTagTypes.IMAGE.ordinal()) {

                }
            }
        }
        return result;
    }

}
