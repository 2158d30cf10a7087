/*
 * Task that maps the stored reinitialize state number to an AppReinitializeState ordinal. It
 * returns that ordinal in a JSON object under InitializeState. After the read, the stored value is
 * reset to -1, which falls into the default case.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.Constants;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.service.Configuration;

import org.json.JSONObject;

public class GetAppInitializeState extends BaseTask{
    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {
        ExecutionResult result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        JSONObject jsonObject = new JSONObject();

        int initializeState = Configuration.getAppReinitializeState();
        switch (initializeState){
            // Stored values 2 and 3 both report reinitialization; any value outside 0 to 4 reports
            // -1.
            case 0:
                jsonObject.put("InitializeState", Constants.AppReinitializeState.STATE_NEW_INSTALLATION.ordinal());
                break;
            case 1:
                jsonObject.put("InitializeState", Constants.AppReinitializeState.STATE_APP_UPDATE.ordinal());
                break;
            case 2:
            case 3:
                jsonObject.put("InitializeState", Constants.AppReinitializeState.STATE_REINITIALIZATION.ordinal());
                break;
            case 4:
                jsonObject.put("InitializeState", Constants.AppReinitializeState.STATE_VALIDATION.ordinal());
                break;
            default:
                jsonObject.put("InitializeState", -1);
                break;
        }

        result.setData(jsonObject);
        result.setStatus(ExecutionStatus.SUCCESS);
        // Reset after the value is read, so this call consumes the state.
        Configuration.setAppReinitializeState(-1);
        return result;
    }
}
