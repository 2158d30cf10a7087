/*
 * Deletes the cached file stream for each content id listed under contentIds in the first object
 * of the task data, and reports the outcome in an ExecutionResult.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iqmobile.IQUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeleteContentFiles extends BaseTask {

    @Override
    protected ExecutionResult executeCommand(TaskParam taskParam) throws Exception {

        JSONArray requestParam = taskParam.getData();
        ExecutionResult result = new ExecutionResult();
        // The result stays FAIL with the message Unknown unless a non-empty contentIds array is
        // processed, so a null data array or an empty id list returns it unchanged.
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");

        if(requestParam!=null){
            JSONObject reqParam = requestParam.getJSONObject(0);
            if(reqParam!=null){
                JSONArray contentIdArr = reqParam.getJSONArray("contentIds");
                if(contentIdArr!=null && contentIdArr.length() >0){
                    for (int i=0;i<contentIdArr.length();i++){
                        IQUtils.deleteFileStreamCache(contentIdArr.getString(i));
                    }
                    // Success is set only after every id in the array has been passed to the cache
                    // delete.
                    result.setData(true);
                    result.setStatus(ExecutionStatus.SUCCESS);
                    result.setMessage("Content files deleted for ids :" + contentIdArr.toString());
                }
            }

        }
        return result;
    }

}
