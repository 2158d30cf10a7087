/*
 * Holds one comment as plain mutable fields, each with a getter and a setter that stores the value
 * unchanged and without checks, so any text field may be null.
 */
package com.weltavia.servermodel;

/**
 * One comment of a comment thread, as imported from the server.
 */
public class Comments {
    private String commentId;
    private String threadId;
    /**
     * Set only through setParentId and null on a new instance, so any reader of getParentId must
     * handle null.
     */
    private String parentId;
    private String subject;
    private String comment;
    /**
     * userId and createdOn are primitives, so values never set read back as 0 rather than null.
     */
    private long userId;
    private long createdOn;

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }
}
