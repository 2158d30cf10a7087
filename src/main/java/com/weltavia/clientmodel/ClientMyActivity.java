/*
 * Holds one activity entry and serializes it to JSON for the client. Several JSON keys differ from
 * the field names, and the smart-app value is written twice under two different keys.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

public class ClientMyActivity implements IResult {
    private String id;
    private String name;
    private String description;
    /**
     * Due time, written under "dueOn" as the raw long.
     */
    private long duedate;
    private String path;
    private String smartApp;
    private String smartAppName;
    /**
     * Held as text and passed through, so the count is whatever string the caller supplies.
     */
    private String itemsCount;
    private String smartAppUniqueId;
    private String stage;
    private String activityName;
    private long activityId;

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getSmartAppName() {
        return smartAppName;
    }

    public void setSmartAppName(String smartAppName) {
        this.smartAppName = smartAppName;
    }

    public String getItemsCount() {
        return itemsCount;
    }

    public void setItemsCount(String itemsCount) {
        this.itemsCount = itemsCount;
    }

    public String getSmartAppUniqueId() {
        return smartAppUniqueId;
    }

    public void setSmartAppUniqueId(String smartAppUniqueId) {
        this.smartAppUniqueId = smartAppUniqueId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public long getDuedate() {
        return duedate;
    }

    public void setDuedate(long duedate) {
        this.duedate = duedate;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getActivityId() {
        return activityId;
    }

    public void setActivityId(long activityId) {
        this.activityId = activityId;
    }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("description", description);
        json.put("stage", stage);
        json.put("dueOn", duedate);
        json.put("path", path);
        // The same smartApp value fills both "img" and "smartAppId".
        json.put("img", smartApp);
        json.put("smartAppId", smartApp);
        // The unique id is lower-cased, and a null id becomes an empty string. For example, "AB12"
        // is written as "ab12".
        json.put("smartAppUniqueId", smartAppUniqueId != null ? smartAppUniqueId.toLowerCase() : "");
        json.put("smartAppName", smartAppName);
        json.put("itemsCount", itemsCount);
        json.put("activityName", activityName);
        json.put("activityId", activityId);
        return json;
    }

    public String getSmartApp() {
        return smartApp;
    }

    public void setSmartApp(String smartApp) {
        this.smartApp = smartApp;
    }

}
