/*
 * Imports a user's smartapp instance roles from a JSON array into a UserSmartappInstanceRolesRepo,
 * building one UserSmartAppInstanceRole per element, then flushes and closes the repo. It logs
 * through android.util.Log rather than the app's own Log class. run catches any exception and logs
 * it under the tag SmartappInstanceRoles.
 */
package com.weltavia.service.ImportServices;

import android.util.Log;

import com.weltavia.dal.UserSmartappInstanceRolesRepo;
import com.weltavia.servermodel.UserSmartAppInstanceRole;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSmartappInstanceRolesRunnable extends BaseRunnable {

    JSONArray userSmartappInstanceRoles = null;

    private static final String TAG = "SmartappInstanceRoles";

    public UserSmartappInstanceRolesRunnable(JSONArray UserSmartappInstanceRoles) {
        this.userSmartappInstanceRoles = UserSmartappInstanceRoles;
    }

    public void run() {
        try {
            importFromJson();
        } catch (Exception e) {
            Log.e(TAG, "Importing user smartapp instance roles failed", e);

        }
    }

    private void importFromJson()
            throws JSONException, IOException {
        UserSmartappInstanceRolesRepo userSmartappInstanceRolesRepo = new UserSmartappInstanceRolesRepo();
        try {
            for (int i = 0; i < userSmartappInstanceRoles.length(); i++) {
                JSONObject jsonObject = userSmartappInstanceRoles.getJSONObject(i);
                updateUserSmartappInstanceRoles(jsonObject, userSmartappInstanceRolesRepo);
            }
        } finally {
            userSmartappInstanceRolesRepo.flushRows();
            userSmartappInstanceRolesRepo.close();
        }
    }

    /**
     * Copies the instance id and custom role id with opt getters, so a missing key never throws:
     * "smartappInstanceId" defaults to 0, "customRoleId" defaults to an empty string, and the row
     * is still added. The only failure left for an element is getJSONObject in the caller, when
     * the element is not an object.
     */
    private void updateUserSmartappInstanceRoles(JSONObject itemToImport, UserSmartappInstanceRolesRepo userSmartappInstanceRolesRepo) {
        UserSmartAppInstanceRole userSmartAppInstanceRole = new UserSmartAppInstanceRole();

        userSmartAppInstanceRole.setSmartAppInstanceId(itemToImport.optLong("smartappInstanceId"));
        userSmartAppInstanceRole.setCustomRoleId(itemToImport.optString("customRoleId"));
        userSmartappInstanceRolesRepo.addUserSmartAppInstanceRole(userSmartAppInstanceRole);
    }
}
