/*
 * Holds what BBQuery.executeQuery returns: the row objects, the total count when "totalcount" was
 * set, and for "$concat" queries each "$cmdid" mapped to its row ids.
 */
package com.weltavia.dal;

import org.json.JSONObject;

public class BBQueryResult {
    private long totalCount;
    private Iterable<JSONObject> items;
    private JSONObject sets;

    public long getTotalCount() { return totalCount; }
    public void setTotalCount(long totalCount) { this.totalCount = totalCount; }

    public Iterable<JSONObject> getItems() { return items;}
    public void setItems(Iterable<JSONObject> items) { this.items = items;}

    public JSONObject getSets() { return sets;}
    public void setSets(JSONObject sets) { this.sets = sets; }
}
