/*
 * Marks a list of smart apps as favourite or not favourite in one repository call, using "appIds"
 * and "isFavourite" from the first request object.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.SmartAppRepo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateFavoritesData extends BaseTask {
    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {
        JSONArray data = param.getData();
        ExecutionResult result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        if (data != null) {
            JSONObject jsonObject = data.getJSONObject(0);
            // getJSONArray throws when "appIds" is missing. An empty array still makes the
            // repository call, with an empty list.
            JSONArray smartApps = jsonObject.getJSONArray("appIds");
            // optBoolean gives false when the key is missing, so a request without the flag marks
            // every listed app as not favourite.
            Boolean isFavourite = jsonObject.optBoolean("isFavourite");
            List<Long> appIds = new ArrayList<>();
            for (int i = 0; i < smartApps.length(); i++) {
                // Throws if an entry cannot be read as a long, in which case the repository is
                // never called.
                Long appId = smartApps.getLong(i);
                appIds.add(appId);
            }
            SmartAppRepo smartAppRepo = new SmartAppRepo();
            smartAppRepo.updateSmartAppAsFavorite(appIds, isFavourite);
            result.setStatus(ExecutionStatus.SUCCESS);
        }
        return result;

    }
}
