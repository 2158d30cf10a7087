/*
 * Collects the full state of one smart item, filled by setters, with getters for the fields other
 * code reads back, and builds the JSON object sent to the client. Each object-typed field that
 * needs converting (the dates, item type, security and sync status) is null-checked before
 * conversion, so an unset field leaves its key out instead of throwing. Primitive fields such as
 * createdbyId, viewMode, pmoId and version always appear, as 0 when unset.
 */
package com.weltavia.clientmodel;

import java.util.Date;

import org.json.JSONObject;

/**
 * A smart item with its item data (the item JSON as text), page security and sync status. Dates go
 * out in toJson as milliseconds, the item type as its ordinal and the sync status as its code
 * (getValue()), as the tables store them.
 */
public class SmartItemDetails implements IResult {
    private String id;
    private String objectId;
    private String name;
    private String description;
    private String parent;
    private String createdBy;
    /**
     * Written under the key "createdById" with a capital B, so the field name and the JSON key
     * differ in case.
     */
    private long createdbyId;
    private Date createdDate;
    private String modifiedBy;
    private Date modifiedDate;
    private String stage;
    private String path;
    private String stamp;
    /**
     * Put as a string, so the client receives the item JSON escaped inside a string value, not as
     * a nested object.
     */
    private String data;
    private String smartApp;
    /**
     * Protected, unlike the other fields, so a subclass can assign it directly without the setter.
     */
    protected String smartAppUniqueId;
    private Constants.ItemType itemType;
    private int viewMode;
    private long pmoId;
    private String projectSmartFolderId;
    private String fileType;
    private String fileName;
    private String filesModeFileType;
    private String folderId;
    private int version;
    /**
     * Serialized through its own toJson, so any exception that method throws propagates out of
     * this toJson.
     */
    private ItemSecurity security;
    /**
     * Stored by reference and nested as is, so later changes to the passed object show in the
     * output.
     */
    private JSONObject driveSecurity;
    /**
     * Null until setServerSyncStatus is called; toJson then omits the key.
     */
    private Constants.SyncOperationStatus serverSyncStatus;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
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

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public long getCreatedbyId() {
        return createdbyId;
    }

    public void setCreatedbyId(long createdbyId) {
        this.createdbyId = createdbyId;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setStamp(String stamp) {
        this.stamp = stamp;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getSmartApp() {
        return smartApp;
    }

    public void setSmartApp(String smartApp) {
        this.smartApp = smartApp;
    }

    public void setSmartAppUniqueId(String smartAppUniqueId) {
        this.smartAppUniqueId = smartAppUniqueId;
    }

    public Constants.ItemType getItemType() {
        return itemType;
    }

    public void setItemType(Constants.ItemType itemType) {
        this.itemType = itemType;
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    public long getPmoId() {
        return pmoId;
    }

    public void setPmoId(long pmoId) {
        this.pmoId = pmoId;
    }

    public void setProjectSmartFolderId(String projectSmartFolderId) {
        this.projectSmartFolderId = projectSmartFolderId;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilesModeFileType() {
        return filesModeFileType;
    }

    public void setFilesModeFileType(String filesModeFileType) {
        this.filesModeFileType = filesModeFileType;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setSecurity(ItemSecurity security) {
        this.security = security;
    }

    public void setDriveSecurity(JSONObject driveSecurity) {
        this.driveSecurity = driveSecurity;
    }

    public void setServerSyncStatus(Constants.SyncOperationStatus serverSyncStatus) {
        this.serverSyncStatus = serverSyncStatus;
    }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("objectId", objectId);
        jsonObject.put("name", name);
        jsonObject.put("description", description);
        jsonObject.put("parent", parent);
        jsonObject.put("createdBy", createdBy);
        jsonObject.put("createdById", createdbyId);
        // The null check keeps getTime from throwing on an unset date. The conditional has type
        // Long, so a null passes to put and removes the key; an unset date is therefore absent
        // rather than 0. For example, a Date 1000 ms after the epoch goes out as 1000.
        jsonObject.put("createdDate", createdDate != null ? createdDate.getTime() : null);
        jsonObject.put("modifiedBy", modifiedBy);
        jsonObject.put("modifiedDate", modifiedDate != null ? modifiedDate.getTime() : null);
        jsonObject.put("stage", stage);
        jsonObject.put("path", path);
        jsonObject.put("stamp", stamp);
        jsonObject.put("data", data);
        jsonObject.put("smartApp", smartApp);
        jsonObject.put("smartAppUniqueId", smartAppUniqueId);
        // Sends the enum's position, so inserting or reordering constants in Constants.ItemType
        // changes the number each type maps to. A null type leaves the key out.
        jsonObject.put("itemType", itemType != null ? itemType.ordinal() : null);
        // A primitive, so it always goes out, as 0 when never set.
        jsonObject.put("viewMode", viewMode);
        jsonObject.put("pmoId", pmoId);
        jsonObject.put("projectSmartFolderId", projectSmartFolderId);
        jsonObject.put("fileType", fileType);
        jsonObject.put("fileName", fileName);
        jsonObject.put("filesModeFileType", filesModeFileType);
        jsonObject.put("folderId", folderId);
        jsonObject.put("version", version);
        // Nested as a JSON object when present; when security is null, the key is left out.
        jsonObject.put("security", security != null ? security.toJson() : null);
        jsonObject.put("driveSecurity", driveSecurity);
        // The null check keeps getValue from being called on null; an unset status leaves the key
        // out.
        jsonObject.put("serverSyncStatus", serverSyncStatus != null ? serverSyncStatus.getValue() : null);
        return jsonObject;
    }
}
