/*
 * Imports app groups from a JSON array: each entry becomes an AppGroup row, and each app id listed
 * in it becomes a mapping row that ties that app to the group's id. Both repositories are opened
 * once and shared by all entries. Both are flushed and closed in a finally block, so rows added
 * before a failing entry still reach the flush. Any exception from the import is caught and logged
 * in run, so the caller sees no error.
 */
package com.weltavia.service.ImportServices;

import android.content.ContentValues;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.AppGroupMappingRepo;
import com.weltavia.dal.AppGroupRepo;
import com.weltavia.servermodel.AppGroup;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppGroupsRunnable extends BaseRunnable {

    public static final String TAG = "AppGroupsRunnable";
    JSONArray itemNode = null;

    public AppGroupsRunnable(JSONArray node) {
        this.itemNode = node;
    }

    @Override
    public void run() {
        try {
            importItemsFromJson();
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        }
    }

    private void importItemsFromJson() throws JSONException, IOException {
        AppGroupRepo appGroupRepo = new AppGroupRepo();
        AppGroupMappingRepo appGroupMappingRepo = new AppGroupMappingRepo();
        try {
            for(int i = 0; i < itemNode.length(); i++) {
                JSONObject appGroupNode = this.itemNode.getJSONObject(i);
                AppGroup appGroup = new AppGroup();
                appGroup.setId(appGroupNode.getLong("id"));
                appGroup.setName(appGroupNode.getString("name"));
                // optBoolean gives false when "public" is absent, so such groups are stored as not
                // public. "id" and "name" are required, and a missing one throws and ends the loop
                // at this entry.
                appGroup.setPublic(appGroupNode.optBoolean("public"));
                appGroupRepo.addGroup(appGroup);
                long idFromNode = appGroupNode.getLong("id");
                // A missing "appIds" gives null here, so the group is kept without mappings.
                // Children without an "appId" key are skipped.
                JSONArray children = appGroupNode.optJSONArray("appIds");
                if (children == null) {
                    Log.d("addAppGroup", "no apps in group.");
                } else {
                    for(int j = 0; j < children.length(); j++) {
                        JSONObject child = children.getJSONObject(j);
                        if (child.has("appId")) {
                            ContentValues rowValues = new ContentValues();
                            // When "appId" is present but not readable as an int, getInt throws
                            // and the import stops here; mappings already added are still flushed
                            // in the finally block.
                            rowValues.put("appid", child.getInt("appId"));
                            rowValues.put("groupid", idFromNode);
                            appGroupMappingRepo.addMapping(rowValues);
                        }
                    }
                }
            }
        } finally {
            appGroupRepo.flushRows();
            appGroupRepo.close();
            appGroupMappingRepo.flushRows();
            appGroupMappingRepo.close();
        }
    }
}
