/*
 * Holds one smart item record in nine private fields, each filled through its own setter and most
 * read back through getters. Unlike ModelMarkup and ModelWayPoint, it has no toJson and does not
 * implement IResult, so turning it into JSON or a database row is left to the caller.
 */
package com.weltavia.iq3dviewer.iqbim.data.model;

/**
 * A smart item placed in a BIM model version, with its position and rotation as text.
 */
public class ModelSmartItem {

    private String uniqueId;
    private String parentId;
    /**
     * A long rather than an int, so object ids above the int range fit; it is 0 until set.
     */
    private long objectId;
    private String smartItemId;
    private String smartAppUniqueId;
    /**
     * Position and rotation are kept as the text the caller gives; nothing here parses or checks
     * their format.
     */
    private String position;
    private String rotation;
    /**
     * Plain int with no range check; it is 0 until setStatus is called.
     */
    private int status;
    /**
     * Also 0 until set, like status.
     */
    private int version;

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public long getObjectId() {
        return objectId;
    }

    public void setObjectId(long objectId) {
        this.objectId = objectId;
    }

    public String getSmartItemId() {
        return smartItemId;
    }

    public void setSmartItemId(String smartItemId) {
        this.smartItemId = smartItemId;
    }

    public void setSmartAppUniqueId(String smartAppUniqueId) {
        this.smartAppUniqueId = smartAppUniqueId;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getRotation() {
        return rotation;
    }

    public void setRotation(String rotation) {
        this.rotation = rotation;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
