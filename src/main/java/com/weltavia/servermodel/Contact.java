/*
 * Holds one person's contact record, linked by numeric ids to a company and to one of its
 * locations, with text fields for name, email, phones and a thumbnail. Setters store whatever they
 * are given.
 */
package com.weltavia.servermodel;

public class Contact {
    private long id;
    private long companyId;
    /**
     * Refers to a CompanyLocation id; nothing here checks that the location belongs to the same
     * companyId.
     */
    private long locationId;
    private String firstName;
    private String lastName;
    private String email;
    private String phone;
    private String mobile;
    /**
     * Kept as a String like the other text fields, and null until setThumbnail is called.
     */
    private String thumbnail;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(long companyId) {
        this.companyId = companyId;
    }

    public long getLocationId() {
        return locationId;
    }

    public void setLocationId(long locationId) {
        this.locationId = locationId;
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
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

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
}
