/*
 * Returns every data set from DataSetsRepo, passing null for each filter and 0 for both numbers.
 * Only a null argument array leaves the result at FAIL "Unknown"; any other array, even an empty
 * one, succeeds.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.DataSetsRepo;

import org.json.JSONArray;

public class GetDataSets extends BaseTask {
    @Override
    protected ExecutionResult executeCommand(TaskParam taskParam) throws Exception {

        JSONArray arguments = taskParam.getData();
        final ExecutionResult executionResult = new ExecutionResult();
        executionResult.setStatus(ExecutionStatus.FAIL);
        executionResult.setMessage("Unknown");
        if (arguments != null) {
            DataSetsRepo dataSetsRepo = new DataSetsRepo();
            executionResult.setData(dataSetsRepo.getDataSets(null, null, null, 0, 0));
            executionResult.setStatus(ExecutionStatus.SUCCESS);
        }
        return executionResult;
    }
}
