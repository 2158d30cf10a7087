/*
 * Merges the settings in the first task data element into the stored app settings and saves the
 * merged object through SmartAppStorageService.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.service.SmartAppStorageService;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExternalGPSSettings extends BaseTask
{
    private static boolean networkSettings = true;
    @Override
    protected ExecutionResult executeCommand(TaskParam pTaskParam) throws Exception
    {
        ExecutionResult wExecutionResult = new ExecutionResult();
        wExecutionResult.setStatus(ExecutionStatus.FAIL);
        wExecutionResult.setMessage("Unknown");

        JSONArray wData = pTaskParam.getData();

        if(wData != null)
        {
            JSONObject wParams = wData.getJSONObject(0);
            JSONObject oldvalues = ZoneSettings.getAppSettings();
            // Incoming keys overwrite stored ones and stored keys not sent are kept: stored
            // {a:1,b:2} with input {b:3} is saved as {a:1,b:3}. With no stored settings the input
            // is saved alone.
            if(oldvalues != null)
            {
                for (Iterator<String> it = wParams.keys(); it.hasNext(); )
                {
                    String key = it.next();
                    oldvalues.put(key, wParams.get(key));
                }
                wParams = oldvalues;
            }

            // Any non-null data ends as SUCCESS; an empty array makes getJSONObject throw before
            // this point.
            SmartAppStorageService.saveAppSettings(wParams.toString());
            wExecutionResult.setMessage("Success");
            wExecutionResult.setStatus(ExecutionStatus.SUCCESS);
        }


        return wExecutionResult;
    }
}
