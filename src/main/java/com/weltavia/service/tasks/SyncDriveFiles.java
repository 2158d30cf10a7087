/*
 * Answers a Cordova call directly instead of going through BaseTask. Each id in "itemIds" becomes
 * a SMARTITEM hash item, and the list is downloaded by a DownloadIconsThread run through an
 * ImportExecutor. When the thread completes, the manifest.json in the zone's smart app images
 * folder is read and its "Items" array is returned under "data". Bad or null arguments are
 * answered with an empty OK result.
 */
package com.weltavia.service.tasks;

import com.weltavia.iqmobile.IQUtils;
import com.weltavia.iqmobile.core.DownloadIconsThread;
import com.weltavia.iqmobile.core.TaskExecutionCallback;
import com.weltavia.servermodel.Md5HashItem;
import com.weltavia.service.Configuration;
import com.weltavia.service.ImportServices.ImportExecutor;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncDriveFiles {

    public void downloadDriveItems(JSONArray args, final CallbackContext callbackContext) {
        if (args != null) {
            try {
                JSONObject config = args.getJSONObject(0);
                if (config != null) {
                    JSONArray jsonArray = config.optJSONArray("itemIds");
                    List<Md5HashItem> ids = new LinkedList<>();
                    // Each entry must be a string id. getString throws otherwise, and that
                    // exception is caught below as an argument error.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        final Md5HashItem item = new Md5HashItem();
                        item.setStreamId(jsonArray.getString(i));
                        item.setType(Md5HashItem.HashType.SMARTITEM);
                        ids.add(item);
                    }

                    final TaskExecutionCallback commandExecutionCallback = new TaskExecutionCallback() {
                        @Override
                        public void onCompleted(boolean completed, JSONObject result, int tag, Throwable e) {

                            PluginResult pluginResult;
                            try {
                                String smartAppDownloadFolder = Configuration.getCurrentZoneSmartAppImagesFolder();


                                String fileOverlay = "manifest.json";
                                // Builds the path as the folder, "/", and "manifest.json".
                                String manifestFilePath = String.format("%s%s%s", smartAppDownloadFolder, "/", fileOverlay);
                                File jsonFileRef = new File(manifestFilePath);
                                String overlayText = IQUtils.readFile(jsonFileRef);
                                JSONObject manifestFile = new JSONObject(overlayText);
                                JSONObject overlays = new JSONObject();
                                // A missing file, unparsable text or missing "Items" key is caught
                                // and returned as ERROR with the exception text.
                                overlays.put("data", manifestFile.getJSONArray("Items"));
                                pluginResult = new PluginResult(PluginResult.Status.OK, overlays);
                            } catch (Exception e1) {
                                pluginResult = new PluginResult(PluginResult.Status.ERROR, e1.toString());
                            }
                            // Setting keepCallback to false closes the Cordova call after this
                            // single answer.
                            pluginResult.setKeepCallback(false);
                            callbackContext.sendPluginResult(pluginResult);

                        }
                    };
                    new ImportExecutor().executeTask(new DownloadIconsThread(ids, "All files", commandExecutionCallback));
                }
            } catch (JSONException ex) {
                // Argument errors are answered with an OK result that carries no payload, so the
                // caller cannot tell them apart from an empty success.
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
                pluginResult.setKeepCallback(false);
                callbackContext.sendPluginResult(pluginResult);

            }
        } else {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
            pluginResult.setKeepCallback(false);
            callbackContext.sendPluginResult(pluginResult);

        }

    }

}
