/*
 * Holds one project record with a numeric id, a second text identifier and a creation time as a
 * long; setters store values unchecked.
 */
package com.weltavia.servermodel;

/**
 * A project as imported from the server. The client-side counterpart is clientmodel.ClientProject.
 */
public class Project {
    private long id;
    private String name;
    private String description;
    private String path;
    /**
     * pmoid and smartapp are ints, unlike the long id, so they cannot hold values above
     * 2147483647. A caller narrowing a long into them must cast, and the cast can lose bits.
     */
    private int pmoid;
    private int smartapp;
    /**
     * A second, text identifier kept beside the numeric id; nothing here keeps the two in step.
     */
    private String uniqueid;
    private long createdOn;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getPmoid() {
        return pmoid;
    }

    public void setPmoid(int pmoid) {
        this.pmoid = pmoid;
    }

    public int getSmartapp() {
        return smartapp;
    }

    public void setSmartapp(int smartapp) {
        this.smartapp = smartapp;
    }

    public String getUniqueid() {
        return uniqueid;
    }

    public void setUniqueid(String uniqueid) {
        this.uniqueid = uniqueid;
    }

    public long getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(long createdOn) {
        this.createdOn = createdOn;
    }
}
