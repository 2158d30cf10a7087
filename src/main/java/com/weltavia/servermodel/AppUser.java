package com.weltavia.servermodel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user, filled from the session data the server returns. The user the app works as
 * is held statically through getCurrentUser / setCurrentUser; it is null until a session has been
 * loaded and after setCurrentUser(null).
 */
public class AppUser {
    private static volatile AppUser currentUser;

    private long id;
    private long userId;
    private String globalId;
    private String uniqueId;
    private String displayName;
    private String companyname;
    private String sessionId;
    private boolean isAdmin;

    public static AppUser getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(AppUser user) {
        currentUser = user;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setGlobalId(String globalId) {
        this.globalId = globalId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getCompanyname() {
        return companyname;
    }

    public void setCompanyname(String companyname) {
        this.companyname = companyname;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    /**
     * Uses the key names of the session data this user is read from. The session id is left out.
     * Null text fields are left out too.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("userid", userId);
        jsonObject.put("globalid", globalId);
        jsonObject.put("userUId", uniqueId);
        jsonObject.put("displayname", displayName);
        jsonObject.put("companyname", companyname);
        jsonObject.put("isadmin", isAdmin);
        return jsonObject;
    }
}
