package com.weltavia.clientmodel;

import org.json.JSONObject;

/**
 * When one group of synced tables (name, type) was last synced, and when the device last checked
 * the server for zone data.
 */
public class DataSyncHistory implements IResult {
    private String name;
    private int type;
    private long lastSyncedOn;
    private long lastCheckedIn;

    public void setName(String name) {
        this.name = name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setLastSyncedOn(long lastSyncedOn) {
        this.lastSyncedOn = lastSyncedOn;
    }

    public void setLastCheckedIn(long lastCheckedIn) {
        this.lastCheckedIn = lastCheckedIn;
    }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", name);
        jsonObject.put("type", type);
        jsonObject.put("lastSyncedOn", lastSyncedOn);
        jsonObject.put("lastCheckedIn", lastCheckedIn);
        return jsonObject;
    }
}
