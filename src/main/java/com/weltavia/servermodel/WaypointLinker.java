/*
 * Mutable holder with string ids for the link, its waypoint and its attachment, an int status and
 * version, and x, y and z coordinates as doubles, all set and read through getters and setters
 * that check nothing.
 */
package com.weltavia.servermodel;

/**
 * A link from a waypoint to a point on an attachment. The client-side counterpart is clientmodel.ClientWaypointLinker.
 */
public class WaypointLinker {
    private String linkerId;
    private String linkerWaypointId;
    private String attachmentId;
    private int status;
    /**
     * version is only stored here, and no setter compares it or increments it.
     */
    private int version;
    private double xCoordinate;
    private double yCoordinate;
    private double zCoordinate;

    public String getLinkerId() {
        return linkerId;
    }

    public void setLinkerId(String linkerId) {
        this.linkerId = linkerId;
    }

    public String getLinkerWaypointId() {
        return linkerWaypointId;
    }

    public void setLinkerWaypointId(String linkerWaypointId) {
        this.linkerWaypointId = linkerWaypointId;
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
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

    /**
     * The accessor names keep a lower-case axis letter after get and set (getxCoordinate,
     * setxCoordinate). Callers use these exact names, so renaming them means changing every
     * caller.
     */
    public double getxCoordinate() {
        return xCoordinate;
    }

    public void setxCoordinate(double xCoordinate) {
        this.xCoordinate = xCoordinate;
    }

    public double getyCoordinate() {
        return yCoordinate;
    }

    public void setyCoordinate(double yCoordinate) {
        this.yCoordinate = yCoordinate;
    }

    public double getzCoordinate() {
        return zCoordinate;
    }

    public void setzCoordinate(double zCoordinate) {
        this.zCoordinate = zCoordinate;
    }
}
