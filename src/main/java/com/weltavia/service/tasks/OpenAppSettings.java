/*
 * Opens SettingsActivity from the Cordova plugin's context and returns SUCCESS at once; the
 * activity's result goes, under request code 128, to the plugin passed to startActivityForResult,
 * not into this ExecutionResult.
 */
package com.weltavia.service.tasks;

import android.content.Intent;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iqmobile.settings.SettingsActivity;

public class OpenAppSettings extends BaseTask {

    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {
        ExecutionResult result = new ExecutionResult();
        result.setStatus(ExecutionStatus.SUCCESS);
        result.setMessage("Unknown");

        Intent intent = new Intent(param.getPlugin().cordova.getContext(), SettingsActivity.class);                     // Start new activity and look for the return value from startActivityForResult
        param.getPlugin().cordova.startActivityForResult(param.getPlugin(), intent, 128);

        return result;
    }
}
