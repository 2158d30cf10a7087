/*
 * Carries one checklist template's listing data, all as strings including the smart app id, and
 * gives it out only as JSON through toJson.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

/**
 * A checklist template offered for a smart app instance. templateId holds the template's unique id.
 */
public class ClientCheckListTemplate implements IResult {
    private String smartAppId;
    private String templateId;
    private String name;
    private String iconUrl;
    private String iconId;

    public void setSmartAppId(String smartAppId) {
        this.smartAppId = smartAppId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setIconId(String iconId) {
        this.iconId = iconId;
    }

    /**
     * Keys match the field names. A field never set stays null and is then omitted, because
     * org.json's put with a null value removes the key.
     */
    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("smartAppId", smartAppId);
        jsonObject.put("templateId", templateId);
        jsonObject.put("name", name);
        jsonObject.put("iconUrl", iconUrl);
        jsonObject.put("iconId", iconId);
        return jsonObject;
    }
}
