/*
 * Holds one link between items and serializes it in one of two shapes, chosen by the static flag
 * GetWaypointLinks.isWaypointLinks. The flag is read when toJson runs, not when the object is
 * filled, so the same instance produces different JSON depending on that shared state at call
 * time. uniqueId, name and linkedToUniqueId appear in both shapes. The audit fields and version
 * appear only in the waypoint shape, and markupId, pageUniqueId and linkType only in the other.
 */
package com.weltavia.clientmodel;

import com.weltavia.service.tasks.GetWaypointLinks;

import org.json.JSONObject;

public class ClientSketchLinks implements IResult  {

    private String uniqueId;
    private String linkedToUniqueId;
    private String name;
    private String markupId;
    private String pageUniqueId;
    private int linkType;
    private String linkedToItemName;
    private String createdBy;
    /**
     * Timestamps here are strings held as given, and toJson passes them through without parsing or
     * formatting.
     */
    private String createdOn;
    private String modifiedOn;
    private String modifiedBy;
    private String description;
    /**
     * Sent only in the waypoint shape; as a primitive, it appears as 0 when never set.
     */
    private int version;


    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getLinkedToUniqueId() {
        return linkedToUniqueId;
    }

    public void setLinkedToUniqueId(String linkedToUniqueId) {
        this.linkedToUniqueId = linkedToUniqueId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMarkupId() {
        return markupId;
    }

    public void setMarkupId(String markupId) {
        this.markupId = markupId;
    }

    public String getPageUniqueId() {
        return pageUniqueId;
    }

    public void setPageUniqueId(String pageUniqueId) {
        this.pageUniqueId = pageUniqueId;
    }

    public int getLinkType() {
        return linkType;
    }

    public void setLinkType(int linkType) {
        this.linkType = linkType;
    }

    public String getLinkedToItemName() {
        return linkedToItemName;
    }

    public void setLinkedToItemName(String linkedToItemName) {
        this.linkedToItemName = linkedToItemName;
    }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("uniqueId", uniqueId);
        jsonObject.put("name", name);
        jsonObject.put("linkedToUniqueId", linkedToUniqueId);

        // Waypoint shape: linkedToItemName is emitted as "linkedToFileName" here but as
        // "linkedToItemFileName" in the other branch, so each shape uses a different key for the
        // same field.
        if(GetWaypointLinks.isWaypointLinks){
            jsonObject.put("description", description);
            jsonObject.put("version", version);
            jsonObject.put("createdBy", createdBy);
            jsonObject.put("createdOn", createdOn);
            jsonObject.put("modifiedBy", modifiedBy);
            jsonObject.put("modifiedOn", modifiedOn);
            jsonObject.put("linkedToFileName", linkedToItemName);
        }else {

            // Non-waypoint shape: linkType is an int and is sent as 0 when unset, whereas a null
            // markupId or pageUniqueId is dropped because org.json's put removes null-valued keys.
            jsonObject.put("markupId", markupId);
            jsonObject.put("pageUniqueId", pageUniqueId);
            jsonObject.put("linkType", linkType);
            jsonObject.put("linkedToItemFileName", linkedToItemName);
        }

        return jsonObject;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public String getModifiedOn() {
        return modifiedOn;
    }

    public void setModifiedOn(String modifiedOn) {
        this.modifiedOn = modifiedOn;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
