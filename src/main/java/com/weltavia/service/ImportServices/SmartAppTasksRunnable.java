/*
 * Imports smart app task grants from a JSON array into SmartAppTaskRepo; each grant is a smart app
 * id, a custom role id and a task name. run logs any exception from importFromJson, whose finally
 * block flushes and then closes the single repo used for every element.
 */
package com.weltavia.service.ImportServices;

import android.util.Log;

import com.weltavia.dal.SmartAppTaskRepo;
import com.weltavia.servermodel.SmartAppTask;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartAppTasksRunnable extends BaseRunnable {

    private static final String TAG = "SmartAppTasks";

    JSONArray smartAppTaskNode = null;

    public SmartAppTasksRunnable(JSONArray smartAppTask){
        this.smartAppTaskNode = smartAppTask;
    }

    @Override
    public void run() {
        try {
            importFromJson();
        }catch(Exception ex){
            android.util.Log.e(TAG, "Task grant import failed", ex);
        }
    }

    private void importFromJson() throws JSONException, IOException {

        SmartAppTaskRepo smartAppTaskRepo = new SmartAppTaskRepo();

        try{
            for (int i = 0; i< smartAppTaskNode.length(); i++){
                updateSmartAppTasks(smartAppTaskNode.getJSONObject(i), smartAppTaskRepo);
            }
        }finally{
            smartAppTaskRepo.flushRows();
            smartAppTaskRepo.close();
        }
    }

    private void updateSmartAppTasks(JSONObject obj, SmartAppTaskRepo smartAppTaskRepo){

        SmartAppTask smartAppTask = new SmartAppTask();

        // opt accessors turn a missing smartappId into 0 and missing strings into an empty string,
        // so only a non-object array element makes the loop throw.
        smartAppTask.setSmartAppId(obj.optLong("smartappId"));
        smartAppTask.setCustomRoleId(obj.optString("customRoleId"));
        smartAppTask.setTask(obj.optString("task"));

        smartAppTaskRepo.addSmartAppTask(smartAppTask);

    }
}
