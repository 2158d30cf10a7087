/*
 * Sends the app's online requests for sketch pages, file-mode folders, file templates, markups,
 * sketch and waypoint links, and map clusters, and hands each parsed reply to a caller's callback.
 * It is a lazily created singleton. The session id it reads from the current zone when the
 * instance is first built goes into the query string of each session-bound URL. Each method builds
 * a JSON body or query string, issues the request through Configuration.SyncService (or
 * AnyConnectRestClient for map links) and returns at once. Results arrive later in the response
 * handler, which passes a JSON reply to onSuccess and transport or parse errors to onFailed.
 */
package com.weltavia.service;

import com.weltavia.clientmodel.Constants;
import com.weltavia.iqmobile.core.GenericCallBackHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnyConnectOnlineService {

    /**
     * The one shared instance, created on the first call to getAnyConnectOnlineService and kept
     * from then on.
     */
    private static AnyConnectOnlineService anyConnectOnlineService;
    /**
     * Read once, in the constructor; the instance is never rebuilt, so later changes to the zone
     * data do not update this value.
     */
    private String sessionId;

    private AnyConnectOnlineService() {
        sessionId = Configuration.getCurrentZoneData().getSession();
    }

    /**
     * Creates the instance on first use, so Configuration.getCurrentZoneData() must already hold a
     * session at that moment.
     */
    public static AnyConnectOnlineService getAnyConnectOnlineService() {
        if (anyConnectOnlineService == null)
            anyConnectOnlineService = new AnyConnectOnlineService();
        return anyConnectOnlineService;
    }


    /**
     * Posts the item id with includeDeleted always true. The page range is added only when
     * includeDeletedPages is false. Example: (id, 1, 10, false) sends startPage 1 and endPage 10,
     * while (id, 1, 10, true) sends only itemId and includeDeleted.
     */
    public void getAllSketchPages(String contentId, int startPageNumber, int endPageNumber, boolean includeDeletedPages, final GenericCallBackHandler callBackHandler)
            throws Exception {

        JSONObject model = new JSONObject();
        model.put("itemId", contentId);
        model.put("includeDeleted", true);
        if (!includeDeletedPages) {
            model.put("startPage", startPageNumber);
            model.put("endPage", endPageNumber);
        }
        String url = String.format("/iqmobile//SketchTool/GetAllSketchPages?sessionid=%s", sessionId);
        Configuration.SyncService.postJson(url, model, null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callBackHandler.onFailed(throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Only a 200 reply with a body is parsed. The text is turned into a JSONObject
                // here, and a body that is not a JSON object reaches onFailed as a JSONException.
                if (statusCode == 200 && responseString != null) {
                    try {
                        callBackHandler.onSuccess(new JSONObject(responseString));
                    } catch (JSONException e) {
                        callBackHandler.onFailed(e);
                    }
                }

            }
        });
    }




    /**
     * Posts the folder query for one parent and project. JsonHttpResponseHandler parses the body
     * itself, so onSuccess here already receives a JSONObject.
     */
    public void getAllFilesModeFolders(String parentUId, long projectId, String sortDirection, String sortBy, final GenericCallBackHandler callBackHandler) throws Exception {

        JSONObject model = new JSONObject();
        model.put("parentUId", parentUId);
        model.put("projectId", projectId);
        model.put("sortDirection", sortDirection);
        model.put("sortBy", sortBy);
        String url = String.format("/Enterprisedesktop/FileIt/Files.iapi/folders?sessionid=%s", sessionId);

        Configuration.SyncService.postJson(url, model, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (statusCode == 200 && response != null) {
                    callBackHandler.onSuccess(response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callBackHandler.onFailed(throwable);
            }

        });
    }


    /**
     * Issues a GET with every value in the query string. String.format fills the placeholders in
     * order: session id, project id, sort field, sort direction.
     */
    public void getFileTemplates(long projectId, String sortBy, String sortDirection, int caller, int sortFolders, final GenericCallBackHandler callBackHandler) {

        String url = "EnterpriseDesktop/FileIt/Template.iapi/FileTemplate?sessionid=%s&type=Sketch&projectId=%d&caller=0&sortBy=%s&sortDirection=%s";

        url = String.format(url, sessionId, projectId, sortBy, sortDirection);
        Configuration.SyncService.get(url, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (statusCode == 200 && response != null) {
                    callBackHandler.onSuccess(response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callBackHandler.onFailed(throwable);
            }

        });

    }


    /**
     * Asks for the markups of one content item by GET. The markup and canvas types are sent as
     * their enum ordinals, so the server's numbering must follow the enum declaration order.
     * Example: the third MarkupType constant goes out as markupType=2.
     */
    public void getMarkupsByType(String contentId, Constants.MarkupType markupType, Constants.CanvasType appType, int version, final GenericCallBackHandler callBackHandler)
            throws Exception {

        JSONObject model = new JSONObject();
        model.put("contentId", contentId);
        model.put("markupType", markupType.ordinal());
        model.put("appType", appType.ordinal());
        model.put("version", version);
        String url = String.format("/EnterpriseDesktop/Markups/GetMarkupsByType?sessionid=%s&contentId=%s&markupType=%d&appType=%d", sessionId, contentId, markupType.ordinal(), appType.ordinal());
        Configuration.SyncService.get(url, null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callBackHandler.onFailed(throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (statusCode == 200 && responseString != null) {
                    try {
                        callBackHandler.onSuccess(new JSONObject(responseString));
                    } catch (JSONException e) {
                        callBackHandler.onFailed(e);
                    }
                }
            }
        });
    }


    /**
     * Posts a paged link search for one content item; start and limit are passed through
     * unchanged.
     */
    public void getSketchLinks(String contentId, JSONArray types, long projectId, String searchText, int start, int limit, final GenericCallBackHandler callBackHandler)
            throws Exception {
        JSONObject model = new JSONObject();
        model.put("contentid", contentId);
        model.put("linkTypes", types);
        // org.json removes a key whose value is null, so a projectId of zero or below is left out
        // of the body rather than sent as 0.
        model.put("projectId", projectId > 0 ? projectId : null);
        model.put("searchText", searchText);
        model.put("start", start);
        model.put("limit", limit);
        String url = String.format("/EnterpriseDesktop/Link/GetAll?sessionid=%s", sessionId);
        Configuration.SyncService.postJson(url, model, null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callBackHandler.onFailed(throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (statusCode == 200 && responseString != null) {
                    try {
                        callBackHandler.onSuccess(new JSONObject(responseString));
                    } catch (JSONException e) {
                        callBackHandler.onFailed(e);
                    }
                }
            }
        });
    }


    /**
     * Builds the same body as getSketchLinks and handles the reply the same way, but posts to the
     * waypoint endpoint.
     */
    public void getWayPointLinks(String contentId, JSONArray types, long projectId, String searchText, int start, int limit, final GenericCallBackHandler callBackHandler)
            throws Exception {
        JSONObject model = new JSONObject();
        model.put("contentid", contentId);
        model.put("linkTypes", types);
        model.put("projectId", projectId > 0 ? projectId : null);
        model.put("searchText", searchText);
        model.put("start", start);
        model.put("limit", limit);
        String url = String.format("/EnterpriseDesktop/Waypoint/GetAll?sessionid=%s", sessionId);
        Configuration.SyncService.postJson(url, model, null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callBackHandler.onFailed(throwable);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (statusCode == 200 && responseString != null) {
                    try {
                        callBackHandler.onSuccess(new JSONObject(responseString));
                    } catch (JSONException e) {
                        callBackHandler.onFailed(e);
                    }
                }
            }
        });
    }


    /**
     * Posts the caller's JSON unchanged to the cluster map URL built by
     * Configuration.ApiEndPoints. It goes through AnyConnectRestClient rather than
     * Configuration.SyncService, and the reply is expected to be a JSON array.
     */
    public void getMapLinks(JSONObject json, final CallBackHandler<JSONArray> callBackHandler) throws Exception {
        try {
            AnyConnectRestClient.postJson(Configuration.ApiEndPoints.buildUrl("clustermap"), json, null, new TextHttpResponseHandler() {

                @Override
                public void onFailure(int i, Header[] headers, String s, Throwable e) {
                    callBackHandler.onFailed(e);
                }

                @Override
                public void onSuccess(int i, Header[] headers, String s) {
                    // No status check is made here. Any body that parses as a JSONArray counts as
                    // success, and a parse error, such as an empty or object-shaped body, goes to
                    // onFailed.
                    try {
                        JSONArray result = new JSONArray(s);
                        callBackHandler.onSuccess(result);
                    } catch (Exception e) {
                        callBackHandler.onFailed(e);
                    }
                }
            });
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Typed callback for replies that are not a JSONObject, such as the array from getMapLinks.
     * onFailed receives the transport error or the parse exception.
     */
    public interface CallBackHandler<T> {
        void onSuccess(T data);
        void onFailed(Throwable error);
    }

}
