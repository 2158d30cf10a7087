/*
 * Represents one sync queue row joined with the item it concerns. Setters fill it, and toJson, its
 * only reader, writes each field under its own name. The status enum is reduced to a number behind
 * a null guard, so an entry without a status has no status key instead of failing. Other null
 * strings are also dropped, while updatedOn and receivedDate always appear, as 0 when unset.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

/**
 * One entry of the sync queue: a pending or finished operation and the item it concerns. The
 * status goes out as its code (getValue()), the number the queue filter takes.
 */
public class SyncQueue implements IResult {
    private String id;
    /**
     * The entry's own id and the operation's id are separate strings; nothing here derives one
     * from the other.
     */
    private String operationId;
    private String operation;
    /**
     * Kept as a string beside operation and sent unchanged; nothing here checks that it names
     * another queued entry.
     */
    private String linkedOperation;
    private Constants.SyncOperationStatus status;
    /**
     * Raw longs with no conversion, so their unit is whatever the caller used, and 0 when unset.
     */
    private long updatedOn;
    private long receivedDate;
    private String smartItemId;
    private String name;
    private String description;
    private String path;
    private String fileName;
    private String fileType;
    private String folderType;
    private String smartApp;
    private String smartAppUniqueId;
    private String appType;
    /**
     * Stored as given and read only by toJson, which omits it when null.
     */
    private String companyName;

    public void setId(String id) {
        this.id = id;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setLinkedOperation(String linkedOperation) {
        this.linkedOperation = linkedOperation;
    }

    public void setStatus(Constants.SyncOperationStatus status) {
        this.status = status;
    }

    public void setUpdatedOn(long updatedOn) {
        this.updatedOn = updatedOn;
    }

    public void setReceivedDate(long receivedDate) {
        this.receivedDate = receivedDate;
    }

    public void setSmartItemId(String smartItemId) {
        this.smartItemId = smartItemId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setFolderType(String folderType) {
        this.folderType = folderType;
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

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("operationId", operationId);
        jsonObject.put("operation", operation);
        jsonObject.put("linkedOperation", linkedOperation);
        // The conditional has type Integer or Long by boxing, so a null status passes null to put
        // and removes the key; when set, getValue() supplies the number.
        jsonObject.put("status", status != null ? status.getValue() : null);
        jsonObject.put("updatedOn", updatedOn);
        jsonObject.put("receivedDate", receivedDate);
        jsonObject.put("smartItemId", smartItemId);
        jsonObject.put("name", name);
        jsonObject.put("description", description);
        jsonObject.put("path", path);
        jsonObject.put("fileName", fileName);
        jsonObject.put("fileType", fileType);
        jsonObject.put("folderType", folderType);
        jsonObject.put("smartApp", smartApp);
        jsonObject.put("smartAppUniqueId", smartAppUniqueId);
        jsonObject.put("appType", appType);
        jsonObject.put("companyName", companyName);
        return jsonObject;
    }
}
