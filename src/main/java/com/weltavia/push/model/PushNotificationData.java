package com.weltavia.push.model;

import org.json.JSONObject;

/**
 * A received push message: its notification type and its JSON body.
 */
public class PushNotificationData {

    private String type;
    private JSONObject jsonObject;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }
}
