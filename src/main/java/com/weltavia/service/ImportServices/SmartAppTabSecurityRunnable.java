/*
 * Imports smart app tab security entries from a JSON array into SmartAppTabSecurityRepo as
 * SmartAppSecurity objects. run wraps importFromJson, which passes each element in order to
 * updateSmartAppTabSecurity with one shared repo. It flushes and closes that repo in its finally
 * block, also when an element throws. Compared with the role security import, each entry carries a
 * referenceName and a canDelete flag instead of a collectionId.
 */
package com.weltavia.service.ImportServices;

import android.util.Log;

import com.weltavia.dal.SmartAppTabSecurityRepo;
import com.weltavia.servermodel.SmartAppSecurity;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartAppTabSecurityRunnable extends BaseRunnable {

    public static final String TAG = "SmartAppTabSecurity";

    JSONArray smartAppTabSecurityNode = null;

    public SmartAppTabSecurityRunnable(JSONArray items){
        this.smartAppTabSecurityNode = items;
    }

    @Override
    public void run() {
        try {
            importFromJson();
        }catch(Exception ex){
            // The import stops at the failing element.
            android.util.Log.e(TAG, "Tab security import failed", ex);
        }
    }

    private void importFromJson() throws JSONException, IOException {

        SmartAppTabSecurityRepo smartAppTabSecurityRepo = new SmartAppTabSecurityRepo();

        try{
            for (int i = 0; i< smartAppTabSecurityNode.length(); i++){
                updateSmartAppTabSecurity(smartAppTabSecurityNode.getJSONObject(i), smartAppTabSecurityRepo);
            }
        }finally{
            smartAppTabSecurityRepo.flushRows();
            smartAppTabSecurityRepo.close();
        }
    }

    private void updateSmartAppTabSecurity(JSONObject obj, SmartAppTabSecurityRepo smartAppTabSecurityRepo){
        SmartAppSecurity smartappTabSecurity = new SmartAppSecurity();

        // Read with opt accessors: missing keys give 0, an empty string or false, so a sparse
        // entry is still stored rather than stopping the import. The app id key here is
        // smartAppId.
        smartappTabSecurity.setSmartAppId(obj.optLong("smartAppId"));
        smartappTabSecurity.setReferenceName(obj.optString("referenceName"));
        smartappTabSecurity.setCustomRoleId(obj.optString("customRoleId"));
        smartappTabSecurity.setStage(obj.optString("stage"));
        smartappTabSecurity.setCanRead(obj.optBoolean("canRead") ? 1 : 0);
        smartappTabSecurity.setCanWrite(obj.optBoolean("canWrite") ? 1 : 0);
        smartappTabSecurity.setCanDelete(obj.optBoolean("canDelete") ? 1 : 0);
        smartappTabSecurity.setIsSubItem(obj.optBoolean("subItem") ? 1 : 0);

        smartAppTabSecurityRepo.addSmartappTabSecurity(smartappTabSecurity);
    }
}
