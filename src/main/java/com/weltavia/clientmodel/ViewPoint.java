/*
 * Holds one view point. It has getters for all fields except pageUniqueId and thumbnailUrl, so
 * other code can read a view point back, and toJson sends the serialized fields under keys of the
 * same names. canvasType and the long timestamps always appear in the JSON, as 0 when unset, while
 * null strings are omitted.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

/**
 * A saved view point on a content page (canvas type, page and view data). id and
 * actualPageNumber are only read, for addViewPoint; nothing sets them, so toJson leaves them out.
 */
public class ViewPoint implements IResult {
    private long id;
    private String uniqueId;
    private String name;
    private String description;
    /**
     * A raw int with no range check; 0 is sent when it was never set.
     */
    private int canvasType;
    /**
     * A string sent as is, so any structure inside it reaches the client as escaped text rather
     * than a nested object.
     */
    private String data;
    private String contentId;
    private int actualPageNumber;
    /**
     * The string page reference that toJson sends; it can only be set, while actualPageNumber can
     * only be read.
     */
    private String pageUniqueId;
    private String thumbnailUrl;
    private String createdBy;
    /**
     * createdOn and modifiedOn are plain longs passed through unchanged, with no Date conversion.
     */
    private long createdOn;
    private String modifiedBy;
    private long modifiedOn;

    public long getId() {
        return id;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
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

    public int getCanvasType() {
        return canvasType;
    }

    public void setCanvasType(int canvasType) {
        this.canvasType = canvasType;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public int getActualPageNumber() {
        return actualPageNumber;
    }

    public void setPageUniqueId(String pageUniqueId) {
        this.pageUniqueId = pageUniqueId;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public long getModifiedOn() {
        return modifiedOn;
    }

    public void setModifiedOn(long modifiedOn) {
        this.modifiedOn = modifiedOn;
    }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        // The key set starts at uniqueId; adding a field to the JSON means adding a put here,
        // since no field is serialized automatically.
        jsonObject.put("uniqueId", uniqueId);
        jsonObject.put("name", name);
        jsonObject.put("description", description);
        jsonObject.put("canvasType", canvasType);
        jsonObject.put("data", data);
        jsonObject.put("contentId", contentId);
        jsonObject.put("pageUniqueId", pageUniqueId);
        jsonObject.put("thumbnailUrl", thumbnailUrl);
        jsonObject.put("createdBy", createdBy);
        jsonObject.put("createdOn", createdOn);
        jsonObject.put("modifiedBy", modifiedBy);
        jsonObject.put("modifiedOn", modifiedOn);
        return jsonObject;
    }
}
