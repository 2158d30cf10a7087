/*
 * Holds a linked item's identity, authorship and timestamps, its owning smart app and its stage,
 * path and checklist question, and toJson writes each under a key of the same name. The timestamps
 * are longs and smartAppId is an int, all written as JSON numbers; every other value is a string
 * that org.json omits when null.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

/**
 * A smart item linked to another item, as listed on the links tab.
 */
public class ClientLinksDetails implements IResult {
    private String id;
    private String name;
    private String description;
    private String createdBy;
    /**
     * createdOn and modifiedOn are longs, 0 until set, and come out as numbers rather than date
     * strings.
     */
    private long createdOn;
    private String modifiedBy;
    private long modifiedOn;
    /**
     * An int alongside the string smartAppUniqueId; both are written, the int as 0 when unset.
     */
    private int smartAppId;
    private String smartAppUniqueId;
    private String stage;
    private String path;
    private String checklistQuestion;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public void setModifiedOn(long modifiedOn) {
        this.modifiedOn = modifiedOn;
    }

    public void setSmartAppId(int smartAppId) {
        this.smartAppId = smartAppId;
    }

    public void setSmartAppUniqueId(String smartAppUniqueId) {
        this.smartAppUniqueId = smartAppUniqueId;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setChecklistQuestion(String checklistQuestion) {
        this.checklistQuestion = checklistQuestion;
    }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        // A null id, or any other null string below, leaves that key out of the result.
        jsonObject.put("id", id);
        jsonObject.put("name", name);
        jsonObject.put("description", description);
        jsonObject.put("createdBy", createdBy);
        jsonObject.put("createdOn", createdOn);
        jsonObject.put("modifiedBy", modifiedBy);
        jsonObject.put("modifiedOn", modifiedOn);
        jsonObject.put("smartAppId", smartAppId);
        jsonObject.put("smartAppUniqueId", smartAppUniqueId);
        jsonObject.put("stage", stage);
        jsonObject.put("path", path);
        // With no checklist question set, the "checklistQuestion" key is simply absent.
        jsonObject.put("checklistQuestion", checklistQuestion);
        return jsonObject;
    }
}
