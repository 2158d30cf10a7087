/*
 * Stores comments in a local SQLite table and reads them back per thread as display models with
 * author names and attachments. Synced comments go through the inherited addRowToQueue, while the
 * insert, update and delete methods write straight to the writable database. getComments and
 * CommentThreadsRepo both use getAttachmentForComment, which looks up the smartitems row attached
 * to a comment id.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.ClientCommentsForThreads;
import com.weltavia.servermodel.Comments;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsRepo extends SyncBaseRepo {
	public static final String TAG = "CommentsRepo";

	private static final String TABLE_COMMENTS = "comments";

	//Table columns names
	private static final String KEY_COMMENTID = "commentid";
	private static final String KEY_SUBJECT = "subject";
	private static final String KEY_COMMENT = "comment";
	private static final String KEY_CREATEDON = "createdon";
	private static final String KEY_PARENTID = "parentid";
	private static final String KEY_THREADID = "threadid";
	private static final String KEY_USERID = "userid";

	private static final String[] COLUMNS = {KEY_COMMENTID,KEY_SUBJECT,KEY_COMMENT, KEY_PARENTID};

	/*
	 * Function to add the comments into the database
	 */
	public void addComments(Comments comments) 
	{
		// The row is passed to addRowToQueue instead of being written here; threadid links the
		// comment to its thread and is the column getComments filters on.
		ContentValues values = new ContentValues();
		values.put(KEY_COMMENTID, comments.getCommentId());
		values.put(KEY_SUBJECT, comments.getSubject());
		values.put(KEY_COMMENT, comments.getComment());
		values.put(KEY_CREATEDON, comments.getCreatedOn());
		values.put(KEY_PARENTID, comments.getParentId());
		values.put(KEY_THREADID, comments.getThreadId());
		values.put(KEY_USERID, comments.getUserId());
		addRowToQueue(values);
	}

	/**
	 * Replaces any row that clashes on a unique key and returns the new row id, or -1 on error.
	 */
	public long insertComments(ContentValues contentValues)
	{
		SQLiteDatabase db = getWritableDb();
		// 5 corresponding to SQLiteDatabase.CONFLICT_REPLACE
		return db.insertWithOnConflict(TABLE_COMMENTS, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/*
	 * Function to retrieve the Comments from the database based on comment threadId 
	 */
	public List<ClientCommentsForThreads> getComments (String threadId)
	{
		// The left join keeps comments whose userid has no matching user; the two author columns
		// are then null.
		String query = "select c.commentid , c.subject, c.comment, c.createdon ,u.lastname last, u.firstname first  from comments c  left join users u on u.id = c.userid where threadid = ?";
		Cursor cursor = getReadableDb().rawQuery(query, new String[] { String.valueOf(threadId) });
		List<ClientCommentsForThreads> commentsForThreads = new LinkedList<ClientCommentsForThreads>();
		try
		{
			if (cursor != null)
			{
				if(cursor.moveToFirst())
				{
					do
					{
						ClientCommentsForThreads model = new ClientCommentsForThreads();
						String commentId =  cursor.getString(0);
						model.setId(commentId);
						model.setSubject(cursor.getString(1));
						model.setMessage(cursor.getString(2));
						model.setCreatedOn(cursor.getLong(3));
						// The author reads last name, a space, then first name, taken from columns
						// 4 and 5 of the query.
						model.setAuthor(String.format("%s %s",  cursor.getString(4),  cursor.getString(5)));
						model.setUserIcon("");
						// At most one attachment is added per comment, so the count set below is 0
						// or 1.
						JSONArray attachments =new JSONArray();
						JSONObject att = getAttachmentForComment(commentId);
						if(att != null)
							attachments.put(att);
						model.setAttachments(attachments);
						model.setNoOfAttachments(attachments.length());
						commentsForThreads.add(model);
					}
					while(cursor.moveToNext());
				}
			}
		}
		finally
		{
			cursor.close();
		}
		return commentsForThreads;
	}

	/**
	 * Finds smartitems rows whose mainitemid is the comment id. The loop builds a fresh object on
	 * every row, so with several matches only the last row's id and name are returned, and null
	 * means no match. It is protected so CommentThreadsRepo in the same package can call it.
	 */
	protected JSONObject getAttachmentForComment(String id) {
		String query = "select s.id , s.name from smartitems s  where mainitemid = ?";
		Cursor cursor = getReadableDb().rawQuery(query, new String[] { String.valueOf(id) });
		if(cursor != null)
		{
			cursor.moveToFirst();
		}
		JSONObject attachment = null;
		if(cursor.moveToFirst())
		{
			do {
				attachment = new JSONObject();

				try {
					attachment.put("id", cursor.getString(0));
					attachment.put("name", cursor.getString(1));

				} catch (JSONException e) {
					// A failed put is logged, and the partly filled object is still kept.
					Log.e(TAG, "JSONException", e);
				}
			}
			while(cursor.moveToNext());
		}
		cursor.close();
		return attachment;
	}

	/*
	 * Function to update the comments with specific Id's
	 */
	public int updateComments(Comments comments)
	{
		// Only the comment text and subject change; rows are matched on commentid and the affected
		// count is returned.
		SQLiteDatabase db = getWritableDb();
		ContentValues values = new ContentValues();
		values.put(KEY_COMMENT, comments.getComment());
		values.put(KEY_SUBJECT, comments.getSubject());
		return db.update(TABLE_COMMENTS, values, KEY_COMMENTID + " = ? ", new String[] {String.valueOf(comments.getCommentId())  });

	}

	/**
	 * delete the comments from android db
	 * @param commentId
	 */
	public void deleteComments(int commentId) 
	{
		SQLiteDatabase db = getWritableDb();
		// Deletes by commentid and returns nothing, so an id with no row passes without notice.
		db.delete(TABLE_COMMENTS, KEY_COMMENTID + " = ?", new String[] { String.valueOf(commentId) });
		Log.d("deleteComments", String.valueOf(commentId));
	}


	@Override
	public String getTableName() {
		return TABLE_COMMENTS;
	}
}
