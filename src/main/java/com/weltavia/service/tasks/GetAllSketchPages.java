/*
 * Task that asks the AnyConnect plugin service for a range of sketch pages of an item and fills
 * the result from its callback. When the plugin answers OK with a JSON object, its data array and
 * total are used. With a null object, the pages and total come from ContentPageHelper instead. The
 * result is returned after getAllSketchPages returns, so it carries plugin data only if the
 * callback has run by then.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.ContentPageHelper;
import com.weltavia.service.AnyConnectPluginService;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAllSketchPages extends BaseTask {

    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {
        JSONArray data = param.getData();
        final ExecutionResult result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");

        if (data == null) {
            return result;
        }

        JSONObject jsData = data.getJSONObject(0);
        if (jsData == null) {
            return result;
        }

        final String itemId = jsData.getString("itemId");
        final int startPageNum = jsData.getInt("startPage");
        final int endPageNum = jsData.getInt("endPage");
        // itemMode is optional and defaults to 0, unlike the three required keys above.
        int itemMode = jsData.optInt("itemMode");

        final ContentPageHelper repo = new ContentPageHelper();
        AnyConnectPluginService.getAnyConnectPluginService().getAllSketchPages(itemId, startPageNum, endPageNum, itemMode, repo, new AnyConnectPluginService.AnyConnectPluginCallback<JSONObject>() {
            @Override
            public void doClb(PluginResult.Status status, JSONObject allPages) {
                if (status == PluginResult.Status.OK) {
                    try {
                        // Falls back to the local content pages when the plugin returns no object.
                        result.setData(allPages != null ? allPages.getJSONArray("data") : repo.getContentPages(itemId, true, startPageNum, endPageNum));
                        // A missing or zero total also falls back to the repository count.
                        result.setTotal(allPages != null && allPages.optInt("total") > 0 ? allPages.getInt("total") : repo.getTotalContentPages(itemId, false));
                        // Any status other than OK, or a JSONException, leaves the result at FAIL.
                        result.setStatus(ExecutionStatus.SUCCESS);
                    } catch (JSONException e) {
                    }
                }
            }
        });
        return result;
    }
}
