/*
 * Collects one thread's scalar fields and its prepared reply and attachment arrays through
 * setters, and toJson places them under keys matching the field names. The two arrays go into the
 * output as given, and this class does no per-element work on them.
 */
package com.weltavia.clientmodel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A comment thread of a smart item with its comments (reply) and their attachments, both already
 * in JSON form.
 */
public class ClientCommentThreads implements IResult {
    private String id;
    private String subject;
    private String message;
    /**
     * A long here, unlike the string dates of ClientCollaborativeServiceReply, so it goes out as a
     * JSON number and is 0 when unset.
     */
    private long createdDate;
    private boolean adjudicated;
    private String author;
    /**
     * Set separately from reply; toJson does not check it against the length of the reply array.
     */
    private int numberOfResponses;
    private String userIcon;
    private JSONArray reply;
    private JSONArray attachments;

    public void setId(String id) {
        this.id = id;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public void setAdjudicated(boolean adjudicated) {
        this.adjudicated = adjudicated;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setNumberOfResponses(int numberOfResponses) {
        this.numberOfResponses = numberOfResponses;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

    public void setReply(JSONArray reply) {
        this.reply = reply;
    }

    public void setAttachments(JSONArray attachments) {
        this.attachments = attachments;
    }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("subject", subject);
        jsonObject.put("message", message);
        jsonObject.put("createdDate", createdDate);
        jsonObject.put("adjudicated", adjudicated);
        jsonObject.put("author", author);
        jsonObject.put("numberOfResponses", numberOfResponses);
        jsonObject.put("userIcon", userIcon);
        // A null reply or attachments array leaves its key out, because org.json removes keys put
        // with a null value.
        jsonObject.put("reply", reply);
        jsonObject.put("attachments", attachments);
        return jsonObject;
    }
}
