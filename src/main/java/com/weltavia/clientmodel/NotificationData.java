/*
 * Carries the data for a notification, partly in private fields with accessors and partly in
 * public fields, and writes only a fixed subset of it to JSON.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

public class NotificationData implements IResult {

    private String url;
    private String mobileAction;
    private String documentId;
    private String zoneId;
    /**
     * These public fields have no accessors and are not written by toJson, so whatever is assigned
     * to them never reaches the JSON output.
     */
    public String activityId;
    public String projectName;
    public String projectId;
    public String dueDate;
    public String itemId;
    public String itemName;
    public String notificationType;
    public String activityName;
    public String collapse_key;
    public String from;
    public String userIds;
    public String itemguid;
    public String zoneUrl;
    private boolean fromSameZone;
    private String smartItemGuid;

    private String action;

    public String getZoneId() {
        return zoneId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMobileAction() {
        return mobileAction;
    }

    public void setMobileAction(String mobileAction) {
        this.mobileAction = mobileAction;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public boolean getFromSameZone() {
        return fromSameZone;
    }

    public void setFromSameZone(boolean fromSameZone) {
        this.fromSameZone = fromSameZone;
    }

    /**
     * Stores into smartItemGuid, which getSmartGuid reads back and toJson writes under the key
     * smartItemGuid.
     */
    public void setMobileSmartGuid(String smartGuid) {
        smartItemGuid = smartGuid;
    }

    public String getSmartGuid() {
        return smartItemGuid;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * Writes seven keys: zoneId, url, mobileAction, documentId, fromSameZone, smartItemGuid and
     * action. fromSameZone is a primitive and is always present, while org.json leaves out any
     * null string.
     */
    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("zoneId", this.zoneId);
        jsonObject.put("url", this.url);
        jsonObject.put("mobileAction", this.mobileAction);
        jsonObject.put("documentId", this.documentId);
        jsonObject.put("fromSameZone", this.fromSameZone);
        jsonObject.put("smartItemGuid", this.smartItemGuid);
        jsonObject.put("action", this.action);

        return jsonObject;
    }
}
