/*
 * Holds one markup entry for an attachment, with its id, its markup content as text and a version
 * number, and serializes these four values into JSON.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

public class ClientWaypointMarkup implements IResult {
    private String attachmentId;
    private String markupJson;
    private String markupId;
    private int version;

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getMarkupJson() {
        return markupJson;
    }

    public void setMarkupJson(String markupJson) {
        this.markupJson = markupJson;
    }

    public String getMarkupId() {
        return markupId;
    }

    public void setMarkupId(String markupId) {
        this.markupId = markupId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * The markup text is put as a string value and is not parsed, so the output carries it as an
     * escaped JSON string. The keys markUpJson and markUpId use a capital U, unlike the field
     * names.
     */
    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("attachmentId", this.attachmentId);
        jsonObject.put("markUpJson", this.markupJson);
        jsonObject.put("markUpId", this.markupId);
        jsonObject.put("version", this.version);

        return jsonObject;
    }
}
