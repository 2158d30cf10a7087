/*
 * Mutable holder for one waypoint: a name, a description, a parent id and an attachment id as
 * strings, an int status, and a creator and creation time as longs. Each field has a plain getter
 * and setter: ints and longs that were never set read 0, and strings read null.
 */
package com.weltavia.servermodel;

public class WayPoint {
    private String name;
    private String description;
    /**
     * parentId and attachmentId are plain strings, and nothing here checks that they name existing
     * records.
     */
    private String parentId;
    private String attachmentId;
    private int status;
    private long createdBy;
    private long createdDate;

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

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(long createdBy) {
        this.createdBy = createdBy;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }
}
