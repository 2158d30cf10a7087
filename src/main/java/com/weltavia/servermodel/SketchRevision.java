/*
 * Holds one revision entry keyed by a String uniqueId. It points at an item by a long id and at a
 * markup by a String id, and holds a page number, a page type and a custom-page flag.
 */
package com.weltavia.servermodel;

public class SketchRevision {
    private String uniqueId;
    private long itemId;
    private String markupId;
    /**
     * An int with no range check; it reads 0 before setPage is called.
     */
    private int page;
    private String pageType;
    /**
     * An int flag rather than a boolean, so it needs a comparison such as getIsCustomPage() != 0.
     */
    private int isCustomPage;

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public String getMarkupId() {
        return markupId;
    }

    public void setMarkupId(String markupId) {
        this.markupId = markupId;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getPageType() {
        return pageType;
    }

    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

    public int getIsCustomPage() {
        return isCustomPage;
    }

    public void setIsCustomPage(int isCustomPage) {
        this.isCustomPage = isCustomPage;
    }
}
