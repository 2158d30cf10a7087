/*
 * Imports pinned items from a JSON array. Each object gives an id, smartItemId, parentId and page,
 * plus an optional default flag and clipped item. When both a clippedItemId and a
 * pinnedItemMD5Hash exist and neither is the text "null", the hash goes to the hash repo as a
 * clipped image entry and the clipped id is stored on the item. Items are saved through
 * addOrUpdate on the pinned items repo, which is flushed and closed in the finally block; run()
 * logs any exception.
 */
package com.weltavia.service.ImportServices;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.MdHashRepo;
import com.weltavia.dal.PinneditemsRepo;
import com.weltavia.servermodel.Md5HashItem;
import com.weltavia.servermodel.PinnedItems;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PinnedItemsRunnable extends BaseRunnable {
    public static final String TAG = "PinnedItemsRunnable";
    JSONArray itemsNode = null;

    public PinnedItemsRunnable(JSONArray items) {
        this.itemsNode = items;
    }

    @Override
    public void run() {
        try {
            importUpdatedPinnedItems();
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }

    }

    private void importUpdatedPinnedItems() throws JSONException, IOException {

        PinneditemsRepo repo = new PinneditemsRepo();
        MdHashRepo hashRepo = new MdHashRepo();
        try {
            for (int i = 0; i < itemsNode.length(); i++) {
                JSONObject object = itemsNode.getJSONObject(i);

                String id = object.getString("id");
                String smartItemId = object.getString("smartItemId");
                String parentId = object.getString("parentId");
                // All four keys are required: a missing one throws and ends the import for the
                // remaining elements.
                int page = object.getInt("page");

                String clippedItemId = null;

                if (smartItemId != null) {
                    PinnedItems item = new PinnedItems();
                    item.setId(id);
                    item.setSmartitemid(smartItemId);
                    item.setParentid(parentId);
                    item.setPage(page);

                    // Both keys must exist and differ from the string "null"; otherwise
                    // clippedItemId stays null and the item is saved without one.
                    if (object.has("clippedItemId") && !object.getString("clippedItemId").equals("null")) {
                        if (object.has("pinnedItemMD5Hash") && !object.getString("pinnedItemMD5Hash").equals("null")) {
                            clippedItemId = object.getString("clippedItemId");
                            String md5 = object.getString("pinnedItemMD5Hash");
                            try {
                                hashRepo.insertOrUpdateMdhash(clippedItemId, md5, Md5HashItem.HashType.CLIPPEDIMAGE);
                            } finally {
                                hashRepo.flushRows();
                                hashRepo.close();
                            }
                        }
                    }

                    // When "default" is absent, setIsDefault is not called and the item keeps its
                    // initial value; true maps to 1 and false to 0.
                    if (object.has("default")) {
                        boolean isDefault = object.getBoolean("default");
                        item.setIsDefault(isDefault ? 1 : 0);
                    }

                    item.setClippeditemId(clippedItemId);

                    repo.addOrUpdate(item);

                }
            }
        } finally {
            repo.flushRows();
            repo.close();

        }
    }
}
