/*
 * Returns home shortcut counts for one project from HomeShortcutsRepo.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.clientmodel.HomeShortCutsCount;
import com.weltavia.dal.HomeShortcutsRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetHomeShortcutsData extends BaseTask {


    @Override
    protected ExecutionResult<HomeShortCutsCount> executeCommand(TaskParam taskParam) throws Exception {
        JSONArray data = taskParam.getData();
        ExecutionResult<HomeShortCutsCount> result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");

        if(data!=null){
            JSONObject contextJson = data.getJSONObject(0);
            if(contextJson!=null){
                long projectId;
                // "currentProjectId" wins when present; otherwise "projectId" is used. optLong
                // yields 0 when the chosen key is missing, so a request of {} queries project 0.
                projectId = contextJson.optLong(!contextJson.has("currentProjectId") ? "projectId" : "currentProjectId");
                result.setData(new HomeShortcutsRepo().homeShortCuts(projectId));

                // Status becomes SUCCESS whenever the context object exists, whatever the project
                // id.
                result.setStatus(ExecutionStatus.SUCCESS);
            }
        }
        return result;
    }
}
