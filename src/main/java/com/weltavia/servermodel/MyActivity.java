/*
 * Links a String id to a numeric activity id and a due date held as a long. Nothing here converts
 * the due date, so its unit is whatever the caller stores.
 */
package com.weltavia.servermodel;

public class MyActivity {
    private String id;
    private long activityId;
    private long dueDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getActivityId() {
        return activityId;
    }

    public void setActivityId(long activityId) {
        this.activityId = activityId;
    }

    public long getDueDate() {
        return dueDate;
    }

    public void setDueDate(long dueDate) {
        this.dueDate = dueDate;
    }
}
