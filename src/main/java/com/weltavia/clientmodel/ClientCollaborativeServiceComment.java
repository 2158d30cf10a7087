/*
 * Holds one collaborative-service comment with its author details and replies, filled through
 * setters and written out by toJson, which nests each reply's own toJson output. Getters expose
 * the identifying and content fields. createdOn, modifiedOn and the author fields can only be
 * reached through the JSON, and userId is kept on the object but toJson writes no key for it.
 */
package com.weltavia.clientmodel;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A collaborative-service comment (a comment, constraint or issue) on a reference, with its
 * replies. The dates are UTC date strings.
 */
public class ClientCollaborativeServiceComment implements IResult {
    private String uniqueId;
    /**
     * The field is spelled referenceid, but toJson writes it under "referenceId", so the JSON key
     * and the field name differ in case and cannot be matched by name.
     */
    private String referenceid;
    private String primaryReferenceUUID;
    private String sourceZoneUUID;
    /**
     * A long read through getUserId. toJson does not include it, so it never reaches the JSON.
     */
    private long userId;
    private boolean resolved;
    private String createdOn;
    private String modifiedOn;
    private String type;
    private String category;
    private String anchor;
    private String content;
    private String authorId;
    private String authorDisplay;
    private String authorEmailAddress;
    private String authorProfileLink;
    /**
     * setReplies stores the caller's list itself, not a copy, so entries added to that list later
     * still appear in toJson's output.
     */
    private List<ClientCollaborativeServiceReply> replies;

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getReferenceid() {
        return referenceid;
    }

    public void setReferenceid(String referenceid) {
        this.referenceid = referenceid;
    }

    public String getPrimaryReferenceUUID() {
        return primaryReferenceUUID;
    }

    public void setPrimaryReferenceUUID(String primaryReferenceUUID) {
        this.primaryReferenceUUID = primaryReferenceUUID;
    }

    public String getSourceZoneUUID() {
        return sourceZoneUUID;
    }

    public void setSourceZoneUUID(String sourceZoneUUID) {
        this.sourceZoneUUID = sourceZoneUUID;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public boolean isResolved() {
        return resolved;
    }

    public void setResolved(boolean resolved) {
        this.resolved = resolved;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    public void setModifiedOn(String modifiedOn) {
        this.modifiedOn = modifiedOn;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getAnchor() {
        return anchor;
    }

    public void setAnchor(String anchor) {
        this.anchor = anchor;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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

    public void setReplies(List<ClientCollaborativeServiceReply> replies) {
        this.replies = replies;
    }

    /**
     * Uses the keys of the comment JSON the service sends ("uniqueId", "authorID", "anchor", ...).
     * A null reply list gives an empty array.
     */
    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        // Any string field left null drops out of the object, because org.json's put removes a key
        // given null; resolved, a boolean, always appears.
        jsonObject.put("uniqueId", uniqueId);
        jsonObject.put("referenceId", referenceid);
        jsonObject.put("primaryReferenceUUID", primaryReferenceUUID);
        jsonObject.put("sourceZoneUUID", sourceZoneUUID);
        jsonObject.put("resolved", resolved);
        jsonObject.put("createdOn", createdOn);
        jsonObject.put("modifiedOn", modifiedOn);
        jsonObject.put("type", type);
        jsonObject.put("category", category);
        jsonObject.put("anchor", anchor);
        jsonObject.put("content", content);
        // The key is "authorID" with a capital D, unlike the field authorId, so a lookup by the
        // field's spelling would miss it.
        jsonObject.put("authorID", authorId);
        jsonObject.put("authorDisplay", authorDisplay);
        jsonObject.put("authorEmailAddress", authorEmailAddress);
        jsonObject.put("authorProfileLink", authorProfileLink);
        // Built fresh on every call, so the "replies" key is present even when there are no
        // replies. Each reply is serialised in list order, and an exception from a reply's toJson
        // leaves this method without a result.
        JSONArray replyArray = new JSONArray();
        if (replies != null) {
            for (ClientCollaborativeServiceReply reply : replies) {
                replyArray.put(reply.toJson());
            }
        }
        jsonObject.put("replies", replyArray);
        return jsonObject;
    }
}
