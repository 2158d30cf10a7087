/*
 * Holds one template's metadata, its dimensions as an org.json JSONObject, and the numeric id of a
 * linked image.
 */
package com.weltavia.servermodel;

import org.json.JSONObject;

/**
 * An OCR template as read from the zone database.
 */
public class OCRTemplate {
    private long id;
    private String name;
    private String discription;
    private String type;
    private String createBy;
    /**
     * createdDate is text while id and imageId are numeric; no parsing happens here.
     */
    private String createdDate;
    /**
     * getDimensions returns the stored JSONObject itself, so changes a caller makes to it show up
     * in this template, and setDimensions keeps the reference it is given.
     */
    private JSONObject dimensions;
    /**
     * imageId reads 0 until it is set, because long fields default to zero.
     */
    private long imageId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDiscription() {
        return discription;
    }

    public void setDiscription(String discription) {
        this.discription = discription;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCreateBy() {
        return createBy;
    }

    public void setCreateBy(String createBy) {
        this.createBy = createBy;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public JSONObject getDimensions() {
        return dimensions;
    }

    public void setDimensions(JSONObject dimensions) {
        this.dimensions = dimensions;
    }

    public long getImageId() {
        return imageId;
    }

    public void setImageId(long imageId) {
        this.imageId = imageId;
    }
}
