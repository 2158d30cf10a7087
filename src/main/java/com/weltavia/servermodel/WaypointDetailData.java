/*
 * Pairs a waypoint detail id with a colour value, both plain strings stored through getters and
 * setters that check nothing.
 */
package com.weltavia.servermodel;

public class WaypointDetailData {
    private String id;
    private String color;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
