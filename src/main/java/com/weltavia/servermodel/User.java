/*
 * Mutable holder for one zone user's profile: identifiers, name parts and a display name, company
 * and location, contact details, a thumbnail, a barcode id and an active flag. Each field has a
 * plain getter and setter with no validation and nothing derived, so displayName is stored apart
 * from firstName and lastName and is not built from them.
 */
package com.weltavia.servermodel;

/**
 * A zone user. The client-side counterpart is clientmodel.ClientUser.
 */
public class User {
    /**
     * A primitive long, so a User whose id was never set reads 0 rather than null, unlike the
     * boxed Long ids of TimeLog.
     */
    private long id;
    /**
     * uniqueId and globalId are two more string identifiers kept beside the numeric id, and
     * nothing in the class ties the three together.
     */
    private String uniqueId;
    private String globalId;
    private String firstName;
    private String lastName;
    private String displayName;
    /**
     * companyId and companyName are set separately, so nothing keeps the name in step with the id
     * when one of them changes.
     */
    private long companyId;
    private String companyName;
    private long locationId;
    private String phone;
    private String mobile;
    private String emailId;
    private String thumbnail;
    private String barcodeId;
    /**
     * A primitive boolean, so a freshly built User reads as inactive until setActive(true) is
     * called.
     */
    private boolean active;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getGlobalId() {
        return globalId;
    }

    public void setGlobalId(String globalId) {
        this.globalId = globalId;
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

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(long companyId) {
        this.companyId = companyId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public long getLocationId() {
        return locationId;
    }

    public void setLocationId(long locationId) {
        this.locationId = locationId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getBarcodeId() {
        return barcodeId;
    }

    public void setBarcodeId(String barcodeId) {
        this.barcodeId = barcodeId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
