package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.service.AnyConnectPluginService;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Task for Server side call to get items Linked to a Map Shortcut
 */
public class GetMapEntitiesList extends BaseTask{


    @Override
    protected ExecutionResult executeCommand(TaskParam taskParam) throws Exception {
        JSONArray data = taskParam.getData();
        // The result returned here is the one the service callback fills.
        final ExecutionResult result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");

        if(data!=null) {
            JSONObject jsonData = data.getJSONObject(0);
            if (jsonData != null) {
                // The whole request object is forwarded unchanged to the service.
                AnyConnectPluginService.getAnyConnectPluginService().getMapLinks(jsonData,
                        new AnyConnectPluginService.AnyConnectPluginCallback<JSONArray>() {
                            @Override
                            public void doClb(PluginResult.Status status, JSONArray obj) {
                                // Only an OK callback marks SUCCESS. The data is the array exactly
                                // as the service passed it.
                                result.setData(obj);
                                if (status == PluginResult.Status.OK) {
                                    result.setStatus(ExecutionStatus.SUCCESS);
                                }
                            }
                        });
            }
        }
        return result;
    }
}
