/*
 * Pairs a template id and icon URL with the template's full text; the values are set through
 * setters and read back only as JSON by toJson.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

/**
 * The body of one checklist template version. templateJson is the text read from the template file.
 */
public class ClientCheckListTemplateData implements IResult {
    private String templateId;
    private String iconUrl;
    private String templateJson;

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setTemplateJson(String templateJson) {
        this.templateJson = templateJson;
    }

    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("templateId", templateId);
        jsonObject.put("iconUrl", iconUrl);
        // The template text goes in as one unparsed string, so the caller gets it as a string
        // value, not a nested object; a null text leaves the key out.
        jsonObject.put("templateJson", templateJson);
        return jsonObject;
    }
}
