/*
 * Handles one black-box request from the plugin by answering first from the local query cache and
 * then, when a server call is given, answering again from the server. execute reads the "type",
 * "qc", "sc" and "ru" entries and picks the qc variant for the current connection. It then creates
 * a BBEvent holding the sink and delegate and passes everything to executeImpl. executeImpl runs
 * the cached query through executeQueryCommand, which fires "queryResp", and then schedules
 * executeServerCommand. That call's read, write or delete ends in handleSuccessServerResponse
 * firing "serverResp", or in an error reply. Every reply and error goes through the _evt field
 * that execute sets.
 */
package com.weltavia.service;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.BBCacheSync;
import com.weltavia.dal.BBEventRepo;
import com.weltavia.dal.BBPendingChangesRepo;
import com.weltavia.dal.BBQuery;
import com.weltavia.dal.BBQueryResult;
import com.weltavia.dal.BBSet;
import com.weltavia.dal.BBSetsRepo;
import com.weltavia.dal.IBBPersist;
import com.weltavia.dal.IBBResultInfo;
import com.weltavia.dal.IBBSetsHelper;
import com.weltavia.iqmobile.core.NetworkUtils;
import com.weltavia.iqmobile.plugin.IBlackBoxSink;

import java.util.Collection;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBService {
  public static final String TAG = "BBService";
  /**
   * Event for the current request; execute resets it, and every reply and error path sends through
   * it.
   */
  private BBEvent _evt;
  private static boolean initTablesCalled = false;

  public BBService() {
  }

  /**
   * The "type" field inside o picks the branch, while the type argument is passed on as the server
   * action name. "expireSets" deletes stored sets under qc.parent and replies with an empty
   * object, "event" runs the event's query, and anything else runs a normal cached query and
   * server call.
   */
  public void execute(String type, JSONObject o, IBlackBoxSink sink, BBDelegateForPluginResult delegate) {
    _evt = null;
    try {
      JSONObject ru = null;
      JSONObject qc = o.optJSONObject("qc");
      JSONObject sc = o.optJSONObject("sc");
      ru = o.optJSONObject("ru");
      BBCacheArgument cacheArgument = BBCacheArgument.init(qc); //call this in every scenario.
      final String doing = o.optString("type");
      // "disconnec" is the key spelling used for the disconnected qc variant and as the
      // connectionMode value.
      final String conn_mode = NetworkUtils.isConnected() ? "connected" : "disconnec";
      JsonHelper jsonHelper = new JsonHelper(doing, ru);
      if (doing.equals("expireSets")) {
        // A missing qc or parent passes null to delete.
        String parent = qc != null ? qc.optString("parent", null) : null;
        BBSetsRepo persister = new BBSetsRepo();
        persister.delete(parent);
        JSONObject clbData = new JSONObject();
        delegate.execute(clbData);
      } else if (doing.equals("event")) {
        BBCacheArgument cacheArg_event = BBCacheArgument.getForEvent();
        // getString throws when "id" is missing, which ends in the JSONException catch below.
        String actionType = qc.getString("id");
        JSONObject qc_for_event = qc.optJSONObject("qc");
        // A nested qc with a "disconnec" entry holds per-connection variants, and the one for the
        // current state replaces it; that can be null if "connected" is absent.
        if (qc_for_event != null && qc_for_event.optJSONObject("disconnec") != null) {
          qc_for_event = NetworkUtils.isConnected() ? qc_for_event.optJSONObject("connected") :qc_for_event.optJSONObject("disconnec");
        }

        _evt = new BBEvent(doing, qc_for_event, sink, delegate);
        // When no usable nested qc exists, the event supplies one for actionType. expire is passed
        // as false here and true in the normal branch, and the event's own cache argument is used.
        executeImpl(type, qc_for_event != null && qc_for_event != JSONObject.NULL ? qc_for_event : _evt.getQC(actionType), sc, jsonHelper, actionType, false, cacheArg_event, conn_mode);
      } else {
        if (qc != null && qc.optJSONObject("disconnec") != null) {
          // Unlike the event branch, "connected" is used only when present, otherwise the
          // disconnected variant serves even online. The cache argument is then refreshed from the
          // chosen variant.
          JSONObject connectedQC = NetworkUtils.isConnected() && qc.has("connected") ? qc.optJSONObject("connected") : qc.optJSONObject("disconnec");
          cacheArgument.updateFromQc(connectedQC);
          qc = connectedQC;
        }
        _evt = new BBEvent(doing, qc, sink, delegate);
        executeImpl(type, qc, sc, jsonHelper, null, true, cacheArgument, conn_mode);
      }
    } catch (JSONException je) {
      Log.e(TAG, je.getMessage());
      // Errors thrown before an event exists still need one to reply through, so ensureEvent
      // creates a bare one first.
      ensureEvent(o, sink, delegate);
      doClbErr(je.getClass().getName(), je.getMessage());
    } catch (Exception e) {
      Log.e(TAG, "execute", e);
      ensureEvent(o, sink, delegate);
      doClbErr(e.getClass().getName(), e.getMessage());
    }
  }

  /**
   * Loads the stored set matching qc and expires old sets. Online, a plain server-backed request
   * (sc present, no event) whose set is missing or invalid sets executeQuery false, so the cache
   * does not answer and the server reply does. The cached query runs only when there is a query
   * and reading is allowed. The server call runs whenever sc is present.
   */
  private void executeImpl(String type, JSONObject qc, JSONObject sc, JsonHelper jsonHelper, String eventName, boolean expire, BBCacheArgument cacheArgument, String conn_mode) {
    IBBSetsHelper setsRepo = new BBSetsRepo(BBSet.getFromQc(qc));
    BBQuery query = new BBQuery(qc, expire);
    BBSet set = setsRepo.get();
    set.expireSets();
    boolean executeQuery = true;
    if (NetworkUtils.isConnected()) {
      if (sc != null && eventName == null && !set.existsAndValid()) {
        executeQuery = false;
      }

    }
    if (eventName != null) {
      // For events, the query is joined with the event table for eventName, and the helper's
      // consume-changes flag goes with the join.
      query.addJoin(new BBEventRepo().getJoin(eventName, query.getTableInfo().getName(), jsonHelper.getConsumeChanges()));
    }
    if (query.hasQuery()) {
      if (cacheArgument.getRead()) {
        executeQueryCommand(query, set, executeQuery, jsonHelper, conn_mode);
      }
    }
    
    if (sc != null) {
      IBBPersist changeRepo = null;
      cacheArgument.updateFromSc(sc);
      if (cacheArgument.getWrite()) {
        // A false write flag, or a persistTo other than "pending" or "cache", leaves changeRepo
        // null, so the server result is not stored.
        switch (cacheArgument.getPersistTo()) {
          case "pending":
            changeRepo = new BBPendingChangesRepo();
            break;
          case "cache":
            changeRepo = new BBCacheSync(setsRepo);
            break;
        }
      }
      executeServerCommand(type, sc, jsonHelper, changeRepo);
    }
  }

  /**
   * Defers the server call by 200 ms on a new Timer thread; the cached "queryResp" reply has
   * already been fired synchronously before this. The sc "mode" picks a write, read or delete
   * call, and any other mode makes no call and sends no reply.
   */
  private void executeServerCommand(final String action, final JSONObject sc, final JsonHelper jsonHelper, final IBBPersist persister) {
    Log.d(TAG, "executeServerCommand start");
    final Timer timer = new Timer();
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        String mode = sc.optString("mode");
        if (mode.equals("write")) {
          BBWriteCall writeCall = new BBWriteCall();
          writeCall.execute(action, sc, new BBWriteResult() {
            @Override
            public void execute(BBWriteResultInfo result) {
              handleSuccessServerResponse(action, result, jsonHelper, persister);
            }
          }, new BBErrorResult() {
            @Override
            public void execute(String errCode, String errMsg) {
              handleErrServerResponse(errCode, errMsg);
            }
          }, _evt);
        }
        else if (mode.equals("read")) {
          BBReadCall readCall = new BBReadCall();
          readCall.execute(action, sc, new BBReadResult() {

            @Override
            public void execute(BBReadResultInfo result) {
              handleSuccessServerResponse(action, result, jsonHelper, persister);
            }
          }, new BBErrorResult() {
            @Override
            public void execute(String errCode, String errMsg) {
              handleErrServerResponse(errCode, errMsg);
            }
          });
        }
        else if (mode.equals("delete")) {
          BBDeleteCall deleteCall = new BBDeleteCall();
          deleteCall.execute(action, sc, new BBDeleteResult() {

            @Override
            public void execute(BBDeleteResultInfo result) {
              handleSuccessServerResponse(action, result, jsonHelper, persister);
            }
          }, new BBErrorResult() {
            @Override
            public void execute(String errCode, String errMsg) {
              handleErrServerResponse(errCode, errMsg);
            }
          });
        }
        // Cancels the timer once the call has been started; the call's own callbacks arrive later.
        timer.cancel();
      }
    }, 200);
  }

  /**
   * Runs the local query, converts each row with initForDBOut, and fires "queryResp" when
   * checkProperties says the rows can answer. The set's total is used, falling back to the query's
   * count only when the set has -1 and the query counted more than zero. For example, a set total
   * of -1 and a query total of 25 gives 25, while a query total of 0 leaves -1 and no "total" key.
   */
  private void executeQueryCommand(BBQuery query, BBSet set, boolean executeQuery, JsonHelper jsonHelper, String conn_mode) {
    try {
      Log.d(TAG, "executeQueryCommand start");
      
      JSONArray out = new JSONArray();
      Log.d(TAG, "executeQueryCommand before executeQuery");
      BBQueryResult queryResult = query.executeQuery();
      Log.d(TAG, "executeQueryCommand after executeQuery");
      Iterator<JSONObject> it = queryResult.getItems().iterator();
      while (it.hasNext()) {
        out.put(jsonHelper.initForDBOut(it.next()));
      }
      Log.d(TAG, "executeQueryCommand after initForOut loop");
      long total = set.getTotalCount();
      long ageInSeconds = set.getAgeInSeconds();
     if (total == -1 && queryResult.getTotalCount() > 0)
        total = queryResult.getTotalCount();
      if (NetworkUtils.isConnected()) {
        // Even without a valid set, a query by id that found rows is answered from the cache.
        if (!executeQuery && query.isIdQuery() && out.length() > 0) {
          executeQuery = true;
        }
        if (executeQuery) {
          // The flag passed to checkProperties, true online and false offline, is the only
          // difference between the two branches.
          CheckPropsResult result = jsonHelper.checkProperties(out, true);
          Log.d(TAG, "executeQueryCommand after checkProperties");
          if(result.getCanReply()) {
            JSONObject clbData = getClbData(result.getMatchedItems(), total, ageInSeconds, queryResult.getSets(), result.hasOptional(), conn_mode);
            _evt.fire(clbData, "queryResp");
          }
          Log.d(TAG, "executeQueryCommand after fire");
        }
      }
      else {
        if (executeQuery) {
          CheckPropsResult result = jsonHelper.checkProperties(out, false);
          Log.d(TAG, "executeQueryCommand after checkProperties");
          if (result.getCanReply()) {
            JSONObject clbData = getClbData(result.getMatchedItems(), total, ageInSeconds, queryResult.getSets(), result.hasOptional(), conn_mode);
            _evt.fire(clbData, "queryResp");
          }
        }
        Log.d(TAG, "executeQueryCommand after fire");
      }
      Log.d(TAG, "executeQueryCommand end");
    }
    catch (JSONException | UnsupportedOperationException e) {
      Log.e(TAG, e.getMessage());
      doClbErr(e.getClass().getName(), e.getMessage());
    }
    catch (Exception e) {
      Log.e(TAG, "executeQueryCommand", e); 
      doClbErr(e.getClass().getName(), e.getMessage());
    }
  }

  /**
   * Shared by read, write and delete results. prepare converts the incoming items, the persister,
   * if any, stores them and its changes are added to the event, and then the items are converted
   * for output and fired as "serverResp". Any exception becomes an error reply whose code is the
   * exception class name.
   */
  private void handleSuccessServerResponse(String id, IBBResultInfo result, JsonHelper jsonHelperForIn, IBBPersist persister) {
    try {
      Log.d(TAG, "handleSuccessServerResponse");
      result.prepare(jsonHelperForIn);
      if(persister != null) {
        Collection<BBChangeInfo> changes = persister.update(result);
        _evt.addRange(changes);
      }
      JSONObject clbData = getClbData(result.getOut(jsonHelperForIn), result.getPagingInfo(), result.getTotalCount());
      _evt.fire(clbData, "serverResp");
      Log.d(TAG, "executeServerCommand end");
    }
    catch (JSONException je) {
      Log.e(TAG, je.getMessage());
      doClbErr(je.getClass().getName(), je.getMessage());
    }
    catch (UnsupportedOperationException e) {
      Log.e(TAG, e.getMessage());
      doClbErr(e.getClass().getName(), e.getMessage());
    }
    catch (Exception e) {
      Log.e(TAG, "handleSuccessServerResponse", e);
      doClbErr(e.getClass().getName(), e.getMessage());
    }
  }
  
/**
 * Keeps the code the call reported, such as "BBReadCall", "ServerCall" or "info".
 */
private void handleErrServerResponse(String errCode, String errMsg) {
    doClbErr(errCode, errMsg);
  }

  /**
   * Creates a reply-only event with no qc when execute failed before setting _evt; an existing
   * event is kept.
   */
  private void ensureEvent(JSONObject o, IBlackBoxSink sink, BBDelegateForPluginResult delegate) {
    if (_evt == null) {
      _evt = new BBEvent(o != null ? o.optString("type") : null, null, sink, delegate);
    }
  }

  /**
   * Sends {"code", "message"} as an ERROR plugin result through the event; a failure while
   * replying is only logged.
   */
  private void doClbErr(String code, String message) {
    try {
      JSONObject errObj = new JSONObject();
      errObj.put("code", code);
      errObj.put("message", message);
      _evt.doClb(PluginResult.Status.ERROR, errObj);
    } catch (Exception e) {
      Log.e(TAG, "Exception", e);
    }
  }

  /**
   * Builds the cache reply; "total" is left out when it is -1, and connectionMode is "connected"
   * or "disconnec".
   */
  private JSONObject getClbData(JSONArray dataObject, long total, long setAge, JSONObject sets, boolean hasOPtProps, String conn_mode) throws JSONException {
    JSONObject clbData = new JSONObject();
    clbData.put("hasOptProps", hasOPtProps);
    clbData.put("sets", sets);
    clbData.put("data", dataObject);
    if (conn_mode != null) {
      clbData.put("connectionMode", conn_mode);
    }
    clbData.put("setAgeInSeconds", setAge);
    clbData.put("message", "Success");
    clbData.put("StatusCode", 0);
    if (total > -1)
      clbData.put("total", total);
    return clbData;
  }

  /**
   * Builds the server reply. Unlike the cache reply, total is always written, so -1 can reach the
   * caller, and a null collection becomes an empty array.
   */
  private JSONObject getClbData(Collection<JSONObject> preparedOut, JSONObject pagingInfo, long total) throws JSONException {
    JSONArray dataObject;
    if (preparedOut instanceof JSONArray)
      dataObject = (JSONArray) preparedOut;
    else {
      if (preparedOut != null)
        dataObject = new JSONArray(preparedOut);
      else
        dataObject = new JSONArray();
    }

    JSONObject clbData = new JSONObject();
    clbData.put("pagingInfo", pagingInfo);
    clbData.put("data", dataObject);
    clbData.put("message", "Success");
    clbData.put("StatusCode", 0);
    clbData.put("total", total);
    return clbData;
  }

  public static void initTables() {
    initTablesImpl(false);
  }

  public void initTables(boolean force) {
    initTablesImpl(force);
  }

  /**
   * Sets initTablesCalled on the first call; later calls find it set and do nothing, whatever
   * force is.
   */
  private static void initTablesImpl(boolean force) {
    if (!initTablesCalled) {
      initTablesCalled = true;
    }
  }
}
