/*
 * Answers viewer requests from local repositories when there is no network. A single lazily
 * created instance is shared. Each method builds a fresh repository and queries it on the calling
 * thread, then calls the callback before returning: onSuccess with the result, or onFailed with
 * the exception message after logging it. The image request only checks that the file exists
 * locally, and the timeline and smart app requests leave the callback uncalled.
 */
package com.weltavia.iq3dviewer.iq360.service;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.WayPointRepo;
import com.weltavia.dal.WayPointSmartItemRepo;
import com.weltavia.dal.WaypointLinkerRepo;
import com.weltavia.iq3dviewer.IQ3DViewerCallback;
import com.weltavia.iq3dviewer.common.data.repo.GeometricMarkupRepo;
import com.weltavia.service.Configuration;

import java.io.File;

public class IQ360OfflineService implements IQ360Contract {
    public final static String TAG = "IQ360OfflineService";
    private static IQ360OfflineService offlineService;

    /**
     * Private, so getOfflineService is the only way to obtain an instance.
     */
    private IQ360OfflineService() {

    }

    public static IQ360OfflineService getOfflineService() {

        if (offlineService == null) {
            offlineService = new IQ360OfflineService();
        }

        return offlineService;
    }


    @Override
    public void getAllWaypoints(String zoneHandle, IQ3DViewerCallback.DataHandler callback) {
        WayPointRepo wayPointRepo = new WayPointRepo();
        try {
            // Runs synchronously, so onSuccess fires before this method returns. Because onSuccess
            // sits inside the try, an exception thrown by the handler itself is also caught here
            // and reported through onFailed.
            callback.onSuccess(wayPointRepo.getWayPointsList(zoneHandle));
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
            // getMessage can be null, so handlers should not assume a non-empty failure reason.
            callback.onFailed(ex.getMessage());
        }
    }

    @Override
    public void getWaypointSmartItems(String waypointId, int imageversion, IQ3DViewerCallback.DataHandler callback) {
        WayPointSmartItemRepo waypointSmartItemRepo = new WayPointSmartItemRepo();
        try {
            callback.onSuccess(waypointSmartItemRepo.getWayPointSmartItemsList(waypointId, imageversion));
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
            callback.onFailed(ex.getMessage());
        }
    }

    @Override
    public void getWaypointMarkups(String waypointId, short imageversion, short markuptype, short markupvisibility, IQ3DViewerCallback.DataHandler callback) {
        GeometricMarkupRepo geometricMarkupRepo = new GeometricMarkupRepo();
        try {
            // The three short filters reach the markup repository in the same order they arrive
            // here.
            callback.onSuccess(geometricMarkupRepo.getGeometricMarkups(waypointId, imageversion, markuptype, markupvisibility));
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
            callback.onFailed(ex.getMessage());
        }

    }

    @Override
    public void getWaypointLinkers(String waypointId, int imageversion, IQ3DViewerCallback.DataHandler callback) {
        WaypointLinkerRepo waypointLinkerRepo = new WaypointLinkerRepo();
        try {
            callback.onSuccess(waypointLinkerRepo.getWaypointLinkersList(waypointId, imageversion));

        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
            callback.onFailed(ex.getMessage());
        }
    }

    @Override
    public void get360ImageFile(String imageFileId, IQ3DViewerCallback.StreamHandler callback) {
        // only reports whether the file is present in the local stream directory
        File file = new File(Configuration.getCurrentZoneSmartItemStreamPath(imageFileId));
        // The path comes from the current zone's smart item stream location. A caller that gets
        // onSuccess(null) must open the file from that same path itself, and a zone switch changes
        // which file is checked.
        if (file.exists()) {
            callback.onSuccess(null);
        } else {
            callback.onFailed("file not found");
        }


    }

    @Override
    public void getWaypointSavedTimeline(String WaypointHandle, IQ3DViewerCallback.DataHandler callback) {
        // not supported offline
    }

    @Override
    public void getWaypointAndHistory(String waypointId, int historicalVersion, IQ3DViewerCallback.DataHandler callback) {
        WayPointRepo wayPointRepo = new WayPointRepo();
        try {
            // Details come from the same waypoint repository that serves the zone's waypoint list.
            callback.onSuccess(wayPointRepo.getWayPointDetails(waypointId));
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
            callback.onFailed(ex.getMessage());
        }
    }

   @Override
    public void getAllSmartApps(String waypointId, int historicalVersion, IQ3DViewerCallback.DataHandler callback) {
        // not supported offline
    }
}
