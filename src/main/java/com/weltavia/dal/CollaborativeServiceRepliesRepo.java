/*
 * Stores replies to collaborative service comments in the collaborativeservicereplies table,
 * linked to their comment by commentid. Replies arrive as JSON through
 * addOrUpdateClientCollaborativeServiceReply, which builds a reply owned by the current user and
 * passes it to addOrUpdate for an upsert. getReplies joins replies to users to get author details.
 * The two delete methods remove replies by reply id or by comment id; the comment-id form is what
 * the comments repo calls when it deletes a comment.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.clientmodel.ClientCollaborativeServiceReply;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.AppUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CollaborativeServiceRepliesRepo extends SyncBaseRepo {

    private static final  String KEY_UNIQUE_ID    = "uniqueid";

    private static final String KEY_COMMENTID = "commentid";

    /**
     * SQLite column names are case-insensitive, so userId here is the same column getReplies reads
     * as csr.userid.
     */
    private static final String KEY_USERID = "userId";

    private static final String KEY_CREATED_ON = "createdon";
    private static final String KEY_MODIFIED_ON = "modifiedon";
    private static final String KEY_CONTENT = "content";

    private static final String TABLE_NAME = "collaborativeservicereplies";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Unlike the comments repo, both timestamps come from the reply itself, converted from strings
     * by convertToUTCLong, so a replace also overwrites createdon. Any exception is printed and
     * dropped, and the caller gets no signal.
     */
    public void addOrUpdate(ClientCollaborativeServiceReply reply){
        try {

        ContentValues values = new ContentValues();

        values.put(KEY_COMMENTID, reply.getCommentId());
        values.put(KEY_UNIQUE_ID, reply.getUniqueId());
        values.put(KEY_USERID, reply.getUserId());
        values.put(KEY_CREATED_ON, IQUtils.convertToUTCLong(reply.getCreatedOn()));
        values.put(KEY_MODIFIED_ON, IQUtils.convertToUTCLong(reply.getModifiedOn()));
        values.put(KEY_CONTENT, reply.getContent());

        SQLiteDatabase db = getWritableDb();

        db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void addOrUpdateClientCollaborativeServiceReply(JSONObject jsonObject){

        try{

            ClientCollaborativeServiceReply reply = new ClientCollaborativeServiceReply();

            reply.setCommentId(jsonObject.getString("commentUniqueId"));
            reply.setModifiedOn(jsonObject.getString("modifiedOn"));
            reply.setCreatedOn(jsonObject.getString("createdOn"));
            reply.setContent(jsonObject.getString("content"));
            reply.setUniqueId(jsonObject.getString("uniqueId"));
            // The owner is always the signed-in user; no author field is read from the JSON.
            reply.setUserId(AppUser.getCurrentUser().getUserId());

            addOrUpdate(reply);

        }
        catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty list when there are no replies. The zone and primary reference UUIDs are
     * not stored; they are copied from the arguments onto every reply.
     */
    public List<ClientCollaborativeServiceReply> getReplies(String commentId,String sourceZoneUUID,String primaryReferenceUUID) throws Exception {

        String query = "select csr.uniqueid, csr.commentid, csr.userid, csr.createdon, csr.modifiedon, csr.content, " +
                " u.firstname, u.lastname, u.globalid, u.emailid, u.thumbnail " +
                " from collaborativeservicereplies csr join users u on lower(csr.userid) = lower(u.id) where lower(csr.commentid) = lower(?)";

        Cursor cursor = getReadableDb().rawQuery(query, new String[]{String.valueOf(commentId)});

        List<ClientCollaborativeServiceReply> replies = new ArrayList<>();

        try {

            if (cursor == null || !cursor.moveToFirst()) {
                return replies;
            }

            do {
                ClientCollaborativeServiceReply reply = new ClientCollaborativeServiceReply();
                reply.setUniqueId(cursor.getString(0));
                reply.setCommentId(cursor.getString(1));
                reply.setCreatedOn(IQUtils.dateToUTCStringForCollaborativeService(cursor.getLong(3)));
                reply.setModifiedOn(IQUtils.dateToUTCStringForCollaborativeService(cursor.getLong(4)));
                reply.setContent(cursor.getString(5));
                // The author id is the user's globalid from column 8, not the stored userid.
                reply.setAuthorId(cursor.getString(8));
                reply.setAuthorDisplay(String.format("%s,%s", cursor.getString(6), cursor.getString(7)));
                reply.setAuthorEmailAddress(cursor.getString(9));
                reply.setAuthorProfileLink(cursor.getString(10));
                reply.setSourceZoneUUID(sourceZoneUUID);
                reply.setPrimaryReferenceUUID(primaryReferenceUUID);

                replies.add(reply);

            } while (cursor.moveToNext());

        } finally {
            if (cursor != null) cursor.close();
        }
        return replies;
    }

    public void deleteReply(String uniqueId){

        String sql = String.format("DELETE from %1$s where lower(%2$s) = lower(?)",
                TABLE_NAME, KEY_UNIQUE_ID);

        getWritableDb().execSQL(sql, new Object[]{uniqueId});
    }

    /**
     * Matches commentid case-insensitively, so it removes replies stored with any casing of the
     * comment id.
     */
    public void deleteRepliesForCommentId(String commentId) {
        String sql = String.format("DELETE from %1$s where lower(%2$s) = lower(?)",
                TABLE_NAME, KEY_COMMENTID);

        getWritableDb().execSQL(sql, new Object[]{commentId});
    }


}
