/*
 * Holds one comment's fields as set by the caller and writes them to a JSONObject whose keys match
 * the field names. The attachments array and its count are set independently and are not checked
 * against each other.
 */
package com.weltavia.clientmodel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One comment of a comment thread. CommentThreadsRepo reads the comment id back from the "id" key
 * of toJson.
 */
public class ClientCommentsForThreads implements IResult {
    private String id;
    private String subject;
    private String message;
    /**
     * A long, written as a JSON number and 0 until set.
     */
    private long createdOn;
    private String author;
    private String userIcon;
    private JSONArray attachments;
    private int noOfAttachments;

    public void setId(String id) {
        this.id = id;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

    public void setAttachments(JSONArray attachments) {
        this.attachments = attachments;
    }

    public void setNoOfAttachments(int noOfAttachments) {
        this.noOfAttachments = noOfAttachments;
    }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        // If id was never set, org.json leaves the key out, so a reader fetching "id" from this
        // output finds no key.
        jsonObject.put("id", id);
        jsonObject.put("subject", subject);
        jsonObject.put("message", message);
        jsonObject.put("createdOn", createdOn);
        jsonObject.put("author", author);
        jsonObject.put("userIcon", userIcon);
        // A null attachments array drops the key, while noOfAttachments on the next line is always
        // written, 0 by default.
        jsonObject.put("attachments", attachments);
        jsonObject.put("noOfAttachments", noOfAttachments);
        return jsonObject;
    }
}
