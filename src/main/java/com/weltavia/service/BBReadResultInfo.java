/*
 * Holds one server read result, made of items, paging info, total count and group flag, and
 * converts its items in place for storage and for the reply.
 */
package com.weltavia.service;

import com.weltavia.dal.IBBResultInfo;

import java.util.Collection;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class BBReadResultInfo implements IBBResultInfo{
  Collection<JSONObject> _newData;
  JSONObject _pagingInfo;
  long _totalCount;
  boolean _hasGroup;

  /**
   * totalCount -1 means the server gave no total.
   */
  public BBReadResultInfo(Collection<JSONObject>newData, JSONObject pagingInfo, long totalCount, boolean hasGroup) {
    _newData = newData;
    _pagingInfo = pagingInfo;
    _totalCount = totalCount;
    _hasGroup = hasGroup;
  }
  @Override
  public JSONObject getPagingInfo(){
    return _pagingInfo;
  }
  public Collection<JSONObject> getData() {
    return _newData;
  }
  @Override
  public long getTotalCount(){
    return _totalCount;
  }
  public boolean getHasGroup() {
    return _hasGroup;
  }
  @Override
  public void prepare(JsonHelper jsonHelperForIn) throws JSONException {
    Iterator<JSONObject> it = _newData.iterator();
    while(it.hasNext()){
      JSONObject jo = it.next();
      if (_hasGroup) {
        JsonHelper.correctIdVal(jo); //correct all relevant id props in the json object.
        jo.put("type", "group");
        jsonHelperForIn.initForIn(jo);
      } else {
        jsonHelperForIn.initForIn(jo);
        JsonHelper.correctIdVal(jo); //correct all relevant id props in the json object.
      }
    }
  }
  @Override
  public Collection<JSONObject> getOut(JsonHelper jsonHelperForOut) throws JSONException {
    Iterator<JSONObject> it = _newData.iterator();
    while (it.hasNext()) {
      JSONObject jo = it.next();
      jsonHelperForOut.initForServerOut(jo);
    }
    return _newData;
  }
}
