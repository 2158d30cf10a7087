/*
 * Handles a command that sets the app's current state from the first argument and runs the side
 * effects tied to that state. The integer is stored in the static APP_STATE and then compared in
 * turn with the LOGIN, APPZONE and ZONECENTRAL values of Constants.AppState. LOGIN opens the
 * install log, APPZONE closes it and switches zone logging, and ZONECENTRAL tears down the
 * previous zone's download state. Any valid integer returns SUCCESS, including one that matches
 * none of these.
 */
package com.weltavia.service.tasks;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.clientmodel.Constants;
import com.weltavia.clientmodel.ExecutionResult;
import com.weltavia.clientmodel.ExecutionStatus;
import com.weltavia.dal.DependentDBUpdateManagerRepo;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.iqmobile.core.PullServiceDownloadStreams;
import com.weltavia.service.Configuration;
import com.weltavia.service.DownloadDataBaseService;
import com.weltavia.service.PollingHandler;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;

public class SetAppState extends BaseTask {

	/**
	 * Public and static, so the last state set here is visible outside this task; it stays -1
	 * until the first valid command arrives.
	 */
	public static int APP_STATE = -1;

	@Override
	protected ExecutionResult executeCommand(TaskParam param) throws Exception {
	
		JSONArray args = param.getData();
		ExecutionResult result = new ExecutionResult();
		result.setStatus(ExecutionStatus.FAIL);
		result.setMessage("Unknown");

		// A missing, empty or null first argument returns FAIL with message Unknown and leaves
		// APP_STATE unchanged.
		if (null == args || (0 >= args.length()) || args.isNull(0))
		{
			return result;
		}

		// getInt throws a JSONException for a non-numeric argument. APP_STATE is assigned before
		// any branch, so it holds the new value even if a later step throws.
		APP_STATE = args.getInt(0);
		if (APP_STATE == Constants.AppState.LOGIN.getValue())
		{
			// The log file is created before the first write, so the start marker, timestamp and
			// login line land in it in that order.
			Configuration.createAppInstallLogFile();
			
			//LogData
			Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.App_log_start));  
			// The pattern gives a four-digit year, two-digit month and day, then 24-hour hours,
			// minutes and seconds, in the device's default time zone.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = new Date();
			String dateInString = dateFormat.format(date);
			Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.App_log_date_time) + dateInString);
			Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.App_login_view));
		}
		
		if (APP_STATE == Constants.AppState.APPZONE.getValue())
		{
			//LogData
			Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.App_zone_view));
			Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.App_log_end));  
		}
		
		// Every state other than APPZONE turns the user logcat appender off; APPZONE leaves the
		// choice to Log.SetZoneLoggerModeOnOrOff.
		if (APP_STATE == Constants.AppState.APPZONE.getValue()) {
			Log.SetZoneLoggerModeOnOrOff();
		} else {
			Log.mIsUserLogcatAppender = false;
		}
		// Cleared for every valid state, not only ZONECENTRAL.
		PollingHandler.mDatabaseStatus = "";
		if (APP_STATE == Constants.AppState.ZONECENTRAL.getValue())
		{
			IQUtils.cancelNotification(2);
			PullServiceDownloadStreams.stopActionStreamDownload(IQMobile.appMobile);

			//LogData
			Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.App_zonecentral_view)); //Zone central view
			
			//clear the old zone details
			if (DependentDBUpdateManagerRepo.mDependentDBInfo != null && DependentDBUpdateManagerRepo.mDependentDBInfo.size() > 0) {
				DependentDBUpdateManagerRepo.mDependentDBInfo.clear();
			}
			// Together with the clear above, this leaves no dependent database info or download id
			// from the previous zone.
			DownloadDataBaseService.mDataBaseDownloadUUID = null;
			IQUtils.updateAppTransitionState(Constants.DeviceState.APP_ZONECENTRAL_STATE.getDeviceState());
			IQUtils.uploadDataLogsFile();
		}

		result.setStatus(ExecutionStatus.SUCCESS);
		return result;
	}
}
