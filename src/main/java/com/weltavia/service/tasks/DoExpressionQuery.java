package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.DependantFieldService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Task will be executed DoExpressionQuery command and it will provide the data from database respect to the query
 */
public class DoExpressionQuery extends BaseTask
{
    @SuppressWarnings({"rawtypes", "DuplicatedCode"})
    @Override
    protected ExecutionResult<JSONArray> executeCommand(TaskParam pTaskParam) throws Exception
    {
        ExecutionResult<JSONArray> wExecutionResult = new ExecutionResult<>();
        wExecutionResult.setMessage("Unknown");
        wExecutionResult.setStatus(ExecutionStatus.SUCCESS);

        JSONArray wData = pTaskParam.getData(); // fetching the query in json array
        // wParams is changed in place, so the caller's data array sees the objectguid and $orderby
        // edits.
        JSONObject wParams = wData.getJSONObject(0); // fetching the query from json array

        if (wParams != null)
        {
            if (wParams.has("$query") && !wParams.isNull("$query"))
            {
                JSONObject wQuery = wParams.getJSONObject("$query"); // fetching the query object from query
                if (wQuery.has("objectid"))
                {
                    Object o1 = wQuery.get("objectid");
                    // Only a numeric objectid is swapped for its guid, for example {"objectid":
                    // 42} becomes {"objectguid": <guid of 42>}. String ids, or an empty guid,
                    // leave the query unchanged.
                    if (o1 instanceof Integer || o1 instanceof Long)
                    {
                        String wItemGuid = IQUtils.getItemGuid(wQuery.getLong("objectid"));
                        if (!IQUtils.empty(wItemGuid))
                        {
                            wQuery.put("objectguid", wItemGuid);
                            wQuery.remove("objectid");
                        }

                    }
                }
            }
            // Without $orderby, results are ordered by objectid with value 1.
            if (!wParams.has("$orderby"))
            {
                JSONObject orderBy = new JSONObject();
                orderBy.put("objectid", 1);
                wParams.put("$orderby", orderBy);

            }
            JSONArray wQueryData = DependantFieldService.executeQuery(wParams); // executing the query and pushing the result in the query data array

            wExecutionResult.setData(wQueryData);
        } else {
            wExecutionResult.setMessage("Failed");
            wExecutionResult.setStatus(ExecutionStatus.FAIL);
        }

        return wExecutionResult;
    }
}
