/*
 * Imports smart app role security entries from a JSON array into SmartAppRoleSecurityRepo, one
 * SmartAppSecurity object per element. run wraps importFromJson, which walks the array in order
 * with a single repo. It flushes and then closes that repo in a finally block, also when an
 * element throws. Fields are read with opt accessors, so missing keys yield defaults rather than
 * exceptions.
 */
package com.weltavia.service.ImportServices;

import android.util.Log;

import com.weltavia.dal.SmartAppRoleSecurityRepo;
import com.weltavia.servermodel.SmartAppSecurity;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartAppRoleSecurityRunnable extends BaseRunnable {

    public static final String TAG = "SmartAppRoleSecurity";

    JSONArray smartAppRoleSecurityNode = null;

    public SmartAppRoleSecurityRunnable(JSONArray items){
        this.smartAppRoleSecurityNode = items;
    }

    @Override
    public void run() {
        try {
            importFromJson();
        }catch(Exception ex){
            // The import stops at the failing element.
            android.util.Log.e(TAG, "Role security import failed", ex);
        }
    }

    private void importFromJson() throws JSONException, IOException {

        SmartAppRoleSecurityRepo smartAppRoleSecurityRepo = new SmartAppRoleSecurityRepo();

        try{
            // Only getJSONObject can throw here, when an element is not a JSON object.
            for (int i = 0; i< smartAppRoleSecurityNode.length(); i++){
                updateSmartAppRoleSecurity(smartAppRoleSecurityNode.getJSONObject(i), smartAppRoleSecurityRepo);
            }
        }finally{
            smartAppRoleSecurityRepo.flushRows();
            smartAppRoleSecurityRepo.close();
        }
    }

    private void updateSmartAppRoleSecurity(JSONObject obj,SmartAppRoleSecurityRepo smartAppRoleSecurityRepo){

        SmartAppSecurity smartappRoleSecurity = new SmartAppSecurity();

        // The app id key here is smartappId. A missing key gives 0, and missing strings give an
        // empty string.
        smartappRoleSecurity.setSmartAppId(obj.optLong("smartappId"));
        smartappRoleSecurity.setCollectionId(obj.optString("collectionId"));
        smartappRoleSecurity.setCustomRoleId(obj.optString("customRoleId"));
        smartappRoleSecurity.setStage(obj.optString("stage"));
        // A missing or non-boolean value reads as false and is stored as 0.
        smartappRoleSecurity.setCanRead(obj.optBoolean("canRead") ? 1 : 0);
        smartappRoleSecurity.setCanWrite(obj.optBoolean("canWrite") ? 1 : 0);
        smartappRoleSecurity.setIsSubItem(obj.optBoolean("subItem") ? 1 : 0);

        smartAppRoleSecurityRepo.addSmartAppRoleSecurity(smartappRoleSecurity);
    }
}
