/*
 * Handles two file actions from JavaScript. viewFile downloads a file through FileViewer and hands
 * the local copy to Selector. openFile resolves a path under the current zone's code directory and
 * passes it to Selector with its MIME type, optionally saving it as a photo first. Failures are
 * reported through the callback, and openFile refuses paths whose canonical form leaves the base
 * directory.
 */
package com.weltavia.iqmobile.plugin;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.iqmobile.FileViewer;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.iqmobile.Selector;
import com.weltavia.service.Configuration;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileViewerPlugin extends CordovaPlugin {
    public static final String TAG = "FileViewerPlugin";
    // Actions
    public static final String VIEW_FILE = "viewFile";
    public static final String OPEN_FILE = "openFile";

    private CallbackContext callbackContext;

    // Response
    public static final boolean SUCCESS = true;
    public static final boolean FAILURE = false;


    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        Log.d("Alert", "Fileviewer called");

        if (VIEW_FILE.equals(action)) {
            try {
                // The argument arrives as one JSON-encoded string inside the array, so turning
                // escaped quotes into plain quotes and removing the leading [" and trailing "]
                // leaves the object text itself, which is then parsed.
                String argsString = args.toString();
                argsString = argsString.replace("\\\"", "\"");
                argsString = argsString.replace("[\"", "");
                argsString = argsString.replace("\"]", "");

                JSONObject jsonResp = new JSONObject(argsString);
                // getString throws if Url or mdhash is absent, and the catch below turns that into
                // the same download error message.
                String fileUrl = jsonResp.getString("Url");
                String mdHash = jsonResp.getString("mdhash");

                FileViewer fileViewer = new FileViewer(this);
                if (mdHash != null)
                    fileViewer.setSignature(mdHash);

                fileViewer.setFileName(fileUrl);

                fileViewer.downloadFile(fileUrl);
                if (fileViewer.isSuccess()) {
                    String fileName = fileViewer.getFileName();
                    String signature = fileViewer.getSignature();
                    String localName = fileViewer.getLocalName();

                    new Selector(this).select(localName, null);
                } else {
                    callbackContext.error("Could not download the file,sorry");
                }


                return true;
            } catch (final Exception e) {
                Log.e(TAG, "Exception", e);
                callbackContext.error("Could not download the file,sorry");
                return true;
            }
        } else if (OPEN_FILE.equals(action)) {
            JSONObject jsonResp = args.getJSONObject(0);
            String filePath = jsonResp.getString("path");
            String mimeType = jsonResp.getString("type");
            // optBoolean yields false when saveToGallery is missing, so the gallery step is
            // opt-in; a missing path or type key instead throws JSONException out of execute.
            boolean saveToGallery = jsonResp.optBoolean("saveToGallery");
            String baseDir = Configuration.getCurrentZoneCodeDir();
            // The path is appended by plain concatenation, so with a base of /z/code/ and path
            // img/a.png the file becomes /z/code/img/a.png.
            filePath = String.format("%s%s", baseDir, filePath);
            File file = new File(filePath);
            // Try to open the file
            if (file.exists() && mimeType != null && isInsideDir(String.valueOf(baseDir), file)) {
                if (saveToGallery) {
                    JSONObject curProjInfo = Configuration.getCurrentProjectInfo();
                    if (curProjInfo != null) {
                        // The caption takes the form <project name> : user name, and the photo
                        // step is skipped when no project info is set.
                        String desc = String.format("%s%s%s : %s", "<", curProjInfo.optString("Name"), ">", Configuration.getCurrentZoneData().getUserName());
                        IQUtils.saveBitmapToPhotoAlbum(IQUtils.getBitmap(file.getAbsolutePath()), desc, cordova.getContext(), file);
                    }
                }
                new Selector(this).select(filePath, mimeType);
                return true;
            } else {
                JSONObject messageJSON = new JSONObject();
                // The error payload carries the ordinal of Status.ERROR plus a message, and is the
                // same for a missing file, a null type or a path outside the base.
                messageJSON.put("status", PluginResult.Status.ERROR.ordinal());
                messageJSON.put("message", "File not found");
                callbackContext.error(messageJSON);
            }
        } else {
            callbackContext.error("Invalid action !");
        }
        return true;
    }

    /**
     * Compares canonical paths, which resolves .. segments and symlinks; the trailing separator on
     * the prefix keeps /a/codex/f from matching base /a/code, and any IOException counts as
     * outside.
     */
    private static boolean isInsideDir(String baseDir, File file) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            Log.e(TAG, "Exception", e);
            return false;
        }
    }

}
