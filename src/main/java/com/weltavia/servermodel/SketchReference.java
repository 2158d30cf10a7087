/*
 * Holds one reference record keyed by String ids, including a parentId that points at another
 * record, with an int active flag.
 */
package com.weltavia.servermodel;

/**
 * isActive returns the stored int flag (1 or 0), not a boolean.
 */
public class SketchReference {
    private String id;
    private String uniqueId;
    private String parentId;
    private String streamId;
    private int active;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getStreamId() {
        return streamId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    /**
     * Because this returns an int, code like if (ref.isActive()) does not compile; compare
     * instead, as in ref.isActive() == 1. JavaBeans introspection treats isX as a getter only for
     * booleans, so it will not pick this method up as one.
     */
    public int isActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }
}
