/*
 * Turns a JSON array of smart app instance records into Folder rows. run calls importItemsFromJson
 * and logs any exception it throws. That method feeds each array element, in order, to
 * updateSmartAppInstances with one shared FolderRepo, then flushes and closes the repo in a
 * finally block. For each element, the permission booleans become 1/0 flags and the optional
 * sub-item flags become -1 when absent. A present security array is also saved through
 * SmartAppStorageService.
 */
package com.weltavia.service.ImportServices;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.FolderRepo;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.Folder;
import com.weltavia.service.SecurityService;
import com.weltavia.service.SmartAppStorageService;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartAppInstancesRunnable extends BaseRunnable {

    public static final String TAG = "SmartAppInstancesRunnable";

    /**
     * Set only by the constructor. A null array makes the loop throw NullPointerException, which
     * run logs after the finally block has flushed and closed the repo.
     */
    JSONArray itemsNode = null;

    public SmartAppInstancesRunnable(JSONArray items){
        this.itemsNode = items;
    }

    @Override
    public void run() {
        try {
            importItemsFromJson();
        }catch(Exception ex){
            // Nothing is rethrown, so elements after a failing one are not imported, while those
            // already handed to addFolder remain.
            Log.e(TAG,"Exception",ex);
        }
    }

    private void importItemsFromJson() throws JSONException, IOException {

        FolderRepo folderRepo = new FolderRepo();

        try{
            for (int i = 0; i< itemsNode.length(); i++){
                updateSmartAppInstances(itemsNode.getJSONObject(i), folderRepo);
            }
        }finally{
            folderRepo.flushRows();
            folderRepo.close();
        }
    }

    private void updateSmartAppInstances(JSONObject obj, FolderRepo folderRepo) throws JSONException {

        long id = obj.getInt("id");
        String title = obj.getString("title");
        String path = obj.getString("path");
        // projectBase wins over projectId: {projectId:5, projectBase:9} gives 9, projectId 5 alone
        // gives 5, and neither key (or both null) gives -1.
        long project = obj.has("projectId") && !obj.isNull("projectId") ? obj.getLong("projectId") : -1;
        project = obj.has("projectBase") && !obj.isNull("projectBase") ? obj.getLong("projectBase") : project;
        long smartApp = obj.getLong("smartAppId");
        int canRead = obj.getBoolean("canRead") ? 1 : 0;
        int canWrite = obj.getBoolean("canWrite") ? 1 : 0;
        int canCreateItems = obj.getBoolean("canCreateItems") ? 1 : 0;
        // Three states: an absent key gives -1, true gives 1 and false gives 0.
        int canReadSubItems = obj.has("canReadSubItems") ? obj.getBoolean("canReadSubItems") ? 1 : 0 : -1;
        int canWriteSubItems = obj.has("canWriteSubItems") ? obj.getBoolean("canWriteSubItems") ? 1 : 0 : -1;
        int canCreateSubItems = obj.has("canCreateSubItems") ? obj.getBoolean("canCreateSubItems") ? 1 : 0 : -1;
        String mdSec = null;
        if (obj.has("security") && !obj.isNull("security")) {
            mdSec = obj.getJSONArray("security").toString();
            // A failed save is only logged, so the Folder row is still added with mdSec set.
            try{
                SmartAppStorageService.saveMdSecurity(id,mdSec);
            }catch (Exception ex) {
                Log.e(TAG, "Exception", ex);
            }
        }

        //delete instance security if server version is >= 16.9
        if (IQUtils.GetServerVersionAsDouble() >= 16.9f) {
            SecurityService.deleteInstanceSecurityData(id);
        }

        Folder folder = new Folder();
        folder.setId(id);
        folder.setName(title);
        folder.setPath(path);
        folder.setProject(project);
        folder.setMdSecurity(mdSec);
        folder.setSmartapp(smartApp);
        folder.setCanRead(canRead);
        folder.setCanWrite(canWrite);
        folder.setCanCreateItems(canCreateItems);

        folder.setCanReadSubItems(canReadSubItems);
        folder.setCanWriteSubItems(canWriteSubItems);
        folder.setCanCreateSubItems(canCreateSubItems);

        folderRepo.addFolder(folder);

    }


}
