/*
 * Imports users from a JSON array into a UserRepo. importItemsFromJson walks the array and passes
 * each element, together with the shared repo, to updateUsers, which maps it onto a User and adds
 * it. The repo is flushed and closed in a finally block even when an element throws. run logs any
 * exception under the literal tag "UsersRunnable".
 */
package com.weltavia.service.ImportServices;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.UserRepo;
import com.weltavia.servermodel.User;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersRunnable extends BaseRunnable {

    JSONArray itemsNode = null;

    public UsersRunnable(JSONArray itemsNode) {
        this.itemsNode = itemsNode;


    }

    public void run() {
        try {
            importItemsFromJson();
        } catch (Exception ex) {
            Log.e("UsersRunnable", "Exception", ex);
        }
    }

    private void importItemsFromJson()
            throws JSONException, IOException {
        UserRepo userRepo = new UserRepo();

        try {
            // A JSONException from any element stops the loop, so users after a bad element are
            // not added, while users before it still reach flushRows.
            for (int i = 0; i < itemsNode.length(); i++) {
                JSONObject itemToImport = itemsNode.getJSONObject(i);
                updateUsers(itemToImport, userRepo);
            }

        } finally {
            userRepo.flushRows();
            userRepo.close();
        }
    }

    private void updateUsers(JSONObject jsnUser, UserRepo userRepo)
            throws JSONException {
        // An item is skipped when "id" is null or missing; isNull treats a missing key as null.
        if (jsnUser.isNull("id")) {
            return;

        }

        // companyId, locationId and active are required. A missing one throws and stops the
        // remaining users.
        long id = jsnUser.getLong("id");
        long companyId = jsnUser.getLong("companyId");
        long locationId = jsnUser.getLong("locationId");

        // Optional fields go through isNull, so a missing or null key never throws. Names default
        // to an empty string, while globalId, phone, mobile, email and thumbnail default to null.
        // For example, {"id":5,"companyId":1,"locationId":2,"active":true} yields a user with
        // empty first and last names and null contact fields.
        String globalId = (jsnUser.isNull("globalId")) ? null : jsnUser.getString("globalId");
        String firstName = (jsnUser.isNull("firstName")) ? "" : jsnUser.getString("firstName");
        String lastName = (jsnUser.isNull("lastName")) ? "" : jsnUser.getString("lastName");
        String phone = (jsnUser.isNull("phone")) ? null : jsnUser.getString("phone");
        String mobile = (jsnUser.isNull("mobile")) ? null : jsnUser.getString("mobile");
        String emailId = (jsnUser.isNull("emailId")) ? null : jsnUser.getString("emailId");
        String thumbnail = (jsnUser.isNull("thumbnail")) ? null : jsnUser.getString("thumbnail");
        boolean isActive = jsnUser.getBoolean("active");

        User user = new User();

        user.setId(id);
        user.setCompanyId(companyId);
        user.setLocationId(locationId);
        user.setGlobalId(globalId);
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setPhone(phone);
        user.setMobile(mobile);
        user.setEmailId(emailId);
        user.setThumbnail(thumbnail);
        user.setActive(isActive);

        userRepo.addUser(user);
    }
}
