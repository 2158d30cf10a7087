/*
 * Holds the details of one content page and serializes them for the server. toJson uses the server
 * version from IQUtils to choose between two key layouts: a full layout of 17 keys for newer
 * servers and a legacy layout of 6 keys, some of which rename fields. The fields are plain storage
 * set through setters; nothing validates them or links them to each other.
 */
package com.weltavia.clientmodel;

import com.weltavia.iqmobile.IQUtils;

import org.json.JSONObject;

public class ClientContentPageDetails  implements IResult{
    /**
     * Sent only in the legacy layout, under the key "itemId".
     */
    private long objectId;

    /**
     * markupId, itemUniqueId and fileType appear only in the legacy layout, where itemUniqueId
     * goes out as "uniqueId".
     */
    private String markupId;
    private String itemUniqueId;
    /**
     * Sent in both layouts: as "contentPageNumber" in the full layout and as "pageNumber" in the
     * legacy one.
     */
    private int contentPageNumber;
    private String fileType;
    /**
     * Stored but not written by toJson in either layout.
     */
    private String path;
    private String thumbnailPath; private boolean isContent;
    private String parentId; private int canvasType; private int itemType; private String name;
    /**
     * smartItemData is sent as "itemData" in the full layout, and org.json drops the key when it
     * is null. totalContentPages is a separate field from totalPages, and the full layout sends
     * both.
     */
    private  String ownerId; private int totalContentPages; private JSONObject smartItemData;

    /**
     * Accessors for totalPages, which is declared just below and is sent only in the full layout.
     */
    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    /**
     * isCustomPage is the only flag sent in both layouts, as "isCustomPage" for newer servers or
     * "isCustom" for legacy ones.
     */
    private  int totalPages; private boolean isCustomPage; private  boolean isImageType; private  int conversionStatus;
    private  int version; private  String pageId; private  int actualPageNumber;

    public boolean isCustomPage() {
        return isCustomPage;
    }

    public void setCustomPage(boolean customPage) {
        isCustomPage = customPage;
    }

    public boolean isImageType() {
        return isImageType;
    }

    public void setImageType(boolean imageType) {
        isImageType = imageType;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public int getActualPageNumber() {
        return actualPageNumber;
    }

    public void setActualPageNumber(int actualPageNumber) {
        this.actualPageNumber = actualPageNumber;
    }

    public int getContentPageNumber() {
        return contentPageNumber;
    }

    public void setContentPageNumber(int contentPageNumber) {
        this.contentPageNumber = contentPageNumber;
    }

    public JSONObject getSmartItemData() {
        return smartItemData;
    }

    public void setSmartItemData(JSONObject smartItemData) {
        this.smartItemData = smartItemData;
    }

    public int getConversionStatus() {
        return conversionStatus;
    }

    public void setConversionStatus(int conversionStatus) {
        this.conversionStatus = conversionStatus;
    }

    public String getMarkupId() {
        return markupId;
    }
    public void setMarkupId(String markupId) {
        this.markupId = markupId;
    }

    public String getItemUniqueId() {
        return itemUniqueId;
    }
    public void setItemUniqueId(String itemUniqueId) {
        this.itemUniqueId = itemUniqueId;
    }

    public long getObjectId() {
        return objectId;
    }
    public void setObjectId(long objectId) {
        this.objectId = objectId;
    }
    public String getFileType() {
        return fileType;
    }
    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
    public String getPath() {
        return path;
    }
    public void setPath(String path) {
        this.path = path;
    }
    public String getThumbnailPath() {
        return thumbnailPath;
    }
    public void setThumbnailPath(String thumbnailPath)
    { this.thumbnailPath = thumbnailPath; }

    public boolean isContent() {
        return isContent;
    }

    public void setContent(boolean content) {
        isContent = content;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public int getCanvasType() {
        return canvasType;
    }

    public void setCanvasType(int canvasType) {
        this.canvasType = canvasType;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public int getTotalContentPages() {
        return totalContentPages;
    }

    public void setTotalContentPages(int totalContentPages) {
        this.totalContentPages = totalContentPages;
    }

    /**
     * Nothing is checked for null: a null String or JSONObject field just leaves its key out,
     * while numbers and booleans are always written, defaulting to 0 or false.
     */
    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jo = new JSONObject();
        // Servers from 18.4 on get the full page details, older ones the legacy fields
        if(IQUtils.GetServerVersionAsDouble() >= 18.4f) {
            jo.put("itemData", smartItemData);
            jo.put("totalPages", totalPages);
            jo.put("isCustomPage", isCustomPage);
            jo.put("conversionStatus", conversionStatus);
            jo.put("isImageType", isImageType);
            jo.put("version", version);
            jo.put("pageId", pageId);
            jo.put("actualPageNumber", actualPageNumber);
            jo.put("contentPageNumber", contentPageNumber);
            jo.put("isContent", isContent);
            jo.put("thumbnailPath", thumbnailPath);
            jo.put("parentId", parentId);
            jo.put("canvasType", canvasType);
            jo.put("itemType", itemType);
            jo.put("name", name);
            jo.put("ownerId", ownerId);
            jo.put("totalContentPages", totalContentPages);
        }else{
            // Example: a server version of 18.3 lands here, and the result holds only itemId,
            // markupId, uniqueId, pageNumber, fileType and isCustom, with none of the full-layout
            // keys.
            jo.put("itemId", objectId);
            jo.put("markupId", markupId);
            jo.put("uniqueId", itemUniqueId);
            jo.put("pageNumber", contentPageNumber);
            jo.put("fileType", fileType);
            jo.put("isCustom", isCustomPage);
        }
        return jo;
    }
}
