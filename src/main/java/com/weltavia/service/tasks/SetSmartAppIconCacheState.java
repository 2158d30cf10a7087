/*
 * Reacts to app cache state changes sent with the command, driving the progress dialog and the
 * work that follows loading of the home screen. The State integer is stored in the static
 * APP_CASH_STATE and matched against ordinals of Constants.AppCacheState, so reordering that enum
 * changes which branch runs. ZONE_lOAD_STARTED shows progress and ZONE_LOAD_CANCELLED hides it.
 * CACHE_STARTED finishes install, backup restore and uploads for the zone. CACHE_STOPPED starts
 * the location, beacon, sync, storage and device-event work. Any State that parses returns SUCCESS
 * with message AppCacheState set, even one that matches no branch.
 */
package com.weltavia.service.tasks;

import com.weltavia.BackgroundTask.BackgroundDeviceEventService;
import com.weltavia.BackgroundTask.BackgroundDeviceLocationService;
import com.weltavia.DeviceEventTracking.AnyConnectDeviceManagerConstants;
import com.weltavia.IQLocationManger.IQLocationManager;
import com.weltavia.IQLocationManger.LocationRepo;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.clientmodel.Constants;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.cloud.StorageService;
import com.weltavia.dal.DataSetsRepo;
import com.weltavia.dal.SyncHistoryRepo;
import com.weltavia.iqbeacon.IQBeaconManager;
import com.weltavia.iqmobile.DeviceReinitializationHelperClass;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.iqmobile.ProgressDialogFragment;
import com.weltavia.iqmobile.RefreshZoneDataBase;
import com.weltavia.iqmobile.core.PullServiceDownloadStreams;
import com.weltavia.iqmobile.settings.AppSettings;
import com.weltavia.service.ClientService;
import com.weltavia.service.Configuration;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetSmartAppIconCacheState extends BaseTask
{
	/**
	 * Public and static; it holds the last State received, or -1 before any.
	 */
	public static int APP_CASH_STATE = -1;

	@Override
	protected ExecutionResult executeCommand(TaskParam param) throws Exception
	{
		JSONArray args = param.getData();

		ExecutionResult result = new ExecutionResult();
		result.setStatus(ExecutionStatus.FAIL);
		result.setMessage("Failed to setAppZoneCacheState");

		// Read once before branching, so every check below compares against the install state as
		// it was when the command arrived, even after updateAppInstallState marks it complete.
		int mInstallState = Configuration.getAppInstallState();//If install state is complete then it is re-initilise case

		if (null == args)
		{
			return result;
		}

		// getJSONObject throws on an empty array or a non-object first element, so those cases
		// leave by exception rather than through the FAIL return.
		JSONObject jsonHash = args.getJSONObject(0);
		if (null == jsonHash)
		{
			return result;
		}

		// State is required; a missing or non-integer value throws.
		int mState = jsonHash.getInt("State");
		APP_CASH_STATE = mState;

		if (mState == Constants.AppCacheState.ZONE_lOAD_STARTED.ordinal())
		{
			//Show the progress dialog
			param.getPlugin().cordova.getActivity().getResources();
			IQUtils.updateProgressMessage("", "", -100, false, false, (IQMobile) param.getPlugin().cordova.getActivity());
		}
		else if (mState == Constants.AppCacheState.CACHE_STARTED.ordinal())
		{
			/*
			 * Show the 100% progress for a short while before the home screen
			 * continues loading.
			 */

			if (mInstallState != Constants.AppInstallState.INSTALL_STATE_COMPLETE.ordinal())//If install state is not complete aka; In  local db download
			{
				IQUtils.updateProgressPercentage(100, IQMobile.appMobile);
				try
				{
					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{
					// An interrupt only cuts the pause short: it is logged and the rest of the
					// branch still runs.
					com.weltavia.InquestLogcatHandler.Log.e("BaseTask", "InterruptedException", e);
				}
			}
			//when Home screen is completely loaded
			if (IQUtils.isZone20AndAbove())
			{
				//Home screen is loaded after the local db download
				if (mInstallState != Constants.AppInstallState.INSTALL_STATE_COMPLETE.ordinal())
				{
					// A later command reads the install state as complete and so skips both the
					// progress pause and this update.
					Configuration.updateAppInstallState(Constants.AppInstallState.INSTALL_STATE_COMPLETE);
				}
				// initiate actionstream upload
				if (SyncHistoryRepo.isSmartItemDBDownloaded())
				{
					//raise an event for smartitems DB
					com.weltavia.service.tasks.DeviceSyncSmartItemsDataBase.startSyncSmartItemsDataBase(IQMobile.appMobile);
				}
				else
				{
					IQMobile.appMobile.notifyForceUploader(null);
				}
				// A pending refresh triggers one more forced upload, and the flag is cleared so it
				// fires only once.
				if (RefreshZoneDataBase.IsRefreshOperationStarted)
				{
					IQMobile.appMobile.notifyForceUploader(null);
					RefreshZoneDataBase.IsRefreshOperationStarted = false;
				}
				IQUtils.uploadAppInstallLogFile();
			}

			// start livelink response observer
			if (IQMobile.livelinkInstance != null)
			{
				IQMobile.livelinkInstance.onHomeScreenLoaded();
			}

			if (IQUtils.isDirExists(Configuration.getCurrentAppBackUpFolder()))
			{
				// restore pending operations and queued files from the backup, then remove it
				new DeviceReinitializationHelperClass().copyAllPendingOperationsToMainDb();
				IQUtils.copyDirectoryFiles(Configuration.getBackupQueuedFilesFolder(), Configuration.getQueuedFilesFolder());

				// File.delete removes only an empty directory, so the folder's contents are
				// deleted first.
				File backUpfileadres = new File(Configuration.getCurrentAppBackUpFolder());
				IQUtils.deleteFolderContent(backUpfileadres);
				backUpfileadres.delete();
				// Both flags are cleared only when a backup folder was found and restored.
				Configuration.setDatabaseRefreshExecuting(false);
				Configuration.setAppZoneReInitializationFlag(false);
			}
			// Delta database support is validated only while its status is still UNKNOWN.
			if (Configuration.getDeltaDBSupportedStatus() == Constants.DeltaDBSupportedStatus.UNKNOWN.ordinal())
			{
				//call service to validate deltadb download call
				new ClientService.AnyConnectService().validateDeltaDBDownloadAPI();
			}

			// The dialog stays up while a file upload is using it.
			if (!ProgressDialogFragment.mIsFileUploadOperation)
			{
				IQUtils.cancelProgress(IQMobile.appMobile);
			}
		}
		else if (mState == Constants.AppCacheState.ZONE_LOAD_CANCELLED.ordinal())
		{
			//cache cancelled
			// Now hide the progress dialog
			IQUtils.cancelProgress(IQMobile.appMobile);
		}
		else if (mState == Constants.AppCacheState.CACHE_STOPPED.ordinal())
		{
			// The steps start in this order: location updates, beacon scanning, BLE settings, sync
			// progress reset, smart-item sync or forced upload, LiveLink, then cloud storage.
			IQLocationManager.getInstance().startLocationUpDates();

			IQBeaconManager.getInstance().startScanner(param.plugin.cordova.getActivity());
			AppSettings.getInstance().updateBLEType(param.plugin.cordova.getActivity());

			// update sync status
			new DataSetsRepo().resetProgress();

			if (SyncHistoryRepo.isSmartItemDBDownloaded())
			{
				//raise an event for smartitems DB
				com.weltavia.service.tasks.DeviceSyncSmartItemsDataBase.startSyncSmartItemsDataBase(IQMobile.appMobile);
			}
			else
			{
				IQMobile.appMobile.notifyForceUploader(null);
			}

			if (IQMobile.livelinkInstance != null)
			{
				IQMobile.livelinkInstance.onHomeScreenLoaded();
			}

			if (Configuration.isCloudStorageSupported())
			{
				// start the cloud storage upload service
				StorageService.getUploadService(IQMobile.appMobile);
			}
			//Stop the polling count in background
			PullServiceDownloadStreams.mPollingCount = 0;

			// Also marks the install complete here when it was not complete at the time the
			// command arrived.
			if (mInstallState != Constants.AppInstallState.INSTALL_STATE_COMPLETE.ordinal())
			{
				Configuration.updateAppInstallState(Constants.AppInstallState.INSTALL_STATE_COMPLETE);
			}
			if (IQMobile.enableSmartGateAccess == true)
			{
				IQMobile.appMobile.enableSmartGateAccess();
			}

			//Show UserID
			if (IQMobile.mShowUserId)
			{
				IQMobile.appMobile.showUserID();
			}

			//For displaying sign out/sos popup with message
			if (IQMobile.sendSOS)
			{
				IQMobile.appMobile.sendSOS();
			}

			// A JSONException while reading settings is logged at debug level and does not stop
			// the remaining steps.
			try
			{
				IQMobile.appMobile.sendUpdatedSettingsInfo(AppSettings.getInstance().getAppSettings());
			}
			catch (JSONException e)
			{
				com.weltavia.InquestLogcatHandler.Log.d("BaseTask", "Error while updating settings");
			}
			IQUtils.updateAppTransitionState(Constants.DeviceState.APP_APPZONE_STATE.getDeviceState());

			// 17.3f widens to about 17.2999992 as a double, so a reported server version of
			// exactly 17.3 passes this check.
			if (IQUtils.GetServerVersionAsDouble() >= 17.3f)
			{
				//Reset the discarded flag of stored locations
				new LocationRepo().resetisDiscardedFlag();
				BackgroundDeviceLocationService newLocationService = new BackgroundDeviceLocationService();
				newLocationService.backgroundThread.start();
			}
			// Values 1 to 4 each start the device event service with a fixed completion label; any
			// other value sends no event.
			switch (AnyConnectDeviceManagerConstants.mApplicationInstallState)
			{
			case 1:
				BackgroundDeviceEventService.startDeviceEventService("Initialize Complete");
				break;
			case 2:
				BackgroundDeviceEventService.startDeviceEventService("Auto Update Complete");
				break;
			case 3:
				BackgroundDeviceEventService.startDeviceEventService("Auto Re-initialize Complete");
				break;
			case 4:
				BackgroundDeviceEventService.startDeviceEventService("Manual Re-initialize Complete");
				break;
			default:
				break;
			}

			if (RefreshZoneDataBase.IsRefreshOperationStarted) {
				IQMobile.appMobile.notifyForceUploader(null);
				RefreshZoneDataBase.IsRefreshOperationStarted = false;
			}
			IQMobile.appMobile.validateReIntiliseAlertForUserRoleChange();
			IQUtils.uploadDataLogsFile();
		}
		
		result.setStatus(ExecutionStatus.SUCCESS);
		result.setMessage("AppCacheState set");
		

		return result;
	}
}
