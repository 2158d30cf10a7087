/*
 * Static helpers that send viewer requests to the server's unity endpoints through
 * Configuration.SyncService, handing the reply to a loopj TextHttpResponseHandler. Nothing is
 * cached: each call reads the session from the current zone data, so a zone switch takes effect on
 * the next call. Each method declares throws Exception, which leaves error handling to the caller.
 */
package com.weltavia.iq3dviewer.iq360.service;

import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.Configuration;
import com.loopj.android.http.TextHttpResponseHandler;

public class IQ360RestService {

    public static void getAllWaypoints(String waypointId, TextHttpResponseHandler handler) throws Exception {
        String URL;
        String platform = "drd";
        // The server version is read on every call here and formatted with %s into the build
        // parameter.
        URL = String.format("/iqmobile/unity/GetAllWaypoints?sessionid=%s&parentid=%s&platform=%s&build=%s", Configuration.getCurrentZoneData().getSession(), waypointId, platform, IQUtils.GetServerVersionAsDouble());
        Configuration.SyncService.post(URL, null, handler);
    }

    public static void getLiveLinkData(String vmId, TextHttpResponseHandler handler) throws Exception {


        // vmId goes into the guid parameter unchanged.
        final String URL = String.format("/iqmobile/unity/GetLiveLinkDataAsJson?sessionid=%s&guid=%s", Configuration.getCurrentZoneData().getSession(), vmId);
        Configuration.SyncService.post(URL, null, handler);
    }

    public static void getWaypointSmartItems(String waypointId, String version, TextHttpResponseHandler handler) throws Exception {
        final String URL;
        // An empty version leaves the version parameter out entirely, while a version of "4" adds
        // &version=4. A null version throws NullPointerException from isEmpty before any request
        // is sent.
        if (version.isEmpty())
            URL = String.format("/iqmobile/unity/GetWaypointSmartItems?sessionid=%s&attachmentid=%s", Configuration.getCurrentZoneData().getSession(), waypointId);
        else
            URL = String.format("/iqmobile/unity/GetWaypointSmartItems?sessionid=%s&attachmentid=%s&version=%s", Configuration.getCurrentZoneData().getSession(), waypointId, version);

        Configuration.SyncService.post(URL, null, handler);
    }

    public static void getWaypointLinkers(String waypointId, TextHttpResponseHandler handler) throws Exception {
        final String URL = String.format("/iqmobile/unity/GetWaypointLinkerItems?sessionid=%s&attachmentid=%s", Configuration.getCurrentZoneData().getSession(), waypointId);
        Configuration.SyncService.post(URL, null, handler);
    }

    public static void getWaypointSavedTimeline(String waypointId, TextHttpResponseHandler handler) throws Exception {
        String url = String.format("/iqmobile/unity/GetWaypointSavedTimeline?sessionid=%s&attachmentid=%s", Configuration.getCurrentZoneData().getSession(), waypointId);
        Configuration.SyncService.post(url, null, handler);
    }

    public static void getWaypointMarkUps(String waypointId, String imageVersion, TextHttpResponseHandler handler) throws Exception {
        final String URL;
        // Follows the same rule as the smart item request: an empty imageVersion omits the version
        // parameter, and a null one throws.
        if (imageVersion.isEmpty())
            URL = String.format("/iqmobile/unity/GetWaypointMarkUps?sessionid=%s&attachmentid=%s", Configuration.getCurrentZoneData().getSession(), waypointId);
        else
            URL = String.format("/iqmobile/unity/GetWaypointMarkUps?sessionid=%s&attachmentid=%s&version=%s", Configuration.getCurrentZoneData().getSession(), waypointId, imageVersion);

        Configuration.SyncService.post(URL, null, handler);
    }

    public static void deleteWaypointMarkUp(String waypointId, String markupId, TextHttpResponseHandler handler) throws Exception {
        // Both ids go into the query string as given, so the markup is identified by markupid
        // together with the waypoint's attachmentid.
        final String URL = String.format("/iqmobile/unity/DeleteWaypointMarkUp?sessionid=%s&attachmentid=%s&markupid=%s", Configuration.getCurrentZoneData().getSession(), waypointId, markupId);
        Configuration.SyncService.post(URL, null, handler);
    }


}
