/*
 * Copies files from one item id to another for each {from, to} pair in the inner argument array.
 * With "copyStream", the source file stream goes to the target's queued file path and a thumbnail
 * is saved for the target. Without it but with "copyThumbnail", only the cached thumbnail is
 * copied. Success is reported only when no pair failed.
 */
package com.weltavia.service.tasks;

import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.Configuration;

import org.json.JSONArray;
import org.json.JSONObject;

public class CopyAndRenameStreams extends BaseTask {

    @Override
    protected ExecutionResult executeCommand(TaskParam param) throws Exception {
        JSONArray args = param.getData();
        ExecutionResult result = new ExecutionResult<String>();
        result.setStatus(ExecutionStatus.FAIL);
        result.setMessage("Unknown");
        if (args == null) {
            return result;
        }

        args = args.getJSONArray(0);
        if (args == null) {
            return result;
        }


        JSONObject json;
        boolean error = false;

        for (int i = 0; i < args.length(); i++) {
            json = args.getJSONObject(i);
            String fromId = json.getString("from");
            String toId = json.getString("to");
            // optBoolean returns false for a missing flag, so a pair with neither flag is skipped
            // without error.
            boolean copyStream = json.optBoolean("copyStream");
            boolean copyThumbnail = json.optBoolean("copyThumbnail");

            if (copyStream) {
                String fromPath = Configuration.getFileStream(fromId);
                // A missing source stream or a failed stream copy stops the loop at once, and the
                // remaining pairs are not processed.
                if(fromPath == null) {
                    error = true;
                    result.setMessage("failed to copy image: " + fromPath);
                    break;
                }

                String toPath = Configuration.getQueuedFilePath(toId);
                if (!IQUtils.copyFile(fromPath, toPath)) {
                    error = true;
                    result.setMessage("failed to copy image: " + fromPath);
                    break;
                } else {
                    IQUtils.saveThumbnail(fromPath, toId);
                }
            } else if (copyThumbnail) {
                String fromPath = Configuration.getCurrentZoneThumbnailCache(fromId);
                String toPath = Configuration.getCurrentZoneThumbnailCache(toId);
                // A failed thumbnail copy records the error, but unlike stream failures the loop
                // continues with the next pair.
                if (!IQUtils.copyFile(fromPath, toPath)) {
                    error = true;
                    result.setMessage("failed to copy thumbnail");
                }
            }
        }

        if (!error) {
            result.setStatus(ExecutionStatus.SUCCESS);
        }

        return result;
    }
}
