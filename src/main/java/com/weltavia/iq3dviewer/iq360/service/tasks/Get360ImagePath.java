/*
 * Resolves a local file URL for a 360 image attachment and reports it as JSON. executeCommand
 * reads the first request entry and picks the attachment's local stream file. It then either calls
 * the stream handler directly or passes the handler to IQ360Manager.get360ImageFile. The handler
 * decides the outcome: a file that passes IQ360 validation succeeds at once; otherwise, when
 * online, the file is uploaded for scaling. Every branch writes into the one result object
 * returned at the end, whose data comes from buildResultData.
 */
package com.weltavia.iq3dviewer.iq360.service.tasks;

import com.weltavia.clientmodel.Constants;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iq3dviewer.IQ3DViewerCallback;
import com.weltavia.iq3dviewer.IQ3DViewerExecutionResult;
import com.weltavia.iq3dviewer.IQ3dViewerBaseTask;
import com.weltavia.iq3dviewer.iq360.service.IQ360Manager;
import com.weltavia.iqmobile.FileUploader;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.iqmobile.core.NetworkUtils;
import com.weltavia.service.Configuration;
import com.weltavia.service.tasks.TaskParam;

import java.io.File;
import java.util.HashMap;

import org.apache.cordova.file.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Get360ImagePath extends IQ3dViewerBaseTask {

    @Override
    protected IQ3DViewerExecutionResult<JSONObject> executeCommand(TaskParam taskParam) throws Exception {

        JSONArray commandParam = taskParam.getData();
        IQ3DViewerExecutionResult<JSONObject> result = new IQ3DViewerExecutionResult<>();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");

        if (commandParam != null) {

            // An empty data array makes getJSONObject throw JSONException, which leaves
            // executeCommand.
            JSONObject param = commandParam.getJSONObject(0);
            if (param != null) {

                JSONObject eventData = param.getJSONObject("eventData");
                // Reads id when present, else AttachmentId; getString throws if the chosen key is
                // missing.
                String attachmentId = eventData.getString(!eventData.has("id")? "AttachmentId" : "id");
                // optInt and optBoolean default to 0 and false when the keys are absent.
                int version = eventData.optInt("version");
                boolean reload = eventData.optBoolean("reload");
                result.api = param.getString("api");

                IQ360Manager manager = new IQ360Manager();

                final File streamFile = new File(Configuration.getCurrentZoneSmartItemStreamPath(attachmentId));

                IQ3DViewerCallback.StreamHandler streamHandler = new IQ3DViewerCallback.StreamHandler(streamFile) {

                    @Override
                    public void onSuccess(String data) {

                        // With reload true the file is returned as success without being
                        // validated.
                        if(IQUtils.validateIQ360File(streamFile.getAbsolutePath()) || reload ){ // If Valid return immediately

                            result.setStatus(ExecutionStatus.SUCCESS);
                            result.setData(buildResultData(streamFile.getAbsolutePath(), Constants.FileErrorStatus.UNKNOWN));
                        }
                        else {

                            if (NetworkUtils.isConnected()) { // Upload File to scale up backend for processing

                                String url = Configuration.ApiEndPoints.buildUrl("scaleimage");

                                // setUrl is static, so the endpoint is set on the class before an
                                // uploader instance is built.
                                FileUploader.setUrl(Configuration.getCurrentZoneUrl() + url);
                                FileUploader.ReturnCode uploadReturnCode = new FileUploader().uploadFile(streamFile.getAbsolutePath(), new HashMap<String, String>());

                                // Only HTTP 201 succeeds, and the data still points at the local
                                // file, not at anything from the server.
                                if (uploadReturnCode == FileUploader.ReturnCode.http201) {

                                    result.setStatus(ExecutionStatus.SUCCESS);
                                    result.setData(buildResultData(streamFile.getAbsolutePath(), Constants.FileErrorStatus.UNKNOWN));

                                } else {

                                    result.setStatus(ExecutionStatus.FAIL);
                                    result.setData(buildResultData(null, Constants.FileErrorStatus.FILE_NOT_FOUND));
                                }

                            } else {

                                // Offline, an invalid file reports INVALID_SIZE and replaces the
                                // message with invalid image.
                                result.setData(buildResultData(null, Constants.FileErrorStatus.INVALID_SIZE));
                                result.setStatus(ExecutionStatus.FAIL);
                                result.setMessage("invalid image");
                            }
                        }
                    }

                    @Override
                    public void onFailed(String err) {

                        result.setStatus(ExecutionStatus.FAIL);
                        result.setData(buildResultData(null, Constants.FileErrorStatus.FILE_NOT_FOUND));
                    }
                };

                // Example: version 2 always goes through the manager even if the file exists;
                // version 0 or 1 reuses an existing file by calling onSuccess(null) directly.
                if (version > 1) {

                    // get remote stream
                    manager.get360ImageFile(attachmentId, streamHandler);

                } else if (streamFile.exists()) {

                    streamHandler.onSuccess(null);

                } else {

                    manager.get360ImageFile(attachmentId, streamHandler);
                }
            }
        }

        return result;
    }

    public JSONObject buildResultData(String fileUrl, Constants.FileErrorStatus fileErrorStatus) {

        JSONObject data = new JSONObject();

        try {
            String url = fileUrl != null ? String.format("file://%s", fileUrl) : null;
            // The ordinal is sent, so reordering FileErrorStatus constants changes the numbers
            // callers receive.
            data.put("FileErrorStatus", fileErrorStatus.ordinal());
            data.put("HasLocalStream", fileUrl != null);
            // JSONObject.put with a null value removes the key, so FileUrl is absent when there is
            // no path.
            data.put("FileUrl", url);

        } catch (JSONException err) {
            err.getMessage();
        }

        return data;
    }
}
