/*
 * Links a contact to a project by their numeric ids, and adds a member type and a projectGroups
 * string.
 */
package com.weltavia.servermodel;

public class ProjectTeamMember {
    private long id;
    private long projectId;
    private long contactId;
    private String type;
    /**
     * Stored as a single String; this class does no splitting or parsing of it.
     */
    private String projectGroups;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getProjectId() {
        return projectId;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getProjectGroups() {
        return projectGroups;
    }

    public void setProjectGroups(String projectGroups) {
        this.projectGroups = projectGroups;
    }
}
