/*
 * Renames a queued item's stream file and its thumbnail from the "from" id to the "to" id, using
 * the current zone paths from Configuration. Both ids must be bare file names. If no thumbnail
 * exists for the old id, one is generated from the stream file under the new id.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.Configuration;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class RenameQueuedFile extends BaseTask {

    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {
        JSONArray taskData = param.getData();
        ExecutionResult result = new ExecutionResult();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");

        if (taskData != null) {
            JSONObject options = taskData.getJSONObject(0);

            if (options != null && options.has("from") && options.has("to")) {
                String fromId = options.getString("from");
                String toId = options.getString("to");

                if (!isFileName(fromId) || !isFileName(toId))
                    return result;

                File fromFile = new File(Configuration.getCurrentZoneSmartItemStreamPath(fromId));
                File fromThumb = new File(Configuration.getCurrentZoneThumbnailCache(fromId));

                if (fromFile.exists()) {
                    if (fromThumb.exists())
                        fromThumb.renameTo(new File(Configuration.getCurrentZoneThumbnailCache(toId)));
                    else
                        IQUtils.saveThumbnail(fromFile.getAbsolutePath(), toId);

                    File toFile = new File(Configuration.getCurrentZoneSmartItemStreamPath(toId));
                    // The thumbnail step is not checked; status depends only on this File.renameTo
                    // returning true.
                    if (fromFile.renameTo(toFile)) {
                        result.setStatus(ExecutionStatus.SUCCESS);
                        result.setMessage("success");
                    }
                }
            }
        }
        return result;
    }

    private static boolean isFileName(String id) {
        // Rejects ids that would leave the target directory: "a/b" has getName "b", so it fails,
        // while "." and ".." pass the getName check and are refused explicitly.
        return id.equals(new File(id).getName()) && !".".equals(id) && !"..".equals(id);
    }
}
