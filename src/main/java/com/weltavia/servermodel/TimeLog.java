/*
 * Holds one time log entry as plain fields read and written through getters and setters: who
 * logged it and for which item, its source, its start, end and duration, creation and change
 * details, a status, notes and the start and end positions. Nothing is computed here: duration is
 * stored as given and is not checked against startTime and endTime.
 */
package com.weltavia.servermodel;

/**
 * A time log entry of an item. Times are UTC milliseconds; source is a TimeLogSourceType ordinal.
 * id has no setter and stays null, so the database assigns it.
 */
public class TimeLog {
    private Long id;
    /**
     * With no setter for id, uniqueId is the only identifier a caller can give a new entry.
     */
    private String uniqueId;
    /**
     * Primitive long, so an entry whose user was never set reads 0, not null.
     */
    private long userId;
    private String itemId;
    private int source;
    private long startTime;
    /**
     * endTime and duration are independent fields, so a caller that changes one must update the
     * other itself, because neither setter touches the other.
     */
    private long endTime;
    private long duration;
    /**
     * The four creation and change fields are separate plain longs, so setting modifiedDate or
     * modifiedBy leaves createdDate and createdBy as they were.
     */
    private long createdDate;
    private long createdBy;
    private long modifiedDate;
    private long modifiedBy;
    private int status;
    private String notes;
    /**
     * The coordinates are kept as Strings rather than numbers, so whatever text the caller
     * supplies, null included, is stored unparsed and callers must parse it if they need numbers.
     */
    private String startLatitude;
    private String startLongitude;
    private String endLatitude;
    private String endLongitude;

    public Long getId() {
        return id;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public long getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(long createdBy) {
        this.createdBy = createdBy;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public long getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getStartLatitude() {
        return startLatitude;
    }

    public void setStartLatitude(String startLatitude) {
        this.startLatitude = startLatitude;
    }

    public String getStartLongitude() {
        return startLongitude;
    }

    public void setStartLongitude(String startLongitude) {
        this.startLongitude = startLongitude;
    }

    public String getEndLatitude() {
        return endLatitude;
    }

    public void setEndLatitude(String endLatitude) {
        this.endLatitude = endLatitude;
    }

    public String getEndLongitude() {
        return endLongitude;
    }

    public void setEndLongitude(String endLongitude) {
        this.endLongitude = endLongitude;
    }
}
