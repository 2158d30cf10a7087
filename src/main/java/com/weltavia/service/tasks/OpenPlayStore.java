/*
 * Opens the URI given as the first argument in whatever app handles ACTION_VIEW, defaulting to
 * this app's Play Store page.
 */
package com.weltavia.service.tasks;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;

import org.json.JSONArray;

public class OpenPlayStore extends BaseTask {

    @Override
    protected ExecutionResult<String> executeCommand(TaskParam param) throws Exception {
        JSONArray rawData = param.getData();
        ExecutionResult<String> result = new ExecutionResult<>();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        if (rawData != null) {
            // JSONArray.isNull is also true for a missing index, so an empty array or a null first
            // entry both fall back to the store listing for the activity's package name.
            String packageName = rawData.isNull(0) ? null : rawData.getString(0);
            if (packageName == null) {
                packageName = "https://play.google.com/store/apps/details?id=" + param.getPlugin().cordova.getActivity().getPackageName();
            }

            try {
				param.getPlugin().cordova.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(packageName)));
				result.setStatus(ExecutionStatus.SUCCESS);
				result.setData(packageName);

			} catch (ActivityNotFoundException anfe) {
            	// When no app can handle the URI the status is FAIL with the exception's message;
            	// on success the data is the URI that was opened.
            	result.setStatus(ExecutionStatus.FAIL);
				result.setMessage(anfe.getMessage());
			}
        }

        return result;
    }
}
