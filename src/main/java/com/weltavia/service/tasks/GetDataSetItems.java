/*
 * Returns the data-set items of the type named in the first argument's "type" field. They are
 * fetched from DataSetsRepo under the fixed "drive" key and returned with SUCCESS.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.DataSetsRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDataSetItems extends BaseTask {
    @Override
    protected ExecutionResult executeCommand(TaskParam taskParam) throws Exception {

        JSONArray arguments = taskParam.getData();
        final ExecutionResult executionResult = new ExecutionResult();
        executionResult.setStatus(ExecutionStatus.FAIL);
        executionResult.setMessage("Unknown");
        if (arguments != null) {
            JSONObject obj = arguments.getJSONObject(0);
            if (obj != null) {
                // getInt throws when "type" is missing or not numeric, and getString below throws
                // when "id" is missing; either exception leaves the method.
                int itemsOf = obj.getInt("type");
                obj.getString("id");
                DataSetsRepo dataSetsRepo = new DataSetsRepo();
                // All filters other than the type are passed as null, and the two trailing numbers
                // as 0.
                executionResult.setData(dataSetsRepo.getDataSetItems("drive", null, null, itemsOf, null, null, null, 0, 0));
                executionResult.setStatus(ExecutionStatus.SUCCESS);
            }
        }
        return executionResult;
    }
}
