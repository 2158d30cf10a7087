/*
 * Holds a project summary as plain get/set fields and serializes it into a flat JSON object whose
 * keys are capitalized and in several cases renamed from the field names. All state lives in the
 * fields, and toJson reads them once in a fixed order with no derived values. Numeric fields are
 * primitives, so unset ones go out as 0, while unset strings are dropped because org.json's put
 * removes a key whose value is null.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

public class ClientProject implements IResult{
    private String createdBy;
    private String iconImgSrc;
    private String createdOnString;
    private String projectImgSrc;
    private String type;
    /**
     * createdOn and createdOnString are set independently, and nothing here keeps the string in
     * step with the numeric timestamp.
     */
    private long createdOn;
    /**
     * id and smartapp are ints, so an unset project serializes with "Id": 0 and "smartapp": 0
     * rather than leaving them out.
     */
    private int id;
    private int smartapp;
    private String name;
    private String description;
    private String path;
    /**
     * Serialized as "LastModifiedOn", although the field and its accessors use the lastupdatedon
     * name.
     */
    private long lastupdatedon;
    private String uniqueid;
    private String pmoid;
    /**
     * Written only through setPmoUniqueId and read only by toJson, which sends it as "PMOUId".
     */
    private String pmoUniqueId;
    private String groupString;
    private String stage;

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getIconImgSrc() {
        return iconImgSrc;
    }

    public void setIconImgSrc(String iconImgSrc) {
        this.iconImgSrc = iconImgSrc;
    }

    public String getCreatedOnString() {
        return createdOnString;
    }

    public void setCreatedOnString(String createdOnString) {
        this.createdOnString = createdOnString;
    }

    public String getProjectImgSrc() {
        return projectImgSrc;
    }

    public void setProjectImgSrc(String projectImgSrc) {
        this.projectImgSrc = projectImgSrc;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLastupdatedon(long lastupdatedon) {
        this.lastupdatedon = lastupdatedon;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSmartapp() {
        return smartapp;
    }

    public void setSmartapp(int smartapp) {
        this.smartapp = smartapp;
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

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUniqueid() {
        return uniqueid;
    }

    public void setUniqueid(String uniqueid) {
        this.uniqueid = uniqueid;
    }

    public long getLastupdatedon() {
        return lastupdatedon;
    }

    public String getPmoid() {
        return pmoid;
    }

    public void setPmoid(String pmoid) {
        this.pmoid = pmoid;
    }

    public String getGroupString() {
        return groupString;
    }

    public void setGroupString(String groupString) {
        this.groupString = groupString;
    }

    public void setPmoUniqueId(String pmoUniqueId) {
        this.pmoUniqueId = pmoUniqueId;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    @Override
    public JSONObject toJson() throws Exception {
        // Key renames a client must match: uniqueid goes out as "SmartAppUniqueId", pmoid as
        // "PMODocumentId" and id as "Id". smartapp keeps its lower-case name while every other key
        // starts with a capital letter.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("Id", id);
        jsonObject.put("smartapp", smartapp);
        jsonObject.put("Name", name);
        jsonObject.put("LastModifiedOn", lastupdatedon);
        jsonObject.put("CreatedOn", createdOn);
        jsonObject.put("PMOUId", pmoUniqueId);
        jsonObject.put("Description", description);
        jsonObject.put("Path", path);
        jsonObject.put("Type", type);
        jsonObject.put("SmartAppUniqueId", uniqueid);
        jsonObject.put("PMODocumentId", pmoid);
        jsonObject.put("ProjectImgSrc", projectImgSrc);
        jsonObject.put("CreatedOnString", createdOnString);
        jsonObject.put("GroupString", groupString);
        jsonObject.put("IconImgSrc", iconImgSrc);
        jsonObject.put("CreatedBy", createdBy);
        jsonObject.put("Stage", stage);
        return jsonObject;
	}
}
