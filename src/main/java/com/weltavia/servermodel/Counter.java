/*
 * Pairs a String id and a name with an int value. The value starts at 0, there is no increment
 * method here, and setValue replaces it outright.
 */
package com.weltavia.servermodel;

/**
 * A named counter value.
 */
public class Counter {
    private String id;
    private String name;
    private int value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
