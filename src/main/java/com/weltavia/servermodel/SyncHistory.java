/*
 * Plain data holder for one sync record: an int id and status, a message text and the sync time,
 * each read and written through its own getter and setter, with no checks and nothing derived.
 */
package com.weltavia.servermodel;

/**
 * One sync record. syncDate is a time in milliseconds.
 */
public class SyncHistory {
    private int id;
    private int status;
    private String message;
    private long syncDate;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(long syncDate) {
        this.syncDate = syncDate;
    }
}
