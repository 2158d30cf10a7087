package com.weltavia.livelink.data.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile of the signed-in user, as LiveLink shows it and sends it to other participants.
 * uniqueId is the user's GUID; userId is the numeric zone user id.
 */
public class UserInfo
{
    private String uniqueId;
    private int userId;
    private String displayName;
    private String firstName;
    private String lastName;
    private String email;
    private String phone;
    private String companyName;
    private String companyColor;
    private String profileImgUrl;

    /**
     * Builds the participant JSON that other clients read into an RTCParticipantInfo: id,
     * displayName, firstName, lastName, displayPicture, isMobile, objectId, company, companyColor,
     * email and phone. Null text fields are left out.
     */
    public static JSONObject toJSON(UserInfo userInfo) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", userInfo.getUniqueId());
        jsonObject.put("displayName", userInfo.getDisplayName());
        jsonObject.put("firstName", userInfo.getFirstName());
        jsonObject.put("lastName", userInfo.getLastName());
        jsonObject.put("displayPicture", userInfo.getProfileImgUrl());
        jsonObject.put("isMobile", true);
        jsonObject.put("objectId", userInfo.userId);
        jsonObject.put("company", userInfo.companyName);
        jsonObject.put("companyColor", userInfo.companyColor);
        jsonObject.put("email", userInfo.email);
        jsonObject.put("phone", userInfo.phone);
        return jsonObject;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setCompanyColor(String companyColor) {
        this.companyColor = companyColor;
    }

    public String getProfileImgUrl() {
        return profileImgUrl;
    }

    public void setProfileImgUrl(String profileImgUrl) {
        this.profileImgUrl = profileImgUrl;
    }
}
