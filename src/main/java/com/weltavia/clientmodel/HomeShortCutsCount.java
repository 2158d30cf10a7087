/*
 * Collects five counters for the home-screen shortcuts, filled through setters and read once in
 * toJson to write them as JSON. No value is checked for range, so a negative count passes through
 * unchanged.
 */
package com.weltavia.clientmodel;

import org.json.JSONObject;

public class HomeShortCutsCount implements IResult{

    /**
     * All counters are primitive ints, so any counter left unset is written as 0.
     */
    private int noOfRecent;
    private int noOfActivities;
    private int noOfFollowedItems;
    private int noOfSyncedItems;
    private int noOfWorkPlannerItems;


    public int getNoOfActivities() {
        return noOfActivities;
    }

    public void setNoOfActivities(int noOfActivities) {
        this.noOfActivities = noOfActivities;
    }

    public int getNoOfFollowedItems() {
        return noOfFollowedItems;
    }

    public void setNoOfFollowedItems(int noOfFollowedItems) {
        this.noOfFollowedItems = noOfFollowedItems;
    }

    public int getNoOfSyncedItems() {
        return noOfSyncedItems;
    }

    public void setNoOfSyncedItems(int noOfSyncedItems) {
        this.noOfSyncedItems = noOfSyncedItems;
    }

    public int getNoOfRecent() {
        return noOfRecent;
    }

    public void setNoOfRecent(int noOfRecent) {
        this.noOfRecent = noOfRecent;
    }

    public int getNoOfWorkPlannerItems() {
        return noOfWorkPlannerItems;
    }

    public void setNoOfWorkPlannerItems(int noOfWorkPlannerItems) {
        this.noOfWorkPlannerItems = noOfWorkPlannerItems;
    }

    /**
     * The stored synced count is written under the key noOfAnyConnectItems, while the
     * noOfSyncedItems key always carries the literal 0. For example, a noOfSyncedItems of 5 gives
     * "noOfSyncedItems": 0 and "noOfAnyConnectItems": 5.
     */
    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("noOfRecent", this.noOfRecent);
        jsonObject.put("noOfActivities", this.noOfActivities);
        jsonObject.put("noOfFollowedItems", this.noOfFollowedItems);
        jsonObject.put("noOfSyncedItems", 0);
        jsonObject.put("noOfAnyConnectItems", this.noOfSyncedItems);
        jsonObject.put("noOfWorkPlannerItems", this.noOfWorkPlannerItems);

        return jsonObject;
    }
}
