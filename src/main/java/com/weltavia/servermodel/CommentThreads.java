/*
 * Holds one comment thread as plain fields with getters and setters, and no checks on any value;
 * the adjudicated flag is written by setAdjudicated and read back through isArchived.
 */
package com.weltavia.servermodel;

/**
 * A comment thread on an item, as imported from the server.
 */
public class CommentThreads {
    private String id;
    private String subject;
    private String message;
    /**
     * Creation time as a primitive long, so it reads 0 until setCreatedDate is called.
     */
    private long createdDate;
    private boolean adjudicated;
    private String itemid;
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public void setAdjudicated(boolean adjudicated) {
        this.adjudicated = adjudicated;
    }

    /**
     * Returns the adjudicated flag, so a thread counts as archived exactly when
     * setAdjudicated(true) was the last call; false on a new instance.
     */
    public boolean isArchived() {
        return adjudicated;
    }

    public String getItemid() {
        return itemid;
    }

    public void setItemid(String itemid) {
        this.itemid = itemid;
    }

    /**
     * No method in this class assigns type, so this returns null on an instance built only through
     * these setters.
     */
    public String getType() {
        return type;
    }
}
