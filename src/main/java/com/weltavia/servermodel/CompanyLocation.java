/*
 * Holds one address and telephone record tied to a company by companyId, as a mutable bean whose
 * setters store values unchecked. Nothing here ties companyId to an existing Company; the link is
 * only a matching number.
 */
package com.weltavia.servermodel;

public class CompanyLocation {
    private long id;
    /**
     * Should equal the owning Company's getId(); it stays 0 until setCompanyId is called, because
     * long fields default to zero.
     */
    private long companyId;
    private String name;
    /**
     * The street address is split over two lines, and either may be null, since every String field
     * starts null until it is set.
     */
    private String street1;
    private String street2;
    private String city;
    private String state;
    private String country;
    private String phone;
    private String fax;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStreet1() {
        return street1;
    }

    public void setStreet1(String street1) {
        this.street1 = street1;
    }

    public String getStreet2() {
        return street2;
    }

    public void setStreet2(String street2) {
        this.street2 = street2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }
}
