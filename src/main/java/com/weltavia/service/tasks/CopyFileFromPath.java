/*
 * Copies a file, named by a path relative to the current zone's code directory, into the queue
 * under a fresh random UUID. It then saves a PNG thumbnail and creates a content page for that id.
 * The result is a one-element array whose object holds the UUID as both "id" and "itemId", and a
 * name made of the UUID plus IQUtils.MEDIA_IMAGE_EXTN. If the copy fails, the preset FAIL result
 * is returned and nothing else is created.
 */
package com.weltavia.service.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.ContentPageHelper;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.Configuration;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class CopyFileFromPath extends BaseTask {

    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {
        ExecutionResult result = new ExecutionResult<String>();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");

        JSONArray args = param.getData();
        if (args == null) {
            return result;
        }

        JSONObject json = args.getJSONObject(0);
        if (json == null) {
            return result;
        }

        String path = json.getString("path");
        String itemId = UUID.randomUUID().toString();
        String itemPath = Configuration.getQueuedFilePath(itemId);

        String contentDir = Configuration.getCurrentZoneCodeDir();
        // The parts are joined with a slash, so "img/a.png" under code directory D becomes
        // "D/img/a.png".
        String filePath = String.format("%s/%s", contentDir, path);

        if (IQUtils.copyFile(filePath, itemPath)) {
            JSONObject bindResult = new JSONObject();
            bindResult.put("id", itemId);
            bindResult.put("itemId", itemId);
            bindResult.put("name", itemId + IQUtils.MEDIA_IMAGE_EXTN);

            Bitmap bmp = BitmapFactory.decodeFile(itemPath);
            Configuration.saveInPngFormat(bmp, Configuration.getCurrentZoneThumbnailCache(itemId));
            ContentPageHelper pHelper = new ContentPageHelper();
            pHelper.execute(ContentPageHelper.ContentPageAction.CREATE, bindResult.getString("id"), null);

            JSONArray algoArr = new JSONArray();
            algoArr.put(bindResult);

            result.setData(algoArr);
            result.setStatus(ExecutionStatus.SUCCESS);
        }

        return result;
    }
}
