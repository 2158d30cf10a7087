/*
 * Describes a smart item placed at a waypoint. It holds its own id, a parent id, an attachment id
 * and the smart item id, plus a status, version, icon URL and x/y/z coordinates. The status is
 * kept as an int, while the nested WaypointStatus enum lists INSYNC, UPDATED and DELETED. The
 * class itself never converts between the int and the enum.
 */
package com.weltavia.servermodel;

public class WayPointSmartItem
{
    private String waypointSmartItemId;
    private String parentId;
    private String attachmentId;
    private String smartItemId;

    /**
     * Ordinals follow declaration order: INSYNC is 0, UPDATED is 1, DELETED is 2. Reordering or
     * inserting constants shifts these numbers for any code that relies on them.
     */
    public enum WaypointStatus {
        INSYNC,
        UPDATED,
        DELETED
    }

    /**
     * Plain int, not the enum, so setStatus accepts values outside 0 to 2 without complaint.
     */
    private int status;
    /**
     * Stored as given. Nothing here increments it when other fields change.
     */
    private int version;
    private String smartAppIconUrl;
    /**
     * The three coordinates are independent doubles that default to 0.0. An unset point therefore
     * cannot be told apart from one placed at the origin.
     */
    private double x_co_ordinate;
    private double y_co_ordinate;
    private double z_co_ordinate;

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getSmartItemId() {
        return smartItemId;
    }

    public void setSmartItemId(String smartItemId) {
        this.smartItemId = smartItemId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public double getX_co_ordinate() {
        return x_co_ordinate;
    }

    public void setX_co_ordinate(double x_co_ordinate) {
        this.x_co_ordinate = x_co_ordinate;
    }

    public double getY_co_ordinate() {
        return y_co_ordinate;
    }

    public void setY_co_ordinate(double y_co_ordinate) {
        this.y_co_ordinate = y_co_ordinate;
    }

    public double getZ_co_ordinate() {
        return z_co_ordinate;
    }

    public void setZ_co_ordinate(double z_co_ordinate) {
        this.z_co_ordinate = z_co_ordinate;
    }

    public String getSmartAppIconUrl() {
        return smartAppIconUrl;
    }

    public void setSmartAppIconUrl(String smartAppIconUrl) {
        this.smartAppIconUrl = smartAppIconUrl;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getWaypointSmartItemId() {
        return waypointSmartItemId;
    }

    public void setWaypointSmartItemId(String waypointSmartItemId) {
        this.waypointSmartItemId = waypointSmartItemId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}
