/*
 * Collects workspace fields and a list of ready-built item objects through setters. toJson renames
 * availableOffline to "isAvailableOffline", writes isOwner and createdBy alongside, and wraps the
 * items list in a JSONArray.
 */
package com.weltavia.clientmodel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A user's sketch workspace. toJson uses the keys of the workspace JSON that
 * SketchWorkSpaceRepo.addWorkSpace reads ("uniqueId", "name", "description", "isAvailableOffline",
 * "isPublic", "items" with "uniqueId", "isActive", "name").
 */
public class ClientSketchWorkSpace implements IResult {
    private String uniqueId;
    private String name;
    private String description;
    /**
     * The field is availableOffline, but toJson writes it as "isAvailableOffline".
     */
    private boolean availableOffline;
    private boolean isPublic;
    private boolean isOwner;
    private String createdBy;
    /**
     * Each element is a finished JSONObject; this class does not check which keys an item holds.
     */
    private ArrayList<JSONObject> items;

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAvailableOffline(boolean availableOffline) {
        this.availableOffline = availableOffline;
    }

    public void setIsPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public void setIsOwner(boolean isOwner) {
        this.isOwner = isOwner;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setItems(ArrayList<JSONObject> items) {
        this.items = items;
    }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("uniqueId", uniqueId);
        jsonObject.put("name", name);
        jsonObject.put("description", description);
        jsonObject.put("isAvailableOffline", availableOffline);
        jsonObject.put("isPublic", isPublic);
        jsonObject.put("isOwner", isOwner);
        jsonObject.put("createdBy", createdBy);
        // A null list gives an empty array, so "items" is always present; a list of three item
        // objects gives a three-element array in the same order.
        jsonObject.put("items", items != null ? new JSONArray(items) : new JSONArray());
        return jsonObject;
    }
}
