/*
 * Lets the user pick a file with the system chooser and returns its local path to the calling
 * activity as a one-element JSON array. A static helper uploads a file and reports a generated
 * server file id. onCreate opens the chooser, onActivityResult turns the chosen Uri into a
 * filesystem path, and finishUpload returns that path with RESULT_OK and closes the activity.
 */
package com.weltavia.iqmobile;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.weltavia.InquestLogcatHandler.Log;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileBrowseActivity extends Activity {

	private static final int CHOOSE_FILE_RESULT = 1;
	private static final int UPLOAD_FILE_RESULT = 2;

	public static final String TAG = "FileBrowseActivity";

	String uploadUrl = "http://support.example/webservices/MobileService.asmx.asmx";

	int progressCount = 0;



	/**
	 * Runs on the UI thread, stores the JSON string under the "uploadedids" extra and finishes
	 * with RESULT_OK, so the caller receives it in its own onActivityResult.
	 */
	private void finishUpload(final String ids) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Return the uploaded attachment IDs back to the UI
				Intent intent = new Intent();
				intent.putExtra("uploadedids", ids);
				Log.d("File browse activity:", "Upload finished");

		

				FileBrowseActivity.this.setResult(Activity.RESULT_OK, intent);
				FileBrowseActivity.this.finish();

			}
		});
	}

	/**
	 * Returns a JSON array string that holds a FileId entry only when the upload got HTTP 201; a
	 * null path or any other status gives "[]". The reported id is a random UUID plus the
	 * lowercased extension, so "/x/Photo.JPG" gives "<uuid>.jpg", while the upload query carries
	 * the bare UUID.
	 */
	public static String uploadFiles(String filePath, String attachmentUrl)throws JSONException {

	
		JSONArray result = new JSONArray();

		if (filePath != null) {

			FileUploader uploader = new FileUploader();

			FileUploader.setUrl(attachmentUrl);

			// The id is a manual field
			HashMap<String, String> queryJSON = new HashMap<String, String>();

			String fileId = UUID.randomUUID().toString();

			queryJSON.put("fileid", fileId);

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("Name", "FileId");

			String serverFileId=fileId;
			if(filePath.contains(".")){
			final String fileExtension = filePath.toLowerCase().substring(filePath.lastIndexOf("."));
			serverFileId=serverFileId+fileExtension;
			}

			jsonObject.put("Value", serverFileId);

			FileUploader.ReturnCode status = uploader.uploadFile(filePath,
					queryJSON);

			// Only report the file when the upload succeeded.
			if (status == FileUploader.ReturnCode.http201) {
				result.put(jsonObject);
			}
		}
		return result.toString();

		

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent chooseFileIntent = new Intent();

		chooseFileIntent.setAction(Intent.ACTION_GET_CONTENT);

		chooseFileIntent.addCategory(Intent.CATEGORY_OPENABLE);

		chooseFileIntent.setType("*/*");

		startActivityForResult(Intent.createChooser(chooseFileIntent,"Select File"), CHOOSE_FILE_RESULT);

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CHOOSE_FILE_RESULT) {
			try {
				// In some Android devices, the selection will return null.
				if (data == null) {

					// User cancelled the selection
					finish();
					return;
				}
				
				
				
				String path = data.getData().getPath();
				
				// The raw Uri path is used only when it looks like a file name; content Uris, null
				// paths and paths without a dot go through the MediaStore lookup instead.
				if(path == null || !path.contains(".") || "content".equals(data.getData().getScheme()))
				{
					path=getRealPathFromURI(data.getData());
				}
				
				if(path==null || path.isEmpty())
				{
					finish();
					return;
				}

				JSONArray result = new JSONArray();
				
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("Name", "FileId");
				jsonObject.put("Value",path);
				
				 result.put(jsonObject);
				 
				 finishUpload(result.toString());

			} catch (JSONException ex) {

				Log.e(TAG, "JSONException", ex);
			}
		}
	}

	/**
	 * Returns the first row's media DATA value for the Uri, or null when the query gives no
	 * cursor, lacks the column or has no rows.
	 */
	public String getRealPathFromURI(Uri contentUri) {
	    String[] proj = { MediaStore.Images.Media.DATA };
	    Cursor cursor = managedQuery(contentUri, proj, null, null, null);
	    if (cursor == null) return null;
	    int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
	    if (column_index == -1 || !cursor.moveToFirst()) return null;
	    return cursor.getString(column_index);
	}

	
	

}
