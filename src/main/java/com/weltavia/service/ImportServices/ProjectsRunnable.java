/*
 * Imports projects from a JSON array, writing each one to the project repo and a thumbnail hash
 * for it to the hash repo. Every field except smartAppId and md5 is required, so a missing one
 * throws and ends the loop. Both repos are flushed and closed in the finally block, the project
 * repo first, and run() logs any exception.
 */
package com.weltavia.service.ImportServices;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.MdHashRepo;
import com.weltavia.dal.ProjectRepo;
import com.weltavia.servermodel.Md5HashItem;
import com.weltavia.servermodel.Project;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectsRunnable extends BaseRunnable {
    public static final String TAG = "ProjectsRunnable";
    JSONArray itemsNode = null;

    public ProjectsRunnable(JSONArray items) {
        this.itemsNode = items;
    }

    @Override
    public void run() {
        try {
            importItemsFromJson();
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }

    }

    private void importItemsFromJson() throws JSONException, IOException {
        ProjectRepo repo = new ProjectRepo();
        MdHashRepo hashRepo = new MdHashRepo();
        try {
            for (int i = 0; i < itemsNode.length(); i++) {
                JSONObject object = itemsNode.getJSONObject(i);


                // getLong throws for a missing id before anything is written for this element.
                long id = object.getLong("id");
                // Only an absent key gives 0; a key that is present is read with getInt.
                int smartapp = (object.has("smartAppId") ? object.getInt("smartAppId") : 0);
                String name = object.getString("name");
                String description = object.getString("description");
                String path = object.getString("path");
                String uniqueId = object.getString("uniqueId");
                long createdOn = object.getLong("createdOn");
                int pmoId = object.getInt("pmoId");

                Project project = new Project();
                project.setId(id);
                project.setSmartapp(smartapp);
                project.setName(name);
                project.setDescription(description);
                project.setPath(path);
                project.setUniqueid(uniqueId);
                project.setCreatedOn(createdOn);
                project.setPmoid(pmoId);

                //add project to database
                repo.addProject(project);

                //if md5 found, create hash in db.
                if (object.has("md5")) {
                    // There are three cases. An md5 with a value stores that value. An md5 that is
                    // present but JSON null writes no hash row. No md5 key at all stores the
                    // project id itself: project 42 gets key "42" and hash "42".
                    if (!object.isNull("md5")) {
                        hashRepo.insertOrUpdateMdhash(String.valueOf(id), object.optString("md5"), Md5HashItem.HashType.PROJECTTHUMBNAIL);
                    }
                } else {
                    //no md5 given: create a row with the id as default md5
                    hashRepo.insertOrUpdateMdhash(String.valueOf(id), String.valueOf(id), Md5HashItem.HashType.PROJECTTHUMBNAIL);
                }
            }
        } finally {
            repo.flushRows();
            repo.close();
            hashRepo.flushRows();
            hashRepo.close();
        }
    }
}
