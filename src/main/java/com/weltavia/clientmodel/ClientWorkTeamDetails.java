/*
 * Holds one team's ids, name and display fields, written through setters and read only by toJson,
 * which emits each under a key matching its field. The numeric id is always present, as 0 when
 * unset. uniqueId and the other string fields are left out of the JSON when null.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

/**
 * A work planner team a user belongs to.
 */
public class ClientWorkTeamDetails implements IResult {
    private long id;
    /**
     * Both id and uniqueId are sent; nothing here ties one to the other, so a caller has to set
     * each of them.
     */
    private String uniqueId;
    private String name;
    private String color;
    private String customIcon;
    private String thumbnailUrl;

    public void setId(long id) {
        this.id = id;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setCustomIcon(String customIcon) {
        this.customIcon = customIcon;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("uniqueId", uniqueId);
        jsonObject.put("name", name);
        jsonObject.put("color", color);
        jsonObject.put("customIcon", customIcon);
        jsonObject.put("thumbnailUrl", thumbnailUrl);
        return jsonObject;
    }
}
