/*
 * Writes a base64 "stream" from the first task-data object to a location chosen by the options:
 * the photo album, a page or item thumbnail, the queued, thumbnail and smart item stream files
 * together, or a PDF report cache. Result data holds the written path, the id, or an empty string,
 * depending on the branch.
 */
package com.weltavia.service.tasks;

import android.util.Base64;

import com.weltavia.R;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.ContentPageHelper;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.Configuration;

import java.io.File;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

// saveBase64StringToFile
public class SaveBase64StringToFile extends BaseTask {

    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {
        JSONArray taskData = param.getData();
        ExecutionResult result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");

        if (taskData != null) {
            JSONObject options = taskData.getJSONObject(0);
            int isFromPhotoAlbum = 0;

            if (options != null) { //saveBase64StringToFile

                // Without "mimeType" the image branches are taken. Any value other than ".png" or
                // ".pdf" (case-insensitive) skips both and leaves FAIL, unless photoAlbum is 1.
                String mimeType = options.has("mimeType") ? options.getString("mimeType") : ".png";
                String itemId = options.has("itemId") ? options.getString("itemId") : null;
                String stream = options.has("stream") ? options.getString("stream") : null;

                String fileId = options.has("fileId") ? options.getString("fileId") : null;

                if (options.has("photoAlbum"))
                    isFromPhotoAlbum = options.getInt("photoAlbum");

                // optBoolean returns false when the key is absent, which selects the
                // thumbnail-only branch.
                boolean saveStreamAndThumbnail = options.optBoolean("saveStreamAndThumbnail");
                String pageId = options.has("pageId") ? options.getString("pageId") : null;

                // pageId wins over itemId: with pageId "p1" and itemId "i1", id is "p1"; with
                // neither, a random UUID is used.
                String id = pageId != null ? pageId : itemId;

                if (id == null)
                    id = UUID.randomUUID().toString();

                // Every name that reaches a path is checked here or at the PDF branch; pageId is
                // covered through id when set.
                if (stream != null && isFileName(id) && (itemId == null || isFileName(itemId))) {
                    // Only the value 1 selects the album, which ignores mimeType and shows a toast
                    // for either outcome.
                    if (isFromPhotoAlbum == 1) {
                        boolean saved = IQUtils.saveBase64ImageToPhotoAlbum(stream, id);
                        result.setData("");
                        result.setStatus(saved ? ExecutionStatus.SUCCESS : ExecutionStatus.FAIL);
                        int message = saved ? R.string.MSG_SAVED_TO_GALLERY : R.string.MSG_FAILED_TO_GALLERY;
                        IQMobile.appMobile.showToastMessage(message);
                    } else if (mimeType.equalsIgnoreCase(".png")) {
                        //save PAGE image
                        if (pageId != null) {
                            String pageThumbnailPath = Configuration.getCurrentZoneContentPageThumbnailCache(itemId, pageId);
                            IQUtils.saveBase64Image(stream, pageThumbnailPath);
                            result.setData(pageThumbnailPath);
                            result.setStatus(ExecutionStatus.SUCCESS);
                        } else if (!saveStreamAndThumbnail) {
                            String thumbnailPath = Configuration.getCurrentZoneThumbnailCache(id);
                            IQUtils.saveBase64Image(stream, thumbnailPath);
                            result.setData(thumbnailPath);
                            result.setStatus(ExecutionStatus.SUCCESS);
                        } else {
                            // Saves the same image three times and creates a content page for id;
                            // the data returned is the id, not a path.
                            String queuedFilePath = Configuration.getQueuedFilePath(id);
                            IQUtils.saveBase64Image(stream, queuedFilePath);
                            IQUtils.saveBase64Image(stream, Configuration.getCurrentZoneThumbnailCache(id));
                            IQUtils.saveBase64Image(stream, Configuration.getCurrentZoneSmartItemStreamPath(id));
                            new ContentPageHelper().execute(ContentPageHelper.ContentPageAction.CREATE, id, null);
                            result.setData(id);
                            result.setStatus(ExecutionStatus.SUCCESS);
                        }
                    } else if (mimeType.equalsIgnoreCase(".pdf") && fileId != null && isFileName(fileId)) {
                        // SAVE PDF FROM BASE64 STRING
                        String reportPath = Configuration.getCurrentZoneReportCache(fileId);
                        // Invalid base64 makes decode throw IllegalArgumentException, which
                        // escapes the task.
                        byte[] bytes = Base64.decode(stream, Base64.NO_WRAP);
                        // SUCCESS only when saveFile reports true; otherwise the result stays
                        // FAIL.
                        if (IQUtils.saveFile(bytes, reportPath)) {
                            result.setData(reportPath);
                            result.setStatus(ExecutionStatus.SUCCESS);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Accepts only names that File.getName leaves unchanged, e.g. "x.png" passes and "a/x.png"
     * fails; "." and ".." are refused explicitly.
     */
    private static boolean isFileName(String id) {
        return id.equals(new File(id).getName()) && !".".equals(id) && !"..".equals(id);
    }
}
