/*
 * Pairs an id with a viewedOn value. The no-argument constructor leaves id null and viewedOn 0
 * until the setters run.
 */
package com.weltavia.servermodel;

public class RecentItem
{
    private String id;
    private long viewedOn;

    public RecentItem() { }

    /**
     * Fills both fields in one step. The other constructor does the same work through the setters.
     */
    public RecentItem(String id, long viewedOn) {
        this.id = id;
        this.viewedOn = viewedOn;
    }

    public long getViewedOn()
    {
        return viewedOn;
    }

    public void setViewedOn(long viewedOn)
    {
        this.viewedOn = viewedOn;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }
}
