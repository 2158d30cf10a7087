/*
 * Task that reads itemId, startPage and endPage from the first element of the JSON parameter
 * array. It returns ContentPageHelper's custom pages for that item and page range.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.ContentPageHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetAllCustomPages extends BaseTask {
    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {
        JSONArray data = param.getData();
        ExecutionResult result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");

        // Missing data returns the preset FAIL result, but an empty array throws from
        // getJSONObject(0).
        if (data == null) {
            return result;
        }

        JSONObject jsData = data.getJSONObject(0);
        if (jsData == null) {
            return result;
        }

        // getString and getInt throw when a key is absent, so all three keys are required.
        String itemId = jsData.getString("itemId");
        int startPage = jsData.getInt("startPage");
        int endPage = jsData.getInt("endPage");

        ContentPageHelper repo = new ContentPageHelper();
        result.setData(repo.getCustomPages(itemId, startPage, endPage));
        result.setStatus(ExecutionStatus.SUCCESS);
        return result;
    }
}
