/*
 * Records where one entity sits on a map: a point given by cx and cy, a zoom range bounded by
 * minZoom and maxZoom, and ids and type codes that link it to the mapped object.
 */
package com.weltavia.servermodel;

/**
 * An entity placed on a map.
 * objectId and encodedPolyline have no setter, so they stay null and are stored as NULL.
 */
public class MappedEntity {
    private int entityId;
    private int entityType;
    /**
     * This is a boxed Long, so getObjectId can return null. Assigning that result to a primitive
     * long unboxes it and throws NullPointerException.
     */
    private Long objectId;
    private String itemId;
    private int objectType;
    private long objectAppId;
    /**
     * cx and cy are doubles that default to 0.0, so an entity whose position was never set reads
     * as 0,0.
     */
    private double cx;
    private double cy;
    /**
     * No setter checks that minZoom does not exceed maxZoom; both start at 0.
     */
    private int minZoom;
    private int maxZoom;
    private String encodedPolyline;

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public int getEntityType() {
        return entityType;
    }

    public void setEntityType(int entityType) {
        this.entityType = entityType;
    }

    public Long getObjectId() {
        return objectId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public int getObjectType() {
        return objectType;
    }

    public void setObjectType(int objectType) {
        this.objectType = objectType;
    }

    public long getObjectAppId() {
        return objectAppId;
    }

    public void setObjectAppId(long objectAppId) {
        this.objectAppId = objectAppId;
    }

    public double getCx() {
        return cx;
    }

    public void setCx(double cx) {
        this.cx = cx;
    }

    public double getCy() {
        return cy;
    }

    public void setCy(double cy) {
        this.cy = cy;
    }

    public int getMinZoom() {
        return minZoom;
    }

    public void setMinZoom(int minZoom) {
        this.minZoom = minZoom;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(int maxZoom) {
        this.maxZoom = maxZoom;
    }

    public String getEncodedPolyline() {
        return encodedPolyline;
    }
}
