/*
 * Uploads the app install log file and, once installation is complete, shows the zone caching
 * error dialog with the message from the first data element. The result is SUCCESS only when that
 * element has a "message" field; otherwise it stays FAIL with "Unknown".
 */
package com.weltavia.service.tasks;

import com.weltavia.R;
import com.weltavia.clientmodel.Constants;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.Configuration;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description This class helps to show the ZoneCaching error dialogs to end user.
 * 
 */
public class ZoneCachingErrorHandler extends BaseTask {

    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {

        JSONArray data = param.getData();
        ExecutionResult result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");

        if (data != null) {
            // getJSONObject throws if data is empty or its first element is not an object.
            JSONObject jsonobj = data.getJSONObject(0);
            String msg = IQMobile.appMobile.getResources().getString(R.string.progress_cachingError_title);
            if (jsonobj != null && jsonobj.has("message")) {
                msg = jsonobj.getString("message");

                // Upload the app install log file
                IQUtils.uploadAppInstallLogFile();
                // Show the dialog only once the app install is complete
                if (Configuration.getAppInstallState() == Constants.AppInstallState.INSTALL_STATE_COMPLETE.ordinal()) {
                    // The check compares the stored install state with the ordinal of
                    // INSTALL_STATE_COMPLETE, so during installation only the log upload happens.
                    IQUtils.showZoneCachingErrorDialog(IQMobile.appMobile, msg);
                }
                result.setStatus(ExecutionStatus.SUCCESS);

            }
        }

        return result;
    }
}
