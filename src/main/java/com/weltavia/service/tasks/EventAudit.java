package com.weltavia.service.tasks;

import com.weltavia.BackgroundTask.EventAuditsService;
import com.weltavia.IQLocationManger.IQLocationManager;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.EventAuditsRepo;
import com.weltavia.dal.RecentItemRepo;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.AppUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The task will save the operation performed by the user in local db and invoke event audit service
 */
public class EventAudit extends BaseTask
{
    @Override
    protected ExecutionResult executeCommand(TaskParam pTaskParam) throws Exception
    {
        JSONArray wData = pTaskParam.getData();

        ExecutionResult wExecutionResult = new ExecutionResult();
        wExecutionResult.setStatus(ExecutionStatus.FAIL);
        wExecutionResult.setMessage("Unknown");
        if(wData != null)
        {

            JSONObject wParams = wData.getJSONObject(0);
            if(wParams != null)
            {
                // Save to event tracker first
                saveItemOperationData(wParams);
                // optBoolean returns false when saveToRecent is absent.
                if(wParams.optBoolean("saveToRecent"))
                {
                    RecentItemRepo wRecentItemRepo = new RecentItemRepo();
                    wRecentItemRepo.addRecentItem(wParams.getString("ObjectId"));
                }

                wExecutionResult.setMessage("success");
                wExecutionResult.setStatus(ExecutionStatus.SUCCESS);
            }
        }

        return wExecutionResult;
    }

    /**
     * Save the operation audit data
     *
     * @param pData JSON object storing operation info
     */
    private void saveItemOperationData(JSONObject pData)
    {
        JSONObject wOperationData = getItemOperationData(pData);

        if (wOperationData != null)
        {
            EventAuditsRepo operationRepo = new EventAuditsRepo();
            operationRepo.addOperation(wOperationData);

            // The service is started only after the row is stored, so that row is there for it to
            // send.
            EventAuditsService.startEventAuditsService();
        }
    }

    /**
     * @param pData JSON object containing object id & operation type.
     * @return JSON object containing details of operation to be saved.
     */
    private JSONObject getItemOperationData(JSONObject pData)
    {
        // JSONException is caught and printed, and the object holds whatever keys were put before
        // the failure.
        JSONObject wOperation = null;
        try
        {
            IQLocationManager wLocationManager = IQLocationManager.getInstance();
            // Getting Operation Name
            wOperation = new JSONObject();
            wOperation.put("Operation", pData.getString("Operation"));
            wOperation.put("ObjectId", pData.getString("ObjectId"));
            // DeviceTime is the current clock converted to UTC, not a time sent by the caller.
            wOperation.put("DeviceTime", IQUtils.getCurrentUTCTime(System.currentTimeMillis()));
            //Use updated latitude and longitude.
            wOperation.put("Latitude", wLocationManager.getLatitude());
            wOperation.put("Longitude", wLocationManager.getLongitude());
            wOperation.put("Mode", pData.getString("Mode"));
            //Get the logged in user id
            wOperation.put("UserId", AppUser.getCurrentUser().getUserId());

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return wOperation;
    }
}
