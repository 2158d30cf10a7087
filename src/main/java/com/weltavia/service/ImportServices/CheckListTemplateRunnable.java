/*
 * Imports checklist template versions from a JSON array. Each entry becomes a CheckListTemplate
 * row, and any version already active for the same template is first set to state 0. Stream ids
 * listed on the entry are recorded as checklist-image hash entries, and the version's full
 * template JSON is then requested from the server and saved in the success callback. Both
 * repositories are shared across the loop and are flushed and closed in the finally block, which
 * also runs on the early return.
 */
package com.weltavia.service.ImportServices;

import android.util.Log;

import com.weltavia.dal.CheckListTemplateRepo;
import com.weltavia.dal.MdHashRepo;
import com.weltavia.iqmobile.core.GenericCallBackHandler;
import com.weltavia.servermodel.CheckListTemplate;
import com.weltavia.servermodel.Md5HashItem;
import com.weltavia.service.ClientService;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckListTemplateRunnable extends BaseRunnable {
    public static final String TAG = "CheckListTemplateData";
    JSONArray itemNode = null;

    public CheckListTemplateRunnable(JSONArray node) {
        this.itemNode = node;
    }

    @Override
    public void run() {
        try {
            importCheckListTemplate();
        } catch (JSONException | IOException e) {
            android.util.Log.e(TAG, "Exception", e);
        }
    }

    private void importCheckListTemplate() throws JSONException, IOException {
        CheckListTemplateRepo checklistTemplateRepo = new CheckListTemplateRepo();
        MdHashRepo mdHashRepo = new MdHashRepo();
        try {
            for (int i = 0; i < itemNode.length(); i++) {
                JSONObject jsonObject = itemNode.getJSONObject(i);

                // An entry without a uniqueId ends the whole import
                if (jsonObject.isNull("uniqueId")) {
                    return;
                }

                CheckListTemplate checkListTemplate = new CheckListTemplate();

                // Both ids are lower-cased before use, so the active-version lookup, the stored
                // row and the saved JSON all use one case; for example, "AB12" and "ab12" name the
                // same template.
                String checkListTemplateId = jsonObject.getString("templateUniqueId").toLowerCase();
                String checkListTemplateActiveVersion = null;
                String versionId = jsonObject.getString("uniqueId").toLowerCase();

                checkListTemplate.setTemplateUniqueId(checkListTemplateId);
                checkListTemplate.setUniqueId(versionId);
                checkListTemplate.setIconUrl(jsonObject.getString("iconUrl"));
                // getBoolean requires "active" and "mainItem", which are stored as 1 or 0. The opt
                // reads below fall back to 0 or an empty string when their key is absent.
                checkListTemplate.setIsActive((jsonObject.getBoolean("active") ? 1 : 0));
                checkListTemplate.setIsMainItem((jsonObject.getBoolean("mainItem")) ? 1 : 0);
                checkListTemplate.setSmartAppId(jsonObject.getString("smartAppId"));
                checkListTemplate.setSmartappInstanceId(jsonObject.optLong("smartAppInstanceId"));
                checkListTemplate.setName(jsonObject.optString("templateName"));
                checkListTemplate.setIconId(jsonObject.optString("iconId"));
                checkListTemplate.setTemplateId(jsonObject.optLong("templateId"));
                checkListTemplate.setSource(jsonObject.optLong("source"));
                // This lookup runs before the new row is added, so it finds the version that was
                // active before this entry, and that version is the one turned off.
                checkListTemplateActiveVersion = checklistTemplateRepo.getCheckListTemplateActiveVersion(checkListTemplateId);

                if(checkListTemplateActiveVersion != null) {
                    checklistTemplateRepo.updateCheckListTemplateVersionState(checkListTemplateId, checkListTemplateActiveVersion, 0);
                }

                checklistTemplateRepo.addCheckListTemplateData(checkListTemplate);

                JSONArray streamIds = null;

                if (!jsonObject.isNull("streamIds")) {
                    streamIds = jsonObject.getJSONArray("streamIds");
                }

                // A missing, null or empty "streamIds" adds no hash entries. Each stream id is
                // passed as both of the first two arguments.
                if (streamIds != null && streamIds.length() > 0) {

                    for (int x = 0; x < streamIds.length(); x++) {
                        String streamId = streamIds.getString(x);
                        mdHashRepo.insertOrUpdateMdhash(streamId, streamId, Md5HashItem.HashType.CHECKLISTIMAGES);

                    }
                }

                // Runs once per imported version, after its row and hash entries are added.
                getCheckListTemplateData(checklistTemplateRepo, versionId, checkListTemplateId);
            }
        }
        finally {
            checklistTemplateRepo.flushRows();
            mdHashRepo.flushRows();
            mdHashRepo.close();
            checklistTemplateRepo.close();
        }

    }

    /**
     * Fetches the JSON for one template version and saves it through the given repository under
     * the lower-cased ids. Fetch and save failures are only logged, so the import loop never
     * learns of them.
     */
    private void getCheckListTemplateData(final CheckListTemplateRepo checkListTemplateRepo, final String templateVersionId, final String templatedId) {
        ClientService.AnyConnectService anyConnectService = new ClientService.AnyConnectService();
        anyConnectService.getCheckListTemplateData(templateVersionId, new GenericCallBackHandler() {

            @Override
            public void onSuccess(JSONObject response) {

                try {
                    checkListTemplateRepo.saveTemplateJson(templatedId, templateVersionId, response);
                } catch (JSONException | IOException e) {
                    android.util.Log.e(TAG, "Exception", e);

                }
            }

            @Override
            public void onFailed(Throwable e) {
                android.util.Log.e(TAG, "Exception", e);

            }
        });
    }
}
