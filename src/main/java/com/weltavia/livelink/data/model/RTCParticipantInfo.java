/*
 * Holds one call participant's profile, presence and media state as a plain mutable bean, filled
 * by setters and read by getters. Only setProfileImgUrl filters its input; every other setter
 * stores its argument as given. Fields left unset keep Java defaults (false, 0, null), except
 * deviceType, which starts as UNDEFINED. Media details hang off the participant through
 * otStreamInfo, which holds the same OTStreamInfo reference that was passed in, so updates made
 * through that object are visible here.
 */
package com.weltavia.livelink.data.model;

import com.weltavia.livelink.LiveLinkConstants;

import org.json.JSONObject;

public class RTCParticipantInfo
{
    /**
     * These flags start false and change only through their setters; no method here keeps them
     * consistent with one another.
     */
    private boolean isFollowed;
    private boolean isPublisher;
    private boolean isTyping;
    private boolean isConnected;
    private boolean isSubscribed;
    private boolean enableBolt;
    private boolean isActive;
    private String firstName;
    private String lastName;
    private String companyColor;
    private String designation;
    private String profileImgUrl;
    private String displayName;
    private long lastActive;
    private String userId;
    private String email;
    /**
     * Defaults to UNDEFINED so getDeviceType returns that value rather than null until
     * setDeviceType is called.
     */
    private LiveLinkConstants.DeviceType deviceType = LiveLinkConstants.DeviceType.UNDEFINED;
    /**
     * No default, so getParticipantType returns null until a type is set.
     */
    private LiveLinkConstants.ParticipantType participantType;
    /**
     * Stores the reference passed to setOtStreamInfo, so changes made later through that
     * OTStreamInfo show up here.
     */
    private OTStreamInfo otStreamInfo;

    private String company;
    private String phone;
    /**
     * Kept as the JSONObject passed in; the setter stores the reference itself.
     */
    private JSONObject boltData;
    private int objecId;
    /**
     * A double separate from OTStreamInfo's float audioLevel; neither setter updates the other.
     */
    private double audioLevel;
    /**
     * Both status codes read 0 until set.
     */
    private int userStatus;
    private int scheduleStatus;

    public int getScheduleStatus() {
        return scheduleStatus;
    }

    public void setScheduleStatus(int scheduleStatus) {
        this.scheduleStatus = scheduleStatus;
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

    public String getProfileImgUrl() {
        return profileImgUrl;
    }

    public void setProfileImgUrl(String profileImgUrl) {
        // A blank or whitespace-only URL is ignored and the previous value kept; for example "  "
        // trims to length 0 and is not stored. A null argument throws NullPointerException on
        // trim.
        if(profileImgUrl.trim().length()>0)
            this.profileImgUrl = profileImgUrl;
    }

    public boolean isTyping() {
        return isTyping;
    }

    public void setTyping(boolean typing) {
        isTyping = typing;
    }

    public long getLastActive() {
        return lastActive;
    }

    public void setLastActive(long lastActive) {
        this.lastActive = lastActive;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    public boolean isFollowed() {
        return isFollowed;
    }

    public void setFollowed(boolean followed) {
        isFollowed = followed;
    }

    public boolean isPublisher() {
        return isPublisher;
    }

    public void setPublisher(boolean publisher) {
        isPublisher = publisher;
    }

    public OTStreamInfo getOtStreamInfo() {
        return otStreamInfo;
    }

    public void setOtStreamInfo(OTStreamInfo otStreamInfo) {
        this.otStreamInfo = otStreamInfo;
    }

    public LiveLinkConstants.DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(LiveLinkConstants.DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public LiveLinkConstants.ParticipantType getParticipantType() {
        return participantType;
    }

    public void setParticipantType(LiveLinkConstants.ParticipantType participantType) {
        this.participantType = participantType;
    }

    public boolean isSubscribed() {
        return isSubscribed;
    }

    public void setSubscribed(boolean subscribed) {
        isSubscribed = subscribed;
    }

    public JSONObject getBoltData() {
        return boltData;
    }

    public void setBoltData(JSONObject boltData) {
        this.boltData = boltData;
    }

    public int getObjecId() {
        return objecId;
    }

    public void setObjecId(int objecId) {
        this.objecId = objecId;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public double getAudioLevel() {
        return audioLevel;
    }

    public void setAudioLevel(double audioLevel) {
        this.audioLevel = audioLevel;
    }

    public boolean isEnableBolt() {
        return enableBolt;
    }

    public void setEnableBolt(boolean enableBolt) {
        this.enableBolt = enableBolt;
    }

    public boolean isActive() {
        return this.isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public int getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(int userStatus) {
        this.userStatus = userStatus;
    }

    public String getCompanyColor() {
        return companyColor;
    }

    public void setCompanyColor(String companyColor) {
        this.companyColor = companyColor;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getDesignation() {
        return designation;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }
}
