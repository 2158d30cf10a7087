/*
 * Holds the outcome of a property check: the matched items, plus reply and optional flags that are
 * both true until a setter changes them.
 */
package com.weltavia.service;

import org.json.JSONArray;

public class CheckPropsResult {
    private boolean _canReply = true;
    private boolean optional = true;
    private JSONArray matchedItems;

    /**
     * Keeps the given array by reference; a null argument is stored as is.
     */
    public CheckPropsResult(JSONArray matchedItems) {
        this.matchedItems = matchedItems;
    }

    public boolean getCanReply() {
        return _canReply;
    }

    public void setCanReply(boolean canReply) {
        _canReply = canReply;
    }

    public boolean hasOptional() {
        return optional;
    }

    public void setHasOptional(boolean val) { optional = val; }

    public JSONArray getMatchedItems() {
        return matchedItems;
    }

    public void setMatchedItems(JSONArray matchedItems) {
        this.matchedItems = matchedItems;
    }
}
