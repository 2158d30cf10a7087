/*
 * Builds a new smart item record under a random UUID for the given smart app and parent instance.
 * Both dates are set to the current time and the data is an empty JSON object "{}".
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.clientmodel.SmartItemDetails;

import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateNewSmartItem extends BaseTask {
    @Override
    protected ExecutionResult<SmartItemDetails> executeCommand(TaskParam param) throws Exception {
        JSONArray args = param.getData();
        ExecutionResult<SmartItemDetails> result = new ExecutionResult<SmartItemDetails>();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");

        if (args != null) {
            JSONObject json = args.getJSONObject(0);

            if (json != null) {
               String smartAppId = json.getString("smartAppId");
               // The "smartAppInstanceId" value becomes the new item's parent. Both fields are
               // required, since getString throws when either is missing.
               String parentId = json.getString("smartAppInstanceId");

               String appInstanceId = UUID.randomUUID().toString();

                SmartItemDetails smartItemDetails = new SmartItemDetails();
                smartItemDetails.setId(appInstanceId);
                // The created and modified dates come from two separate Date calls, so they can
                // differ by a few milliseconds.
                smartItemDetails.setCreatedDate(new Date());
                smartItemDetails.setModifiedDate(new Date());
                smartItemDetails.setParent(parentId);
                smartItemDetails.setData("{}");
                smartItemDetails.setSmartApp(smartAppId);

               result.setData(smartItemDetails);
               result.setStatus(ExecutionStatus.SUCCESS);
            }
        }

        return result;
    }
}
