/*
 * Links a markup's String uniqueId to a String page id; neither value is checked.
 */
package com.weltavia.servermodel;

public class SketchMarkup {
    private String uniqueId;
    private String pageId;

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }
}
