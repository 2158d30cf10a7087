/*
 * Reinitializes the current zone in two phases that share state through static flags on
 * Configuration, IQUtils, RefreshZoneDataBase and IQMobile. AppReInitializeStatusService reads the
 * stored session, sets the current AppUser and posts user, session and device identity to the
 * reinitialize endpoint, reporting the outcome through the caller's GenericCallBackHandler.
 * UploadCurrentOperation builds the sync queue and, once it completes, calls
 * redirectToZoneCentral. That method moves the zone root into the backup folder, marks the
 * reinitialization state, empties the zone's data source and databases, then redirects to zone
 * central. Failed clears the refresh and reinitialization flags and reloads the last logged-in
 * zone.
 */
package com.weltavia.service;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.weltavia.DeviceEventTracking.AnyConnectDeviceManagerConstants;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.clientmodel.Constants;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.iqmobile.RefreshZoneDataBase;
import com.weltavia.iqmobile.SyncQueueExecutionCallback;
import com.weltavia.iqmobile.core.GenericCallBackHandler;
import com.weltavia.iqmobile.core.PushService;
import com.weltavia.servermodel.AppUser;
import com.weltavia.service.tasks.FileUploadService;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppZoneReInitializeService {

	/**
	 * Set from the session's userid in AppReInitializeStatusService; in this class it is only read
	 * by the debug print there.
	 */
	private long mUserId;
	public static final String TAG = "AppZoneReInitializeService";

	/**
	 * Reads the stored session and posts a reinitialize request to the server.
	 * 
	 * @param handler the handler
	 */
	public void AppReInitializeStatusService(final GenericCallBackHandler handler) {
		// Both shared values are reset at the start of every call, before any of the early returns
		// below.
		IQUtils.mPercentage = 0;
		RefreshZoneDataBase.mIsReinitializeUplaodAnyOperationToServer = false;

		File sessionFile = new File(Configuration.getSessionFile());
		// A missing session file, unreadable or malformed JSON, or data lacking sessionid or
		// userid each end with onFailed(null), and no request is sent.
		if (!sessionFile.exists()) {
			handler.onFailed(null);
			return;
		}

		JSONObject jData;
		try {
			String json = IQUtils.readFile(sessionFile);
			jData = new JSONObject(json).getJSONObject("data");
		} catch (IOException | JSONException ex) {
			handler.onFailed(null);
			return;
		}

		if (jData == null || !jData.has("sessionid") || !jData.has("userid")) {
			handler.onFailed(null);
			return;
		}

		// Clear the Role Change shared preference
		SharedPreferences preferences = IQMobile.appMobile.getSharedPreferences("RoleChange", 0);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		// commit writes the cleared preferences synchronously, before the request is built.
		editor.commit();

		JSONObject jBody = new JSONObject();
		// Any exception in this block, such as a missing globalid or username, is only printed.
		// The request is still posted with whatever fields were put before it, and the current
		// user may not have been replaced.
		try {
			mUserId = jData.getLong("userid");
			jBody.put("userId", jData.getString("userid"));
			jBody.put("sessionId", jData.getString("sessionid"));
			jBody.put("deviceId",
					Settings.Secure.getString(IQMobile.appMobile.getContentResolver(),
							Settings.Secure.ANDROID_ID));
			jBody.put("deviceDetails", IQUtils.getDeviceDetails());

			// Set the current app user
			AppUser currentUser = new AppUser();
			currentUser.setUserId(jData.getLong("userid"));
			currentUser.setGlobalId(jData.getString("globalid"));
			currentUser.setSessionId(jData.getString("sessionid"));
			currentUser.setId(jData.getLong("userid"));
			AppUser.setCurrentUser(currentUser);

			System.out.println("UserId-->" + mUserId + "username" + jData.getString("username"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			// Success passes the JSON object response to the caller; each of the three failure
			// variants runs the library's default handling first, then passes the throwable to
			// handler.onFailed.
			final JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					handler.onSuccess(response);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray response) {
					super.onFailure(statusCode, headers, error, response);
					handler.onFailed(error);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, error, errorResponse);
					handler.onFailed(error);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					handler.onFailed(throwable);
				}
			};

			String baseUrl = Configuration.ApiEndPoints.buildUrl("reinitialize");
			AnyConnectRestClient.postJson(baseUrl, jBody, null, responseHandler);
		} catch (Exception ex) {
			// An exception while building the URL or starting the post is also reported through
			// onFailed, with the exception itself.
			handler.onFailed(ex);
			Log.e(TAG, "ERROR:Exception from requestForRegistrationId  - %@", ex);
		}
	}

	/**
	 * UploadCurrentOperation
	 */
	public void UploadCurrentOperation() {
		IQUtils.updateProgressMessage(IQMobile.appMobile.getString(R.string.reinitilization_server_call_msg), "", 0,
				false, false, IQMobile.appMobile);

		try {

			// Per-item results are ignored; only completion or failure of the whole queue matters
			// here.
			SyncQueueBuilder.buildQueue(null, new SyncQueueExecutionCallback() {

				List<String> _itemIds = new ArrayList<String>();

				@Override
				public void onItemSynced(JSONObject item) {
				}

				@Override
				public void onFailed(Throwable e) {
					Failed(e);
				}

				@Override
				public void onCompleted() {

					// Once the queue is done, redirect to zone central
					try {

						redirectToZoneCentral();
					} catch (FileNotFoundException ex) {
						Log.e(TAG, "FileNotFoundException", ex);
						// This is the callback's own onFailed, so a FileNotFoundException from the
						// redirect still ends in Failed.
						onFailed(ex);
					}
				}

			}, TAG);
		} catch (Exception ex) {
			Failed(ex);
		}

	}

	/**
	 * UploadDataBaseAndCacheFolder
	 */
	private void UploadDataBaseAndCacheFolder() throws FileNotFoundException {
		// Uploads the app file as a backup-reinitialization operation and redirects on completion.
		// Unlike UploadCurrentOperation, a FileNotFoundException from the redirect is only printed
		// and Failed is not called.
		Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(
				R.string.Making_req_upload_DB_cache_folder));
		

		FileUploadService.uploadAppFile(new SyncQueueExecutionCallback() {

			@Override
			public void onItemSynced(JSONObject item) {
			}

			@Override
			public void onFailed(Throwable e) {
				Failed(e);
			}

			@Override
			public void onCompleted() {
				try {
					redirectToZoneCentral();
				} catch (FileNotFoundException ex) {
					ex.printStackTrace();
				}
			}

		}, PushService.OPERATION_TYPE_BACKUP_REINITILIZATION);
	}

	
	/**
	 * Failed
	 * 
	 * @param ex the exception
	 */
	void Failed(Throwable ex) {

		// Returns the app to its non-reinitializing state before the last logged-in zone is
		// reloaded.
		Configuration.setDatabaseRefreshExecuting(false);
		Configuration.setAppZoneReInitializationFlag(false);
		IQMobile.appMobile.loadlastLoggedInZone();
	}

	/**
	 * redirectToZoneCentral
	 * 
	 * @throws FileNotFoundException the exception
	 */
	public void redirectToZoneCentral() throws FileNotFoundException {
		try {

			// The zone root is moved into the backup folder first, so the data source and database
			// deletions below act on a fresh zone location.
			IQUtils.renameDir(Configuration.getCurrentZoneRootDir(), Configuration.getCurrentAppBackUpFolder());
			AnyConnectDeviceManagerConstants.mApplicationInstallState = 3;

			Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(
					R.string.Making_req_upload_DB_cache_folder_completed));

			IQUtils.deleteFile(Configuration.getCurrentAppStateFilePath());
			Configuration.setAppReinitializeState(Constants.AppReinitializeState.STATE_REINITIALIZATION.getReinitializeDeviceState());
			// The reinitialize state and flag are set before the zone central URL is loaded.
			Configuration.setAppZoneReInitializationFlag(true);

			IQMobile.appMobile.loadZoneCentralUrlAfterRefreshData();
			Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.Delete_Data_source));
			IQUtils.deleteFolderContent(new File(Configuration.getCurrentZoneDataSourceFolder()));
			Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.Delete_Data_base));
			IQMobile.appMobile.deleteDatabase(Configuration.getCurrentZoneDatabaseFile());

			boolean mDataBaseFileStatus = new File(Configuration.getCurrentZoneDependentFldDbFile()).exists();

			// The dependent-field database is deleted only if its file exists; the main zone
			// database is deleted unconditionally.
			if (mDataBaseFileStatus) {
				// Delete the dependent field database
				IQMobile.appMobile.deleteDatabase(Configuration.getCurrentZoneDependentFldDbFile());
			}
			IQMobile.redirectToZoneCentralAndLoadZone();

		} catch (PackageManager.NameNotFoundException ex) {
			ex.printStackTrace();
			Log.e(TAG, "URL is not loaded");
		}
	}

}
