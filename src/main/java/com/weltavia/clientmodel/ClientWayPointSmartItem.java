/*
 * Describes an item attached to a waypoint and converts it into a JSON object. It holds
 * identifiers, a status, a version, a display name, a description and a position on three float
 * axes. All state is set through setters before toJson reads it. There is no validation, and no
 * field is computed from another.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

public class ClientWayPointSmartItem implements IResult{
    private String attachmentId;
    private String smartItemId;
    private String smartAppUniqueId;
    private String smartAppIconUrl;
    /**
     * Status and version are primitive ints, so they read 0 until set and are always written to
     * the JSON.
     */
    private int status;
    /**
     * The axis fields use underscore names in Java but are written under the keys xCoordinate,
     * yCoordinate and zCoordinate. For example, an x_co_ordinate of 1.5f reaches the client as
     * "xCoordinate": 1.5.
     */
    private float x_co_ordinate;
    private float y_co_ordinate;
    private float z_co_ordinate;
    private String name;
    private String description;
    private int version;
    /**
     * Kept separate from smartItemId and attachmentId; each of the three ids is emitted under its
     * own key.
     */
    private String waypointSmartItemId;
    private String parentId;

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

    public String getSmartAppUniqueId() {
        return smartAppUniqueId;
    }

    public void setSmartAppUniqueId(String smartAppUniqueId) {
        this.smartAppUniqueId = smartAppUniqueId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public float getX_co_ordinate() {
        return x_co_ordinate;
    }

    public void setX_co_ordinate(float x_co_ordinate) {
        this.x_co_ordinate = x_co_ordinate;
    }

    public float getY_co_ordinate() {
        return y_co_ordinate;
    }

    public void setY_co_ordinate(float y_co_ordinate) {
        this.y_co_ordinate = y_co_ordinate;
    }

    public float getZ_co_ordinate() {
        return z_co_ordinate;
    }

    public void setZ_co_ordinate(float z_co_ordinate) {
        this.z_co_ordinate = z_co_ordinate;
    }

    public String getSmartAppIconUrl() {
        return smartAppIconUrl;
    }

    public void setSmartAppIconUrl(String smartAppIconUrl) {
        this.smartAppIconUrl = smartAppIconUrl;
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

    /**
     * Null string fields are left out of the result, because org.json drops a key put with null. A
     * NaN or infinite coordinate makes put throw a JSONException, which toJson passes on to its
     * caller.
     */
    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("attachmentId", this.attachmentId);
        jsonObject.put("smartItemId", this.smartItemId);
        jsonObject.put("smartAppUniqueId", this.smartAppUniqueId);
        jsonObject.put("smartAppIconUrl", this.smartAppIconUrl);
        jsonObject.put("status", this.status);
        jsonObject.put("xCoordinate", this.x_co_ordinate);
        jsonObject.put("yCoordinate", this.y_co_ordinate);
        jsonObject.put("zCoordinate", this.z_co_ordinate);
        jsonObject.put("name", this.name);
        jsonObject.put("description", this.description);
        jsonObject.put("version", this.version);
        jsonObject.put("waypointSmartItemId", this.waypointSmartItemId);
        jsonObject.put("parentId", this.parentId);

        return jsonObject;
    }
}
