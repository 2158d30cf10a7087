/*
 * Offline backend that answers from local files and repositories instead of the network. It is a
 * lazily created singleton. The download call only checks whether the requested file is already on
 * disk and reports success without a path, or failure. Markups, waypoints and smart items are read
 * synchronously from repositories, and any exception is logged and turned into a failure callback
 * carrying its message. Project name and smart-app requests have empty bodies, so their handlers
 * are never called.
 */
package com.weltavia.iq3dviewer.iqbim.service;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.iq3dviewer.IQ3DViewerCallback;
import com.weltavia.iq3dviewer.common.data.repo.GeometricMarkupRepo;
import com.weltavia.iq3dviewer.iqbim.data.repo.ModelMarkupRepo;
import com.weltavia.iq3dviewer.iqbim.data.repo.ModelWayPointRepo;
import com.weltavia.service.Configuration;

import java.io.File;

public class IQBIMOfflineService implements IQBIMContract {

    public static final String TAG = "IQBIMOfflineService";
    private static IQBIMOfflineService offlineService;

    private IQBIMOfflineService() {
    }

    /**
     * The first call creates the instance; later calls return that same object.
     */
    public static IQBIMOfflineService getOfflineService() {
        if (offlineService == null)
            offlineService = new IQBIMOfflineService();

        return offlineService;
    }

    @Override
    public void getProjectName(long projectPermanentId, IQ3DViewerCallback.DataHandler handler) {

    }

    @Override
    public void downloadIQBIMFile(String attachmentId, String taskName, IQ3DViewerCallback.GenericCallBackHandler handler) {

        File filePath = null;

        // Same case-insensitive task-name mapping as the manager uses.
        if (taskName.equalsIgnoreCase("downloadIQBIMFile")) {
            filePath = new File(Configuration.getCurrentZoneBIMGeometryFilePath(attachmentId));
        } else if (taskName.equalsIgnoreCase("downloadIQBIMProperties")) {
            filePath = new File(Configuration.getCurrentZoneBIMPropertiesFilePath(attachmentId));
        }

        if (filePath.exists()) {
            // Passes null rather than the path, unlike the manager's cached-file branch.
            handler.onSuccess(null);
        } else {
            handler.onFailed("file not found");
        }

    }

    @Override
    public void getAllSmartApps(String attachmentId, int revision, IQ3DViewerCallback.DataHandler handler) {

    }

    @Override
    public void getModelMarkUps(String attachmentId, short revision, short standardView, short actualView, IQ3DViewerCallback.DataHandler handler) {
        // A new repository is made per call, and both view arguments are passed through as given.
        GeometricMarkupRepo markupRepo = new GeometricMarkupRepo();

        try {
            handler.onSuccess(markupRepo.getGeometricMarkups(attachmentId, revision, standardView, actualView));
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            handler.onFailed(e.getMessage());
        }
    }

    @Override
    public void getModelWaypoints(String attachmentId, int revision, IQ3DViewerCallback.DataHandler handler) {

        ModelWayPointRepo wayPointRepo = new ModelWayPointRepo();

        try {
            handler.onSuccess(wayPointRepo.getModelWayPointsList(attachmentId, revision));
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            handler.onFailed(e.getMessage());
        }
    }

    @Override
    public void getModelSmartItems(String attachmentId, int revision, IQ3DViewerCallback.DataHandler handler) {

        // Smart items are served from the model markup repository's list for this attachment and
        // revision.
        ModelMarkupRepo modelMarkupRepo = new ModelMarkupRepo();

        try {
            handler.onSuccess(modelMarkupRepo.getModelMarkupsList(attachmentId, revision));
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            handler.onFailed(e.getMessage());
        }

    }

}
