/*
 * Collects one attachment's details through setters, with no getters, and hands them out only as
 * the JSON object that toJson builds. Created and modified times are longs, and the smart app is
 * named by both its number and its unique id.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

/**
 * One attachment of a smart item, as listed on the item's attachments tab.
 */
public class AttachmentsListDetails implements IResult {
    private String id;
    private String name;
    private String description;
    private String createdBy;
    private long createdOn;
    private String modifiedBy;
    private long modifiedOn;
    private int smartAppId;
    private String smartAppUniqueId;
    /**
     * Kept as the enum itself, which toJson turns into a number. Reordering the constants of
     * Constants.ItemType would therefore change the number sent, so it would no longer match
     * numbers already stored.
     */
    private Constants.ItemType itemType;
    private String thumbnailUrl;
    private boolean fileExistsOnDevice;
    private String itemFileTypeImgSrc;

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

    public void setItemType(Constants.ItemType itemType) {
        this.itemType = itemType;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setFileExistsOnDevice(boolean fileExistsOnDevice) {
        this.fileExistsOnDevice = fileExistsOnDevice;
    }

    public void setItemFileTypeImgSrc(String itemFileTypeImgSrc) {
        this.itemFileTypeImgSrc = itemFileTypeImgSrc;
    }

    /**
     * The item type goes out as its ordinal, the number the smartitems table stores.
     */
    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("name", name);
        jsonObject.put("description", description);
        jsonObject.put("createdBy", createdBy);
        jsonObject.put("createdOn", createdOn);
        jsonObject.put("modifiedBy", modifiedBy);
        jsonObject.put("modifiedOn", modifiedOn);
        jsonObject.put("smartAppId", smartAppId);
        jsonObject.put("smartAppUniqueId", smartAppUniqueId);
        // A missing item type is passed as null, which org.json's put treats as a removal, so the
        // key is left out rather than sent as null; the same holds for any String field never set.
        // For example, an item whose type is the third constant goes out as 2.
        jsonObject.put("itemType", itemType != null ? itemType.ordinal() : null);
        jsonObject.put("thumbnailUrl", thumbnailUrl);
        jsonObject.put("fileExistsOnDevice", fileExistsOnDevice);
        jsonObject.put("itemFileTypeImgSrc", itemFileTypeImgSrc);
        return jsonObject;
    }
}
