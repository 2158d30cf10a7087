/*
 * Records one difference between two JSON documents as the key-and-index path to the node plus a
 * type of neq, added or omitted. Only neq and added count as a change.
 */
package com.weltavia.service;

import android.text.TextUtils;

import java.util.List;

public class JsonDiff {
    public static final String NEQ = "neq";
    public static final String ADDED = "added";
    public static final String OMITTED = "omitted";

    /**
     *  [
     *   "contentPages",
     *   "0",
     *   "vpInspections",
     *   "0",
     *   "vpData"
     * ]
     */
    private List<Object> path;
    private String diffType;

    public JsonDiff() {

    }

    public JsonDiff(List<Object> path, String diffType) {
        this.path = path;
        this.diffType = diffType;
    }

    public List<Object> getPath() {
        return path;
    }


    public void setPath(List<Object> path) {
        this.path = path;
    }

    /**
     * Joins the path with dots, so the example path above becomes
     * contentPages.0.vpInspections.0.vpData.
     */
    public String asDotNotation() {
        if (path == null) {
            return null;
        }

        return TextUtils.join(".", path);
    }

    public String getDiffType() {
        return diffType;
    }

    /**
     * diffType must be set, because the no-argument constructor leaves it null and the equals call
     * would then throw.
     */
    public boolean hasChange() {

        return diffType.equals(NEQ) || diffType.equals(ADDED);
    }

    public boolean isNEQ() {
       return diffType.equals(NEQ);
    }
}
