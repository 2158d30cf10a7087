/*
 * Sends a board read request to the current zone's server. It turns the JSON reply into a
 * BBReadResultInfo for the success callback, or into a code and message for the error callback.
 * execute picks the transport: a request carrying its own "url" goes through the shared Get with
 * its "args" as query parameters, and any other request goes through the shared Post as a
 * one-command JSON array sent to the default service path. The anonymous JsonHttpResponseHandler
 * parses either an array reply, found by the action name, or an object reply with a "data" field.
 * For "getFilesModeFiles", updateDriveResponse merges locally pending file changes into the array
 * result before it is handed on.
 */
package com.weltavia.service;

import android.text.TextUtils;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.BBItemsRepo;
import com.weltavia.iqmobile.core.EasySSLClient;
import com.weltavia.servermodel.AppUser;
import com.weltavia.servermodel.Zone;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBReadCall {
  /**
   * Relative service path appended to the zone URL when the request has no "url" field.
   */
  private static final String _defaultServiceUrl = "iqmobile/anyconnect/Bb";
  
  /**
   * Static, so every BBReadCall shares these two senders, and each sender has its own static
   * EasySSLClient; headers added to a client stay on it for later calls.
   */
  private static final ServerCall post = new Post();
  private static final ServerCall get = new Get();

  /**
   * Returns without any network work when Configuration says data cannot be pulled, reporting
   * "info"/"not connected" instead. Either callback may run synchronously here, when building the
   * request throws, or later from the HTTP handler.
   */
  public void execute(final String action, JSONObject sc, final BBReadResult successCallback,
      BBErrorResult errorCallback) {
    if (!Configuration.canPullData()) {
      errorCallback.execute("info", "not connected");
      return;
    }
    try {
      ServerCall sc_imp;
      String url = _defaultServiceUrl;
      JSONObject args = sc.optJSONObject("args");
      Object content;
      // A caller-supplied "url" switches to a GET whose query string is built from args; the
      // action name is not sent in this case.
      if (sc.has("url")) {
        url = sc.optString("url");
        sc_imp = get;
        content = args;
      } else {
        sc_imp = post;
        // The POST body is a one-element array, [{"action": action, "args": {..., "userInfo":
        // {"userId": ...}}}], for example with action "getFilesModeFiles".
        JSONArray requestcontent = new JSONArray();
        JSONObject commandobj = new JSONObject();
        commandobj.put("action", action);
        commandobj.put("args", args);
        JSONObject user = new JSONObject();
        user.put("userId", AppUser.getCurrentUser().getUserId());
        // This writes into the args object taken from sc itself, so userInfo is also present when
        // the same args reaches updateDriveResponse.
        args.put("userInfo", user);
        requestcontent.put(commandobj);
        content = requestcontent;
      }
      sc_imp
          .execute(getApiEndPoint(url), content, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                String responseString, Throwable throwable) {
              super.onFailure(statusCode, headers,
                  responseString, throwable);
              Log.e("BBReadCall", "server call failure "
                  + (responseString != null ? responseString : ""), throwable);
              errorCallback.execute("BBReadCall", responseString);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
              try {
                if (response != null) {
                  // LinkedHashMap keeps server order and dedupes by "id": a later item with the
                  // same id replaces the value but keeps the first one's position.
                  Map<String, JSONObject> data = new LinkedHashMap<String, JSONObject>();
                  JSONObject pagingInfo = null;
                  // -1 stays when no entry matches the action; optLong gives 0, not -1, when a
                  // matched entry lacks TotalCount.
                  long count = -1;
                  boolean hasState = false;

                  for (int i = 0; i < response.length(); i++) {
                    JSONObject item = response.getJSONObject(i);
                    String type = item.optString("Type");
                    if (action.equals(type)) {
                      JSONObject d = item.optJSONObject("Data");
                      pagingInfo = d.optJSONObject("pagingInfo");
                      count = d.optLong("TotalCount");
                      JSONArray items = d.optJSONArray("Items");
                      for (int j = 0; j < items.length(); j++) {
                        JSONObject jo = items.getJSONObject(j);
                        data.put(jo.getString("id"), jo);
                      }
                      // Only file listings get local pending creates and updates merged in, which
                      // can also change count.
                      if (action.equals("getFilesModeFiles"))
                        count = updateDriveResponse(args, data, count);
                      // Stops at the first matching entry; later entries of the same type are
                      // ignored.
                      break;
                    }
                  }
                  // HasGroup marks the items as groups; BBReadResultInfo.prepare then tags each
                  // one with type "group".
                  if (pagingInfo != null)
                    hasState = pagingInfo.optBoolean("HasGroup");
                  BBReadResultInfo info = new BBReadResultInfo(
                      new ArrayList<JSONObject>(data.values()), pagingInfo, count, hasState);
                  successCallback.execute(info);
                } else {
                  String error = "null JSONArray";
                  Log.e("ServerCall", error);
                  errorCallback.execute("ServerCall", error);
                }
              } catch (JSONException je) {
                Log.e("BBReadCall", je.getMessage());
                errorCallback.execute("BBReadCall", je.getMessage());
              } catch (Exception e) {
                Log.e("BBReadCall", "serverCall", e);
                errorCallback.execute("BBReadCall", e.toString());
              }
            }

             @Override
             public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
             try {
             if (response != null) {
             List<JSONObject> data = new ArrayList<JSONObject>();
             JSONObject pagingInfo =
             response.optJSONObject("pagingInfo");
             if (response.optJSONArray("data") != null) {
             JSONArray items = response.optJSONArray("data");
             for (int j = 0; j < items.length(); j++) {
             JSONObject jo = items.getJSONObject(j);
             data.add(jo);
             }
             } else if (response.optJSONObject("data") != null) {
             data.add(response.optJSONObject("data"));
             }
             boolean hasState = false;
             if (pagingInfo != null)
             hasState = pagingInfo.optBoolean("HasGroup");
             BBReadResultInfo info = new BBReadResultInfo(data,
             pagingInfo, -1, hasState);
             successCallback.execute(info);
             } else {
             String error = "null JSONObject";
             Log.e("ServerCall", error);
             errorCallback.execute("ServerCall", error);
             }
             } catch (JSONException je) {
             Log.e("BBReadCall", je.getMessage());
             errorCallback.execute("BBReadCall", je.getMessage());
             } catch (Exception e) {
             Log.e("BBReadCall", "serverCall", e);
             errorCallback.execute("BBReadCall", e.toString());
             }
             }

            @Override
            public void onFailure(int statusCode,
                Header[] headers, Throwable ex, JSONObject response) {
              super.onFailure(statusCode, headers, ex, response);
              String msg = "onFailure";
              try {
                if (response != null)
                  msg = response.toString();
                else if (ex != null)
                  msg = ex.toString();
              } catch (Throwable t) {
              }
              Log.e("BBReadCall", "server call failure " + msg, ex);
              errorCallback.execute("BBReadCall", msg);
            }

            @Override
            public void onFailure(int statusCode,
                Header[] headers, Throwable ex, JSONArray response) {
              super.onFailure(statusCode, headers, ex, response);
              String msg = "onFailure";
              if (response != null)
                try {
                  msg = response.toString();
                } catch (Throwable t) {
                }
              Log.e("BBReadCall", "server call failure " + msg, ex);
              errorCallback.execute("BBReadCall", msg);
            }
          });
    } catch (JSONException je) {
      Log.e("BBReadCall", je.getMessage());
      errorCallback.execute("BBReadCall", je.getMessage());
    } catch (Exception e) {
      Log.e("BBReadCall", "code", e);
      errorCallback.execute("BBReadCall", e.toString());
    }
  }

  /**
   * Merges pending local operations from BBItemsRepo, looked up by the request args, into data and
   * returns the adjusted count. File_Create entries whose folderId equals
   * args.filesMode.folderUId, ignoring case, go to the front; File_Update entries remove the
   * listed item. Example: count 10, one matching create and one update of a listed id gives 10 + 1
   * - 1 = 10. Other operation names are ignored, and a missing filesMode throws JSONException into
   * onSuccess's error path.
   */
  private long updateDriveResponse(JSONObject args, Map<String, JSONObject> data, long count)
      throws JSONException {
    if (data == null)
      return count;
    BBItemsRepo repo = new BBItemsRepo();
    List<JSONObject> dirty = repo.getDirtyItemsList(args);
    for (JSONObject jo : dirty) {
      String id = jo.getString("operation");
      JSONObject dto = jo.getJSONObject("data");
      String dataid = dto.getString("id");
      switch (id) {
        case "File_Create":
          JSONObject folderUId = args.getJSONObject("filesMode");
          if (folderUId.getString("folderUId").equalsIgnoreCase(dto.getString("folderId"))) {
            // The map is rebuilt to put the new item first. If dataid was already listed, it moves
            // to the front but ends up holding the server's copy, because putAll overwrites the
            // value.
            Map<String, JSONObject> temp = new LinkedHashMap<String, JSONObject>();
            temp.putAll(data);
            data.clear();
            data.put(dataid, dto);
            data.putAll(temp);
            ++count;
          }
          break;
        case "File_Update":
          // Only ids present in the listing lower count; the server copy is dropped and nothing is
          // put in its place.
          if (data.remove(dataid) != null)
            --count;
          break;
      }
    }
    return count;
  }

  /**
   * No separator is inserted; the zone URL and the path are joined as they are.
   */
  private String getApiEndPoint(String urlpart) {
    Configuration.getCurrentZoneUrl();
    return String.format("%1$s%2$s",Configuration.getCurrentZoneUrl(),urlpart);
  }

  /**
   * Transport strategy: each subclass sends content to url and reports through the given handler.
   */
  static abstract class ServerCall {
    abstract void execute(String url, Object content, AsyncHttpResponseHandler handler)
        throws Exception;
  }

  /**
   * Sends a GET carrying the zone session as a cookie. A JSONObject content becomes a query
   * string, "?" before the first key=value pair and "&" before each later one, in the JSONObject's
   * key order.
   */
  static class Get extends ServerCall {
    private static int longtimeout = 1 * 60 * 10000;
    private static final AsyncHttpClient client = new EasySSLClient();

    @Override
    void execute(String url, Object content, AsyncHttpResponseHandler handler) throws Exception {
      Zone zone = Configuration.getCurrentZoneData();
      if (zone != null) {
        client.addHeader("Cookie", "InQuestCollaboration=token=" + zone.getSession());
      }
      if (content != null && content instanceof JSONObject) {
        StringBuilder uriParams = new StringBuilder(url);
        boolean first = true;
        JSONObject params = (JSONObject) content;
        Iterator<String> i = params.keys();
        while(i.hasNext()) {
          String key = i.next();
          // Values go through toString, so nested objects or arrays are written as JSON text.
          String value = params.opt(key).toString();
          if (first) {
            uriParams.append("?");
            first = false;
          } else {
            uriParams.append("&");
          }
          uriParams.append(key);
          uriParams.append("=");
          uriParams.append(encode(value));
        }
        url = uriParams.toString();
      }
      // Runs asynchronously with a null context; the handler receives the reply.
      client.get(null, url, handler);
    }

    String encode(String value) {
      if (!TextUtils.isEmpty(value)) {
        throw new UnsupportedOperationException("Not implemented yet");
      }
      return value;
    }
  }
  /**
   * Sends content as a UTF-8 JSON body with the session cookie and a long timeout.
   */
  static class Post extends ServerCall {
    /**
     * 1 * 60 * 10000 = 600000 ms, passed to setTimeout.
     */
    private static int longtimeout = 1 * 60 * 10000;
    private static final AsyncHttpClient client = new EasySSLClient();

    @Override
    void execute(String url, Object content, AsyncHttpResponseHandler handler) throws Exception {
      StringEntity entity = null;
      if (content != null && (content instanceof JSONArray || content instanceof JSONObject)) {
        try {
          entity = new StringEntity(content.toString(), "UTF-8");
        } catch (UnsupportedCharsetException e1) {
          Log.e("BBReadCall", e1.getMessage());
        }
      }
      Zone zone = Configuration.getCurrentZoneData();
      if (zone != null) {
        client.addHeader("Cookie", "InQuestCollaboration=token=" + zone.getSession());
      }
      // The content type is set on the entity and also passed to post.
      entity.setContentType(new BasicHeader("Content-Type", "application/json"));
      client.setTimeout(longtimeout);
      client.post(null, url, entity, "application/json", handler);
    }
  }
}
