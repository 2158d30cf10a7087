/*
 * Collects the JsonDiff entries from one comparison, together with an eq flag that is set
 * separately and not derived from the list.
 */
package com.weltavia.service;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JsonDiffResult {

    private boolean eq;
    private List<JsonDiff> diffs = new ArrayList<>();


    public boolean getEq() {
        return eq;
    }

    public void setEq(boolean eq) {
        this.eq = eq;
    }

    public List<JsonDiff> getDiffs() {
        return diffs;
    }


    public void addDiff(JsonDiff diff) {
        this.diffs.add(diff);
    }

    public void addDiffs(Collection<JsonDiff> diff) {
        this.diffs.addAll(diff);
    }

    /**
     * Each changed diff with a non-empty path is wrapped in pipes, so paths a.b and c give
     * |a.b||c|; omitted diffs are left out.
     */
    public String asDotNotation() {
        StringBuilder sb = new StringBuilder();

        for(JsonDiff diff : diffs) {
            if (diff.hasChange()) {
                String dotNotation = diff.asDotNotation();
                if (!TextUtils.isEmpty(dotNotation))
                    sb.append(String.format("|%1$s|", dotNotation));
            }
        }

        return sb.toString();
    }

    public boolean hasChange() {

        for(JsonDiff diff : diffs) {
            if (diff.hasChange()) {
                return true;
            }
        }

        return false;
    }


    /**
     * Also returns true for any diff whose path has an element equal to the string vpSecurity,
     * even without a change; every path checked must be non-null.
     */
    public boolean isNEQ() {
        for(JsonDiff diff : diffs) {
            if (diff.isNEQ()) {
                return true;
            }
            if (diff.getPath().contains("vpSecurity")) {
                return true;
            }
        }
        return false;
    }
}
