/*
 * Pairs a String uniqueId with a name; both start null and the setters store whatever they
 * receive.
 */
package com.weltavia.servermodel;

public class SmartApp {
    private String uniqueId;
    private String name;

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
