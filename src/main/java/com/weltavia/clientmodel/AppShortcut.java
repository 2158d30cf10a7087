/*
 * Holds one smart app's id, name, unique id, type, and the user's authorised and favourite flags.
 * The fields are filled through setters and turned into JSON by toJson, the IResult method.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

/**
 * A smart app as listed on the apps and favourites screens.
 */
public class AppShortcut implements IResult {
    private int id;
    private String name;
    private String uniqueId;
    private String type;
    private boolean isAuthorized;
    private boolean isFavourite;

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setAuthorized(boolean authorized) {
        isAuthorized = authorized;
    }

    public void setFavourite(boolean favourite) {
        isFavourite = favourite;
    }

    /**
     * Writes each field under its own name. A name, uniqueId or type left null drops out of the
     * object, because org.json's put with a null value removes the key.
     */
    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("name", name);
        jsonObject.put("uniqueId", uniqueId);
        jsonObject.put("type", type);
        jsonObject.put("isAuthorized", isAuthorized);
        jsonObject.put("isFavourite", isFavourite);
        return jsonObject;
    }
}
