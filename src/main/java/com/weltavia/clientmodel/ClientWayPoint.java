/*
 * Carries one waypoint's fields, filled through setters that have no matching getters, so toJson
 * is the only reader. toJson copies each field under a key of the same name. String fields left
 * null drop out of the JSON, because org.json removes a key that is put with null. createdDate and
 * version are primitives, so they are always present, as 0 when never set.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

/**
 * A 360 waypoint. attachmentId is the waypoint's smart item id and parentId the item it belongs to.
 */
public class ClientWayPoint implements IResult {
    private String attachmentId;
    private String parentId;
    private String name;
    private String description;
    private String createdBy;
    /**
     * A plain long that is set and sent unchanged; nothing here converts it or checks its unit.
     */
    private long createdDate;
    private int version;
    private String color;
    /**
     * Passed through as a string without parsing, so the client gets it as a JSON string value,
     * not as a nested object.
     */
    private String iq360Data;
    private String thumbnailUrl;

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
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

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setIq360Data(String iq360Data) {
        this.iq360Data = iq360Data;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("attachmentId", attachmentId);
        jsonObject.put("parentId", parentId);
        jsonObject.put("name", name);
        jsonObject.put("description", description);
        jsonObject.put("createdBy", createdBy);
        jsonObject.put("createdDate", createdDate);
        jsonObject.put("version", version);
        jsonObject.put("color", color);
        jsonObject.put("iq360Data", iq360Data);
        jsonObject.put("thumbnailUrl", thumbnailUrl);
        return jsonObject;
    }
}
