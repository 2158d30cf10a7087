/*
 * Persists collaborative service comments in the collaborativeservicecomments table and reads them
 * back with author details and replies. JSON from the service goes through
 * addOrUpdateCommentDataFromJson, which calls addOrUpdate once per primary reference with the
 * current user as owner. addOrUpdate upserts the row and keeps the first creation time.
 * getComments joins comments to users, filters by reference, type and optional ids, and fills in
 * each comment's replies through CollaborativeServiceRepliesRepo. deleteComment removes a comment
 * and then its replies in that repo.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.clientmodel.ClientCollaborativeServiceComment;
import com.weltavia.clientmodel.ClientCollaborativeServiceReply;
import com.weltavia.clientmodel.Constants;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.servermodel.AppUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollaborativeServiceCommentsRepo extends SyncBaseRepo {

    private static final String KEY_UNIQUEID = "uniqueid";

    private static final String KEY_REFERENCEID = "referenceid";

    private static final String KEY_USERID = "userid";

    private static final String KEY_RESOLVED = "resolved";

    private static final String KEY_CREATED_ON = "createdon";
    private static final String KEY_MODIFIED_ON = "modifiedon";
    private static final String KEY_ANCHOR = "anchor";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_TYPE = "type";
    private static final String KEY_CATEGORY = "category";

    private static final String TABLE_NAME = "collaborativeservicecomments";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Upserts with CONFLICT_REPLACE, which replaces the whole row; createdon is carried over from
     * an existing row with the same uniqueid. Every exception, including one from a null type, is
     * printed and swallowed, and the caller gets no signal.
     */
    public void addOrUpdate(ClientCollaborativeServiceComment comment) {
            try {
                ContentValues values = new ContentValues();

                values.put(KEY_UNIQUEID, comment.getUniqueId());
                values.put(KEY_REFERENCEID, comment.getReferenceid());
                values.put(KEY_USERID, comment.getUserId());
                values.put(KEY_RESOLVED, comment.isResolved());
                // Default creation time for a new row. It is replaced below by the stored value
                // when a row with this uniqueid already exists.
                long createdOn = IQUtils.getCurrentUTCLong();
                // Looks up the old row by an exact uniqueid match, whereas deleteComment and
                // updateResolvedStatus compare ids case-insensitively.
                Cursor existing = getReadableDb().rawQuery(String.format("select %s from %s where %s = ?", KEY_CREATED_ON, TABLE_NAME, KEY_UNIQUEID),
                        new String[]{String.valueOf(comment.getUniqueId())});
                try {
                    if (existing != null && existing.moveToFirst() && !existing.isNull(0)) {
                        createdOn = existing.getLong(0);
                    }
                } finally {
                    if (existing != null) {
                        existing.close();
                    }
                }
                values.put(KEY_CREATED_ON, createdOn);
                values.put(KEY_MODIFIED_ON, IQUtils.getCurrentUTCLong());
                // The type string is lowercased before fromString maps it to the stored value;
                // getComments reads it back as an int through fromInt.
                values.put(KEY_TYPE, Constants.CollaborativeType.fromString(comment.getType().toLowerCase()));
                values.put(KEY_CATEGORY, comment.getCategory());
                values.put(KEY_ANCHOR, comment.getAnchor());
                values.put(KEY_CONTENT, comment.getContent());



                SQLiteDatabase db = getWritableDb();

                db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);

            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * Returns without writing anything when primaryReferenceArr is absent. One comment object is
     * reused across the loop, with only the reference id changing between iterations. Reuse is
     * harmless because addOrUpdate copies the fields into fresh values on each call.
     */
    public void addOrUpdateCommentDataFromJson(JSONObject jsonObject){

        try{

        ClientCollaborativeServiceComment comment = new ClientCollaborativeServiceComment();

        JSONArray jsonArray;

            // primaryReferenceArr holds a JSON array encoded as a string. For example, ["a","b"]
            // leads to two addOrUpdate calls, with referenceid a and then b.
            String primaryReferenceArr = !jsonObject.has("primaryReferenceArr") ? null:jsonObject.getString("primaryReferenceArr");

            if (primaryReferenceArr == null) {
                return;
            }

            jsonArray = new JSONArray(primaryReferenceArr);

            System.out.println("jsonArray: "+jsonArray.length());

            for(int i = 0; i < jsonArray.length(); i++){

                String primaryReferenceUUID = jsonArray.getString(i);

                    // The owner is the signed-in user from AppUser. The JSON authorID goes only to
                    // authorId.
                    comment.setUserId(AppUser.getCurrentUser().getUserId());
                    comment.setSourceZoneUUID(jsonObject.getString("sourceZoneUUID"));
                    comment.setReferenceid(primaryReferenceUUID);
                    comment.setAuthorId(jsonObject.getString("authorID"));
                    comment.setContent(jsonObject.getString("content"));
                    comment.setType(jsonObject.getString("type"));
                    comment.setAnchor(jsonObject.getString("anchor"));
                    comment.setUniqueId(jsonObject.getString("uniqueId"));

                    // category and resolved are optional; when absent, whatever the new object
                    // holds is kept.
                    if (jsonObject.has("category"))
                        comment.setCategory(jsonObject.getString("category"));
                    if (jsonObject.has("resolved"))
                        comment.setResolved(jsonObject.getBoolean("resolved"));

                addOrUpdate(comment);
            }
        }
        catch(JSONException e){
            // A missing required key such as content or uniqueId stops the loop here, and rows
            // already written for earlier references stay.
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty list, never null, when nothing matches. Arguments are added in placeholder
     * order: referenceId first, then any non-numeric type items, then each id in referenceIdList,
     * matching where their ? marks appear in the SQL.
     */
    public List<ClientCollaborativeServiceComment> getComments(String referenceId, String zoneUuid, String type, JSONArray referenceIdList) throws Exception {
        List<String> queryArgs = new ArrayList<>();
        queryArgs.add(String.valueOf(referenceId));
        String typeList = buildInList(type, queryArgs);

        String query = String.format("select csc.uniqueid, csc.referenceid, csc.resolved, csc.createdon, csc.modifiedon, u.globalid, " +
                " csc.content, csc.anchor, u.firstname, u.lastname, u.emailid, u.thumbnail, csc.type, csc.category " +
                "from collaborativeservicecomments csc join users u on lower(csc.userid) = lower(u.id) " +
                " where lower(csc.referenceid) = lower(?) and csc.type in (%s)", typeList);

        // A null or empty list adds no filter, so all comments for the reference and types are
        // returned.
        if (referenceIdList != null && referenceIdList.length() > 0) {
            StringBuilder ids = new StringBuilder();
            for (int i = 0; i < referenceIdList.length(); i++) {
                ids.append(i > 0 ? "," : "").append('?');
                queryArgs.add(referenceIdList.getString(i));
            }
            query += String.format(" and csc.uniqueid in (%s)", ids);
        }

        Cursor cursor = getReadableDb().rawQuery(query, queryArgs.toArray(new String[0]));

        List<ClientCollaborativeServiceComment> comments = new ArrayList<>();

        try {
            if (cursor == null || !cursor.moveToFirst()) {
                return comments;
            }

            do {
                ClientCollaborativeServiceComment comment = new ClientCollaborativeServiceComment();
                comment.setUniqueId(cursor.getString(0));
                comment.setReferenceid(cursor.getString(1));
                // The primary reference UUID comes from the same referenceid column and is passed
                // on to the replies.
                comment.setPrimaryReferenceUUID(cursor.getString(1));
                comment.setResolved(cursor.getInt(2) == 1);
                comment.setCreatedOn(IQUtils.dateToUTCStringForCollaborativeService(cursor.getLong(3)));
                comment.setModifiedOn(IQUtils.dateToUTCStringForCollaborativeService(cursor.getLong(4)));
                comment.setAuthorId(cursor.getString(5));
                comment.setContent(cursor.getString(6));
                comment.setAnchor(cursor.getString(7));
                // The display name joins first and last name with a comma and no space, as in
                // first,last.
                comment.setAuthorDisplay(String.format("%s,%s", cursor.getString(8), cursor.getString(9)));
                comment.setAuthorEmailAddress(cursor.getString(10));
                comment.setAuthorProfileLink(cursor.getString(11));
                comment.setType(Constants.CollaborativeType.fromInt(cursor.getInt(12)));
                comment.setCategory(cursor.getString(13));

                // Creates a fresh replies repo for each row; it uses the same static database
                // handles, so no new database is opened.
                CollaborativeServiceRepliesRepo collaborativeServiceRepliesRepo = new CollaborativeServiceRepliesRepo();

                List<ClientCollaborativeServiceReply> replies = collaborativeServiceRepliesRepo.getReplies(comment.getUniqueId(),comment.getSourceZoneUUID(),comment.getPrimaryReferenceUUID());

                comment.setReplies(replies);

                comments.add(comment);

            } while (cursor.moveToNext());
        } finally {
            cursor.close();
        }
        return comments;
    }

    /**
     * Turns a comma-separated type list into SQL IN items. Numeric parts are written into the SQL
     * as numbers, and other parts become ? placeholders with their text appended to args. For "1,
     * note" it returns "1,?" and adds "note" to args. A null value becomes "?" bound to the string
     * "null".
     */
    private static String buildInList(String values, List<String> args) {
        StringBuilder builder = new StringBuilder();
        for (String value : String.valueOf(values).split(",")) {
            String item = value.trim();
            if (builder.length() > 0) {
                builder.append(',');
            }
            try {
                builder.append(Long.parseLong(item));
            } catch (NumberFormatException e) {
                builder.append('?');
                args.add(item);
            }
        }
        return builder.toString();
    }

    public void deleteComment(String uniqueId){

        String sql = String.format("DELETE from %1$s where lower(%2$s) = lower(?)",
                TABLE_NAME, KEY_UNIQUEID);

        // Deletes the comment first and then its replies by the same id, as two separate
        // statements with no shared transaction.
        getWritableDb().execSQL(sql, new Object[]{uniqueId});
        CollaborativeServiceRepliesRepo collaborativeServiceRepliesRepo = new CollaborativeServiceRepliesRepo();

        collaborativeServiceRepliesRepo.deleteRepliesForCommentId(uniqueId);
    }

    public  void updateResolvedStatus(String uniqueId,boolean resolved){
        SQLiteDatabase db = getWritableDb();
        // resolved is written into the SQL as 1 or 0, the same encoding getComments reads with
        // getInt(2) == 1.
        String sql = String.format("UPDATE %s set %s = %d WHERE lower(%s) = lower(?)",
                TABLE_NAME,KEY_RESOLVED,(resolved == true) ? 1 : 0,KEY_UNIQUEID);
        db.execSQL(sql, new Object[]{uniqueId});
    }

}
