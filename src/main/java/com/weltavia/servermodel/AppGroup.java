package com.weltavia.servermodel;

import com.weltavia.clientmodel.IResult;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A group of smart apps. The synthetic "All Apps" group has a null id and is the default one.
 * appIds has no setter, so getAppIdsAsJson returns null until the group carries app ids.
 */
public class AppGroup implements IResult {
    private Long id;
    private String name;
    private boolean isPublic;
    private boolean isDefault;
    private JSONArray appIds;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public JSONArray getAppIdsAsJson() {
        return appIds;
    }

    /**
     * Uses the server's key names ("id", "name", "public") plus "default". A null id is sent as
     * JSON null.
     */
    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id == null ? JSONObject.NULL : id);
        jsonObject.put("name", name);
        jsonObject.put("public", isPublic);
        jsonObject.put("default", isDefault);
        return jsonObject;
    }
}
