/*
 * Reads rows from a .db file named after the requested source id in the current zone's data source
 * folder. The id is upper-cased, and the query runs only when the id is a bare file name and the
 * file exists; otherwise the result stays FAIL. The selection, where and sort strings are optional
 * and pass through to DataSourceRepo unchanged.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.DataSourceRepo;
import com.weltavia.service.Configuration;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetDataSourceData extends BaseTask {
    @Override
    protected ExecutionResult executeCommand(TaskParam taskParam) throws Exception {

        JSONArray arguments = taskParam.getData();
        final ExecutionResult executionResult = new ExecutionResult();
        executionResult.setStatus(ExecutionStatus.FAIL);
        executionResult.setMessage("Unknown");
        if (arguments != null) {
            JSONObject obj = arguments.getJSONObject(0);
            if (obj != null) {
                // getString throws when sourceId is missing; upper-casing makes "abc" and "ABC"
                // both resolve to ABC.db.
                String sourceId = obj.getString("sourceId").toUpperCase();
                String sourceDb = String.format("%s%s%s%s", Configuration.getCurrentZoneDataSourceFolder(), File.separator, sourceId, ".db");
                File dbFile = new File(sourceDb);
                // getName equals the whole id only when the id has no directory part, so ids such
                // as "x/y" or "../y" are refused and lookups stay inside the data source folder.
                if(new File(sourceId).getName().equals(sourceId) && dbFile.exists()) {
                    // optString yields an empty string for any absent option, so DataSourceRepo
                    // always receives non-null strings.
                    String selColumnKey = obj.optString("selColumnKey");
                    String selColumnValue = obj.optString("selColumnValue");
                    String whereClause = obj.optString("whereClause");
                    String sortFilter = obj.optString("sortFilter");
                    DataSourceRepo dataSetsRepo = new DataSourceRepo();
                    executionResult.setData(dataSetsRepo.getDataSourceData(sourceDb, selColumnKey, selColumnValue, whereClause, sortFilter));
                    executionResult.setStatus(ExecutionStatus.SUCCESS);
                }
            }
        }
        return executionResult;
    }
}
