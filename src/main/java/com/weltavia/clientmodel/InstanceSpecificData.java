/*
 * Describes one item inside a smart app instance. Setters fill it, and toJson writes every field
 * under a key of the same name. Only objectGUID, fileType and appType have getters, so they are
 * the only fields other code can read back before serializing. Null strings are dropped from the
 * JSON, while itemId always appears.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

/**
 * An item of a smart app instance. objectGUID is the smart item id and itemId its object id;
 * fileType holds the item type read from smartitems.
 */
public class InstanceSpecificData implements IResult {
    private String objectGUID;
    /**
     * Numeric and always written, as 0 when never set, whereas a null objectGUID is simply absent.
     */
    private long itemId;
    private String name;
    private String modifiedBy;
    /**
     * Kept as a string, unlike the long dates in the other models, so it is serialized as text
     * without any conversion.
     */
    private String modifiedOn;
    private String fileType;
    private String appType;
    private String thumbnailUrl;

    public String getObjectGUID() {
        return objectGUID;
    }

    public void setObjectGUID(String objectGUID) {
        this.objectGUID = objectGUID;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public void setModifiedOn(String modifiedOn) {
        this.modifiedOn = modifiedOn;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("objectGUID", objectGUID);
        jsonObject.put("itemId", itemId);
        jsonObject.put("name", name);
        jsonObject.put("modifiedBy", modifiedBy);
        jsonObject.put("modifiedOn", modifiedOn);
        jsonObject.put("fileType", fileType);
        jsonObject.put("appType", appType);
        jsonObject.put("thumbnailUrl", thumbnailUrl);
        return jsonObject;
    }
}
