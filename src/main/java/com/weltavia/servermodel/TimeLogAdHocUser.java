package com.weltavia.servermodel;

/**
 * A user named on a time log who is not a zone user.
 * id has no setter and stays null, so the database assigns it.
 */
public class TimeLogAdHocUser {
    private Long id;
    private String uniqueId;
    private String firstName;
    private String lastName;
    private String timeLogUniqueId;

    public Long getId() {
        return id;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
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

    public String getTimeLogUniqueId() {
        return timeLogUniqueId;
    }

    public void setTimeLogUniqueId(String timeLogUniqueId) {
        this.timeLogUniqueId = timeLogUniqueId;
    }
}
