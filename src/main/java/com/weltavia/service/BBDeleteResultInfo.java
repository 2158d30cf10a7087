/*
 * Result object handed to BBDeleteResult that carries no output: paging info stays null, total
 * count stays zero, prepare does nothing, and getOut returns null.
 */
package com.weltavia.service;

import com.weltavia.dal.IBBResultInfo;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class BBDeleteResultInfo implements IBBResultInfo{
	public BBDeleteResultInfo(){
	}
    JSONObject _pagingInfo;
    long _totalCount;
    public JSONObject getPagingInfo(){
        return _pagingInfo;
    }

    public long getTotalCount(){
        return _totalCount;
    }

    @Override
    public void prepare(JsonHelper jHelper) throws JSONException {

    }

    @Override
    public Collection<JSONObject> getOut(JsonHelper jHelper) throws JSONException {
        return null;
    }
}
