package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.core.PushService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description This class helps to start uploading the database file or the content files, depending on the filter.
 * 
 */
public class UploadDataBaseFile extends BaseTask {

    /**
     * Only the first filter of the first data element is read. "dataBase" starts the database
     * upload and "content" starts the content upload. Any other value still reports SUCCESS with
     * nothing started.
     */
    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {

        JSONArray data = param.getData();
        ExecutionResult result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");

        if (data != null) {
            // Empty data makes getJSONObject throw, and the exception leaves executeCommand. Null
            // data or a missing "filter" key leaves the FAIL result.
            JSONObject filterJsonObject = data.getJSONObject(0);
            if (filterJsonObject.has("filter")) {
                JSONArray filters = filterJsonObject.getJSONArray("filter");
                String filterString = filters.getString(0);
                String uploadDb = "dataBase";
                String uploadFiles = "content";
                // to decide the type of files to be uploaded based on filter string.
                if (filterString.equals(uploadDb)) {
                    PushService.startUploadingDbFile(IQMobile.appMobile.getApplicationContext());
                } else if (filterString.equals(uploadFiles)) {
                    PushService.startUploadingConentFile(IQMobile.appMobile.getApplicationContext());
                }
                result.setStatus(ExecutionStatus.SUCCESS);
                result.setMessage("success");
            }
        }
        return result;
    }
}
