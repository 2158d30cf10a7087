/*
 * Drives a 360 camera reached over its own Wi-Fi network for a Cordova plugin: registering a
 * camera, capturing with or without an on-screen preview, and copying captured files off the
 * camera. A shared instance holds the current plugin callback context, a Wi-Fi manager and a
 * camera manager. Most flows first join the camera's network through connectToCamera or
 * registerCamera and check that the camera answers through getCameraState. They then chain
 * asynchronous ThetaManager calls whose callbacks pass a result, or null on failure, down to an
 * IQ360ProcessHandler. The send*Callback methods report to the stored context, optionally return
 * to the original network, and always end the session, which drops the shared instance.
 */
package com.weltavia.iq3dviewer.iq360;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.clientmodel.Constants.MediaSource;
import com.weltavia.clientmodel.Constants.MediaType;
import com.weltavia.iqmobile.IQImageUtils;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.iqmobile.core.GenericCallBackHandler;
import com.weltavia.media.AnyConnectMediaActivityMaterial;
import com.weltavia.service.Configuration;
import com.weltavia.service.tasks.ZoneSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.weltavia.iq3dviewer.iq360.IQ360Process.IQ360Events.*;

/**
 * A single instance lives from getInstance until any send*Callback or close360Session clears
 * iq360ProcessInstance; the next getInstance then builds a fresh one with an empty file map and a
 * new UI handler.
 */
public class IQ360Process {

    public static final String TAG = "IQ360Process";


    /**
     * Request code handed to startActivityForResult when the preview activity is launched, so that
     * activity's result can be told apart from other launches.
     */
    private static final int IQ_360_REQUEST_CODE = 998;
    /**
     * File type labels written into download results: videos get ".mp4", while images get ".iq360"
     * even though their name ends in ".jpg".
     */
    private static final String IQ360VideoFileType = ".mp4";
    private static final String IQ360PhotoFileType = ".iq360";
    /**
     * Passed as the first argument to getCameraState in each connect path, after Wi-Fi reports
     * success.
     */
    private static final int MAX_PING_COUNT = 5;

    private IQMobile mainActivity;
    /**
     * Plugin context of the latest call. Each public entry that reports through send*Callback sets
     * it and those methods read it, so a newer call changes where an older pending result goes.
     */
    private CallbackContext pluginContext;
    private static IQ360Process iq360ProcessInstance;
    private IQWifiManager iqWifiManager;
    private ThetaManager thetaManager;
    /**
     * Recomputed at the start of every capture session; true when the session or the zone settings
     * ask for a preview.
     */
    private boolean showPreview;
    /**
     * Per-session file info keyed by file id; emptied by close360Session.
     */
    public Map<String, JSONObject> iq360Files;
    public IQ360UIHandler iq360UIHandler;
    /**
     * Private so instances only come from getInstance; each one gets its own UI handler and an
     * empty file map.
     */
    private IQ360Process(final IQMobile mainActivity) {
        this.mainActivity = mainActivity;
        iqWifiManager = IQWifiManager.getInstance(mainActivity);
        thetaManager = ThetaManager.getInstance();
        iq360UIHandler = new IQ360UIHandler(mainActivity);
        iq360Files = new HashMap<>();
    }

    /**
     * Lazily creates the shared instance. The activity argument is only used on that first call,
     * so later callers get an instance bound to the activity that created it until close360Session
     * resets it.
     */
    public static IQ360Process getInstance(IQMobile mainActivity) {
        if (iq360ProcessInstance == null) {
            iq360ProcessInstance = new IQ360Process(mainActivity);
        }
        return iq360ProcessInstance;
    }

    /**
     * An id that is null, empty or only spaces fails at once without touching Wi-Fi. Otherwise it
     * joins the camera's network and confirms the camera answers before reporting success with the
     * Wi-Fi info. Results after a connect attempt pass true so the device returns to its original
     * network.
     */
    public void registerCamera(String cameraId, final CallbackContext pluginContext) {
        this.pluginContext = pluginContext;
        if (cameraId != null && cameraId.trim().length() > 0) {

            // The handler is set before connectToWifi is called, so it is already in place for
            // that attempt.
            iqWifiManager.setWifiConnectionHandler(new IQWifiManager.WifiConnectionHandler() {
                @Override
                public void onSuccess(final JSONObject wifiObj) {
                    // Wi-Fi success alone is not enough; the camera must also answer
                    // getCameraState before registration counts as done.
                    thetaManager.getCameraState(MAX_PING_COUNT, new ThetaManager.CameraCallback() {
                        @Override
                        public void response(boolean flag, Object obj) {
                            if (flag) {
                                iq360UIHandler.showToast(ON_CAMERA_REGISTER_SUCCESS);
                                sendSuccessCallback(wifiObj, true);
                            } else {
                                iq360UIHandler.showToast(ON_CAMERA_REGISTER_ERROR);
                                sendErrorCallback("Failed to communicate with camera", true);
                            }
                        }
                    });
                }

                @Override
                public void onFailure(String message) {
                    iq360UIHandler.showToast(ON_CAMERA_REGISTER_ERROR);
                    sendErrorCallback(message, true);
                }
            });
            iqWifiManager.connectToWifi(cameraId, null);
        } else {
            iq360UIHandler.showToast(ON_CAMERA_REGISTER_ERROR);
            // false, because no network switch happened, so there is nothing to switch back.
            sendErrorCallback("not a valid cameraId", false);
        }
    }

    /**
     * Same checks as the plugin variant, but results go to callBackHandler and onFailed always
     * gets null. The stored plugin context, the original network and the session are left
     * untouched.
     */
    public void registerCamera(String cameraId, final GenericCallBackHandler callBackHandler) {
        if (cameraId != null && cameraId.trim().length() > 0) {

            iqWifiManager.setWifiConnectionHandler(new IQWifiManager.WifiConnectionHandler() {
                @Override
                public void onSuccess(final JSONObject wifiObj) {
                    thetaManager.getCameraState(MAX_PING_COUNT, new ThetaManager.CameraCallback() {
                        @Override
                        public void response(boolean flag, Object obj) {
                            if (flag) {
                                iq360UIHandler.showToast(ON_CAMERA_REGISTER_SUCCESS);
                                callBackHandler.onSuccess(wifiObj);
                            } else {
                                iq360UIHandler.showToast(ON_CAMERA_REGISTER_ERROR);
                                callBackHandler.onFailed(null);
                            }
                        }
                    });
                }

                @Override
                public void onFailure(String message) {
                    iq360UIHandler.showToast(ON_CAMERA_REGISTER_ERROR);
                    callBackHandler.onFailed(null);
                }
            });
            iqWifiManager.connectToWifi(cameraId, null);
        } else {
            iq360UIHandler.showToast(ON_CAMERA_REGISTER_ERROR);
            callBackHandler.onFailed(null);
        }
    }

    /**
     * Reports the serial number of the camera marked active in the zone settings as cameraId.
     * Missing settings, no active camera, or an active camera without serialNumber all end in the
     * same error.
     */
    public void getRegisteredCameraInfo(final CallbackContext pluginContext) {
        this.pluginContext = pluginContext;
        try {
            JSONObject activeCamera = getUserPrefActiveCameraInfo();
            if (activeCamera == null) {
                sendErrorCallback("No camera registered!!", false);
                return;
            }
            JSONObject response = new JSONObject();
            response.put("cameraId", activeCamera.getString("serialNumber"));
            response.put("isConnected", true);
            sendSuccessCallback(response, false);

        } catch (Exception e) {
            sendErrorCallback("No camera registered!!", false);
        }
    }

    /**
     * Copies files off the active camera only when the zone settings turn preview off. The
     * download result goes back through the plugin with a return to the original network.
     */
    public void start360DownloadSession(JSONArray downloadFiles, final CallbackContext pluginContext) {
        this.pluginContext = pluginContext;


        try {
            JSONObject IQ360Settings = ZoneSettings.getIQ360CameraSettings();
            // The flag counts as on unless enableSketch360Preview is present and not 1. A missing
            // key gives true, 1 gives true, and 0 gives false, which starts the download.
            boolean previewPref = IQ360Settings.has("enableSketch360Preview") ? (IQ360Settings.optInt("enableSketch360Preview") == 1) : true;
            List<JSONObject> downloadList = IQUtils.getList(downloadFiles);
            if (!previewPref) {
                iq360UIHandler.showToast(ON_STREAM_TRANSFER);
                downloadCaptured360Images(downloadList, new IQ360ProcessHandler<JSONArray>() {
                    @Override
                    public void completionInfo(JSONArray uploadFiles) {
                        if (uploadFiles != null) {
                            sendSuccessCallback(uploadFiles, true);
                        } else {
                            sendErrorCallback("Failed to connect to camera", true);
                        }
                    }
                });
            }
        } catch (Exception exception) {

            // Any failure here, such as settings that are null or an input array that cannot be
            // converted, reports "input error".
            sendErrorCallback("input error", true);

        }
    }

    /**
     * Starts a capture: a preview activity when preview is wanted or the source is the gallery,
     * otherwise a background capture. Required session keys are previewPref, srcType, mediatype
     * and downloadImage; fileId is optional. A missing key, no active camera or missing settings
     * throws into the catch below, which shows a connection error toast and reports the exception
     * message without switching networks.
     */
    public void start360CaptureSession(final JSONObject cameraSession, final CallbackContext pluginContext) {

        this.pluginContext = pluginContext;
        try {
            showPreview = cameraSession.getBoolean("previewPref");
            // Without a fileId, a random UUID names the capture.
            String previewFileId =  cameraSession.has("fileId") ? cameraSession.getString("fileId") :UUID.randomUUID().toString();
            MediaSource mediaSource = MediaSource.fromInt(cameraSession.getInt("srcType"));
            MediaType mediaType = MediaType.fromInt(cameraSession.getInt("mediatype"));
            boolean isDownload = cameraSession.getBoolean("downloadImage");

            // A false previewPref can still be turned on by the settings. For example, previewPref
            // false and no enableSketch360Preview key gives showPreview true.
            if (!showPreview) {
                JSONObject iQ360Settings = ZoneSettings.getIQ360CameraSettings();
                showPreview = iQ360Settings.has("enableSketch360Preview") ? (iQ360Settings.optInt("enableSketch360Preview") == 1) : true;
            }


            JSONObject activeCamera = getUserPrefActiveCameraInfo();
            // Set camera details in wifi manager
            iqWifiManager.setGuestWifiInfo(activeCamera.getString("serialNumber"), "");

            // Gallery picks always go through the activity, even when preview is off.
            if (showPreview || mediaSource == MediaSource.GALLERY) {
                // Start THETA view
                Intent iq360CameraIntent = new Intent(mainActivity, AnyConnectMediaActivityMaterial.class);
                iq360CameraIntent.putExtra("CAMERA", "iq360Camera");
                // The activity receives the raw session JSON and the active camera JSON as
                // strings.
                iq360CameraIntent.putExtra("sessionInfo", cameraSession.toString());
                iq360CameraIntent.putExtra("cameraInfo", activeCamera.toString());
                this.mainActivity.startActivityForResult(iq360CameraIntent, IQ_360_REQUEST_CODE);
            } else {
                // Capture image in background
                capture360WithoutPreview(activeCamera, previewFileId, mediaSource, mediaType, isDownload);
            }

        } catch (Exception ex) {
            iq360UIHandler.showToast(ON_CONNECTION_ERROR);
            sendErrorCallback(ex.getMessage(), false);
        }

    }

    /**
     * Joins the given camera's Wi-Fi by its serialNumber, then checks that it answers; on success
     * it passes the Wi-Fi info on. A null camera, a camera without serialNumber, a Wi-Fi failure
     * or no answer all call onFailed with null. It reports nothing to the plugin and does not
     * switch networks back, leaving that to its callers.
     */
    public void connectToCamera(final JSONObject activeCamera, final GenericCallBackHandler callBackHandler) {

        try {
            if (activeCamera != null) {
                String cameraId = activeCamera.getString("serialNumber");
                iqWifiManager.setWifiConnectionHandler(new IQWifiManager.WifiConnectionHandler() {
                    @Override
                    public void onSuccess(final JSONObject wifiInfo) {
                        thetaManager.getCameraState(MAX_PING_COUNT, new ThetaManager.CameraCallback() {
                            @Override
                            public void response(boolean flag, Object obj) {
                                if (flag) {
                                    callBackHandler.onSuccess(wifiInfo);
                                } else {
                                    callBackHandler.onFailed(null);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(String message) {
                        callBackHandler.onFailed(null);
                    }
                });
                iqWifiManager.connectToWifi(cameraId, null);
            } else {
                callBackHandler.onFailed(null);
            }
        } catch (Exception ex) {
            callBackHandler.onFailed(null);
        }
    }


    /**
     * Background capture chain: connect, set options and shoot through takePicture, then report. A
     * successful capture is sent with false, so the device stays on the camera network; failures
     * pass true to switch back.
     */
    public void capture360WithoutPreview(JSONObject activeCamera, final String previewFileId, final MediaSource mediaSource, final MediaType mediaType, final boolean isDownload) throws JSONException {

        // The connecting toast only appears when not already connected; the capture toast then
        // replaces it.
        if (!iqWifiManager.checkIfConnected())
            iq360UIHandler.showToast(ON_CONNECTING);

        connectToCamera(activeCamera, new GenericCallBackHandler() {
            @Override
            public void onSuccess(final JSONObject wifiInfo) {
                iq360UIHandler.showToast(ON_IMAGE_CAPTURE);
                takePicture(wifiInfo, previewFileId, mediaType, new IQ360ProcessHandler<JSONArray>() {
                    @Override
                    public void completionInfo(JSONArray uploadFiles) {
                        if (uploadFiles != null) {
                            sendSuccessCallback(uploadFiles, false);
                            // Hidden after sending so the capture toast does not linger.
                            iq360UIHandler.hideToast();
                        } else {
                            iq360UIHandler.showToast(ON_MEDIA_CAPTURE_ERROR);
                            sendErrorCallback("Failed to capture image", true);
                        }
                    }
                });
            }

            @Override
            public void onFailed(Throwable e) {
                iq360UIHandler.showToast(ON_CONNECTION_ERROR);
                sendErrorCallback("Failed to capture image", true);
            }
        });

    }

    /**
     * Sets camera options for the media type, then takes the shot. Only if both steps report
     * success does it build a one-entry result from the fileUrl the camera returns. Any failed
     * step or JSON error hands null to callback, which callers treat as failure.
     */
    public void takePicture(final JSONObject wifiInfo, final String previewFileId, final MediaType mediaType, final IQ360ProcessHandler<JSONArray> callback) {
        thetaManager.setCameraOptions(mediaType, new ThetaManager.CameraCallback<JSONObject>() {
            @Override
            public void response(boolean flag, JSONObject obj) {
                if (flag) {
                    thetaManager.takePicture(new ThetaManager.CameraCallback<JSONObject>() {
                        @Override
                        public void response(boolean flag, JSONObject obj) {
                            if (flag) {
                                String fileUrl = obj.optString("fileUrl");
                                try {
                                    // The serial number comes from the camera info the preview
                                    // passes (serialNumber) or the Wi-Fi info of connect (deviceId).
                                    JSONArray uploadFiles = buildCaptureResponse(previewFileId, mediaType, fileUrl, wifiInfo.optString("serialNumber", wifiInfo.optString("deviceId")));
                                    callback.completionInfo(uploadFiles);
                                } catch (Exception ex) {
                                    callback.completionInfo(null);
                                }
                            } else {
                                callback.completionInfo(null);
                            }
                        }
                    });
                } else {
                    callback.completionInfo(null);
                }
            }
        });
    }

    /**
     * Downloads, one after another, the listed files that belong to the active camera, and hands
     * the successful ones to callBackHandler as one array. With no matching files it answers at
     * once with an empty array without connecting. A missing active camera or serialNumber answers
     * null.
     */
    public void downloadCaptured360Images(List<JSONObject> downloadList, final IQ360ProcessHandler<JSONArray> callBackHandler) {
        try {
            JSONObject activeCamera = getUserPrefActiveCameraInfo();
            String cameraId = activeCamera.getString("serialNumber");

            iqWifiManager.setGuestWifiInfo(cameraId, "");

            // Only files whose JSON mentions the active camera's serial number are downloaded.
            final List<JSONObject> activeCameraFiles = getActiveCameraFilesInfo(cameraId, downloadList);

            if (activeCameraFiles.size() > 0) {
                // Connect to Wifi
                connectToCamera(activeCamera, new GenericCallBackHandler() {
                    @Override
                    public void onSuccess(final JSONObject wifiInfo) {

                        final JSONArray copiedStreams = new JSONArray();
                        Iterator<JSONObject> iterator = activeCameraFiles.iterator();
                        // Each pass blocks on a fresh latch until downloadStream reports, so one
                        // file's download finishes before the next starts. The thread running
                        // onSuccess is held for the whole loop.
                        while (iterator.hasNext()) {
                            // Download one file at a time
                            final CountDownLatch downloadStreamLatch = new CountDownLatch(1);
                            try {
                                JSONObject file = iterator.next();
                                downloadStream(file, new IQ360ProcessHandler<JSONObject>() {
                                    @Override
                                    public void completionInfo(JSONObject fileObj) {
                                        // Failed downloads report null and are left out, so the
                                        // array can be shorter than the list.
                                        if (fileObj != null)
                                            copiedStreams.put(fileObj);
                                        // iterator.next() already ran for this file, so hasNext is
                                        // false only in the last file's callback. For example,
                                        // with two files the completion fires once, after the
                                        // second download.
                                        if (!iterator.hasNext())
                                            callBackHandler.completionInfo(copiedStreams);
                                        downloadStreamLatch.countDown();
                                    }
                                });
                                // Blocks until countDown in the callback above.
                                downloadStreamLatch.await();
                            } catch (InterruptedException ex) {
                                callBackHandler.completionInfo(null);
                            }
                        }
                    }

                    @Override
                    public void onFailed(Throwable e) {
                        callBackHandler.completionInfo(null);
                    }
                });
            } else {
                callBackHandler.completionInfo(new JSONArray());
            }
        } catch (Exception e) {
            callBackHandler.completionInfo(null);
        }
    }

    /**
     * Fetches details for one file (start 0, limit 1) by its thetaFileUrl and downloads it under
     * its id. It then stamps the id the download returns into the details as fileId and converts
     * them with buildStreamDownloadResponse. A missing id, thetaFileUrl or fileType, a failed step
     * or a JSON error all give null.
     */
    public void downloadStream(final JSONObject downloadFile, final IQ360ProcessHandler<JSONObject> processHandler) {

        try {
            final String fileId = downloadFile.getString("id");
            final String fileUrl = downloadFile.getString("thetaFileUrl");
            final MediaType mediaType = MediaType.fromInt(downloadFile.getInt("fileType"));

            thetaManager.getFilesDetails(mediaType, fileUrl, 0, 1, new ThetaManager.CameraCallback<JSONArray>() {
                @Override
                public void response(boolean flag, final JSONArray fileDetails) {
                    if (flag) {
                        thetaManager.downloadImage(fileUrl, fileId, new ThetaManager.CameraCallback<String>() {
                            @Override
                            public void response(boolean flag, String outFileId) {
                                if (flag) {
                                    try {
                                        fileDetails.getJSONObject(0).put("fileId", outFileId);
                                        JSONArray downloadedFileDetails = buildStreamDownloadResponse(mediaType, fileDetails);
                                        // Only the first converted entry is returned, matching the
                                        // single entry requested.
                                        processHandler.completionInfo(downloadedFileDetails.optJSONObject(0));
                                    } catch (JSONException e) {
                                        processHandler.completionInfo(null);
                                    }
                                } else {
                                    processHandler.completionInfo(null);
                                }
                            }
                        });
                    } else {
                        processHandler.completionInfo(null);
                    }
                }
            });
        } catch (Exception ex) {
            processHandler.completionInfo(null);
        }
    }

    /**
     * Lists files on the active camera. With capturedFiles given, it asks for each file's details
     * separately and calls callBackHandler once per file, each time with that file's details
     * carrying its id. Otherwise it asks for one page using start and limit. No active camera or a
     * failed connect gives null.
     */
    public void getGalleryFiles(final MediaType mediaType, final List<JSONObject> capturedFiles, final int start, final int limit, final IQ360ProcessHandler<JSONArray> callBackHandler) {
        connectToCamera(getUserPrefActiveCameraInfo(), new GenericCallBackHandler() {
            @Override
            public void onSuccess(final JSONObject wifiInfo) {
                if (capturedFiles.size() > 0) {
                    // Fetch details of the given files only
                    for (JSONObject capturedFile : capturedFiles) {
                        try {
                            final String fileId = capturedFile.getString("id");
                            String fileUrl = capturedFile.getString("thetaFileUrl");
                            MediaType fileMediaType = MediaType.fromInt(capturedFile.getInt("fileType"));
                            thetaManager.getFilesDetails(fileMediaType, fileUrl, 0, 1, new ThetaManager.CameraCallback<JSONArray>() {
                                @Override
                                public void response(boolean flag, JSONArray fileDetails) {
                                    // A JSONException while stamping ids drops this file's result,
                                    // and no callback is made for it.
                                    try {
                                        for (int i = 0; i < fileDetails.length(); i++) {
                                            // The camera's details are tagged with the caller's id
                                            // so results can be matched back to the input files.
                                            fileDetails.getJSONObject(i).put("id", fileId);
                                        }
                                        callBackHandler.completionInfo(fileDetails);
                                    } catch (JSONException ex) {
                                        // ignored
                                    }
                                }
                            });
                        } catch (JSONException ex) {
                            callBackHandler.completionInfo(null);
                        }
                    }
                } else {
                    // With no files named, the request goes by mediaType with a null url and the
                    // caller's start and limit, and the result is passed on whatever the flag.
                    thetaManager.getFilesDetails(mediaType, null, start, limit, new ThetaManager.CameraCallback<JSONArray>() {
                        @Override
                        public void response(boolean flag, JSONArray fileDetails) {
                            callBackHandler.completionInfo(fileDetails);
                        }
                    });
                }
            }

            @Override
            public void onFailed(Throwable e) {
                callBackHandler.completionInfo(null);
            }
        });
    }

    /**
     * Ends the session by clearing file info and dropping the shared instance, so the next
     * getInstance builds a new one.
     */
    public void close360Session() {
        iq360Files.clear();
        iq360ProcessInstance = null;
    }


    /**
     * Returns the first entry in thetaCameras whose isActive is true. It returns null when
     * settings are null, the array is missing, or no entry is active.
     */
    private JSONObject getUserPrefActiveCameraInfo() {
        JSONObject result = null;

        JSONObject IQ360Settings = ZoneSettings.getIQ360CameraSettings();

        if (IQ360Settings != null) {
            try {
                JSONArray cameras = IQ360Settings.getJSONArray("thetaCameras");
                for (int i = 0; i < cameras.length(); i++) {
                    JSONObject camera = cameras.getJSONObject(i);
                    if (camera.optBoolean("isActive"))
                        return camera;
                }
            } catch (JSONException ex) {
                // no active camera
            }
        }
        return result;
    }

    /**
     * Keeps, in their original order, the files whose JSON text contains the camera id anywhere,
     * in any field.
     */
    private List<JSONObject> getActiveCameraFilesInfo(String activeCamera, List<JSONObject> downloadList) throws JSONException {

        List<JSONObject> activeCameraFiles = new ArrayList<>();

        for (int i = 0; i < downloadList.size(); i++) {

            JSONObject file = downloadList.get(i);
            if (file.toString().contains(activeCamera)) {
                activeCameraFiles.add(file);
            }
        }

        return activeCameraFiles;
    }

    /**
     * A repeated fileId replaces the earlier info.
     */
    public void add360FileInfo(String fileId, JSONObject fileInfo) {
        iq360Files.put(fileId, fileInfo);
    }

    /**
     * Returns a new list of the current values in no set order, so changes to the list do not
     * change the map.
     */
    public List<JSONObject> get360FilesInfo() {
        return new ArrayList<JSONObject>(iq360Files.values());
    }

    public void remove360FileInfo(String fileId) {
        iq360Files.remove(fileId);
    }

    /**
     * Only some events have text in getMessage; the rest, such as ON_CONNECTED, produce an empty
     * message.
     */
    public enum IQ360Events {
        ON_CONNECTING,
        ON_CONNECTED,
        ON_DISCONNECT,
        ON_CONNECTION_ERROR,
        ON_PREVIEW_START,
        ON_PREVIEW_STOP,
        ON_IMAGE_CAPTURE,
        ON_IMAGE_CAPTURED,
        ON_VIDEO_CAPTURE,
        ON_VIDEO_CAPTURED,
        ON_STREAM_TRANSFER,
        ON_STREAM_TRANSFERRED,
        ON_MEDIA_CAPTURE_ERROR,
        ON_CAMERA_NOT_SUPPORTED,
        ON_CAMERA_REGISTER_SUCCESS,
        ON_CAMERA_REGISTER_ERROR
    }
    /**
     * An inner class so it can use the outer mainActivity. Every UI change is posted with
     * runOnUiThread, so callers on any thread can use it.
     */
    public class IQ360UIHandler {
        IQMobile mContext;
        ProgressDialog progressDialog;
        Toast toast;
        public IQ360UIHandler(IQMobile context) {
            mContext = context;
        }

        /**
         * Reuses one dialog until hideProgress drops it, after which the next call builds a new
         * one. The user cannot cancel the dialog.
         */
        void showProgress(final IQ360Events event) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog == null)
                        progressDialog = new ProgressDialog(mainActivity);
                    progressDialog.setCancelable(false);
                    progressDialog.setProgressStyle(R.drawable.rounded_corner);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setMessage(getMessage(event));
                    progressDialog.getWindow().setGravity(Gravity.CENTER);
                    progressDialog.show();
                }
            });
        }

        void hideProgress() {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
            });
        }

        /**
         * One toast is made on first use and afterwards only given new text, so a new message
         * replaces the shown one instead of stacking.
         */
        public void showToast(final IQ360Events event) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (toast == null) {
                        toast = Toast.makeText(mainActivity, getMessage(event), Toast.LENGTH_LONG);
                    } else {
                        toast.setText(getMessage(event));
                    }
                    toast.show();
                }
            });
        }

        /**
         * Cancels but keeps the toast, so the next showToast gives the same object new text and
         * shows it again.
         */
        public void hideToast() {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (toast != null) {
                        toast.cancel();
                    }
                }
            });
        }

        /**
         * Events without a case here fall through to the empty string.
         */
        public String getMessage(IQ360Events event) {
            String message = "";
            switch (event) {
                case ON_CONNECTING:
                    message = "Connecting to 360 camera...";
                    break;
                case ON_IMAGE_CAPTURE:
                    message = "Acquiring Image...";
                    break;
                case ON_VIDEO_CAPTURE:
                    message = "360 Video capture in progress...";
                    break;
                case ON_STREAM_TRANSFER:
                    message = "Transferring files from camera...";
                    break;
                case ON_MEDIA_CAPTURE_ERROR:
                    message = "Please make sure Camera and its Wifi are ON and retry. ";
                    break;
                case ON_CAMERA_NOT_SUPPORTED:
                    message = "Camera firmware not supported.";
                    break;
                case ON_CAMERA_REGISTER_SUCCESS:
                    message = "Camera successfully added.";
                    break;
                case ON_CAMERA_REGISTER_ERROR:
                    message = "Connection failed, please re-enter camera id and turn ON wifi to retest.";
                    break;
                case ON_CONNECTION_ERROR:
                    message = "Please make sure Camera and its Wifi are ON and retry.";
                    break;
            }
            return message;
        }
    }

    // *********************** Utilities ****************************
    public JSONArray buildCaptureResponse(String previewFileId, MediaType mediaType, String fileUrl, String serialNumber) throws JSONException {

        // Wraps one entry holding the preview or generated id, the camera file url and the camera
        // serial. The media type is stored as its ordinal, so its position in MediaType decides
        // the fileType number.
        JSONArray returnObject = new JSONArray();
        JSONObject fileInfo = new JSONObject();

        fileInfo.put("id", previewFileId);
        fileInfo.put("thetaFileUrl", fileUrl);
        fileInfo.put("cameraId", serialNumber);
        fileInfo.put("fileType", mediaType.ordinal());

        returnObject.put(fileInfo);
        return returnObject;
    }

    /**
     * Turns camera file details into upload entries keyed by fileId: id and itemId both take
     * fileId, and name adds ".jpg" for images or ".mp4" otherwise. For example, fileId "abc" as an
     * image gives name "abc.jpg" and fileType ".iq360". A JSONException on any entry stops the
     * loop, but entries built before it are still returned.
     */
    private JSONArray buildStreamDownloadResponse(MediaType mediaType, JSONArray streamFileDetails) {

    JSONArray returnFilesArray = new JSONArray();
    try {

        for (int i = 0; i < streamFileDetails.length(); i++) {
            JSONObject streamFileInfo = streamFileDetails.getJSONObject(i);
            JSONObject downloadFileInfo = new JSONObject();

            downloadFileInfo.put("id", streamFileInfo.getString("fileId"));
            downloadFileInfo.put("itemId", streamFileInfo.getString("fileId"));
            downloadFileInfo.put("name", streamFileInfo.getString("fileId") + (mediaType == MediaType.IMAGE ? ".jpg" : ".mp4"));
            downloadFileInfo.put("fileType", (mediaType == MediaType.IMAGE)? IQ360PhotoFileType : IQ360VideoFileType);
            if (mediaType == MediaType.IMAGE) {
                // Prefers the camera's dateTimeZone; without it, reads the original date from the
                // downloaded jpg at the queued file path. Either way the text is parsed with the
                // pattern yyyy:MM:dd HH:mm:ss and rewritten as MM/dd/yyyy HH:mm:ss.
                String dt = streamFileInfo.has("dateTimeZone") ? streamFileInfo.getString("dateTimeZone") : IQImageUtils.getFileOrignalDateTime("jpg", Configuration.getQueuedFilePath(streamFileInfo.getString("fileId")));
                // When no date is found, neither exifDateTime nor deviceDateTime is set.
                if (dt != null) {
                    downloadFileInfo.put("exifDateTime", IQUtils.changeDateFormate(dt, "yyyy:MM:dd HH:mm:ss", "MM/dd/yyyy HH:mm:ss"));
                    downloadFileInfo.put("deviceDateTime", false);
                }
            }else if(mediaType == MediaType.RECORDING){
                // Recordings must carry duration in the details; a missing one throws and stops
                // the loop.
                downloadFileInfo.put("duration" ,streamFileInfo.getInt("duration"));
                downloadFileInfo.put("filesModeFileType" ,"360 Video");
            }
            // A base64 thumbnail, when present, is saved to the zone thumbnail cache under the
            // file id.
            if (streamFileInfo.has("thumbnail")) {
                IQUtils.saveBase64Image(streamFileInfo.getString("thumbnail"), Configuration.getCurrentZoneThumbnailCache(streamFileInfo.getString("fileId")));
            }

            returnFilesArray.put(downloadFileInfo);
        }


    } catch (JSONException ex) {
        Log.e(TAG, "JSONException", ex);
    }
        return returnFilesArray;
    }


    /**
     * Wraps the array as Data with its length as total; for example, two files give total 2. The
     * original network is restored first when asked, and the session always ends in finally, even
     * when building the response fails.
     */
    public void sendSuccessCallback(JSONArray result, boolean connectToOriginalWifi) {
        if (connectToOriginalWifi)
            iqWifiManager.connectBackToOriginalNetwork();
        try {
            JSONObject response = new JSONObject();
            response.put("message", "Success");
            response.put("Data", result);
            response.put("total", result.length());

            this.pluginContext.success(response);
        } catch (JSONException ex) {
            Log.d(TAG, ex.getMessage());
        } finally {
            close360Session();
        }
    }

    /**
     * Same as the array variant but without total.
     */
    public void sendSuccessCallback(JSONObject result, boolean connectToOriginalWifi) {
        if (connectToOriginalWifi)
            iqWifiManager.connectBackToOriginalNetwork();
        try {
            JSONObject response = new JSONObject();
            response.put("message", "Success");
            response.put("Data", result);

            this.pluginContext.success(response);
        } catch (JSONException ex) {
            Log.d(TAG, ex.getMessage());
        } finally {
            close360Session();
        }
    }

    /**
     * Sends the message as the error payload. Like the success senders, it may restore the network
     * first and always ends the session.
     */
    public void sendErrorCallback(String errorMessage, boolean connectToOriginalWifi) {
        if (connectToOriginalWifi)
            iqWifiManager.connectBackToOriginalNetwork();
        try {
            JSONObject response = new JSONObject();
            response.put("message", errorMessage);
            this.pluginContext.error(response);
        } catch (JSONException ex) {
            Log.d(TAG, ex.getMessage());
        } finally {
            close360Session();
        }
    }

    /**
     * Single-method result hook used by the async chains here; by this class's convention, null
     * means failure.
     */
    public interface IQ360ProcessHandler<T> {
        void completionInfo(T obj);
    }
}
