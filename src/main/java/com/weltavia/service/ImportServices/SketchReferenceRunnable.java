/*
 * Imports sketch references from a JSON array. Each one is stored in the reference repo with
 * addOrReplace, and a sketch reference hash row is recorded under its lowercased uniqueId. Both
 * repos are flushed and closed in the finally block, and run() logs any exception.
 */
package com.weltavia.service.ImportServices;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.MdHashRepo;
import com.weltavia.dal.SketchReferenceRepo;
import com.weltavia.servermodel.Md5HashItem;
import com.weltavia.servermodel.SketchReference;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SketchReferenceRunnable extends BaseRunnable {
    public static final String TAG = "SketchReferenceRunnable";
    JSONArray itemsNode = null;

    public SketchReferenceRunnable(JSONArray items) {
        this.itemsNode = items;
    }

    @Override
    public void run() {
        try {
            importUpdatedSketchReferences();
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    private void importUpdatedSketchReferences() throws JSONException, IOException {

        SketchReferenceRepo repo = new SketchReferenceRepo();
        MdHashRepo mdRepo = new MdHashRepo();
        try {
            for (int i = 0; i < itemsNode.length(); i++) {
                SketchReference refItem = new SketchReference();
                JSONObject object = itemsNode.getJSONObject(i);
                // optString returns an empty string for a missing key, so toLowerCase never sees
                // null. uniqueId, parentId and streamId are all lowercased, so "AB12" becomes
                // "ab12" and the same id in different case maps to one value.
                String uniqueId = object.optString("uniqueId").toLowerCase();
                refItem.setId(object.optString("id"));
                refItem.setUniqueId(uniqueId);
                refItem.setParentId(object.optString("parentId").toLowerCase());
                refItem.setStreamId(object.optString("streamId").toLowerCase());
                // optInt gives 0 when active is missing or not a number.
                refItem.setActive(object.optInt("active"));

                //add reference to database
                repo.addOrReplace(refItem);

                //save the md5 hash against uniqueid
                // uniqueId is written as both the key and the hash value.
                mdRepo.insertOrUpdateMdhash(uniqueId, uniqueId, Md5HashItem.HashType.SKETCHREFERENCES);
            }
        } finally {
            repo.flushRows();
            repo.close();
            mdRepo.flushRows();
            mdRepo.close();
        }
    }
}
