/*
 * Holds a GPS sync state for a user and renders its four values under JSON keys of the same names.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

public class GpsState implements IResult{
    /**
     * These fields have package access, so other classes in this package can read or change them
     * without the accessors.
     */
    boolean isInSync;
    String syncedWith;
    int userId;
    boolean userInSync;

    public boolean isInSync() {
        return isInSync;
    }

    public void setInSync(boolean inSync) {
        isInSync = inSync;
    }

    public String getSyncedWith() {
        return syncedWith;
    }

    public void setSyncedWith(String syncedWith) {
        this.syncedWith = syncedWith;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public boolean isUserInSync() {
        return userInSync;
    }

    public void setUserInSync(boolean userInSync) {
        this.userInSync = userInSync;
    }

    /**
     * The two booleans and userId are primitives and are always written. syncedWith is omitted
     * when null, because org.json removes a key put with null.
     */
    @Override
    public JSONObject toJson() throws Exception {
        JSONObject data = new JSONObject();
        data.put("isInSync", this.isInSync);
        data.put("syncedWith", this.syncedWith);
        data.put("userId", this.userId);
        data.put("userInSync", this.userInSync);

        return data;
    }
}
