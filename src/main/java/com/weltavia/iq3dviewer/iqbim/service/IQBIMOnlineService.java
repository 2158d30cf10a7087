/*
 * Network backend for the viewer. Metadata requests build a partial URL carrying the current
 * session id and post either a JSON body or no body through the synchronous service, handing the
 * caller's handler straight through. A file download fetches a zip into a temporary file, unpacks
 * it into the attachment's BIM folder, builds a properties JSON file from any properties database,
 * and deletes the zip. It then reports completion through a callback, which the contract method
 * maps onto success or failure.
 */
package com.weltavia.iq3dviewer.iqbim.service;

import com.weltavia.iq3dviewer.IQ3DViewerCallback;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.Configuration;
import com.weltavia.service.UnzipUtility;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Server version is read once in the constructor. The session is read again each time the cached
 * instance is fetched.
 */
public class IQBIMOnlineService implements IQBIMContract {

    private static final String TAG = IQBIMOnlineService.class.getSimpleName();
    private static IQBIMOnlineService onlineService;
    /**
     * Inserted verbatim into each request URL, so whatever value is current when a request is
     * built is the one sent.
     */
    private String session = "";
    private double serverVersion = 0.0;

    private IQBIMOnlineService() {

        session = Configuration.getCurrentZoneData().getSession();
        serverVersion = IQUtils.GetServerVersionAsDouble();

    }

    /**
     * Only the first call constructs the instance; later calls return it after the session
     * refresh.
     */
    public static IQBIMOnlineService getOnlineService() {

        if (onlineService == null)
            onlineService = new IQBIMOnlineService();
        else
            onlineService.session = Configuration.getCurrentZoneData().getSession();

        return onlineService;
    }

    @Override
    public void downloadIQBIMFile(final String attachmentId, String taskName, final IQ3DViewerCallback.GenericCallBackHandler handler) {
        try {
            // Runs with asyncCall false and ignores taskName, so both task names trigger the same
            // zip download, which unpacks the geometry and builds the properties in one pass.
            downloadBIMFilesForId(false, attachmentId, new IQ3DViewerCallback.TaskExecutionCallback() {
                @Override
                public void onCompleted(boolean hasArg, JSONObject arg, Throwable e) {

                    // The callback's JSON and throwable are dropped, so the handler only learns
                    // success or failure, with null in both cases.
                    if (hasArg) handler.onSuccess(null);
                    else handler.onFailed(null);

                }
            });
        } catch (Exception e) {
            // Covers the IOException from creating the temporary file, plus anything thrown before
            // the request is issued.
            handler.onFailed(null);
        }
    }

    @Override
    public void getProjectName(long projectPermanentId, IQ3DViewerCallback.DataHandler handler) {
        try {
            // The session goes in the query string and the project id goes in the JSON body.
            String partialUrl = String.format("/iqmobile/IQBIM/GetProjectName?sessionid=%s", session);
            JSONObject parametersMap = new JSONObject();
            parametersMap.put("projectId", projectPermanentId);

            Configuration.SyncService.postJson(partialUrl, parametersMap, null, handler);
        } catch (Exception e) {
            // Catches the JSONException that put may throw, so failures reach the handler instead
            // of the caller.
            handler.onFailed(e.getMessage());
        }
    }

    @Override
    public void getAllSmartApps(String attachmentId, int revision, IQ3DViewerCallback.DataHandler handler) {
        // Unlike the other requests, every value goes in the query string, %d formats the
        // revision, and no body is sent. With no try block here, an exception thrown while
        // building or posting reaches the caller.
        String partialUrl = String.format("/iqmobile/iq360/GetAllSmartApps?sessionid=%s&attachmentid=%s&version=%d", session, attachmentId, revision);
        Configuration.SyncService.post(partialUrl, null, handler);
    }

    @Override
    public void getModelSmartItems(String attachmentId, int revision, IQ3DViewerCallback.DataHandler handler) {

        try {
            // The attachment id and revision travel in the JSON body under attachmentId and
            // version.
            String partialUrl = String.format("/iqmobile/IQBIM/GetModelSmartItems?sessionid=%s", session);
            JSONObject parametersMap = new JSONObject();
            parametersMap.put("attachmentId", attachmentId);
            parametersMap.put("version", revision);

            Configuration.SyncService.postJson(partialUrl, parametersMap, null, handler);

        } catch (Exception e) {
            handler.onFailed(e.getMessage());
        }
    }

    @Override
    public void getModelWaypoints(String attachmentId, int revision, IQ3DViewerCallback.DataHandler handler) {
        try {
            String partialUrl = String.format("/iqmobile/IQBIM/GetModelWaypoints?sessionid=%s", session);
            JSONObject parametersMap = new JSONObject();
            parametersMap.put("attachmentId", attachmentId);
            parametersMap.put("version", revision);

            Configuration.SyncService.postJson(partialUrl, parametersMap, null, handler);

        } catch (Exception e) {
            handler.onFailed(e.getMessage());
        }
    }


    @Override
    public void getModelMarkUps(String attachmentId, short revision, short standardView, short actualView, IQ3DViewerCallback.DataHandler handler) {
        try {
            String partialUrl = String.format("/iqmobile/IQBIM/GetModelMarkups?sessionid=%s", session);
            JSONObject parametersMap = new JSONObject();
            // The attachment id is sent as parentId, the first short as viewerType and the second
            // as type.
            parametersMap.put("parentId", attachmentId);
            parametersMap.put("version", revision);
            parametersMap.put("viewerType", standardView);
            parametersMap.put("type", actualView);

            Configuration.SyncService.postJson(partialUrl, parametersMap, null, handler);

        } catch (Exception e) {
            handler.onFailed(e.getMessage());
        }
    }

    /**
     * @param asyncCall    Boolean TRUE if Download is to performed in Async mode
     * @param attachmentId Attachment Id of the file to be Downloaded
     * @param executionHandler Interface to communicate back work completion (or failure)
     * @throws IOException if temp file cannot be created
     */
    public void downloadBIMFilesForId(boolean asyncCall, String attachmentId, final IQ3DViewerCallback.TaskExecutionCallback executionHandler) throws IOException {

        //Create temporary zip target
        File iqbimTempFile = new File(Configuration.getCurrentZoneBIMTempFilePath(attachmentId));

        // createNewFile leaves an existing file in place and otherwise creates an empty one for
        // the response handler to write into.
        if (!iqbimTempFile.exists()) iqbimTempFile.createNewFile();

        // This path has no leading slash, uses a different root from the metadata calls, and names
        // the session parameter sessionId.
        String partialUrl = String.format("EnterpriseDesktop/IQBIM/iqbim/Download?id=%s&sessionId=%s", attachmentId, session);


        //NOTE: Consider encapsulating the below handlers and pass-itembased configurations
        FileAsyncHttpResponseHandler fileHandler = new FileAsyncHttpResponseHandler(iqbimTempFile) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {

                try {
                    BIMFileUtility bimUnzipUtility = new BIMFileUtility();
                    // Unzipping comes first so that anything it extracts is on disk when
                    // buildPropertiesFile checks for the properties database.
                    bimUnzipUtility.unzip(UnzipUtility.SupportedSources.BIM, file.getAbsolutePath(), Configuration.getCurrentZoneBIMFldPath(attachmentId));
                    bimUnzipUtility.buildPropertiesFile(attachmentId);
                    // The zip is removed only after both steps succeed; if either throws
                    // IOException, the zip is kept and failure is reported.
                    file.delete();
                    executionHandler.onCompleted(true, null, null);
                } catch (IOException e) {
                    executionHandler.onCompleted(false, null, null);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {

                // Removes any partly written file before reporting failure.
                if (file.exists()) file.delete();
                executionHandler.onCompleted(false, null, null);

            }

        };

        // Both services receive the same handler and the same 300000 argument; asyncCall only
        // selects which one issues the GET.
        if (asyncCall) Configuration.AsyncService.get(partialUrl, null, fileHandler, 300000);
        else Configuration.SyncService.get(partialUrl, null, fileHandler, 300000);

    }
}
