/*
 * Holds one workflow record as a mutable bean: string id and unique id, raw data text, an activity
 * id, a type, show flags stored as ints, a creation value stored as a double, and two long partial
 * dates. The no-argument constructor leaves every field at its default, while the (id, data)
 * constructor fills only those two. Nothing here is validated or parsed, and each value is reached
 * through its own getter and setter.
 */
package com.weltavia.servermodel;

public class WorkFlow {

    private String id;

    /**
     * Returns the stored long, 0 until set.
     */
    public long getPartialEndDate() {
        return partialEndDate;
    }

    public void setPartialEndDate(long partialEndDate) {
        this.partialEndDate = partialEndDate;
    }

    public long getPartialStartDate() {
        return partialStartDate;
    }

    public void setPartialStartDate(long partialStartDate) {
        this.partialStartDate = partialStartDate;
    }

    /**
     * The two partial dates are independent longs; nothing checks that start is not after end.
     */
    private long partialEndDate;
    private long partialStartDate;

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    private String uniqueId;

    public WorkFlow(){}
    /**
     * Only id and data are set; uniqueId, type and the numeric fields stay null or zero until
     * their setters are called.
     */
    public WorkFlow(String id,String data){
        this.id=id;
        this.data=data;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * Raw text stored as given, never parsed here.
     */
    private String data;
    private long activityid;
    private String type;
    /**
     * showStart and showFinish are ints here, not booleans, so any int value is accepted and
     * stored unchanged.
     */
    private int showStart;
    private int showFinish;
    /**
     * Kept as a double; no unit or conversion is applied by this class.
     */
    private double activitycreatedon;

    public long getActivityid() {
        return activityid;
    }

    public void setActivityid(long activityid) {
        this.activityid = activityid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getShowStart() {
        return showStart;
    }

    public void setShowStart(int showStart) {
        this.showStart = showStart;
    }

    public int getShowFinish() {
        return showFinish;
    }

    public void setShowFinish(int showFinish) {
        this.showFinish = showFinish;
    }

    public double getActivitycreatedon() {
        return activitycreatedon;
    }

    public void setActivitycreatedon(double activitycreatedon) {
        this.activitycreatedon = activitycreatedon;
    }
}
