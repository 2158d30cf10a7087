/*
 * Holds one markup record in fields that callers fill through setters, and turns it into a
 * JSONObject for code that works with IResult values. No field is checked or required, so toJson
 * writes whatever the setters last stored.
 */
package com.weltavia.iq3dviewer.iqbim.data.model;

import com.weltavia.clientmodel.IResult;

import org.json.JSONObject;

/**
 * A markup of a BIM model version. toJson uses the keys of the markup JSON that ModelMarkupRepo
 * reads ("Id", "parentId", "markUpJson", "version").
 */
public class ModelMarkup implements IResult {

    private String uniqueId;
    private String parentId;
    private String markUpJson;
    /**
     * Stays 0 until setVersion is called, so a markup that never had its version set is written
     * out as version 0.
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

    public String getMarkUpJson() {
        return markUpJson;
    }

    public void setMarkUpJson(String markUpJson) {
        this.markUpJson = markUpJson;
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
        // The unique id goes out under the key "Id", not "uniqueId", so any code reading this JSON
        // must look for "Id".
        object.put("Id", uniqueId);
        object.put("parentId", parentId);
        object.put("markUpJson", markUpJson);
        object.put("version", version);
        return object;
    }
}
