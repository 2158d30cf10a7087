/*
 * Holds one reply as plain fields filled by setters and turns them into a JSONObject through
 * toJson, the IResult method. The createdOn and modifiedOn strings are stored and written back
 * exactly as set, with no parsing or reformatting.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

/**
 * A reply to a collaborative-service comment. The dates are UTC date strings, in the form the
 * service sends them ("createdOn", "modifiedOn").
 */
public class ClientCollaborativeServiceReply implements IResult {
    private String uniqueId;
    /**
     * toJson writes this field under "commentUniqueId", so a reader looking for "commentId" in the
     * output finds no such key.
     */
    private String commentId;
    /**
     * The only numeric field; as a primitive long it reads 0 until setUserId is called.
     */
    private long userId;
    private String content;
    private String createdOn;
    private String modifiedOn;
    /**
     * Written by toJson under "authorID", with a capital ID, not under the field's own name.
     */
    private String authorId;
    private String authorDisplay;
    private String authorEmailAddress;
    private String authorProfileLink;
    private String sourceZoneUUID;
    private String primaryReferenceUUID;

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    public String getModifiedOn() {
        return modifiedOn;
    }

    public void setModifiedOn(String modifiedOn) {
        this.modifiedOn = modifiedOn;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public void setAuthorDisplay(String authorDisplay) {
        this.authorDisplay = authorDisplay;
    }

    public void setAuthorEmailAddress(String authorEmailAddress) {
        this.authorEmailAddress = authorEmailAddress;
    }

    public void setAuthorProfileLink(String authorProfileLink) {
        this.authorProfileLink = authorProfileLink;
    }

    public void setSourceZoneUUID(String sourceZoneUUID) {
        this.sourceZoneUUID = sourceZoneUUID;
    }

    public void setPrimaryReferenceUUID(String primaryReferenceUUID) {
        this.primaryReferenceUUID = primaryReferenceUUID;
    }

    /**
     * Uses the keys of the reply JSON the service sends ("commentUniqueId", "authorID", ...).
     */
    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        // org.json removes a key whose value is null, so any string field that was never set is
        // missing from the output rather than present as null.
        jsonObject.put("uniqueId", uniqueId);
        jsonObject.put("commentUniqueId", commentId);
        jsonObject.put("content", content);
        jsonObject.put("createdOn", createdOn);
        jsonObject.put("modifiedOn", modifiedOn);
        jsonObject.put("authorID", authorId);
        jsonObject.put("authorDisplay", authorDisplay);
        jsonObject.put("authorEmailAddress", authorEmailAddress);
        jsonObject.put("authorProfileLink", authorProfileLink);
        jsonObject.put("sourceZoneUUID", sourceZoneUUID);
        jsonObject.put("primaryReferenceUUID", primaryReferenceUUID);
        return jsonObject;
    }
}
