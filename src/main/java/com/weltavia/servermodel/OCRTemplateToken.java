/*
 * Holds one token's settings as plain fields: text saying how the token is located, optional text
 * before and after it, and a JSONArray of coordinates. Setters accept any value without checks.
 */
package com.weltavia.servermodel;

import org.json.JSONArray;

/**
 * One token of an OCR template.
 */
public class OCRTemplateToken {
    /**
     * id is a long while the other identifiers here are Strings; it starts at 0.
     */
    private long id;
    private String name;
    private String discription;
    private String type;
    private String zoneIdentifier;
    private String searchType;
    /**
     * beforeText and afterText are independent and either may be null; nothing here checks that
     * they are set together with searchType.
     */
    private String beforeText;
    private String afterText;
    /**
     * setCoordinates keeps the JSONArray reference it is given and getCoordinates hands back that
     * same array, so edits made through either side affect this token.
     */
    private JSONArray coordinates;

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDiscription() {
        return discription;
    }

    public void setDiscription(String discription) {
        this.discription = discription;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getZoneIdentifier() {
        return zoneIdentifier;
    }

    public void setZoneIdentifier(String zoneIdentifier) {
        this.zoneIdentifier = zoneIdentifier;
    }

    public String getSearchType() {
        return searchType;
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }

    public String getBeforeText() {
        return beforeText;
    }

    public void setBeforeText(String beforeText) {
        this.beforeText = beforeText;
    }

    public String getAfterText() {
        return afterText;
    }

    public void setAfterText(String afterText) {
        this.afterText = afterText;
    }

    public JSONArray getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(JSONArray coordinates) {
        this.coordinates = coordinates;
    }
}
