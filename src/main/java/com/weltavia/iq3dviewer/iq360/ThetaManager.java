/*
 * Drives a camera over its HTTP JSON command interface: it reads the camera state, sets and reads
 * options, takes pictures, starts and stops video capture, lists stored files, downloads files to
 * local paths and opens a live preview stream. One lazily created instance shares a single
 * SyncHttpClient and a base URL read from the app's resources. Most commands POST a body shaped
 * like {"name": ..., "parameters": ...} to base_url + "/commands/execute". Results come back
 * through CameraCallback, and because the client is synchronous, each callback runs on the calling
 * thread before the method returns. A picture that is still processing is followed by requests to
 * /commands/status with the command id, while getLivePreview uses HttpURLConnection directly and
 * hands its response stream to the caller.
 */
package com.weltavia.iq3dviewer.iq360;

import android.os.Handler;
import android.os.Looper;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.clientmodel.Constants;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.Configuration;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThetaManager {
    public static final String TAG = "ThetaManager";
    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static ThetaManager thetaManagerInstance;
    /**
     * SyncHttpClient runs each request on the calling thread and calls the response handler there
     * before post or get returns. Every method that uses it therefore blocks, and each must be
     * called off the Android main thread, where network access is refused.
     */
    private SyncHttpClient asyncClient = new SyncHttpClient();
    private CameraCallback cameraCallback;
    /**
     * Read once from the app's string resources when the instance is built, so IQMobile.appMobile
     * must already be set by the first getInstance call. Each command path, such as
     * /commands/execute or /state, is appended to this value.
     */
    private String base_url = IQMobile.appMobile.getString(R.string.theta_osc_url);

    /**
     * Result channel for every request here: success gives the outcome and result carries the
     * payload. Every response(false, ...) call in this class passes a null result.
     */
    public interface CameraCallback<T> {
        void response(boolean success, T result);
    }
    public interface ThetaCameraCallback {
        void onCapture();
        void startSession();
        void tearDownSession(String s, String s1);
        void connected();
        void onDisconnected(String reason);
        void onError(Throwable throwable);
        void onCopy();
    }
    /**
     * Creates the single instance lazily, so all callers share one HTTP client and one base URL.
     */
    public static ThetaManager getInstance() {
        if (thetaManagerInstance == null) {
            thetaManagerInstance = new ThetaManager();
        }
        return thetaManagerInstance;
    }
    private ThetaManager() {
    }


    /**
     * Posts to base_url + "/state", a URL built by buildUrl, and passes the reply's "state" object
     * to the callback. retries counts total attempts: with retries 3, a non-200 reply retries with
     * 2, then with 1, and at 1 retryCount becomes 0, so the next non-200 reply reports failure,
     * which gives at most three requests. Failures arriving through either onFailure overload
     * report false at once, with no retry.
     */
    public void getCameraState(final int retries, final CameraCallback cameraCallback) {
        String cameraState = "state";
        final int retryCount = retries - 1;
        String cameraCommandState = buildUrl(cameraState);
        // No body is sent, although the content type is still given as JSON.
        asyncClient.post(null, cameraCommandState, null, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject errorResponse) {
                if (statusCode == 200) {
                    try {
                        // A 200 reply without a "state" object throws JSONException here, which is
                        // reported as a failure and not retried.
                        cameraCallback.response(true, errorResponse.getJSONObject("state"));
                    } catch (JSONException jException) {
                        cameraCallback.response(false, null);
                    }
                } else {
                    if (retryCount > 0)
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        getCameraState(retryCount, cameraCallback);
                                    }
                                }).start();
                            }
                        }, 1000);
                    else
                        cameraCallback.response(false, null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                cameraCallback.response(false, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                cameraCallback.response(false, null);
            }

        });
    }


    /**
     * Sends camera.setOptions with only captureMode, for example
     * {"name":"camera.setOptions","parameters":{"options":{"captureMode":"video"}}} for RECORDING.
     * Every other media type sends "image". On a 200 reply the whole reply object is passed on.
     */
    public void setCameraOptions(Constants.MediaType mediaType, final CameraCallback cameraCallback) {
        try {
            JSONObject jsonOptions = new JSONObject();
            jsonOptions.put("captureMode", "image");
            if (mediaType == Constants.MediaType.RECORDING) {
                jsonOptions.put("captureMode", "video");
            }
            JSONObject jsonParameters = new JSONObject();
            jsonParameters.put("options", jsonOptions);
            JSONObject jsonCommandState = new JSONObject();
            jsonCommandState.put("name", "camera.setOptions");
            jsonCommandState.put("parameters", jsonParameters);
            StringEntity postBodyString = new StringEntity(jsonCommandState.toString());
            asyncClient.post(null, base_url + "/commands/execute", postBodyString, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (statusCode == 200) {
                        cameraCallback.response(true, response);
                    } else {
                        cameraCallback.response(false, null);
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    cameraCallback.response(false, null);
                }
            });

        } catch (Exception e) {
            // Any exception thrown while building or sending the request is reported to the
            // callback as a failure.
            cameraCallback.response(false, null);
        }
    }

    /**
     * Sends camera.getOptions asking for the six option names listed, which cover the current iso
     * and file format and the supported values for iso, file format, capture mode and preview
     * format. The full reply goes to the callback.
     */
    public void getCameraOptions(final CameraCallback cameraCallback) {
        try {
            final String optionNames[] = {"iso",
                    "isoSupport",
                    "fileFormat",
                    "fileFormatSupport",
                    "captureModeSupport",
                    "previewFormatSupport"};
            JSONObject jsonOptions = new JSONObject();
            JSONObject jsonParameters = new JSONObject();
            jsonParameters.put("optionNames", new JSONArray(Arrays.asList(optionNames)));
            // An empty options object is sent alongside optionNames.
            jsonParameters.put("options", jsonOptions);
            JSONObject jsonCommandState = new JSONObject();
            jsonCommandState.put("name", "camera.getOptions");
            jsonCommandState.put("parameters", jsonParameters);
            StringEntity postBodyString = new StringEntity(jsonCommandState.toString());
            asyncClient.post(null, base_url + "/commands/execute", postBodyString, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (statusCode == 200) {
                        cameraCallback.response(true, response);
                    } else {
                        cameraCallback.response(false, null);
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    cameraCallback.response(false, null);
                }
            });

        } catch (Exception e) {
            cameraCallback.response(false, null);
        }
    }

    /**
     * Issues camera.takePicture. If the reply's state is inProgress, the reply's id is handed to
     * checkForCommandStatus, and that method delivers the callback. Otherwise the reply's results
     * object is passed on with success true, or null if the reply has no results.
     */
    public void takePicture(final CameraCallback cameraCallback) {
        try {
            JSONObject jsonCommandState = new JSONObject();
            jsonCommandState.put("name", "camera.takePicture");
            StringEntity postBodyString = new StringEntity(jsonCommandState.toString());
            asyncClient.post(null, base_url + "/commands/execute", postBodyString, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (statusCode == 200) {
                        if (response.optString("state").equalsIgnoreCase("inProgress")){
                            checkForCommandStatus(response.optString("id"),cameraCallback);
                        } else {
                            JSONObject jsonResults = response.optJSONObject("results");
                            cameraCallback.response(true, jsonResults);
                        }

                    } else {
                        cameraCallback.response(false, null);
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    cameraCallback.response(false, null);
                }
            });

        } catch (Exception e) {
            cameraCallback.response(false, null);
        }
    }

    /**
     * Posts {"id": id} to /commands/status. Each inProgress reply at once triggers another status
     * request for the id that reply carries, nested in this handler on the same thread. A done
     * reply delivers its results object to the callback that takePicture was given.
     */
    private void checkForCommandStatus(String id, final CameraCallback callback){
        try {
            JSONObject jsonCommandState = new JSONObject();
            jsonCommandState.put("id", id);
            StringEntity postBodyString = new StringEntity(jsonCommandState.toString());
            asyncClient.post(null, base_url + "/commands/status", postBodyString, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    String state = response.optString("state");
                    if (state.equalsIgnoreCase("inProgress")) {
                        checkForCommandStatus(response.optString("id"), callback);
                    } else if (state.equalsIgnoreCase("done")) {
                        JSONObject jsonResults = response.optJSONObject("results");
                        callback.response(true, jsonResults);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    callback.response(false, null);
                }
            });

        } catch (Exception e) {
            callback.response(false, null);
        }
    }

    /**
     * Lists stored files with camera.listFiles and passes the reply's results.entries array to the
     * callback. Paging has two modes: when startfileName is set, listing continues from that file
     * through _startFileUrl and startPosition is ignored; when it is null, startPosition indexes
     * into the list sorted newest first. For example, a null name with startPosition 20 and
     * entryCount 10 asks for 10 entries starting at position 20 of that order.
     */
    public void getFilesDetails(Constants.MediaType mediaType, String startfileName,
                                int startPosition, int entryCount, final CameraCallback cameraCallback) {
        try {
            // Defaults to image, so media types other than IMAGE and RECORDING also list images.
            String fileType = "image";
            if (mediaType == Constants.MediaType.IMAGE) {
                fileType = "image";
            } else if (mediaType == Constants.MediaType.RECORDING) {
                fileType = "video";
            }
            JSONObject jsonCommandState = new JSONObject();
            jsonCommandState.put("name", "camera.listFiles");
            JSONObject jsonParameters = new JSONObject();
            if (startfileName != null) {
                jsonParameters.putOpt("_startFileUrl", startfileName);
            } else {
                jsonParameters.putOpt("startPosition", startPosition);
                jsonParameters.putOpt("_sort", "newest");
            }
            jsonParameters.putOpt("entryCount", entryCount);
            jsonParameters.putOpt("fileType", fileType);
            // Asks for detailed entries, with thumbnails capped at a size of 640.
            jsonParameters.putOpt("maxThumbSize", 640);
            jsonParameters.putOpt("_detail", true);
            jsonCommandState.put("parameters", jsonParameters);
            StringEntity postBodyString = new StringEntity(jsonCommandState.toString());
            asyncClient.post(null, base_url + "/commands/execute", postBodyString, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (statusCode == 200) {
                        try {
                            JSONArray array = response.getJSONObject("results").getJSONArray("entries");
                            cameraCallback.response(true, array);
                        } catch (JSONException e) {
                            Log.d(TAG, e.getMessage());
                        }
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    cameraCallback.response(false, null);
                }
            });

        } catch (Exception e) {
            cameraCallback.response(false, null);
        }
    }

    /**
     * Starts recording with camera.startCapture and passes the full reply on a 200 status. In this
     * class, setCameraOptions with RECORDING is what switches captureMode to video.
     */
    public void startVideoCapture(final CameraCallback cameraCallback) {
        try {
            JSONObject jsonCommandState = new JSONObject();
            jsonCommandState.put("name", "camera.startCapture");
            StringEntity postBodyString = new StringEntity(jsonCommandState.toString());
            asyncClient.post(null, base_url + "/commands/execute", postBodyString, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (statusCode == 200) {
                        cameraCallback.response(true, response);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    cameraCallback.response(false, null);
                }
            });

        } catch (Exception e) {
            cameraCallback.response(false, null);
        }
    }

    /**
     * Stops recording with camera.stopCapture and reports success, with the full reply, only for a
     * 200 reply whose state equals "done" exactly. That check is case-sensitive, unlike the state
     * checks in takePicture.
     */
    public void stopVideoCapture(final CameraCallback callback) {
        try {
            JSONObject jsonCommandState = new JSONObject();
            jsonCommandState.put("name", "camera.stopCapture");
            StringEntity postBodyString = new StringEntity(jsonCommandState.toString());
            asyncClient.post(null, base_url + "/commands/execute", postBodyString, "application/json", new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					try {
						// getString throws when the reply has no state field, and that exception
						// is only logged.
						if (statusCode == 200 && response.getString("state").equals("done")) {
							callback.response(true, response);
						}
					} catch (JSONException e) {
						Log.e(TAG, e.getMessage());
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					callback.response(false, null);
				}
			});

        } catch (Exception e) {
            callback.response(false, null);
        }
    }

    /**
     * Downloads imagePath into the fixed file named by IQUtils.get360VideoFileName, replacing any
     * earlier file there. On success it passes a JSON object whose filepath entry holds the
     * absolute File. Unlike the public overload, errors while creating the file propagate to the
     * caller as IOException and do not reach the callback.
     */
    private void downloadImage(String imagePath, final CameraCallback cameraCallback)
            throws IOException {
        File imgFile = new File(IQUtils.get360VideoFileName());
        if (imgFile.exists()) {
            imgFile.delete();
        }
        imgFile.createNewFile();
        // FileAsyncHttpResponseHandler writes the response body into the given file. With the
        // synchronous client, the download finishes and the callback runs before get returns.
        FileAsyncHttpResponseHandler asyncHttpResponseHandler = new FileAsyncHttpResponseHandler(imgFile) {
            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
                cameraCallback.response(false, null);
            }

            @Override
            public void onSuccess(int i, Header[] headers, File file) {
                if (file.exists()) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        // The stored value is a File object, not a String, so readers of filepath
                        // receive a File.
                        jsonObject.put("filepath", file.getAbsoluteFile());
                        cameraCallback.response(true, jsonObject);
                    } catch (JSONException e) {
                        cameraCallback.response(false, null);
                    }
                }
            }
        };

        asyncClient.get(null, imagePath, asyncHttpResponseHandler);
    }


    /**
     * Downloads imagePathUrl into the queued-file location that Configuration derives from
     * imagePath, replacing any existing file there. Success passes back imagePath itself, not the
     * derived path, so the file location has to be recomputed from it with
     * Configuration.getQueuedFilePath.
     */
    public void downloadImage(String imagePathUrl, final String imagePath,
                              final CameraCallback callBackHandler) {
        try {
            File dstFile = new File(Configuration.getQueuedFilePath(imagePath));
            if (dstFile.exists()) {
                dstFile.delete();
            }
            // Creating the file can throw, for example when its directory does not exist; the
            // catch below turns that into a failure callback.
            dstFile.createNewFile();
            FileAsyncHttpResponseHandler asyncHttpResponseHandler = new FileAsyncHttpResponseHandler(dstFile) {
                @Override
                public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
                    callBackHandler.response(false, null);
                }

                @Override
                public void onSuccess(int i, Header[] headers, File file) {
                    callBackHandler.response(true, imagePath);
                }
            };
            asyncClient.get(null, imagePathUrl, asyncHttpResponseHandler);
        } catch (Exception e) {
            callBackHandler.response(false, null);
        }
    }

    /**
     * Opens the camera's live preview with a raw HttpURLConnection POST of
     * {"name":"camera.getLivePreview"} and returns the response body stream unread. The call
     * blocks while connecting, and the caller owns the returned stream, which it must read off the
     * main thread and close. On an I/O failure, the error body is read, parsed and closed, and
     * then the original IOException is rethrown.
     */
    public InputStream getLivePreview() throws IOException, JSONException {
        HttpURLConnection mConnection = null;
        InputStream mInputStream = null;

        mConnection = createHttpConnection("POST", "/commands/execute");

        JSONObject params = new JSONObject();

        try {
            params.put("name", "camera.getLivePreview");

            OutputStream mOutputStream = mConnection.getOutputStream();
            mOutputStream.write(params.toString().getBytes());
            mConnection.connect();
            mOutputStream.flush();
            mOutputStream.close();

            // getInputStream throws IOException for an error status of 400 or above, which sends
            // control to the catch below.
            mInputStream = mConnection.getInputStream();
            return mInputStream;

        } catch (IOException e) {
            e.printStackTrace();

            // Read the error message if getting an input stream fails
            mInputStream = mConnection.getErrorStream();
            // getErrorStream returns null when there is no error body, for example when the
            // connection itself failed, and the parse is skipped in that case.
            try {
                if (mInputStream != null) {
                    String inputString = InputStreamToString(mInputStream);
                    JSONObject errorJson = new JSONObject(inputString);
                    // Expects an error reply shaped like {"error":{"message":...}}. Any other
                    // shape throws JSONException, which is only printed.
                    String errorMessage = errorJson.getJSONObject("error").getString("message");
                }
            } catch (IOException ioError) {
                ioError.printStackTrace();
            } catch (JSONException jsonError) {
                jsonError.printStackTrace();
            } finally {
                try {
                    if (mInputStream != null) {
                        mInputStream.close();
                    }
                } catch (IOException inputStreamError) {
                    inputStreamError.printStackTrace();
                }
            }
            // Rethrown after the error stream is closed, so the caller still sees the original
            // failure.
            throw e;
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;

        }

    }

    /**
     * Builds a connection to base_url + commandPathName with JSON Content-Type and Accept headers,
     * but does not send anything yet. Only "POST" sets the method and enables output; any other
     * value keeps HttpURLConnection's default GET. If the URL is malformed or cannot be opened,
     * the error is printed and null is returned.
     */
    private HttpURLConnection createHttpConnection(String requestMethod, String commandPathName) {
        HttpURLConnection httpConnection = null;
        URL url = null;

        try {
            url = new URL(createUrl(commandPathName));
            httpConnection = (HttpURLConnection) url.openConnection();

            httpConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            httpConnection.setRequestProperty("Accept", "application/json");
            httpConnection.setDoInput(true);

            if (requestMethod.equals("POST")) {
                httpConnection.setRequestMethod(requestMethod);
                httpConnection.setDoOutput(true);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();

        } catch (IOException ioError) {
            ioError.printStackTrace();
        }

        return httpConnection;
    }

    /**
     * Concatenates with no separator, so commandPathName must begin with "/".
     */
    private String createUrl(String commandPathName) {
        return base_url + commandPathName;
    }

    /**
     * Reads the whole stream as UTF-8 and then closes the reader along with the stream. readLine
     * drops line breaks, so the lines are joined with no separator between them.
     */
    private String InputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader streamReader = new BufferedReader(
                new InputStreamReader(inputStream, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String inputStr;
        while ((inputStr = streamReader.readLine()) != null) {
            sb.append(inputStr);
        }
        streamReader.close();
        return sb.toString();
    }

    /**
     * Maps a path key to a full URL. Only "state" is mapped, giving base_url + "/state"; any other
     * key returns null.
     */
    private String buildUrl(String path) {
        switch (path) {
            case "state":
                return base_url.concat("/state");
            default:
        }
        return null;
    }

}
