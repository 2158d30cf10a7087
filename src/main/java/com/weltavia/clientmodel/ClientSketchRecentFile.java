/*
 * Records a recent sketch file's id, name, path, creator, canvas type and last-access time, and
 * toJson writes them to JSON under same-named keys.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

/**
 * A recently opened sketch file.
 */
public class ClientSketchRecentFile implements IResult {
    private String uniqueId;
    private String name;
    private String path;
    private String createdBy;
    /**
     * An int code passed through without interpretation, 0 when unset.
     */
    private int canvasType;
    /**
     * A long, written as a JSON number and 0 if never set.
     */
    private long lastAccessedOn;

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setCanvasType(int canvasType) {
        this.canvasType = canvasType;
    }

    public void setLastAccessedOn(long lastAccessedOn) {
        this.lastAccessedOn = lastAccessedOn;
    }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        // A null uniqueId, name, path or createdBy leaves that key out of the result.
        jsonObject.put("uniqueId", uniqueId);
        jsonObject.put("name", name);
        jsonObject.put("path", path);
        jsonObject.put("createdBy", createdBy);
        jsonObject.put("canvasType", canvasType);
        jsonObject.put("lastAccessedOn", lastAccessedOn);
        return jsonObject;
    }
}
