/*
 * Imports comment threads from a JSON array into one repository that is shared by every entry and
 * flushed and closed in a finally block. Entries whose "uniqueId" is missing or null are skipped;
 * any other failure ends the import and is logged in run.
 */
package com.weltavia.service.ImportServices;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.CommentThreadsRepo;
import com.weltavia.servermodel.CommentThreads;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentThreadsRunnable extends BaseRunnable {

    public static final String TAG = "CommentThreadsRunnable";
    JSONArray itemNode = null;

    public CommentThreadsRunnable(JSONArray node) {
        this.itemNode = node;
    }

    @Override
    public void run() {
        try {
            importItemsFromJson();
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        }
    }

    private void importItemsFromJson() throws JSONException, IOException {
        CommentThreadsRepo commentThreadsRepo = new CommentThreadsRepo();
        try {
            for(int nodeIndex = 0; nodeIndex < this.itemNode.length(); nodeIndex++) {
                JSONObject jsonObject = this.itemNode.getJSONObject(nodeIndex);
                updateComments(jsonObject, commentThreadsRepo);
            }
        } finally {
            commentThreadsRepo.flushRows();
            commentThreadsRepo.close();
        }
    }

    private void updateComments(JSONObject commentThreadsJson, CommentThreadsRepo commentThreadsRepo) throws JSONException {
        // The fields below are read with get methods. A thread missing "subject", "message",
        // "createdDate", "adjudicated" or "itemUniqueId" throws JSONException and stops the
        // remaining entries instead of being skipped.
        if(!commentThreadsJson.isNull("uniqueId")) {
            String uniqueId = commentThreadsJson.getString("uniqueId");
            String subject = commentThreadsJson.getString("subject");
            String message = commentThreadsJson.getString("message");
            long createdDate = commentThreadsJson.getLong("createdDate");
            boolean adjudicated = commentThreadsJson.getBoolean("adjudicated");
            String itemUniqueId = commentThreadsJson.getString("itemUniqueId");
            CommentThreads commentThreads = new CommentThreads();
            commentThreads.setId(uniqueId);
            commentThreads.setSubject(subject);
            commentThreads.setMessage(message);
            commentThreads.setCreatedDate(createdDate);
            commentThreads.setAdjudicated(adjudicated);
            commentThreads.setItemid(itemUniqueId);
            // Each thread is added as soon as it is built. Nothing here checks whether the same
            // uniqueId appeared earlier in the array; that is left to addCommentThreads.
            commentThreadsRepo.addCommentThreads(commentThreads);
        }

    }
}
