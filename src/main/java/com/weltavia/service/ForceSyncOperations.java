/*
 * Handles a force-sync task by passing the item ids from the first data element to the activity's
 * force uploader. It reports success whenever it returns normally.
 */
package com.weltavia.service;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.service.tasks.BaseTask;
import com.weltavia.service.tasks.TaskParam;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForceSyncOperations extends BaseTask {

	@Override
    protected ExecutionResult executeCommand(TaskParam taskParam) throws Exception {
		JSONArray dataJson = taskParam.getData();
		ExecutionResult result = new ExecutionResult<Boolean>();
		result.setStatus(ExecutionStatus.FAIL);
		result.setMessage("Unknown");
		JSONArray futureIDs = null;

		// JSONArray.isNull is true past the end, so an empty array skips the notify. A first
		// element without itemIds passes null.
		if (dataJson != null && !dataJson.isNull(0)) {
			JSONObject obj = dataJson.getJSONObject(0);
			if (obj != null) {
				// force instant sync
				futureIDs = obj.optJSONArray("itemIds");
                Log.d("UploadDataLog","Notified to force sync");
				((IQMobile) taskParam.getPlugin().cordova.getActivity()).notifyForceUploader(futureIDs == null ? null : futureIDs.toString());
			}
		}

		// Replaces the preset FAIL status on every normal return.
		result.setData(true);
		result.setStatus(ExecutionStatus.SUCCESS);

		return result;
	}
}
