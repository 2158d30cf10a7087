/*
 * Discards a pending operation: reads mainItemId from the first task data element, deletes the
 * matching operation through OperationsRepo and returns the repository's result as the task data.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.OperationsRepo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Task will be executed DiscardTransaction command and it will delete the operation from database by mainId
 */
public class DiscardTransaction extends BaseTask
{
    @Override
    protected ExecutionResult executeCommand(TaskParam pTaskParam) throws Exception
    {
        ExecutionResult wExecutionResult  = new ExecutionResult();
        // Starts as FAIL with message Unknown; the status becomes SUCCESS only after
        // deleteOperation returns, while the message stays Unknown.
        wExecutionResult.setStatus(ExecutionStatus.FAIL);
        wExecutionResult.setMessage("Unknown");

        JSONArray wData = pTaskParam.getData();
        if(wData != null)
        {
            // getJSONObject and getString throw instead of returning null, so an empty array or a
            // missing mainItemId ends in an exception, not a FAIL result.
            JSONObject wParams = wData.getJSONObject(0);
            if(wParams != null)
            {
                String mainId = wParams.getString("mainItemId");
                OperationsRepo wOperationRepo = new OperationsRepo();
                wExecutionResult.setData(wOperationRepo.deleteOperation(mainId));
                wExecutionResult.setStatus(ExecutionStatus.SUCCESS);
            }
        }

        return wExecutionResult;
    }
}
