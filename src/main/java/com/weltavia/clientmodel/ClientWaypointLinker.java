/*
 * Models a link placed at a waypoint and serializes it into a flat JSON object. It holds the link
 * id, the target waypoint id, a status and a double-precision position.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

public class ClientWaypointLinker implements IResult {
    private String attachmentId;
    private String linkerId;
    private String linkerWaypointId;
    private int status;
    /**
     * These coordinates are doubles, while the waypoint smart item stores floats; both write the
     * same xCoordinate, yCoordinate and zCoordinate keys. The accessors keep a lowercase axis
     * letter after get and set, as in getxCoordinate.
     */
    private double xCoordinate;
    private double yCoordinate;
    private double zCoordinate;

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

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

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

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

    /**
     * Unset numbers are written as 0, and unset strings are omitted because org.json removes a key
     * put with null. A NaN or infinite coordinate makes put throw a JSONException, which
     * propagates to the caller.
     */
    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("attachmentId", this.attachmentId);
        jsonObject.put("linkerId", this.linkerId);
        jsonObject.put("linkerWaypointId", this.linkerWaypointId);
        jsonObject.put("status", this.status);
        jsonObject.put("xCoordinate", this.xCoordinate);
        jsonObject.put("yCoordinate", this.yCoordinate);
        jsonObject.put("zCoordinate", this.zCoordinate);

        return jsonObject;
    }
}
