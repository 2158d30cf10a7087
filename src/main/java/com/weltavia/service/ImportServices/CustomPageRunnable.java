/*
 * Refreshes the sketch revisions of custom pages from a JSON array in two passes. The first pass
 * maps each uniqueId to its fileType, deletes the existing revision for each id and, for PDF
 * pages, clears the tile folder. The second pass adds a fresh revision for each entry. The
 * repository is flushed and closed only around the second pass.
 */
package com.weltavia.service.ImportServices;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.SketchRevisionsRepo;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.SketchRevision;
import com.weltavia.service.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomPageRunnable extends BaseRunnable {
    JSONArray itemNode;
    public CustomPageRunnable(JSONArray node) {
        this.itemNode = node;
    }

    @Override
    public void run() {
        try {
            importUpdatedCustomPage();
        } catch (Exception ex) {
            Log.e("SketchsRunnable", "Exception", ex);
        }
    }

    private void importUpdatedCustomPage() throws JSONException {
        SketchRevisionsRepo sketchRevisionsRepo = new SketchRevisionsRepo();
        // Keyed by uniqueId, so an id repeated in the array is deleted only once, and the last
        // fileType seen for it decides the PDF check.
        Map<String, String> customPageMap = new HashMap<>();

        for (int i = 0; i < itemNode.length(); i++) {
            JSONObject mJsonObject = itemNode.getJSONObject(i);
            customPageMap.put(mJsonObject.getString("uniqueId"), mJsonObject.getString("fileType"));
        }

        for (Map.Entry<String, String> customPage : customPageMap.entrySet()){
            sketchRevisionsRepo.deleteItem(customPage.getKey());

            // equalsIgnoreCase accepts "pdf", "PDF" and ".pdf"; pages of any other type keep their
            // tile folder.
            if(customPage.getValue() != null && (customPage.getValue().equalsIgnoreCase("pdf") || customPage.getValue().equalsIgnoreCase(".pdf"))){
                String zoneTilesPath = Configuration.getCurrentZoneImageTilesFolder(customPage.getKey());
                if(IQUtils.checkIfFileExist(zoneTilesPath)) {
                    // Runs only when the folder exists, and the helper keeps whatever it matches
                    // against "_P".
                    IQUtils.deleteFolderContentExceptFileName(new File(zoneTilesPath), "_P");
                }
            }

        }


        // Only this second pass is inside the try, so the flush and close below run after all
        // deletions have finished.
        try {
            for (int i = 0; i < itemNode.length(); i++) {
                JSONObject mJsonObject = itemNode.getJSONObject(i);
                SketchRevision sketchRevision = new SketchRevision();
                sketchRevision.setItemId(mJsonObject.getLong("itemId"));
                sketchRevision.setUniqueId(mJsonObject.getString("uniqueId"));
                sketchRevision.setMarkupId(mJsonObject.getString("markupId"));
                sketchRevision.setPage(mJsonObject.getInt("page"));
                sketchRevision.setPageType(mJsonObject.getString("fileType"));
                sketchRevision.setIsCustomPage((mJsonObject.getBoolean("customPage"))?1:0);

                sketchRevisionsRepo.addOrUpdate(sketchRevision);
            }
        } finally {
            sketchRevisionsRepo.flushRows();
            try {
                sketchRevisionsRepo.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
