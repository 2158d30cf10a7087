/*
 * Opens SmartAccessActivity from the Cordova host activity, passing the integer "type" of the
 * first task-data object as the "accessType" extra.
 */
package com.weltavia.service.tasks;

import android.content.Intent;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.smartaccess.SmartAccessActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResumeSmartGateAccess extends BaseTask {

    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {
        JSONArray taskData = param.getData();
        ExecutionResult result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");

        if (taskData != null) {
            JSONObject options = taskData.getJSONObject(0);
            if (options != null) {
                Intent intent = new Intent(param.plugin.cordova.getActivity(), SmartAccessActivity.class);
                // getInt throws a JSONException when "type" is missing or not convertible to an
                // int, so no activity starts in that case.
                intent.putExtra("accessType", options.getInt("type"));
                param.plugin.cordova.getActivity().startActivity(intent);
                // startActivity only queues the launch, so SUCCESS means the request was made, not
                // that access resumed.
                result.setData(true);
                result.setStatus(ExecutionStatus.SUCCESS);
            }
        }
        return result;
    }
}
