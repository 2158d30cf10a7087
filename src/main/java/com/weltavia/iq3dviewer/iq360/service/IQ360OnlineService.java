/*
 * Builds server request paths for the viewer's data and hands each one, with the caller's
 * callback, to Configuration.SyncService. One shared instance holds the session id and the server
 * version. The session is refreshed every time getOnlineService is called, while the version is
 * read only once when the instance is created. Most requests carry their arguments in the query
 * string and post with no body; markups go as a JSON body, and the waypoint history is fetched
 * with get.
 */
package com.weltavia.iq3dviewer.iq360.service;

import com.weltavia.iq3dviewer.IQ3DViewerCallback;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.Configuration;

import org.json.JSONObject;

public class IQ360OnlineService implements IQ360Contract {

    private static IQ360OnlineService onlineService;
    /**
     * Sent as the build parameter of the waypoint list and formatted with %s, so a version of 5.2
     * goes out as build=5.2.
     */
    private double serverVersion = 0.0;
    private String session = "";

    private IQ360OnlineService() {
        session = Configuration.getCurrentZoneData().getSession();
        serverVersion = IQUtils.GetServerVersionAsDouble();
    }

    public static IQ360OnlineService getOnlineService() {

        if (onlineService == null) {
            onlineService = new IQ360OnlineService();
        } else {
            // Re-read on every later call, so a zone switch is picked up. Any reference kept
            // elsewhere sees the new session too, because it is the same object.
            onlineService.session = Configuration.getCurrentZoneData().getSession();
        }

        return onlineService;
    }


    @Override
    public void getAllWaypoints(String zoneHandle, IQ3DViewerCallback.DataHandler callback) {
        String URL;
        String platform = "drd";
        URL = String.format("/iqmobile/iq360/GetAllWaypoints?sessionid=%s&parentid=%s&platform=%s&build=%s", session, zoneHandle, platform, serverVersion);
        Configuration.SyncService.post(URL, null, callback);
    }

    @Override
    public void getWaypointSmartItems(String waypointId, int imageversion, IQ3DViewerCallback.DataHandler callback) {
        String URL = String.format("/iqmobile/iq360/GetWaypointSmartItems?sessionid=%s&attachmentid=%s&version=%d", session, waypointId, imageversion);
        Configuration.SyncService.post(URL, null, callback);
    }

    @Override
    public void getWaypointMarkups(String waypointId, short imageVersion, short markupType, short markupVisibility, IQ3DViewerCallback.DataHandler callback) {

        try {
            final String URL = String.format("/iqmobile/iq360/GetWaypointMarkUps?sessionid=%s", session);

            JSONObject jsonObject = new JSONObject();
            // The JSON field names differ from the parameter names: markupType is sent as
            // viewerType and markupVisibility as type.
            jsonObject.put("parentId", waypointId);
            jsonObject.put("version", imageVersion);
            jsonObject.put("viewerType", markupType);
            jsonObject.put("type", markupVisibility);
            Configuration.SyncService.postJson(URL, jsonObject, null, callback);
        } catch (Exception ex) {
            // JSONObject.put declares the checked JSONException, so a failure while building the
            // body reaches the callback here instead of propagating to the caller.
            callback.onFailed(ex.getMessage());
        }
    }

    @Override
    public void getWaypointLinkers(String waypointId, int imageversion, IQ3DViewerCallback.DataHandler callback) {
        String URL = String.format("/iqmobile/iq360/GetWaypointLinkerItems?sessionid=%s&attachmentid=%s", session, waypointId);
        Configuration.SyncService.post(URL, null, callback);
    }

    @Override
    public void get360ImageFile(String id, IQ3DViewerCallback.StreamHandler callback) {
        String ur = String.format("/iqmobile/iq360/DownloadIQ360File?sessionid=%s&id=%s", session, id);
        Configuration.SyncService.post(ur, null, callback);
    }

    @Override
    public void getWaypointSavedTimeline(String waypointId, IQ3DViewerCallback.DataHandler callback) {
        String url = String.format("/iqmobile/iq360/GetWaypointSavedTimeline?sessionid=%s&attachmentid=%s", session, waypointId);
        Configuration.SyncService.post(url, null, callback);
    }

    @Override
    public void getWaypointAndHistory(String waypointId, int historicalVersion, IQ3DViewerCallback.DataHandler callback) {
        String url = String.format("/iqmobile/iq360/GetWaypointAndHistory?sessionid=%s&attachmentId=%s&version=%d", session, waypointId, historicalVersion);
        // Uses get, unlike the other requests here, which all post.
        Configuration.SyncService.get(url, null, callback);
    }

    @Override
    public void getAllSmartApps(String waypointId, int historicalVersion, final IQ3DViewerCallback.DataHandler callback) {

        final String URL = String.format("/iqmobile/iq360/GetAllSmartApps?sessionid=%s&attachmentid=%s&version=%d", session, waypointId, historicalVersion);
        Configuration.SyncService.post(URL, null, callback);
    }
}
