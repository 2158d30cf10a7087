/*
 * Carries the list-row view of a smart item. Setters fill it, and toJson, the only reader, writes
 * each field under a key of the same name. Dates are plain longs here, so they are sent as given
 * with no Date conversion and appear as 0 when unset. Null strings such as templateName or appType
 * are left out of the JSON.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

/**
 * A smart item as listed in the items, recent and starred lists.
 */
public class SmartItemSummary implements IResult {
    private String id;
    private String name;
    private String description;
    private String parent;
    private String path;
    private String stage;
    private String createdBy;
    /**
     * Both dates are passed through unchanged, so the number must already be in the unit the
     * client reads; nothing here converts it.
     */
    private long createdDate;
    private String modifiedBy;
    private long modifiedDate;
    private String smartApp;
    /**
     * Sent beside smartApp as a separate key; the two are set independently and nothing checks
     * that they match.
     */
    private String smartAppUniqueId;
    private String appType;
    /**
     * Like every string here it is stored as given, with no check or default, and dropped from the
     * JSON when null.
     */
    private String templateName;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public void setSmartApp(String smartApp) {
        this.smartApp = smartApp;
    }

    public void setSmartAppUniqueId(String smartAppUniqueId) {
        this.smartAppUniqueId = smartAppUniqueId;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("name", name);
        jsonObject.put("description", description);
        jsonObject.put("parent", parent);
        jsonObject.put("path", path);
        jsonObject.put("stage", stage);
        jsonObject.put("createdBy", createdBy);
        jsonObject.put("createdDate", createdDate);
        jsonObject.put("modifiedBy", modifiedBy);
        jsonObject.put("modifiedDate", modifiedDate);
        jsonObject.put("smartApp", smartApp);
        jsonObject.put("smartAppUniqueId", smartAppUniqueId);
        jsonObject.put("appType", appType);
        jsonObject.put("templateName", templateName);
        return jsonObject;
    }
}
