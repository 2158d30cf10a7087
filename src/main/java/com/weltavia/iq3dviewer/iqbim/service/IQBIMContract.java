/*
 * Declares the callback-based BIM operations the 3D viewer needs: fetching the geometry or
 * properties file, the project name, and per-revision smart apps, smart items, waypoints and
 * markups.
 */
package com.weltavia.iq3dviewer.iqbim.service;

import com.weltavia.iq3dviewer.IQ3DViewerCallback;

public interface IQBIMContract {

    void downloadIQBIMFile(final String attachmentId, final String taskName, final IQ3DViewerCallback.GenericCallBackHandler handler);

    void getProjectName(long projectPermanentId, IQ3DViewerCallback.DataHandler handler);

    void getAllSmartApps(String attachmentId, int revision, IQ3DViewerCallback.DataHandler handler);

    void getModelSmartItems(String attachmentId, int revision, IQ3DViewerCallback.DataHandler handler);

    void getModelWaypoints(String attachmentId, int revision, IQ3DViewerCallback.DataHandler handler);

    /**
     * Implementations name the two shorts after the revision standardView and actualView; the
     * online one sends them as viewerType and type.
     */
    void getModelMarkUps(String attachmentId, short revision, short documentid, short type, IQ3DViewerCallback.DataHandler handler);
}
