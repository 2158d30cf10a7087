/*
 * Records an id together with a followingSince value. The no-argument constructor leaves id null
 * and followingSince 0.
 */
package com.weltavia.servermodel;

public class Starred
{
    private String id;
    private long followingSince;

    public Starred() { }

    /**
     * followingSince arrives as an int and is widened to the long field. A value beyond the int
     * range can only be set afterwards through setFollowingSince.
     */
    public Starred(String id, int followingSince) {
        this.id = id;
        this.followingSince = followingSince;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public long getFollowingSince()
    {
        return followingSince;
    }

    public void setFollowingSince(long followingSince)
    {
        this.followingSince = followingSince;
    }
}
