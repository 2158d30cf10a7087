/*
 * Answers the plugin layer's data requests, choosing for each one between the server and local
 * repositories, and reports the outcome through an AnyConnectPluginCallback with a Cordova
 * PluginResult status. When NetworkUtils reports a connection, most methods delegate to a network
 * service and map its callbacks to a status. Offline, they either read local repositories or reply
 * OK with no data. File-mode folders and file templates are always read locally. The service is a
 * lazily created singleton holding one OperationsRepo, which supplies the queued local page edits
 * that getAllSketchPages merges into server results.
 */
package com.weltavia.service;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.Constants;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.BaseRepo;
import com.weltavia.dal.ContentPageHelper;
import com.weltavia.dal.FileTemplateRepo;
import com.weltavia.dal.FilesModeFoldersRepo;
import com.weltavia.dal.MapCacheManager;
import com.weltavia.dal.OperationsRepo;
import com.weltavia.dal.PinneditemsRepo;
import com.weltavia.dal.SketchLinksRepo;
import com.weltavia.iq3dviewer.common.data.repo.GeometricMarkupRepo;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.iqmobile.core.GenericCallBackHandler;
import com.weltavia.iqmobile.core.NetworkUtils;

import java.util.List;

import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnyConnectPluginService {

    private static final String TAG = AnyConnectPluginService.class.getSimpleName();
    /**
     * The one shared instance, created on the first request.
     */
    private static AnyConnectPluginService pluginService;
    /**
     * Source of queued local operations; getAllSketchPages reads its ContentPage_Update entries on
     * every call.
     */
    private OperationsRepo operationsRepo;

    private AnyConnectPluginService() {
        operationsRepo = new OperationsRepo();

    }

    public static AnyConnectPluginService getAnyConnectPluginService() {
        if (pluginService == null) {
            pluginService = new AnyConnectPluginService();
        }
        return pluginService;
    }

    /**
     * helper must be a ContentPageHelper, because it is cast without a check. Pages come from the
     * server only when connected and the item mode is EXISTING; in every other case the callback
     * gets OK with null data.
     */
    public void getAllSketchPages(final String contentId, int startPageNumber, int endPageNumber, int itemModeValue,
                                  BaseRepo helper, final AnyConnectPluginCallback<JSONObject> callback) {
        final ContentPageHelper contentPageHelper = (ContentPageHelper) helper;
        final List pendingOperations = operationsRepo.getOperationDataForType("ContentPage_Update");
        // Any queued page update switches the online request to the form that omits the page
        // range. Example: two pending ContentPage_Update operations make this true, and the
        // request goes out without startPage and endPage.
        final boolean includeDeletedPages = pendingOperations.size() > 0;
        if (NetworkUtils.isConnected() && Constants.ItemMode.fromInt(itemModeValue) == Constants.ItemMode.EXISTING) {
            AnyConnectOnlineService anyConnectOnlineService = AnyConnectOnlineService.getAnyConnectOnlineService();
            try {
                anyConnectOnlineService.getAllSketchPages(contentId, startPageNumber, endPageNumber, includeDeletedPages, new GenericCallBackHandler() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        try {
                            if (result == null || !(result instanceof JSONObject))
                                callback.doClb(Status.ERROR, null);
                            else {
                                // With pending edits, the server's data array and total are merged
                                // with the queued operations. The merged pages are then written to
                                // the local page store for this content id, and the merged object,
                                // not the raw reply, is returned. A missing data array or a
                                // failing merge ends in the catch below as JSON_EXCEPTION.
                                if(pendingOperations.size() > 0) {
                                    JSONArray pageRemoteList = result.getJSONArray("data");
                                    JSONObject mergedDataObject = contentPageHelper.mergePendingChanges(pageRemoteList, pendingOperations,
                                            result.optInt("total"), contentId);
                                    JSONArray updatedArrayObject = mergedDataObject.getJSONArray("data");
                                    contentPageHelper.addOrUpdate(contentId, updatedArrayObject);
                                    callback.doClb(Status.OK, mergedDataObject);
                                }
                                else
                                    callback.doClb(Status.OK,result);
                            }
                        } catch (Exception e) {
                            callback.doClb(Status.JSON_EXCEPTION, null);
                        }
                    }

                    @Override
                    public void onFailed(Throwable error) {
                        callback.doClb(Status.ERROR, null);
                    }
                });
            } catch (Exception e) {
                // Anything thrown while the online request is built or sent is reported as ERROR
                // instead of reaching the caller.
                callback.doClb(Status.ERROR, null);
            }
        } else {
            callback.doClb(Status.OK, null);
        }
    }

    /**
     * The workplanner database is downloaded through DeviceSyncManager only when connected and
     * refreshCache is false. Every path ends in OK with null data, so the callback signals that
     * the call finished, not that the download succeeded.
     */
    public void getScheduledItemsToComplete(boolean refreshCache, final AnyConnectPluginCallback<JSONObject> callback) throws Exception {
        if(NetworkUtils.isConnected() && !refreshCache) {
            DeviceSyncManager deviceSyncManager = new DeviceSyncManager();

            deviceSyncManager.downloadDbOnRequest("workplanner", new GenericCallBackHandler() {
                @Override
                public void onSuccess(JSONObject result) {
                    callback.doClb(Status.OK, null);
                }

                @Override
                public void onFailed(Throwable e) {
                    // A failed download is shown to the user as a toast but is still reported as
                    // OK.
                    IQUtils.showToast("Unable to fetch data from server");
                    callback.doClb(Status.OK, null);
                }
            });
        }
        else
            callback.doClb(Status.OK, null);
    }

    /**
     * Always served from the local FilesModeFoldersRepo, with no network call. The array is
     * wrapped as values, and totalCount is its length, so it counts only the rows returned.
     */
    public void getFilesModeFolders(String parentUId, long projectId, Constants.FilesModeFolderType contentType, JSONObject currentFolderNode, String sortBy, String sortDirection, boolean sortFolders, final AnyConnectPluginCallback<JSONObject> callBackHandler) throws Exception {
        FilesModeFoldersRepo filesModeFoldersRepo = new FilesModeFoldersRepo();
        JSONArray result = filesModeFoldersRepo.getFilesModeFolders(projectId, parentUId, contentType, currentFolderNode, sortDirection, sortBy, sortFolders);
        JSONObject filesModeObject = new JSONObject();
        filesModeObject.put("values", result);
        filesModeObject.put("totalCount", result.length());
        callBackHandler.doClb(Status.OK, filesModeObject);
    }

    /**
     * Follows the same local-only pattern as getFilesModeFolders; totalCount is the number of
     * templates the repo returned for this limit.
     */
    public void getFileTemplates(long projectId, String sortBy, String sortDirection, int caller, int sortFolders, int limit, final AnyConnectPluginCallback<JSONObject> callback) throws JSONException {
        FileTemplateRepo filesModeFoldersRepo = new FileTemplateRepo();
        JSONArray result = filesModeFoldersRepo.getFileTemplates(projectId, sortBy, sortDirection, caller, sortFolders, limit);
        JSONObject filesModeObject = new JSONObject();
        filesModeObject.put("values", result);
        filesModeObject.put("totalCount", result.length());
        callback.doClb(Status.OK, filesModeObject);
    }

    /**
     * Online, the server's reply object is passed through whole. Offline, the result is built as
     * an object whose data key holds rows from a repo chosen by canvas type.
     */
    public void getMarkupsByType(String contentId,Constants.MarkupType type, Constants.CanvasType appType, int version, final AnyConnectPluginCallback<JSONObject> callBack) throws Exception {
        if(NetworkUtils.isConnected()) {
            AnyConnectOnlineService.getAnyConnectOnlineService().
                    getMarkupsByType(contentId, type, appType, version, new GenericCallBackHandler() {
                        @Override
                        public void onSuccess(JSONObject data) {
                            callBack.doClb(Status.OK, data);
                        }

                        @Override
                        public void onFailed(Throwable e) {
                            callBack.doClb(Status.ERROR, null);
                        }
                    });
        } else {
            JSONObject  result = new JSONObject();
            // Sketch canvases read pinned-item markups by markup type. BIM and 360 canvases share
            // the 3D geometric markup store, queried by content id and version without the markup
            // type. Any other canvas type gives ERROR offline.
            switch (appType) {
                case IQ_SKETCH:
                    PinneditemsRepo pinneditemsRepo = new PinneditemsRepo();
                    result.put("data", pinneditemsRepo.getSketchMarkups(contentId, type));
                    callBack.doClb(Status.OK, result);
                    break;
                case IQ_BIM:
                case IQ_360:
                    GeometricMarkupRepo markupRepo = new GeometricMarkupRepo();
                    result.put("data", markupRepo.get3DMarkups(contentId, version));
                    callBack.doClb(Status.OK, result);
                    break;
                default:
                    callBack.doClb(Status.ERROR, null);
            }
        }
    }

    /**
     * Online, isSketch chooses the sketch-link or the waypoint endpoint; offline, it is passed to
     * the local repo. The two branches reply in different shapes: online sends the server's data
     * object, while offline sends an object whose items key holds the local array.
     */
    public void getSketchLinks(String contentId, JSONArray types, long currentProjectTreeNodeId, String searchText, int start, int limit, final boolean isSketch, final AnyConnectPluginCallback<JSONObject> callBack) throws Exception {
        if (NetworkUtils.isConnected()) {
            AnyConnectOnlineService anyConnectOnlineService = AnyConnectOnlineService.getAnyConnectOnlineService();
            if (isSketch)
                anyConnectOnlineService.getSketchLinks(contentId, types, currentProjectTreeNodeId, searchText, start, limit, new GenericCallBackHandler() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        try {
                            // Online results are the server's "data" object; if it is missing, the
                            // error is logged and reported as JSON_EXCEPTION.
                            callBack.doClb(Status.OK, data.getJSONObject("data"));
                        } catch (JSONException e) {
                            Log.d(AnyConnectPluginService.TAG, e.getMessage());
                            callBack.doClb(Status.JSON_EXCEPTION, null);
                        }
                    }

                    @Override
                    public void onFailed(Throwable e) {
                        callBack.doClb(Status.ERROR, null);
                    }
                });

            else {
                anyConnectOnlineService.getWayPointLinks(contentId, types, currentProjectTreeNodeId, searchText, start, limit, new GenericCallBackHandler() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        try {
                            callBack.doClb(Status.OK, data.getJSONObject("data"));
                        } catch (JSONException e) {
                            Log.d(AnyConnectPluginService.TAG, e.getMessage());
                            callBack.doClb(Status.JSON_EXCEPTION, null);
                        }
                    }

                    @Override
                    public void onFailed(Throwable e) {
                        callBack.doClb(Status.ERROR, null);
                    }
                });
            }

        } else {
            SketchLinksRepo sketchLinksRepo = new SketchLinksRepo();
            // The local rows are wrapped in an ExecutionResult and serialized with toJson. Only
            // its data array is kept, under the key items. If data is missing or not an array,
            // getJSONArray throws a JSONException out of this method.
            ExecutionResult result = new ExecutionResult<>();
            result.setData(sketchLinksRepo.getSketchLinks(contentId, types, currentProjectTreeNodeId, searchText, isSketch, start, limit, -1));

            result.setStatus(ExecutionStatus.SUCCESS);
            JSONObject jsonObject = result.toJson();
            JSONObject json = new JSONObject().put("items", jsonObject.getJSONArray("data"));
            callBack.doClb(Status.OK, json);
        }
    }

    /**
     * The map bounds are read before a path is chosen, so a request missing a corner or its
     * lat/lng fails with a JSONException even when online.
     */
    public void getMapLinks(final JSONObject jsonData, AnyConnectPluginService.AnyConnectPluginCallback callback) throws Exception {

        // Each corner is looked up on its own, as p1/p2 if present, otherwise as
        // northEast/southWest. Example: {p1:{lat:1,lng:2}, southWest:{lat:0,lng:0}} takes
        // northEast from p1 and southWest from southWest.
        JSONObject northEast = jsonData.getJSONObject(!jsonData.has("p1") ? "northEast" : "p1");
        JSONObject southWest = jsonData.getJSONObject(!jsonData.has("p2") ? "southWest" : "p2");
        // Optional filters for the offline cache lookup: guids is null and currentProjectId is an
        // empty string when absent.
        JSONArray guids = jsonData.optJSONArray("smartAppGuidId");
        String currentProjectId = jsonData.optString("projectId");
        double northEastLat = northEast.getDouble("lat"), northEastLng = northEast.getDouble("lng");
        double southWestlat = southWest.getDouble("lat"), southWestlng = southWest.getDouble("lng");
        MapCacheManager mapCacheManager = new MapCacheManager();
        if (NetworkUtils.isConnected()) {
            AnyConnectOnlineService anyConnectOnlineService = AnyConnectOnlineService.getAnyConnectOnlineService();
            // Online, the whole request JSON is forwarded and the server's array is returned
            // unchanged; the parsed bounds and filters are not used on this path.
            anyConnectOnlineService.getMapLinks(jsonData, new AnyConnectOnlineService.CallBackHandler<JSONArray>() {
                @Override
                public void onSuccess(JSONArray data) {
                    callback.doClb(Status.OK, data);
                }

                @Override
                public void onFailed(Throwable error) {
                    callback.doClb(Status.ERROR, null);
                }
            });
        }
        else {
            JSONArray mapEntitiesList = mapCacheManager.getMapEntitiesList(northEastLat, northEastLng, southWestlat, southWestlng, guids, currentProjectId);
            callback.doClb(Status.OK, mapEntitiesList);
        }
    }

    /**
     * Plugin-facing callback. Each non-OK status in this class comes with null data, and some OK
     * replies also carry null.
     */
    public interface AnyConnectPluginCallback<T> {
        void doClb(Status status, T data);
    }
}
