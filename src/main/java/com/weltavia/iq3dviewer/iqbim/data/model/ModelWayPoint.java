/*
 * Holds one waypoint record in fields that callers fill through setters, and writes it out as a
 * JSONObject for code that works with IResult values. The JSON keys do not all match the field
 * names, so a reader of the output must use the keys toJson writes rather than the Java names.
 */
package com.weltavia.iq3dviewer.iqbim.data.model;

import com.weltavia.clientmodel.IResult;

import org.json.JSONObject;

/**
 * A 360 waypoint placed in a BIM model version, with its position and rotation as text. toJson
 * uses the keys of the waypoint JSON that ModelWayPointRepo reads ("Id", "parentId", "waypointId",
 * "position", "rotation", "version").
 */
public class ModelWayPoint implements IResult {

    private String uniqueId;
    private String parentId;
    /**
     * Stored as wayPointId with a capital P, but toJson writes it under "waypointId" with a
     * lower-case p.
     */
    private String wayPointId;
    /**
     * Position and rotation are opaque text; nothing here parses them into numbers.
     */
    private String position;
    private String rotation;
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

    public String getWayPointId() {
        return wayPointId;
    }

    public void setWayPointId(String wayPointId) {
        this.wayPointId = wayPointId;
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

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject object = new JSONObject();
        // The unique id is written under "Id", not under "uniqueId".
        object.put("Id", uniqueId);
        object.put("parentId", parentId);
        object.put("waypointId", wayPointId);
        // Both values go into the JSON as plain strings, so they are not nested JSON objects or
        // arrays even when their text looks like JSON.
        object.put("position", position);
        object.put("rotation", rotation);
        // An int that is 0 when never set, so an unset version is written out as 0.
        object.put("version", version);
        return object;
    }
}
