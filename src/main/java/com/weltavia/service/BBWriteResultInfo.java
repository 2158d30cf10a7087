/*
 * Result wrapper for a write call, holding the created records and their count; it supplies no
 * output rows and no paging info.
 */
package com.weltavia.service;

import com.weltavia.dal.IBBResultInfo;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class BBWriteResultInfo implements IBBResultInfo {

    Collection<JSONObject> _newData;
    long _totalCount;

    public BBWriteResultInfo(Collection<JSONObject> data) {
        // The count is fixed here from the collection size (0 for null) and does not follow later
        // changes to the collection.
        int totalCount = data != null ? data.size() : 0;
        _newData = data;
        _totalCount = totalCount;
    }

    public Collection<JSONObject> getData() {
        return _newData;
    }

    @Override
    public long getTotalCount() { return _totalCount; }

    @Override
    public void prepare(JsonHelper jsonHelper) throws JSONException {

        for (JSONObject item : _newData) {
            jsonHelper.initForIn(item);

            JsonHelper.correctIdVal(item);
        }
    }

    @Override
    public Collection<JSONObject> getOut(JsonHelper jsonHelper) throws JSONException {
        return null;
    }

    @Override
    public JSONObject getPagingInfo() {
        return null;
    }
}
