/*
 * Returns a page of instance-specific data and the matching total count from SmartItemRepo. The
 * first JSON object of the request serves as the query for both calls.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.clientmodel.InstanceSpecificData;
import com.weltavia.dal.SmartItemRepo;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetInstanceSpecificAllData extends BaseTask {

    @Override
    protected ExecutionResult<Iterable<InstanceSpecificData>> executeCommand(TaskParam taskParam) throws Exception {
        JSONArray data = taskParam.getData();
        final ExecutionResult<Iterable<InstanceSpecificData>> result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");

        if(data!=null) {
            JSONObject jsonData = data.getJSONObject(0);
            if (jsonData != null) {
                SmartItemRepo smartItemRepo = new SmartItemRepo();
                // Both calls get the same jsonData, so the count is taken over the same query as
                // the page. The page and the count are two separate repository reads.
                result.setData(smartItemRepo.getInstanceSpecificData(jsonData));
                result.setTotal(smartItemRepo.getTotalInstanceSpecificData(jsonData));
                // SUCCESS needs only a non-null first element. Exceptions from the repository
                // propagate out of executeCommand.
                result.setStatus(ExecutionStatus.SUCCESS);
            }
        }
        return result;
    }
}
