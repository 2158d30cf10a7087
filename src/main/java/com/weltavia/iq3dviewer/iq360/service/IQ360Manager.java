/*
 * Forwards each viewer data request to one shared IQ360Contract, chosen when a manager is
 * constructed: the online service if the network is connected at that moment, otherwise the
 * offline one. Every method passes its arguments and callback straight through, so results and
 * failures arrive exactly as the chosen service delivers them.
 */
package com.weltavia.iq3dviewer.iq360.service;

import com.weltavia.iq3dviewer.IQ3DViewerCallback;
import com.weltavia.iqmobile.core.NetworkUtils;

public class IQ360Manager {

    //real service
    public static IQ360Contract service;

    /**
     * Constructing any manager reassigns the static service for all instances. Connectivity is not
     * checked again later, so a manager built offline keeps using local data after the network
     * returns until another manager is built.
     */
    public IQ360Manager() {
        if (NetworkUtils.isConnected()) service = IQ360OnlineService.getOnlineService();
        else {
            service = IQ360OfflineService.getOfflineService();
        }
    }

    /**
     * A manager must have been constructed first; if none ever was, the static field is still null
     * and this call throws NullPointerException.
     */
    public void getAllWaypoints(String zoneHandle, IQ3DViewerCallback.DataHandler handler) {
        service.getAllWaypoints(zoneHandle, handler);
    }

    public void getWaypointSmartItems(String WaypointHandle, int imageversion, IQ3DViewerCallback.DataHandler handler) {
        service.getWaypointSmartItems(WaypointHandle, imageversion, handler);
    }

    public void getWaypointMarkups(String waypointId, short imageversion, short markuptype, short markupvisibility, IQ3DViewerCallback.DataHandler handler) {
        service.getWaypointMarkups(waypointId, imageversion, markuptype, markupvisibility, handler);
    }

    public void getWaypointLinkers(String WaypointHandle, int imageversion, IQ3DViewerCallback.DataHandler handler) {
        service.getWaypointLinkers(WaypointHandle, imageversion, handler);
    }

    public void get360ImageFile(String file_attachment_id, IQ3DViewerCallback.StreamHandler handler) {
        service.get360ImageFile(file_attachment_id, handler);
    }

    public void getWaypointSavedTimeline(String WaypointHandle, IQ3DViewerCallback.DataHandler callback) {
        service.getWaypointSavedTimeline(WaypointHandle, callback);
    }

    public void getWaypointAndHistory(String waypointId, int historicalVersion, final IQ3DViewerCallback.DataHandler handler) {
        service.getWaypointAndHistory(waypointId, historicalVersion,handler);
    }

    public void getAllSmartApps(String waypointId, int historicalVersion, final IQ3DViewerCallback.DataHandler handler) {
        service.getAllSmartApps(waypointId, historicalVersion,handler);
    }
}
