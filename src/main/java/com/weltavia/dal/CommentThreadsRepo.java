/*
 * Keeps comment threads in a local SQLite table and assembles them, with their replies and
 * attachments, for display. Rows received from sync are handed to the inherited addRowToQueue,
 * while insertCommentThread, updateCommentThread and the two delete methods write straight to the
 * writable database. getCommentThreadsList reads the threads of one item. For each thread it asks
 * CommentsRepo for the comments as JSON, then passes those comments' ids back to CommentsRepo to
 * collect attachments, so it reads the commentthreads, comments, users and smartitems tables in
 * turn.
 */
package com.weltavia.dal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.ClientCommentThreads;
import com.weltavia.clientmodel.ClientCommentsForThreads;
import com.weltavia.clientmodel.IResult;
import com.weltavia.servermodel.CommentThreads;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentThreadsRepo extends SyncBaseRepo{
	public static final String TAG = "CommentThreadsRepo";

	private static final String TABLE_COMMENTTHREADS = "commentthreads";

	//Table columns names
	private static final String KEY_ID = "id";
	private static final String KEY_SUBJECT = "subject";
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_CREATEDDATE = "createddate";
	private static final String KEY_ADJUDICATED = "adjudicated";
	private static final String KEY_TYPE = "type";
	private static final String KEY_ITEMID = "itemid";


	public void addCommentThreads(CommentThreads commentThreads) 
	{
		ContentValues values = new ContentValues();
		values.put(KEY_ID, commentThreads.getId());
		values.put(KEY_TYPE, commentThreads.getType());
		values.put(KEY_SUBJECT, commentThreads.getSubject());
		values.put(KEY_MESSAGE, commentThreads.getMessage());
		values.put(KEY_CREATEDDATE, commentThreads.getCreatedDate());
		// The adjudicated column is filled from isArchived; getCommentThreadsList later turns any
		// non-zero value stored here back into true.
		values.put(KEY_ADJUDICATED, commentThreads.isArchived());
		values.put(KEY_ITEMID, commentThreads.getItemid());
		addRowToQueue(values);
	}

	public List<ClientCommentThreads> getCommentThreadsList(String itemId) 
	{
		// The subquery counts every row in comments whose threadid equals this thread's id;
		// threads are matched to the item by itemid, bound as a parameter.
		String query = "select ct.id , ct.subject, ct.message ,ct.createddate, ct.adjudicated,  (select count(1) from comments c where c.threadid = ct.id  )as noofresponses from commentthreads ct where ct.itemid  = ?" ;
		Cursor cursor = getReadableDb().rawQuery(query, new String[] { String.valueOf(itemId) });
		List<ClientCommentThreads> list = new LinkedList<ClientCommentThreads>();
		try
		{
			if (cursor != null)
			{
				if(cursor.moveToFirst())
				{
					do
					{
						ClientCommentThreads model = new ClientCommentThreads();
						String id = cursor.getString(0);
						model.setId(id);
						model.setSubject( cursor.getString(1));
						model.setMessage(cursor.getString(2));
						model.setCreatedDate(cursor.getLong(3));
						model.setAdjudicated(cursor.getInt(4)==0?false:true);
						model.setAuthor("");
						// The count includes the thread's first comment, so it is reduced by one:
						// a thread with 3 comment rows reports 2 responses.
						model.setNumberOfResponses(cursor.getInt(5) - 1);
						model.setUserIcon("");
						// Each thread costs further queries here: one for its comments and then
						// one per comment for attachments.
						JSONArray comments = getCommentsForThread(id);
						model.setReply(comments);
						model.setAttachments(getAttachmentsForThread(comments));
						list.add(model);
					}
					while(cursor.moveToNext());
				}
			}
		}
		finally
		{
			cursor.close();
		}
		return list;
	}

	/**
	 * Exceptions are logged rather than thrown, so a failure returns whatever comments were
	 * collected before it, possibly an empty array.
	 */
	private JSONArray getCommentsForThread(String id) 
	{
		JSONArray comments = new JSONArray();
		try
		{
			CommentsRepo repo = new CommentsRepo();
			List<ClientCommentsForThreads> list = repo.getComments(id);
			Iterator<ClientCommentsForThreads>  iterator  =list.iterator();
			while (iterator != null && iterator.hasNext())
			{
				ClientCommentsForThreads clientCommentsForThreads = iterator.next();
				// Items that implement IResult are stored in their toJson form so later code can
				// read them as JSONObjects; anything else is put as the object itself.
				if(clientCommentsForThreads instanceof IResult)
					comments.put(clientCommentsForThreads.toJson());
				else
					comments.put(clientCommentsForThreads);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Exception", e);
		}
		return comments;
		
	}

	/**
	 * Reads the "id" string of each reply and collects the attachment found for it, skipping
	 * replies with none. The first entry that is not a JSONObject with an "id" raises
	 * JSONException, which is logged and ends the loop with the attachments gathered so far.
	 */
	private JSONArray getAttachmentsForThread(JSONArray reply) 
	{
		JSONArray attachments = new JSONArray();
		CommentsRepo repo = new CommentsRepo();
		try
		{
			for(int i = 0 ; i < reply.length();i++)
			{
				String commentId = reply.getJSONObject(i).getString("id");
				JSONObject resp = repo.getAttachmentForComment(commentId);
				if(resp != null)
				{
					attachments.put(resp);
				}
			}
		}
		catch (JSONException e) 
		{
			Log.e(TAG, "JSONException", e);
		}
		return attachments;
	}

	/**
	 * With CONFLICT_REPLACE a row that clashes on a unique key replaces the old one; the result is
	 * the new row id, or -1 on error.
	 */
	public long insertCommentThread(ContentValues contentValues)
	{
		SQLiteDatabase db = getWritableDb();
		// 5 corresponding to SQLiteDatabase.CONFLICT_REPLACE
		return db.insertWithOnConflict(TABLE_COMMENTTHREADS, null, contentValues,SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Changes only the message and subject of the row whose id matches, and returns the affected
	 * row count, which is 0 when no row has that id.
	 */
	public int updateCommentThread(CommentThreads commentThreads)
	{
		SQLiteDatabase db = getWritableDb();
		ContentValues values = new ContentValues();
		values.put(KEY_MESSAGE, commentThreads.getMessage());
		values.put(KEY_SUBJECT, commentThreads.getSubject());
		return db.update(TABLE_COMMENTTHREADS, values, KEY_ID + " = ? ", new String[] {String.valueOf(commentThreads.getId()) });

	}

	/*
	 * Function to delete the comment threads listed by "uniqueId" from the database
	 */

	public void deleteSmartItemsFromSync(JSONArray itemsJSON) throws JSONException, IOException 
	{			
		// All deletes share one transaction: an element lacking "uniqueId" throws before
		// setTransactionSuccessful, so endTransaction rolls back every delete already made in the
		// loop.
		SQLiteDatabase db = getWritableDb();
		db.beginTransaction();
		try
		{
			for(int i = 0; i < itemsJSON.length(); i ++)
			{
				JSONObject itemJSON = itemsJSON.getJSONObject(i);
				// The uniqueId value of each element is matched against the id column of the
				// table.
				String itemId = itemJSON.getString("uniqueId");
				db.delete(TABLE_COMMENTTHREADS, KEY_ID + " = ?", new String[] {String.valueOf( itemId)  });
			}
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}		
	}

	/**
	 * delete the comment thread from android db
	 * @param commentThreadId 
	 */
	public void deleteComments(int commentThreadId) 
	{
		SQLiteDatabase db = getWritableDb();
		// Removes only the commentthreads row; rows in comments that point at this thread are left
		// in place.
		db.delete(TABLE_COMMENTTHREADS, KEY_ID + " = ?", new String[] { String.valueOf(commentThreadId) });
		Log.d("deleteCommentThread", String.valueOf(commentThreadId));
	}

	@Override
	public String getTableName() {
		return TABLE_COMMENTTHREADS;
	}
}
