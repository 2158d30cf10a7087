/*
 * Imports comments from a JSON array through one shared CommentsRepo, which is flushed and closed
 * in a finally block even when an entry throws. Entries with a missing or null "uniqueId" are
 * skipped. "subject", "message" and "createdDate" are required, while the parent, thread and
 * author are optional.
 */
package com.weltavia.service.ImportServices;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.CommentsRepo;
import com.weltavia.servermodel.Comments;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsRunnable extends BaseRunnable {

    public static final String TAG = "CommentsRunnable";
    JSONArray itemNode = null;

    public CommentsRunnable(JSONArray node) {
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
        CommentsRepo commentsRepo = new CommentsRepo();
        try {
            for(int nodeIndex = 0; nodeIndex < this.itemNode.length(); nodeIndex++) {
                JSONObject jsonObject = this.itemNode.getJSONObject(nodeIndex);
                updateComments(jsonObject, commentsRepo);
            }
        } finally {
            commentsRepo.flushRows();
            commentsRepo.close();
        }
    }

    private void updateComments(JSONObject commentsJson, CommentsRepo commentsRepo) throws JSONException {
        if(!commentsJson.isNull("uniqueId")) {
            String uniqueId = commentsJson.getString("uniqueId");
            String subject = commentsJson.getString("subject");
            String message = commentsJson.getString("message");
            // getLong also accepts a numeric string, so "createdDate":"1700" is read as 1700; a
            // non-numeric value throws and ends the import.
            long createdDate = commentsJson.getLong("createdDate");
            String parentId = null;
            String threadId = null;
            // Only the keys with a non-null value are read, so "parentId" and "threadUniqueId" stay
            // null when the server leaves them out or sends null.
            if(!commentsJson.isNull("parentId")) {
                parentId = commentsJson.getString("parentId");
            }
            if(!commentsJson.isNull("threadUniqueId")) {
                threadId = commentsJson.getString("threadUniqueId");
            }
            // createdBy stays 0 when the key is absent or null, so the stored comment then carries
            // user id 0.
            long createdBy = 0;
            if(!commentsJson.isNull("createdBy")) {
                createdBy = commentsJson.getLong("createdBy");
            }

            Comments comments = new Comments();
            comments.setCommentId(uniqueId);
            comments.setSubject(subject);
            // The JSON keys and the model setters differ: "message" becomes the comment text,
            // "createdDate" the creation time, and "createdBy" the user id.
            comments.setComment(message);
            comments.setCreatedOn(createdDate);
            comments.setParentId(parentId);
            comments.setThreadId(threadId);
            comments.setUserId(createdBy);
            commentsRepo.addComments(comments);
        }

    }
}
