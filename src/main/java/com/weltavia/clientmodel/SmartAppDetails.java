package com.weltavia.clientmodel;

import org.json.JSONObject;

/**
 * Common part of the main, sub and attachment details of a smart app: the app and the layout of the
 * page the caller asked for. The subclasses serialize through this toJson.
 */
public class SmartAppDetails implements IResult {
    private long id;
    private String name;
    private String description;
    private boolean isMain;
    private String layout;
    private boolean isFavourite;
    private String uniqueId;

    public SmartAppDetails() {
    }

    public SmartAppDetails(long id, String name, String description, boolean isMain) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.isMain = isMain;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public void setFavourite(boolean favourite) {
        isFavourite = favourite;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("name", name);
        jsonObject.put("description", description);
        jsonObject.put("isMain", isMain);
        jsonObject.put("layout", layout);
        jsonObject.put("isFavourite", isFavourite);
        jsonObject.put("uniqueId", uniqueId);
        return jsonObject;
    }
}
