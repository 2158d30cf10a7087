/*
 * Declares the waypoint data requests the 360 viewer makes. Each call hands its result to the
 * given callback rather than returning it, so a network-backed or a local implementation can sit
 * behind the same calls.
 */
package com.weltavia.iq3dviewer.iq360.service;

import com.weltavia.iq3dviewer.IQ3DViewerCallback;

public interface IQ360Contract {

    void getAllWaypoints(String zoneHandle, IQ3DViewerCallback.DataHandler callback);

    void getWaypointSmartItems(String WaypointHandle, int imageversion, IQ3DViewerCallback.DataHandler callback);

    void getWaypointMarkups(String waypointId, short imageversion, short markuptype, short markupvisibility, IQ3DViewerCallback.DataHandler callback);

    void getWaypointLinkers(String WaypointHandle, int imageversion, IQ3DViewerCallback.DataHandler callback);

    /**
     * Image content comes back through a StreamHandler, not a DataHandler like the other requests.
     */
    void get360ImageFile(String file_attachment_id, IQ3DViewerCallback.StreamHandler callback);

    void getWaypointSavedTimeline(String WaypointHandle, IQ3DViewerCallback.DataHandler callback);

    void getWaypointAndHistory(String waypointId, int historicalVersion, IQ3DViewerCallback.DataHandler callback);

    void getAllSmartApps(String waypointId, int historicalVersion, IQ3DViewerCallback.DataHandler callback);
}
