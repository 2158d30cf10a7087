/*
 * Fetches the markups of one type for a content item through AnyConnectPluginService. The first
 * data element supplies contentId, a numeric markupType and appType, which fromInt turns into
 * enums, and an optional version. The result object is shared with the callback passed to
 * getMarkupsByType, and that callback is the only place it can change to SUCCESS.
 */
package com.weltavia.service.tasks;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.Constants;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iq3dviewer.common.data.model.GeometricMarkup;
import com.weltavia.service.AnyConnectPluginService;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class GetMarkupsByType extends BaseTask {
    /**
     * The log tag is GeometricMarkup's simple name, not this class's.
     */
    private static String TAG = GeometricMarkup.class.getSimpleName();

    @Override
    protected ExecutionResult<?> executeCommand(TaskParam param) throws Exception {
        ExecutionResult result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        JSONArray jsonArray = param.getData();
        if (jsonArray != null) {
            JSONObject obj = jsonArray.getJSONObject(0);
            if (obj != null) {
                String contentId = obj.getString("contentId");
                Constants.MarkupType markupType = Constants.MarkupType.fromInt(obj.getInt("markupType"));
                Constants.CanvasType canvasType = Constants.CanvasType.fromInt(obj.getInt("appType"));
                // optInt gives 0 when "version" is absent.
                int version = obj.optInt("version");
                AnyConnectPluginService.getAnyConnectPluginService().getMarkupsByType(contentId, markupType,
                        canvasType, version, new AnyConnectPluginService.AnyConnectPluginCallback<JSONObject>() {
                    @Override
                    public void doClb(PluginResult.Status status, JSONObject message) {
                        // Only an OK status is examined; any other status leaves the result FAIL
                        // with message "Unknown".
                        if (status == PluginResult.Status.OK) {
                            try {
                                // get throws when "data" is missing; that exception is caught
                                // below and only logged, so the result stays FAIL. A "data" value
                                // that is present but not a JSONArray also leaves FAIL.
                                Object data = message.get("data");
                                if (data instanceof JSONArray) {
                                    result.setData(message.getJSONArray("data"));
                                    result.setStatus(ExecutionStatus.SUCCESS);
                                }
                            } catch (Exception e) {
                                Log.d(TAG, e.getMessage());
                            }
                        }
                    }
                });
            }
        }
        return result;
    }

}
