/*
 * Describes one folder that names its parent through parentId and carries a path string, with
 * creator and modifier ids and times as numbers. Access and visibility are held as separate int
 * flags, so a caller reads each flag on its own. Nothing here combines the flags or enforces that,
 * say, manage implies edit.
 */
package com.weltavia.servermodel;

/**
 * A files-mode folder with its security flags. The can* and is* flags are ints (1 or 0).
 */
public class FilesModeFolder {
    private String id;
    private String name;
    private String description;
    private String path;
    /**
     * Refers to another folder's String id. path and parentId are set separately, so nothing here
     * keeps them consistent when a folder moves.
     */
    private String parentId;
    /**
     * User ids here are longs, unlike the String folder ids; they read 0 until set.
     */
    private long createdBy;
    private long modifiedBy;
    /**
     * createdOn and modifiedOn are longs with no unit fixed here, and no setter checks that
     * modifiedOn is not earlier than createdOn.
     */
    private long createdOn;
    private long modifiedOn;
    private long projectId;
    private long smartAppId;
    /**
     * folderType and priority are unconstrained ints; any value, including a negative one, is
     * stored as given.
     */
    private int folderType;
    private int priority;
    /**
     * Being ints, the flags need an explicit comparison such as getCanView() == 1. A folder built
     * without calling these setters has every flag at 0.
     */
    private int canView;
    private int canEdit;
    private int canManage;
    private int isSystem;
    private int isHidden;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public long getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(long createdBy) {
        this.createdBy = createdBy;
    }

    public long getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }

    public long getModifiedOn() {
        return modifiedOn;
    }

    public void setModifiedOn(long modifiedOn) {
        this.modifiedOn = modifiedOn;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public long getSmartAppId() {
        return smartAppId;
    }

    public void setSmartAppId(long smartAppId) {
        this.smartAppId = smartAppId;
    }

    public int getFolderType() {
        return folderType;
    }

    public void setFolderType(int folderType) {
        this.folderType = folderType;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getCanView() {
        return canView;
    }

    public void setCanView(int canView) {
        this.canView = canView;
    }

    public int getCanEdit() {
        return canEdit;
    }

    public void setCanEdit(int canEdit) {
        this.canEdit = canEdit;
    }

    public int getCanManage() {
        return canManage;
    }

    public void setCanManage(int canManage) {
        this.canManage = canManage;
    }

    public int getIsSystem() {
        return isSystem;
    }

    public void setIsSystem(int isSystem) {
        this.isSystem = isSystem;
    }

    public int getIsHidden() {
        return isHidden;
    }

    public void setIsHidden(int isHidden) {
        this.isHidden = isHidden;
    }
}
