/*
 * Rotates a queued image file in place. The "imageId" names a file under Configuration's
 * queued-file path, which is decoded to a Bitmap, rotated by the "angle" value through IQUtils and
 * written back to the same path. A missing file or an id that is not a bare file name leaves the
 * result as FAIL.
 */
package com.weltavia.service.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.Configuration;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class RotateImage extends BaseTask {

    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {
        JSONArray taskData = param.getData();
        ExecutionResult result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");

        if (taskData != null) {
            JSONObject options = taskData.getJSONObject(0);
            if (options != null) {
                String imageId = options.getString("imageId");
                int angle = options.getInt("angle");

                if (!isFileName(imageId))
                    return result;

                String mainImageFilePath = Configuration.getQueuedFilePath(imageId);
                File mainImage = new File(mainImageFilePath);

                if (mainImage.exists()) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha, so a 2000x1500
                    // photo takes about 6 MB rather than 12 MB.
                    opts.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap bmOrg = BitmapFactory.decodeFile(Configuration.getQueuedFilePath(imageId), opts);
                    bmOrg = IQUtils.rotateBitmap(bmOrg, angle);
                    // Overwrites the original file, so rotations accumulate across calls.
                    IQUtils.saveBitmapFile(bmOrg, Configuration.getQueuedFilePath(imageId));
                    result.setData(true);
                    result.setStatus(ExecutionStatus.SUCCESS);
                }
            }
        }
        return result;
    }

    private static boolean isFileName(String id) {
        return id.equals(new File(id).getName()) && !".".equals(id) && !"..".equals(id);
    }
}
