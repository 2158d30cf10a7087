/*
 * Ties one markup to an attachment. It keeps the markup content as a raw JSON string along with a
 * version number. The class neither parses nor validates that JSON, and it does not change the
 * version on its own.
 */
package com.weltavia.servermodel;

public class WaypointMarkup
{
    private String markupId;
    private String attachmentId;
    /**
     * Opaque text to this class. Malformed JSON is stored without error, and it only surfaces
     * wherever the string is parsed.
     */
    private String markUpJson;
    /**
     * Set only through setVersion, and any int is accepted.
     */
    private int version;

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getMarkUpJson() {
        return markUpJson;
    }

    public void setMarkUpJson(String markUpJson) {
        this.markUpJson = markUpJson;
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
}
