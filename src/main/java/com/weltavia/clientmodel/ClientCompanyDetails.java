/*
 * Keeps a company's numeric id, unique id, name, colour, contact details and thumbnail, and toJson
 * writes each under a key of the same name.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

/**
 * A company, on its own or as the company of a team member.
 */
public class ClientCompanyDetails implements IResult {
    /**
     * The only field with a getter, so callers can read the numeric id back; it stays 0 until
     * setId is called.
     */
    private long id;
    private String uniqueId;
    private String name;
    private String color;
    private String phone;
    private String website;
    private String thumbnailUrl;

    public long getId() {
        return id;
    }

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

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        // id is always present, 0 if unset, while the string fields below are left out by org.json
        // when null.
        jsonObject.put("id", id);
        jsonObject.put("uniqueId", uniqueId);
        jsonObject.put("name", name);
        jsonObject.put("color", color);
        jsonObject.put("phone", phone);
        jsonObject.put("website", website);
        jsonObject.put("thumbnailUrl", thumbnailUrl);
        return jsonObject;
    }
}
