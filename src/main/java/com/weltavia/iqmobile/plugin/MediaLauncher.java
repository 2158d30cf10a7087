/*
 * Bridges web-page calls to native media screens and 360-camera work. execute matches the action
 * name and then does one of three things: it starts a capture or file-browse activity, uploads
 * files in place, or hands 360-camera requests to IQ360Process on Cordova's thread pool.
 * Activity-based actions first send a kept-open NO_RESULT; onActivityResult later turns the
 * returned extras into one JSON answer through onCloseMedia and buildJsonResultForUpload. The
 * fields isCalled, localDevice, messageId and callbackContext carry state from execute to that
 * later answer, so the answer goes to whichever callback the most recent execute stored.
 */
package com.weltavia.iqmobile.plugin;

import android.content.Intent;
import android.provider.MediaStore;
import android.util.Base64;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.dal.ContentPageHelper;
import com.weltavia.iq3dviewer.iq360.IQ360Process;
import com.weltavia.iqmobile.FileBrowseActivity;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.iqmobile.settings.AppSettings;
import com.weltavia.media.AnyConnectMediaActivityMaterial;
import com.weltavia.service.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaLauncher extends CordovaPlugin {
  public static final String TAG = "MediaLauncher";
  public static final String ACTION = "takePicture";
  /**
   * Request codes passed to startActivityForResult, by which onActivityResult chooses how to parse
   * the result: MEDIA_ACTIVITY serves both the capture screen and the file browser, KIOSK_MODE is
   * for captures that want Base64 data, and THETA_ACTIVITY reads a thetaImages extra.
   */
  public static final int MEDIA_ACTIVITY = 100;
  public static final int THETA_ACTIVITY = 200;
  public static final int KIOSK_MODE = 300;
  public static final String ACTION_VIDEO = "takeVideo";
  public static final String ACTION_CHOOSEFILE = "chooseFile";
  public static final String ACTION_UPLOAD = "uploadFile";
  public static final String ACTION_360 = "image360";
  public static final String ACTION_REGISTER_360_CAMERA = "register360Camera";
  public static final String ACTION_START_360_SESSION = "start360Session";
  public static final String ACTION_360_CAMERA_INFO = "get360CameraInfo";
  public static final String ACTION_360_DOWNLOAD_SESSION = "download360ImagesFromCamera";
  public String callbackId;
  /**
   * Copied into MessageID of the answer. Only chooseFile and uploadFile (when the key is present)
   * set it, so a photo or video answer carries whatever value an earlier call left.
   */
  public String messageId;
  /**
   * Overwritten by every execute call, so a pending activity result is delivered to the callback
   * of the latest call, not necessarily the one that started the activity.
   */
  private CallbackContext callbackContext;
  /**
   * Set when a capture, file choice or upload starts. It is cleared in onActivityResult,
   * onCloseMedia, the catch blocks and the finally blocks. While it is true, camera and file
   * requests get a closed NO_RESULT and nothing starts.
   */
  public boolean isCalled = false;
  /**
   * Copied into the DeviceName field of every answer. The matching action sets it to CAMERA, FILE
   * or UPLOAD; the 360 actions leave it as it was.
   */
  String localDevice = "CAMERA";
  public static boolean camConnected;

  @Override
  public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
    Log.d(TAG, "Plugin Called ");
    this.callbackContext = callbackContext;
    PluginResult pluginResult;
    // takePicture and takeVideo share this path; mediaTypeSelection turns the action name into the
    // CAMERA extra.
    if (ACTION.equals(action) || ACTION_VIDEO.equals(action)) {
      try {
        localDevice = "CAMERA";
        // A capture already in progress or a failed permission check closes the call with
        // NO_RESULT and no keepCallback, so the page gets neither data nor an error.
        if (isCalled || !Configuration.verifyMediaPermissions(IQMobile.appMobile)) {
          pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
          pluginResult.setKeepCallback(false);
        } else {

          IQUtils.DeleteAllFiles();

          // Set before any argument parsing, so if getJSONObject(0) or a getString below throws,
          // the catch block has to clear it again.
          isCalled = true;
          JSONObject argObject = data.getJSONObject(0);

          Intent intent = new Intent(this.webView.getContext(), AnyConnectMediaActivityMaterial.class);
          // A value of 1 asks for high video quality, per MediaStore's EXTRA_VIDEO_QUALITY.
          intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
          intent.putExtra("CAMERA", mediaTypeSelection(action));

          // Each label takes the caller's string when the key is present and not JSON null,
          // otherwise a resource string. isNull is also true for a missing key.
          intent.putExtra("alertTitle",
                  !argObject.isNull("alertTitle") ? argObject.getString("alertTitle") :
                          cordova.getActivity().getResources().getString(R.string.ac_media_alertNegativeTxt));

          intent.putExtra("alertPositiveTxt",
                  !argObject.isNull("alertPositiveTxt") ? argObject.getString("alertPositiveTxt") :
                          cordova.getActivity().getResources().getString(R.string.ac_media_alertPositiveTxt));

          intent.putExtra("alertNegativeTxt",
                  !argObject.isNull("alertNegativeTxt") ? argObject.getString("alertNegativeTxt") :
                          cordova.getActivity().getResources().getString(R.string.ac_media_alertNegativeTxt));

          intent.putExtra("alertNeutralTxt",
                  !argObject.isNull("alertNeutralTxt") ? argObject.getString("alertNeutralTxt") :
                          cordova.getActivity().getResources().getString(R.string.ac_media_alertNeutralTxt));

          intent.putExtra("bottomToolbarLeftActionTxt",
                  !argObject.isNull("bottomToolbarLeftActionTxt") ? argObject.getString("bottomToolbarLeftActionTxt") :
                          cordova.getActivity().getResources().getString(R.string.ac_media_tb_left));

          intent.putExtra("bottomToolbarRightActionTxt",
                  !argObject.isNull("bottomToolbarRightActionTxt") ? argObject.getString("bottomToolbarRightActionTxt") :
                          cordova.getActivity().getResources().getString(R.string.ac_media_tb_right));

          intent.putExtra("isSaveMediaToGalleryEnabled", AppSettings.getInstance().isSaveMediaToGallery());
          // optBoolean yields false when requireBase64 is absent, so only an explicit true picks
          // KIOSK_MODE. Only in that case are the camera direction, Base64 and multi-capture
          // extras sent.
          if (argObject.optBoolean("requireBase64")) {
            intent.putExtra("cameraDirection", argObject.optInt("cameraDirection"));
            intent.putExtra("includeBase64", argObject.optBoolean("requireBase64"));
            intent.putExtra("allowMultiCapture", argObject.optBoolean("allowMultiCapture"));
            cordova.startActivityForResult(this, intent, KIOSK_MODE);
          } else {
            cordova.startActivityForResult(this, intent, MEDIA_ACTIVITY);
          }

          // The callback is kept open so that onActivityResult can later call success or error on
          // it.
          pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
          pluginResult.setKeepCallback(true);

        }
        // Sent on both branches: the kept NO_RESULT after launching, or the closed one when the
        // request was refused.
        this.callbackContext.sendPluginResult(pluginResult);
        return true;
      } catch (Exception e) {
        Log.e(TAG, "Exception", e);
        this.callbackContext.error("Failed to load media capture view!");
        isCalled = false;
        return false;
      }
    } else if (ACTION_CHOOSEFILE.equals(action)) {
      try {
        Log.d(TAG, "Plugin Called with action choose file ");
        localDevice = "FILE";
        PluginResult pluginresult = new PluginResult(PluginResult.Status.NO_RESULT);
        if (!isCalled) {
          Log.d(TAG, "invoking intent filebrowse activity");
		  //Clearing all files from previous run
          IQUtils.DeleteAllFiles();
          Intent intent = new Intent(webView.getContext(), FileBrowseActivity.class);
          isCalled = true;
          JSONObject json = data.getJSONObject(0);
          // Url and MessageID are required; getString throws when either is missing, and the catch
          // then sends an error.
          String url = json.getString("Url");
          String msgId = json.getString("MessageID");
          intent.putExtra("url", url);
          intent.putExtra("id", msgId);
          messageId = msgId;
          // Shares MEDIA_ACTIVITY with capture, so onActivityResult tells the two apart only by
          // whether a files or an uploadedids extra comes back.
          cordova.startActivityForResult(this, intent, MEDIA_ACTIVITY);
          pluginresult = new PluginResult(PluginResult.Status.NO_RESULT);
          pluginresult.setKeepCallback(true);
        }
        // If a capture or choice is already open, the plain NO_RESULT created above is sent, and
        // it does not keep the callback.
        callbackContext.sendPluginResult(pluginresult);
        return true;
      } catch (Exception e) {
        Log.e(TAG, "Exception", e);
        this.callbackContext.error("Failed to load media capture view!");
        isCalled = false;
        return false;
      }
    } else if (ACTION_UPLOAD.equals(action)) {
      try {
        localDevice = "UPLOAD";
        if (!isCalled) {
          isCalled = true;
          JSONObject json = data.getJSONObject(0);
          String url = json.getString("Url");
          if (json.has("MessageID"))
            messageId = json.getString("MessageID");
          // Runs the upload synchronously on the thread that called execute. The response text
          // becomes the Data array, so it must parse as a JSON array or the catch reports an
          // error. Files are deleted only after a successful answer.
          String respString = FileBrowseActivity.uploadFiles(json.getString("filepath"), url);
          callbackContext.success(buildJsonResultForUpload(respString));
          IQUtils.DeleteAllFiles();
        }
        return true;
      } catch (Exception e) {
        Log.e(TAG, "Exception", e);
        this.callbackContext.error("Failed to load media capture view!");
        isCalled = false;
        return false;
      } finally {
        // Clears isCalled on every path, so for uploads the flag only blocks overlapping calls
        // while this one is running.
        isCalled = false;
      }
    } else if (ACTION_REGISTER_360_CAMERA.equals(action)) {
      try {
        PluginResult pluginresult = null;
        if (!isCalled) {
          JSONObject json = data.getJSONObject(0);
          String cameraSerialNumber = json.getString("cameraId");
          String password = json.optString("password");
          // The 360 actions do not set isCalled. They do the work on Cordova's thread pool, and
          // IQ360Process answers the same callbackContext later, after the kept NO_RESULT below
          // has been sent.
          cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {

              IQ360Process.getInstance((IQMobile) MediaLauncher.this.cordova.getActivity()).registerCamera(cameraSerialNumber, callbackContext);

            }
          });
          pluginresult = new PluginResult(PluginResult.Status.NO_RESULT);
          pluginresult.setKeepCallback(true);
        } else {
          pluginresult = new PluginResult(PluginResult.Status.NO_RESULT);
          pluginresult.setKeepCallback(false);
        }
        callbackContext.sendPluginResult(pluginresult);
        return true;
      } catch (Exception e) {
        Log.e(TAG, "Exception", e);
        this.callbackContext.error("Failed to register camera!");
        return false;
      } finally {
        // This finally runs for every 360 request, including a refused one, so it also clears a
        // flag set by an open capture or file choice.
        isCalled = false;
      }
    } else if (ACTION_START_360_SESSION.equals(action)) {
      try {
        PluginResult pluginresult = null;
        if (!isCalled) {
          JSONObject json = data.getJSONObject(0);
          cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {

              IQ360Process.getInstance((IQMobile) MediaLauncher.this.cordova.getActivity()).start360CaptureSession(json, callbackContext);

            }
          });
          pluginresult = new PluginResult(PluginResult.Status.NO_RESULT);
          pluginresult.setKeepCallback(true);
        } else {
          pluginresult = new PluginResult(PluginResult.Status.NO_RESULT);
          pluginresult.setKeepCallback(false);
        }
        callbackContext.sendPluginResult(pluginresult);
        return true;
      } catch (Exception e) {
        Log.e(TAG, "Exception", e);
        this.callbackContext.error("Failed to load media capture view!");
        return false;
      } finally {
        isCalled = false;
      }
    } else if (ACTION_360_CAMERA_INFO.equals(action)) {
      try {
        PluginResult pluginresult = null;
        if (!isCalled) {

          cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {

              IQ360Process.getInstance((IQMobile) MediaLauncher.this.cordova.getActivity()).getRegisteredCameraInfo(callbackContext);
            }
          });
          pluginresult = new PluginResult(PluginResult.Status.NO_RESULT);
          pluginresult.setKeepCallback(true);
        } else {
          pluginresult = new PluginResult(PluginResult.Status.NO_RESULT);
          pluginresult.setKeepCallback(false);
        }
        callbackContext.sendPluginResult(pluginresult);
        return true;
      } catch (Exception e) {
        Log.e(TAG, "Exception", e);
        this.callbackContext.error("Failed to load media capture view!");
        return false;
      } finally {
        isCalled = false;
      }
    } else if (ACTION_360_DOWNLOAD_SESSION.equals(action)) {
      try {
        PluginResult pluginresult = null;
        if (!isCalled) {
          // Here the first argument must itself be a JSON array, whereas the other actions read an
          // object.
          final JSONArray input = data.getJSONArray(0);
          cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {

              IQ360Process.getInstance((IQMobile) MediaLauncher.this.cordova.getActivity()).start360DownloadSession(input, callbackContext);

            }
          });
          pluginresult = new PluginResult(PluginResult.Status.NO_RESULT);
          pluginresult.setKeepCallback(true);
        } else {
          pluginresult = new PluginResult(PluginResult.Status.NO_RESULT);
          pluginresult.setKeepCallback(false);
        }
        callbackContext.sendPluginResult(pluginresult);
        return true;
      } catch (Exception e) {
        Log.e(TAG, "Exception", e);
        this.callbackContext.error("Failed to load media capture view!");
        return false;
      } finally {
        isCalled = false;
      }
    } else {
      // Returning false tells Cordova the action was not handled.
      this.callbackContext.error("Invalid action !");
      isCalled = false;
      return false;
    }
  }

  /**
   * takeVideo gives video; takePicture and any other string give photo.
   */
  private String mediaTypeSelection(String action) {
    String mediaType;
    switch (action) {
      case ACTION_VIDEO:
        mediaType = "video";
        break;
      case ACTION:
      default:
        mediaType = "photo";
    }
    return mediaType;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    try {
      Log.d(TAG, " on activity result from sub activity ");
      // isCalled is cleared before any parsing, so a new capture can start even if building the
      // answer below fails.
      isCalled = false;

      // The id of each returned file entry is used to create a content page before the whole list
      // is returned. A missing id makes getString throw, and the catch sends an error.
      if (requestCode == MEDIA_ACTIVITY && intent != null) {
        String str = intent.getStringExtra("files");
        if (str != null) {
          JSONArray jsArry = new JSONArray(str);
          for (int i = 0; i < jsArry.length(); i++) {
            JSONObject jsObj = jsArry.getJSONObject(i);
            String msgId = jsObj.getString("id");
            new ContentPageHelper().execute(ContentPageHelper.ContentPageAction.CREATE, msgId, null);
          }

        }
        // the file chooser (FileBrowseActivity) hands its pick on as "uploadedids"
        onCloseMedia(str != null ? str : intent.getStringExtra("uploadedids"));
      } else if (requestCode == THETA_ACTIVITY && intent != null) {
        // The thetaImages string is passed through unchanged as the Data array.
        String str = intent.getStringExtra("thetaImages");
        onCloseMedia(str);
      } else if (requestCode == KIOSK_MODE && intent != null) {
        // Each entry gains its file read as Base64 and a fixed .jpg fileType. For example,
        // [{"filePath":"/x/a.jpg"}] gets base64 and fileType keys added to that object before
        // onCloseMedia wraps the list.
        String str = intent.getStringExtra("files");
        if (str != null) {
          JSONArray jsArry = new JSONArray(str);
          for (int i = 0; i < jsArry.length(); i++) {
            JSONObject jsObj = jsArry.getJSONObject(i);
            String path = jsObj.getString("filePath");
            jsObj.put("base64", getBase64FromPath(path));
            jsObj.put("fileType", ".jpg");
          }
          onCloseMedia(jsArry.toString());
        }
      } else {
        // Any other request code, or a null intent such as a cancelled screen may return, ends the
        // call with an error.
        this.callbackContext.error("Failed to load media capture view!");
      }
    } catch (Exception e) {
      Log.e(TAG, "Exception", e);
      this.callbackContext.error("Failed to load media capture view!");
    }
  }

  /**
   * Public entry for delivering a JSON array string of files. It clears isCalled and closes the
   * callback with success, or with an error when the string does not parse.
   */
  public void onCloseMedia(String files) {
    try {
      isCalled = false;
      JSONObject json = this.buildJsonResultForUpload(files);
      callbackContext.success(json);
    } catch (JSONException e) {
      Log.e(TAG, "JSONException", e);
      this.callbackContext.error("Failed to load media capture view!");
    }
  }

  /**
   * Wraps the file list with the current messageId and localDevice. For example, files
   * [{"id":"7"}] with messageId m1 after chooseFile give
   * {"MessageID":"m1","DeviceName":"FILE","Data":[{"id":"7"}]}.
   */
  private JSONObject buildJsonResultForUpload(String files) throws JSONException {
    JSONArray jsArry = new JSONArray(files);
    JSONObject jsobj = new JSONObject();
    jsobj.put("MessageID", messageId);
    jsobj.put("DeviceName", localDevice);
    jsobj.put("Data", jsArry);
    return jsobj;
  }

  /**
   * Reads the file with one read call into a buffer 100 bytes longer than the file's length, and
   * encodes only the bytes that call returned; Base64.DEFAULT wraps the output lines. An
   * IOException is printed and yields an empty string.
   */
  public static String getBase64FromPath(String path) {
    String base64 = "";
    try {
      File file = new File(path);
      byte[] buffer = new byte[(int) file.length() + 100];
      try (FileInputStream in = new FileInputStream(file)) {
        base64 = Base64.encodeToString(buffer, 0, in.read(buffer), Base64.DEFAULT);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return base64;
  }
}
