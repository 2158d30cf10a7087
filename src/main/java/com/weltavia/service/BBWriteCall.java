/*
 * Saves the items in a bridge call's args array through a synchronous SaveItemData task and
 * reports the created records to the success callback, or passes the failure's message to the
 * error callback.
 */
package com.weltavia.service;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.service.tasks.SaveItemData;
import com.weltavia.service.tasks.TaskParam;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBWriteCall {
    public static final String TAG = "BBWriteCall";

    public void execute(String id,
                        JSONObject bbArgs,
                        BBWriteResult resultFinished,
                        BBErrorResult errorResult,
                        BBEvent event) {

        JSONArray args = bbArgs.optJSONArray("args");

        TaskParam taskParam = new TaskParam();
        taskParam.setData(args);
        taskParam.setPlugin(event.getPlugin());

        try {
            SaveItemData task = new SaveItemData();

            ExecutionResult<JSONObject> executionResult = task.executeSync(taskParam);

            Collection<JSONObject> successCreated = new ArrayList<>();

            // A non-success status is not treated as an error here: the success callback still
            // fires, with an empty collection.
            if ((executionResult.getStatus() == ExecutionStatus.SUCCESS)) {

                JSONObject data  = executionResult.getData();

                if (data != null) {

                    JSONArray result = data.optJSONArray("result");

                    if (result != null) {
                        for (int i = 0; i < result.length(); i++) {
                            // optJSONObject yields null for an element that is not an object, so
                            // such entries are added as null.
                            successCreated.add(result.optJSONObject(i));
                        }
                    }
                }
            }

            resultFinished.execute(new BBWriteResultInfo(successCreated));

        } catch (JSONException ject) {

            Log.e(TAG, "Exception", ject);

            // JSON errors pass only their message; other exceptions pass toString, which includes
            // the exception class name.
            errorResult.execute(TAG, ject.getMessage());
        } catch (Exception ex) {

            Log.e(TAG, "Exception", ex);

            errorResult.execute(TAG, ex.toString());
        }
    }
}
