/*
 * Returns the tags of a project for one tag type, chosen by comparing "type" with the
 * Constants.ProjectTagTypes ordinals. LOCATION requests read ProjectLocationItemTagRepo for a page
 * of tags plus a total. FILE requests read ProjectFileTagRepo for the page only, so the result
 * total is never set. IMAGE and unmatched types leave the result FAIL.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.Constants;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.ProjectFileTagRepo;
import com.weltavia.dal.ProjectLocationItemTagRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetProjectTagsForType extends BaseTask {


    @Override
    protected ExecutionResult<?> executeCommand(TaskParam param) throws Exception {
        JSONArray jsonArray = param.getData();
        ExecutionResult result = new ExecutionResult<>();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        if (jsonArray != null) {
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            if (jsonObject != null) {
                long projectId = jsonObject.getLong("projectId");
                int type = jsonObject.getInt("type");
                long objectId = jsonObject.optLong("objectId");
                // This is read with optInt and widened to long, giving 0 when absent. objectId,
                // spatialType, start and limit also default to 0, absent strings give "", and
                // isTaggedOnly gives false.
                long levelId = jsonObject.optInt("levelId");
                String contentUUID = jsonObject.optString("contentUniqueId");
                int spatialType = jsonObject.optInt("spatialType");
                boolean showTaggedItemOnly = jsonObject.optBoolean("isTaggedOnly");
                String searchText = jsonObject.optString("searchText");
                int start = jsonObject.optInt("start");
                int limit = jsonObject.optInt("limit");
                if (type == Constants.ProjectTagTypes.LOCATION.ordinal()) {
                    ProjectLocationItemTagRepo projectLocationItemTagRepo = new ProjectLocationItemTagRepo();
                    result.setData(projectLocationItemTagRepo.getProjectLocationTags(projectId, levelId, contentUUID, spatialType, showTaggedItemOnly, searchText, start, limit));
                    // The total query receives the same filters as the page query, except
                    // showTaggedItemOnly, start and limit.
                    result.setTotal(projectLocationItemTagRepo.getTotalProjectLocationTags(projectId, levelId, contentUUID, spatialType, searchText));
                    result.setStatus(ExecutionStatus.SUCCESS);
                } else if (type == Constants.ProjectTagTypes.FILE.ordinal()) {
                    ProjectFileTagRepo projectFileTagRepo = new ProjectFileTagRepo();
                    // This repo takes limit before start, the reverse of the location call above.
                    result.setData(projectFileTagRepo.getProjectFileTags(projectId, objectId, showTaggedItemOnly, searchText, limit, start));
                    result.setStatus(ExecutionStatus.SUCCESS);
                } else if (type == Constants.ProjectTagTypes.IMAGE.ordinal()) {
                    //No impl done
                }
            }
        }
        return result;
    }

}
