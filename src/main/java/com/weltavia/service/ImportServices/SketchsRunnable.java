/*
 * Saves sketch markup from a JSON array through SmartAppStorageService, choosing the key by the
 * server version that IQUtils reports. Each object is passed whole as JSON text. The revisions
 * repo is flushed and closed in the finally block, where an IOException from close is printed
 * rather than rethrown, and run() logs any other exception.
 */
package com.weltavia.service.ImportServices;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.SketchRevisionsRepo;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.SmartAppStorageService;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SketchsRunnable extends BaseRunnable {
    JSONArray itemsNode = null;

    public SketchsRunnable(JSONArray items) {
        this.itemsNode = items;
    }

    @Override
    public void run() {
        try {
            importUpdatedSketchs();
        } catch (Exception e) {
            Log.e("SketchsRunnable", "Exception", e);
        }
    }

    private void importUpdatedSketchs() throws JSONException, IOException {
        SketchRevisionsRepo repo = new SketchRevisionsRepo();
        try {
            for (int i = 0; i < itemsNode.length(); i++) {
                updateSketchData(itemsNode.getJSONObject(i), repo);
            }
        } finally {
            repo.flushRows();
            try {
                repo.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For servers at 17.3 or later, the object is keyed by markupId, falling back to
     * contentPageUniqueId, and is skipped if neither exists. Older servers use the required
     * UniqueId, uppercased, and Page fields.
     */
    private void updateSketchData(JSONObject object, SketchRevisionsRepo repo) throws JSONException, IOException {

        //check for markupid for the newer versions.
        if (IQUtils.GetServerVersionAsDouble() >= 17.3f) {
            String id = null;

            if (object.has("markupId")) {
                id = object.getString("markupId");
            } else {
                //no markup id: use contentpage uniqueid instead..
                if (object.has("contentPageUniqueId")) {
                    id = object.getString("contentPageUniqueId");
                }
            }
            if (id != null) {
                // This path passes null as the first argument, the id as the second and 0 as the
                // page; the older path swaps which of the first two is null and passes the real
                // page.
                SmartAppStorageService.saveSketchMarkupData(null, id, 0, object.toString());
            }
        } else {
            // getString and getInt throw if UniqueId or Page is missing, which stops the remaining
            // sketches.
            String uniqueId = object.getString("UniqueId").toUpperCase();
            int page = object.getInt("Page");

            if (uniqueId != null) {
                SmartAppStorageService.saveSketchMarkupData(uniqueId, null, page, object.toString());
            }
        }
    }
}
