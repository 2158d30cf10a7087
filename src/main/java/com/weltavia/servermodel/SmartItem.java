/*
 * Holds one item record as a mutable bean: String ids and text fields, numeric dates, a size and a
 * version, a latitude and longitude pair, and two enum fields typed from clientmodel.Constants.
 * Fields are set one by one through setters with no cross-checks, so an instance holds only the
 * values its caller set. Every field that is never set keeps its Java default, except viewMode,
 * which its initializer sets.
 */
package com.weltavia.servermodel;

import com.weltavia.clientmodel.Constants;

/**
 * A smart item as imported from the server. Dates are UTC milliseconds.
 * viewMode has no setter: imported items start as CANEDIT.
 */
public class SmartItem {
    private String id;
    /**
     * A numeric id held beside the String id; the two are set separately and nothing here keeps
     * them in step.
     */
    private long objectId;
    private String name;
    private String description;
    /**
     * parent and mainitemid are separate String links, each set on its own; nothing here ties
     * either of them to isSubitem.
     */
    private String parent;
    private String stage;
    /**
     * Stored as an opaque String; this class does not parse it.
     */
    private String data;
    private String path;
    private String fileType;
    private String stamp;
    private String mainitemid;
    private String md5Hash;
    private String templateName;
    private String createdBy;
    /**
     * createdDate and modifiedDate are longs, and no setter checks that the modification is not
     * earlier than the creation.
     */
    private long createdDate;
    private String modifiedBy;
    private long modifiedDate;
    /**
     * An int flag, not a boolean, so a test needs a comparison such as getIsSubitem() != 0; it
     * starts at 0.
     */
    private int isSubitem;
    private long size;
    private long smartAppId;
    /**
     * There is no increment logic here; setVersion replaces the value outright.
     */
    private int version;
    /**
     * latitude and longitude default to 0.0, so an item whose position was never set reports 0.0,
     * 0.0, a point on the equator.
     */
    private double latitude;
    private double longitude;
    /**
     * No initializer, so getItemType returns null until setItemType is called, and a switch on
     * that null result throws NullPointerException.
     */
    private Constants.ItemType itemType;
    /**
     * Unlike itemType, this field gets its value from its initializer, which runs during
     * construction before any setter could be called.
     */
    private Constants.ViewMode viewMode = Constants.ViewMode.CANEDIT;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getObjectId() {
        return objectId;
    }

    public void setObjectId(long objectId) {
        this.objectId = objectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getStamp() {
        return stamp;
    }

    public void setStamp(String stamp) {
        this.stamp = stamp;
    }

    public String getMainitemid() {
        return mainitemid;
    }

    public void setMainitemid(String mainitemid) {
        this.mainitemid = mainitemid;
    }

    public void setMd5Hash(String md5Hash) {
        this.md5Hash = md5Hash;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public String getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public int getIsSubitem() {
        return isSubitem;
    }

    public void setIsSubitem(int isSubitem) {
        this.isSubitem = isSubitem;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSmartAppId() {
        return smartAppId;
    }

    public void setSmartAppId(long smartAppId) {
        this.smartAppId = smartAppId;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Constants.ItemType getItemType() {
        return itemType;
    }

    public void setItemType(Constants.ItemType itemType) {
        this.itemType = itemType;
    }

    public Constants.ViewMode getViewMode() {
        return viewMode;
    }
}
