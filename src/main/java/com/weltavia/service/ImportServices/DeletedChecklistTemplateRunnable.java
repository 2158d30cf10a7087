/*
 * Records deleted checklist templates from a JSON array. Each entry becomes a CheckListTemplate
 * that carries only its template id and smart app instance id, and it is added through a
 * repository that is flushed and closed in finally.
 */
package com.weltavia.service.ImportServices;

import android.util.Log;

import com.weltavia.dal.DeletedChecklistTemplateRepo;
import com.weltavia.servermodel.CheckListTemplate;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeletedChecklistTemplateRunnable extends BaseRunnable {

    public static final String TAG = "DeletedChecklist";
    JSONArray itemNode = null;

    public DeletedChecklistTemplateRunnable(JSONArray node) {
        this.itemNode = node;
    }

    @Override
    public void run() {
        try {
            importDeletedChecklistTemplate();
        } catch (JSONException | IOException e) {
            android.util.Log.e(TAG, "Exception", e);
        }
    }

    private void importDeletedChecklistTemplate() throws JSONException, IOException {
        DeletedChecklistTemplateRepo deletedChecklistTemplateRepo = new DeletedChecklistTemplateRepo();
        try {
            for (int i = 0; i < itemNode.length(); i++) {
                JSONObject jsonObject = itemNode.getJSONObject(i);
                CheckListTemplate checkListTemplate = new CheckListTemplate();
                // templateId falls back to 0 when absent, but "smartAppInstanceId" is required. A
                // missing one throws and ends the loop, and run logs it after the finally block
                // flushes the rows added so far.
                checkListTemplate.setTemplateId(jsonObject.optLong("templateId"));
                checkListTemplate.setSmartappInstanceId(jsonObject.getLong("smartAppInstanceId"));
                deletedChecklistTemplateRepo.addDeletedChecklistTemplate(checkListTemplate);
            }
        } finally {
            deletedChecklistTemplateRepo.flushRows();
            deletedChecklistTemplateRepo.close();
        }

    }
}
