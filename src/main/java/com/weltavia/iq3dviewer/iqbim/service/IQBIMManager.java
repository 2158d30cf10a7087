/*
 * Front object the 3D viewer calls for BIM data. Its constructor picks the online service when the
 * network is connected and the offline one otherwise. It stores that choice in a static field
 * shared by every instance, so the most recently constructed manager decides the backend for all
 * callers. File requests are answered from disk when the target file already exists, and every
 * other call is forwarded unchanged.
 */
package com.weltavia.iq3dviewer.iqbim.service;

import com.weltavia.iq3dviewer.IQ3DViewerCallback;
import com.weltavia.iqmobile.core.NetworkUtils;
import com.weltavia.service.Configuration;

import java.io.File;

/**
 * <b>IQBIMManager bridges the 3dViewer components to existing iQmobile
 * API implementation</b>
 */
public class IQBIMManager  {

    /**
     * Null until the first manager is constructed; each later construction replaces it.
     */
    public static IQBIMContract service;

    public IQBIMManager() {

        if (NetworkUtils.isConnected()) {
            service = IQBIMOnlineService.getOnlineService();
        } else {
            service = IQBIMOfflineService.getOfflineService();
        }

    }

    public void downloadIQBIMFile(String attachmentId, String taskName, IQ3DViewerCallback.GenericCallBackHandler handler) {

        File filePath = null;
        // Only these two task names, compared case-insensitively, select a file path.
        if (taskName.equalsIgnoreCase("downloadIQBIMFile")) {
            filePath = new File(Configuration.getCurrentZoneBIMGeometryFilePath(attachmentId));
        } else if (taskName.equalsIgnoreCase("downloadIQBIMProperties")) {
            filePath = new File(Configuration.getCurrentZoneBIMPropertiesFilePath(attachmentId));
        }

        // A file already on disk bypasses the service, and the handler gets its absolute path;
        // otherwise the chosen service performs the download.
        if (!filePath.exists())
            service.downloadIQBIMFile(attachmentId, taskName, handler);
        else
            handler.onSuccess(filePath.getAbsolutePath());
    }

    public void getAllSmartApps(String attachmentId, int revision, IQ3DViewerCallback.DataHandler handler) {
        service.getAllSmartApps(attachmentId, revision, handler);
    }

    public void getModelWayPoints(String attachmentId, int revision, IQ3DViewerCallback.DataHandler handler) {
        service.getModelWaypoints(attachmentId, revision, handler);
    }

    /**
     * standardView and actualView fill the contract's documentid and type positions.
     */
    public void getModelMarkUps(String attachmentId, short revision, short standardView, short actualView, IQ3DViewerCallback.DataHandler handler) {
        service.getModelMarkUps(attachmentId, revision, standardView, actualView, handler);
    }

    public void getModelSmartItems(String attachmentId, int revision, IQ3DViewerCallback.DataHandler handler) {
        service.getModelSmartItems(attachmentId, revision, handler);
    }

    public void getProjectName(long marketingProjectId, IQ3DViewerCallback.DataHandler handler) {
        service.getProjectName(marketingProjectId, handler);
    }

}
