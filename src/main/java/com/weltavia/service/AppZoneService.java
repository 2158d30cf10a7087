/*
 * Starts an app zone and reports the result through a GenericCallBackHandler. initializeAppZone
 * first checks the stored install state, then starts an asynchronous chain: getServerConfig, then
 * appReInitializeStatus when the version HTML exists and data pulling is allowed, then
 * validateSession. validateSession either saves the session at once or downloads a new version
 * package, fetching the database first on a first install. loadLastLoggedInZone rebuilds the
 * current Zone and AppUser from stored data without any server call. The static currentActivity is
 * set by initializeAppZone and loadLastLoggedInZone and read by validateSession and SaveUserID, so
 * one of those two must run first.
 */
package com.weltavia.service;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;

import com.weltavia.BackgroundTask.BackgroundDeviceEventService;
import com.weltavia.DeviceEventTracking.AnyConnectDeviceManagerConstants;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.clientmodel.Constants;
import com.weltavia.iqmobile.DownloadCompressed;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.iqmobile.core.GenericCallBackHandler;
import com.weltavia.iqmobile.core.NetworkUtils;
import com.weltavia.servermodel.AppUser;
import com.weltavia.servermodel.Zone;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

public class AppZoneService {
    public static final String TAG = "AppZoneService";
    /**
     * Sets a fixed Zone as the current zone before initializeStructure runs, so the structure is
     * built for that zone and not for any saved one; the two calls must stay in this order.
     */
    public static void debugHILCode(AssetManager assetsManager, Activity currentActivity) throws IOException {
        Zone z = new Zone();
        z.setName("smoke.example");
        z.setUserName("tester@smoke.example");
        z.setUrl("https://smoke.example/");
        z.setID("1234");
        z.setSession("12345");
        z.setVersion("11.0");
        Configuration.setCurrentZoneData(z);
        Configuration.initializeStructure(assetsManager, currentActivity);
    }

    /**
     * Stores the activity first because validateSession and SaveUserID read the static field later
     * in the asynchronous chain. On the STARTED path, and on the INCOMPLETE path without a
     * database file, the method returns without calling callBack; the outcome is shown through the
     * failed view or the error dialog instead. On every other path callBack is reached, either
     * directly with null or through getServerConfig.
     */
    public static void initializeAppZone(AssetManager assetsManager, Activity currentActivity, CordovaInterface cordova, CordovaWebView webView, GenericCallBackHandler callBack) throws Exception {
        AppZoneService.currentActivity = currentActivity;
        Configuration.initializeStructure(assetsManager, currentActivity);

        // The stored value is compared with enum ordinals, so the stored int must follow the
        // declaration order of AppInstallState.
        int appInstallationState = Configuration.getAppInstallState();

        // Check whether application installation state was STARTED
        if (appInstallationState == Constants.AppInstallState.INSTALL_STATE_STARTED.ordinal())
        {
            Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.APP_installation));
            com.weltavia.iqmobile.IQUtils.uploadAppInstallLogFile();
            com.weltavia.iqmobile.IQUtils.showInitialFailedView((IQMobile) currentActivity);
            // Change installation state as UNKNOWN to prevent showing dialog again
            Configuration.updateAppInstallState(Constants.AppInstallState.INSTALL_STATE_UNKNOWN);

            // Return from method
            return;
        }
        // Incomplete installation state: check the database file before continuing
        else if (appInstallationState == Constants.AppInstallState.INSTALL_STATE_INCOMPLETE.ordinal())
        {
            // In the INCOMPLETE state, the presence of the zone database file alone decides the
            // outcome. If the file exists, the state is promoted to COMPLETE and startup
            // continues. If it is missing, the log is uploaded and startup stops.
            File dbFile = new File(Configuration.getCurrentZoneDatabaseFile());
            // Check whether database file is available or not
            if (!dbFile.exists())
            {
                // Write log for installation state incomplete
                Configuration.writeAppInstallLog("Application install state incomplete.");
                // Upload Installaion File
                com.weltavia.iqmobile.IQUtils.uploadAppInstallLogFile();
                // The method returns after the dialog, so no server call is made and callBack is
                // not called.
                IQUtils.showErrorDialog((IQMobile) currentActivity);

                // Return from method
                return;
            }
            else
            {
                // Change installation state as completed
                Configuration.updateAppInstallState(Constants.AppInstallState.INSTALL_STATE_COMPLETE);
            }
        }
        else if (appInstallationState == Constants.AppInstallState.INSTALL_STATE_COMPLETE.ordinal())
        {
            // COMPLETE only logs the state value and falls through to the pull check.
            Log.i("State completed", Integer.toString(appInstallationState));
        }
        else
        {
            // Any other value, such as UNKNOWN, becomes INCOMPLETE and startup continues. A start
            // that is interrupted after this point therefore takes the database-file check on the
            // next launch.
            Configuration.updateAppInstallState(Constants.AppInstallState.INSTALL_STATE_INCOMPLETE);
        }
        // Now check whether app start is allowed or not
        if (Configuration.canPullData())
        {
            // Check whether the user force closed the app today
            if (!IQUtils.isUserForcedClosedAppToday())
            {
                // Skip the progress message when the app zone was re-initialized or the database was refreshed
                if (!Configuration.isAppZoneReInitialized() && !Configuration.isDatabaseRefreshed())
                {
                    // Update progress message
                    IQUtils.updateProgressMessage("", "", -100, false, false, IQMobile.appMobile);
                }

                // Now make anyConnect call for server configuration
                com.weltavia.service.AppZoneService.getServerConfig(callBack);
            }
            else
            {
               // A forced close today skips every server call; callers receive null instead of a
               // server config.
               callBack.onSuccess(null);
            }
        }
        else
        {
           // When pulling data is not allowed, success is reported with null and no server call is
           // made.
           callBack.onSuccess(null);
        }
    }

	/* Server config call begins */
    public static void getServerConfig(final GenericCallBackHandler callBack)
    {
        // curzone is captured as final for the nested callbacks, and its session token is sent
        // with the request. If no zone is set, getSession throws inside the try, and the catch
        // passes that exception to callBack.onFailed.
        final Zone curzone = Configuration.getCurrentZoneData();
        Configuration.setCurrentZoneData(curzone);
        Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.Making_req_server_config));
        try
        {
            // Any failure to build or send the request is caught below and passed to
            // callBack.onFailed with the exception.
            ClientService.AnyConnectService.AppzoneConnectService serverService = new ClientService.AnyConnectService.AppzoneConnectService();
            serverService.getServerConfig(curzone.getSession(), new GenericCallBackHandler() {

                @Override
                public void onSuccess(JSONObject object) {
                    try {
                        int status;
                        // StatusCode is read on both branches. If it is missing, getInt throws,
                        // and the catch turns that into onFailed(null).
                        if (object.has("data")) {
                            status = object.getInt("StatusCode");
                            JSONObject data = object.getJSONObject("data");
                            if (data.has("IQ360MaxWidth")) {
                                // The width and height arrive as strings and are parsed with
                                // Integer.parseInt. A non-numeric value throws and fails the whole
                                // call, but any values assigned before the throw keep their new
                                // settings.
                                Constants.IQ360_IMAGE_WIDTH = Integer.parseInt(data.getString("IQ360MaxWidth"));
                            }
                            if (data.has("IQ360MaxHeight")) {
                                Constants.IQ360_IMAGE_HEIGHT = Integer.parseInt(data.getString("IQ360MaxHeight"));
                            }
                            // The timeout and smart-gate values are read with getInt, so a value
                            // that is not numeric fails the call the same way.
                            if (data.has("HilRestTimeoutInterval")) {
                                Configuration.setRestCallTimeOut(data.getInt("HilRestTimeoutInterval"));
                            }
                            if (data.has("SmartGateTime")) {
                                Configuration.setSmartGateRelayTime(data.getInt("SmartGateTime"));
                            }

                            // A null or empty AnyConnectBaseUrl leaves the existing
                            // IQMobile.anyconnectUrl in place.
                            if (data.has("AnyConnectBaseUrl") && (!data.isNull("AnyConnectBaseUrl"))) {
                                String anyConnectBaseUrl = data.getString("AnyConnectBaseUrl");
                                if (!anyConnectBaseUrl.isEmpty()) {
                                    IQMobile.anyconnectUrl = anyConnectBaseUrl;
                                }
                            }
                            // Now check whether Image Server resolution was available or not
                            if (data.has("ConvertedImageResolution"))
                            {
                                // Set Image Server resolution value to static parameter
                                Configuration.setImageSererResolution(data.getInt("ConvertedImageResolution"));
                            }

                            // Only a positive interval replaces the timer. For example, 30 sets it
                            // to 30, while 0 or -5 keeps the previous value.
                            if (data.has("LocationSyncInterval") && (!data.isNull("LocationSyncInterval"))) {
                                int locationSyncInterval = data.getInt("LocationSyncInterval");
                                if (locationSyncInterval > 0) {
                                    IQMobile.locationSyncTimer = locationSyncInterval;
                                }
                            }

                            // The limit is reset to 0 before the value is read, so a previous
                            // zone's limit never carries over. For example, MaxDependentListRows
                            // 50 gives 50, while -1, null or a missing key gives 0.
                            Configuration.dependentRowLimit = 0;
                            if (data.has("MaxDependentListRows") && (!data.isNull("MaxDependentListRows")))
                            {
                                int maxDependentRows = data.getInt("MaxDependentListRows");
                                if (maxDependentRows > 0)
                                {
                                    Configuration.dependentRowLimit = maxDependentRows;
                                }
                            }
                        }
                        else
                        {
                            status = object.getInt("StatusCode");
                        }

                        // Only StatusCode 0 continues the chain. The full response object is
                        // passed on as newServerConfig and is later saved as the server config.
                        if (status == 0)
                        {
                            // The re-initialize check runs only when the version HTML already
                            // exists and pulling is allowed; otherwise the session is validated
                            // directly.
                            if (IQUtils.isHilVersionHtmlNameExists() && (Configuration.canPullData()))
                            {
                                // Check whether app re-initialization is required
                                com.weltavia.service.AppZoneService.appReInitializeStatus(curzone, object, callBack);
                            }
                            else
                            {
                                com.weltavia.service.AppZoneService.validateSession(curzone, object, callBack);
                            }
                        }
                        else
                        {
                            // A non-zero status fails the call with a null throwable.
                            callBack.onFailed(null);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG,"Exception",e);
                        callBack.onFailed(null);
                    }
                }

                @Override
                public void onFailed(Throwable e) {
                   // Transport failures are passed to the caller with their original throwable.
                   callBack.onFailed(e);
                }

            });
        }
        catch (Exception e)
        {
            // This covers exceptions thrown while the request is being set up or sent, not errors
            // from the response.
            callBack.onFailed(e);
        }
    }

    /**
     * Asks the server whether the zone must be re-initialized. If it must, the current operation
     * is uploaded and this method never calls callBack. If not, or if the answer cannot be read
     * while the device is online, validateSession continues the chain. Offline, the activity
     * reloads the last logged-in zone instead. Exceptions thrown by validateSession are only
     * printed, so callBack is not called in that case.
     */
    public static void appReInitializeStatus(final Zone curzone,final JSONObject newServerConfig,final GenericCallBackHandler callBack)
    {
        final com.weltavia.service.AppZoneReInitializeService appZoneReInitializeService = new AppZoneReInitializeService();
        Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.Making_req_app_reinitilization));
        appZoneReInitializeService.AppReInitializeStatusService(new GenericCallBackHandler() {
            @Override
            public void onSuccess(JSONObject object)
            {
                try
                {
                    // A missing reinitialize key counts as false. A value that is not boolean
                    // makes getBoolean throw, and the JSONException branch below handles it.
                    if (object.has("reinitialize") && object.getBoolean("reinitialize"))
                    {
                        Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.App_reinitilization_upload_current_operation));
                        BackgroundDeviceEventService.startDeviceEventService("Auto Re-initialize Start");
                        // On this branch callBack is not called from this method.
                        appZoneReInitializeService.UploadCurrentOperation();
                    }
                    else
                    {
                        try
                        {
                            com.weltavia.service.AppZoneService.validateSession(curzone, newServerConfig, callBack);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                catch (JSONException e)
                {
                    // An unreadable answer while online falls back to normal session validation.
                    if (NetworkUtils.isConnected())
                    {
                        try
                        {
                            com.weltavia.service.AppZoneService.validateSession(curzone, newServerConfig, callBack);
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                    else
                    {
                        // Offline, the flow moves to the activity's stored-zone loader and
                        // callBack is not called here.
                        IQMobile.appMobile.loadlastLoggedInZone();
                    }
                }
            }

            @Override
            public void onFailed(Throwable e)
            {
                // A failed status request is treated like an unreadable answer: validate when
                // online, otherwise load the stored zone.
                if (NetworkUtils.isConnected())
                {
                    try
                    {
                        com.weltavia.service.AppZoneService.validateSession(curzone, newServerConfig, callBack);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
                else
                {
                    IQMobile.appMobile.loadlastLoggedInZone();
                }
            }
        });

    }

    // Get Server config block ends


    static Activity currentActivity;

    public static void setProjectId(String projectId) {
        AppZoneService.projectId = projectId;
    }

    static String projectId;

    /**
     * Validates the zone session, builds the current AppUser and applies server settings. It then
     * either finishes at once or downloads the package for the new version. It relies on
     * currentActivity already being set by initializeAppZone, because SaveUserID,
     * getHilVersionHtmlName and the DownloadCompressed cast all use it. Any missing required key
     * throws, and the outer catch turns that into onFailed(null).
     */
    static void validateSession(final Zone curzone, final JSONObject newServerConfig, final GenericCallBackHandler callBack) throws Exception {
        Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.Making_req_validate_session));
        ClientService.AnyConnectService.AppzoneConnectService validateSessionService = new ClientService.AnyConnectService.AppzoneConnectService();
        validateSessionService.validateSession(curzone.getSession(), new GenericCallBackHandler()
        {
            @Override
            public void onSuccess(JSONObject object)
            {
                try
                {
                    // A non-zero StatusCode logs a validation failure and fails with a null
                    // throwable.
                    int statusCode = object.getInt("StatusCode");
                    if (statusCode == 0)
                    {
                        JSONObject data = object.getJSONObject("data");

                        JSONObject appSettings;
                        // An absent or null settings object becomes an empty one, so appSettings
                        // is never null when it is saved later.
                        if (data.has("settings") && !(data.isNull("settings")))
                        {
                            appSettings = data.getJSONObject("settings");
                        }
                        else
                        {
                            appSettings = new JSONObject();
                        }
                        // Change external GPS value from int to enum specific value
                        appSettings.put("externalGPS", Constants.ExternalSupportedGPS.fromInt(appSettings.optInt("externalGPS")));

                        // The user id is saved here as a long and saved again further down, after
                        // being read with getInt.
                        long userID = data.getLong("userid");
                        SaveUserID(userID);
                        String packageUrl = null;
                        //read saved app zone session
                        String serverConfigData = SmartAppStorageService.getAppZoneSession();
                        // When a session was saved on an earlier run, its projectId and
                        // IsConnected replace the values in the fresh response. For example, if
                        // the response has projectId "A" and the saved session has "B", data ends
                        // up with "B". A saved session that cannot be parsed fails the whole call.
                        if (serverConfigData != null && !serverConfigData.isEmpty())
                        {
                            try
                            {
                                JSONObject session = new JSONObject(serverConfigData);
                                session = session.getJSONObject("data");

                                // The override applies only when both keys are present in the
                                // saved session; otherwise data keeps the server's values.
                                if (session.has("projectId") && (session.has("IsConnected")))
                                {
                                    String serverProjectId = session.getString("projectId");
                                    boolean serverIsConnected = session.getBoolean("IsConnected");

                                    if (data.has("projectId") == false)
                                    {
                                        data.put("projectId", serverProjectId);
                                    }
                                    else
                                    {
                                        data.remove("projectId");
                                        data.put("projectId", serverProjectId);
                                    }

                                    if (data.has("IsConnected") == false)
                                    {
                                        data.put("IsConnected", serverIsConnected);
                                    }
                                    else
                                    {
                                        data.remove("IsConnected");
                                        data.put("IsConnected", serverIsConnected);
                                    }

                                }
                            }
                            catch (Exception e)
                            {
                                // A failure to parse the saved session calls onFailed here and
                                // stops, so callBack.onSuccess is not reached.
                                callBack.onFailed(e);
                                Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.Making_req_validate_session_failed));
                                Log.d("validateSession", e.getMessage());
                                return;
                            }
                        }

                        // globalid, displayname, companyname and sessionid are required, and
                        // getString throws if any is missing. userUId is optional, and optString
                        // yields an empty string when it is absent.
                        final int userId = data.getInt("userid");
                        AppUser user = new AppUser();
                        user.setUserId(userId);
                        SaveUserID(userId);
                        user.setId(userId);
                        user.setGlobalId(data.getString("globalid"));
                        user.setDisplayName(data.getString("displayname"));
                        user.setCompanyname(data.getString("companyname"));
                        user.setSessionId(data.getString("sessionid"));
                        user.setUniqueId(data.optString("userUId"));

                        // isadmin is applied only when present.
                        if (data.has("isadmin"))
                        {
                            boolean isLoggedUserAdmin = data.getBoolean("isadmin");

                            user.setIsAdmin(isLoggedUserAdmin);
                        }
                        // The current user is set before the version decision, so both the fast
                        // path and the download path run with it in place.
                        AppUser.setCurrentUser(user);

                        // serverconfig and its Version, MobileDesktopUrl and ServerUrl keys are
                        // required.
                        final JSONObject serverConfig = data.getJSONObject("serverconfig");
                        final String currentVersion = SmartAppStorageService.getVersionFromServerConfig();
                        final String newVersion = serverConfig.getString("Version");
                        String mobileDesktopUrl = serverConfig.getString("MobileDesktopUrl");
                        String serverUrl = serverConfig.getString("ServerUrl");
                        IQMobile.serverUrl = serverUrl;

                        // These checks repeat the getServerConfig handling against serverconfig.
                        // They run later in the chain, so positive or non-empty values here
                        // override the earlier ones.
                        if (serverConfig.has("AnyConnectBaseUrl") && (!serverConfig.isNull("AnyConnectBaseUrl"))) {
                            String anyConnectBaseUrl = serverConfig.getString("AnyConnectBaseUrl");
                            if (!anyConnectBaseUrl.isEmpty()) {
                                IQMobile.anyconnectUrl = anyConnectBaseUrl;
                            }
                        }
                        if (serverConfig.has("LocationSyncInterval") && (!serverConfig.isNull("LocationSyncInterval"))) {
                            int locationSyncInterval = serverConfig.getInt("LocationSyncInterval");
                            if (locationSyncInterval > 0) {
                                IQMobile.locationSyncTimer = locationSyncInterval;
                            }
                        }
                        // The limit is reset to 0 again, so this response alone decides the final
                        // value.
                        Configuration.dependentRowLimit = 0;
                        if (serverConfig.has("MaxDependentListRows") && (!serverConfig.isNull("MaxDependentListRows")))
                        {
                            int maxDependentRows = serverConfig.getInt("MaxDependentListRows");
                            if (maxDependentRows > 0)
                            {
                                Configuration.dependentRowLimit = maxDependentRows;
                            }
                        }

                        //setting device Id to data json object
                        data.put("deviceId", Configuration.DeviceId);
                        // The package URL is built from the server URL and the mobile desktop URL.
                        packageUrl = Configuration.buildPackageUrl(serverUrl, mobileDesktopUrl);
                        final Uri uri = Uri.parse(serverUrl);
                        final String zoneName = uri.getHost();
                        // The HTML file name is derived from the installed version. Its existence
                        // shows whether that version's package is already on disk.
                        String htmlFileName = IQUtils.getHilVersionHtmlName(currentActivity, currentVersion);
                        File htmlFile = new File(htmlFileName);
                        boolean existingVersionHtmlPresent = htmlFile.exists();
                        // The downloader receives appzoneSaveHelper as its callback, so on the
                        // download path the session, server config and settings are written only
                        // after it reports success.
                        final DownloadCompressed downloadCompressed = new DownloadCompressed((IQMobile) currentActivity, appzoneSaveHelper(callBack, object, newServerConfig, appSettings));
                        final String newPackageUrl = packageUrl;
                        // Fast path: the versions match ignoring case and the installed HTML
                        // exists, or pulling is disabled. The session and server config are saved
                        // immediately. appSettings is written only by appzoneSaveHelper, not on
                        // this path.
                        if ((currentVersion.equalsIgnoreCase(newVersion) && existingVersionHtmlPresent) || (!Configuration.canPullData())) {
                            SmartAppStorageService.saveAppZoneSession(object.toString());
                            SmartAppStorageService.saveServerConfig(newServerConfig.toString());
                            Configuration.setAppReinitializeState(Constants.AppReinitializeState.STATE_VALIDATION.getReinitializeDeviceState());
                            // Success passes the server config response, not the validated session
                            // object.
                            callBack.onSuccess(newServerConfig);
                        } else {
                            if (currentVersion.equals("0.0.0.0") && !existingVersionHtmlPresent)
                            {
                                if (AnyConnectDeviceManagerConstants.mApplicationInstallState != 3 && AnyConnectDeviceManagerConstants.mApplicationInstallState != 4)
                                {
                                    AnyConnectDeviceManagerConstants.mApplicationInstallState = 1;
                                    BackgroundDeviceEventService.startDeviceEventService("Initialize Start");
                                }
                            } else {
                                AnyConnectDeviceManagerConstants.mApplicationInstallState = 2;
                                BackgroundDeviceEventService.startDeviceEventService("Auto Update Start");
                            }

                            if (currentVersion.equals("0.0.0.0"))
                            {
                                //Change application installation state
                                Configuration.updateAppInstallState(Constants.AppInstallState.INSTALL_STATE_STARTED);
                            }
                            // Check whether database file is present or not
                            final File databseFile = new File(Configuration.getCurrentZoneDatabaseFile());

                            // On a first install without a local database, the database is
                            // downloaded first. The package download is started only from its
                            // success callback, so the two never overlap.
                            if (currentVersion.equals("0.0.0.0") && !databseFile.exists())
                            {
                                final DownloadDataBaseService dataBaseService = new DownloadDataBaseService();
                                dataBaseService.normalDataBaseDownloadFlow(true, new GenericCallBackHandler() {
                                    @Override
                                    public void onSuccess(JSONObject object) {
                                        downloadCompressed.downloadVersion(zoneName, newVersion, newPackageUrl, existingVersionHtmlPresent);
                                    }

                                    @Override
                                    public void onFailed(Throwable e) {

                                    }
                                });
                            }
                            else
                            {
                                // With a version already recorded, or a database already present,
                                // the package download starts immediately.
                                downloadCompressed.downloadVersion(zoneName, newVersion, newPackageUrl, existingVersionHtmlPresent);
                            }
                        }
                    }
                    else
                    {
                        Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.Making_req_validate_session_failed));
                        callBack.onFailed(null);
                    }
                }
                catch (Exception e)
                {
                    // Any exception from parsing, a missing key or a setter is logged. It is then
                    // reported as onFailed(null).
                    Log.e(TAG,"Exception",e);
                    Configuration.writeAppInstallLog(IQMobile.appMobile.getResources().getString(R.string.Making_req_validate_session_failed));
                    callBack.onFailed(null);
                }
            }

            @Override
            public void onFailed(Throwable e) {
                // Transport failures are reported with null rather than with the received
                // throwable.
                callBack.onFailed(null);
            }
        });
    }

    /**
     * Wraps the caller's callback so that a successful download first persists the validated
     * session, the server config and the app settings, then forwards the downloader's result. Save
     * errors are only logged, and success is still forwarded. On failure nothing is saved and the
     * throwable is passed through unchanged.
     */
    private static GenericCallBackHandler appzoneSaveHelper(final GenericCallBackHandler callback, final JSONObject sessionResult,
                                                            final JSONObject newServerConfig, final JSONObject appSettings) {
        return new GenericCallBackHandler() {

            @Override
            public void onSuccess(JSONObject object) {
                try {
                    SmartAppStorageService.saveAppZoneSession(sessionResult.toString());
                    SmartAppStorageService.saveServerConfig(newServerConfig.toString());
                    SmartAppStorageService.saveAppSettings(appSettings.toString());
                } catch (Exception e) {
                    Log.e(TAG, "Exception", e);
                }
                callback.onSuccess(object);
            }

            @Override
            public void onFailed(Throwable e) {
                callback.onFailed(e);
            }
        };
    }

    /**
     * Restores the last logged-in zone from storage without contacting a server. It sets
     * currentActivity first because SaveUserID needs it. Element 0 of the stored list is the zone
     * name and the optional element 1 is the zone id. An empty list makes get(0) throw to the
     * caller. JSON and number parsing errors also propagate, because the method declares
     * Exception.
     */
    public static void loadLastLoggedInZone(AssetManager assetsManager, Activity currentActivity, GenericCallBackHandler callBack) throws Exception {
        com.weltavia.service.AppZoneService.currentActivity = currentActivity;
        List<String> loggedInZoneDetails = SmartAppStorageService.getLoggedInZone();
        if (loggedInZoneDetails == null)
            callBack.onFailed(new Exception("Last logged in info not available!"));
        else {
            String loggedInZone = loggedInZoneDetails.get(0);
            if (loggedInZoneDetails.size() > 1) {
                // A non-numeric zone id makes parseInt throw out of the method.
                Configuration.setZonId(Integer.parseInt(loggedInZoneDetails.get(1)));
            }
            if (loggedInZone == null || loggedInZone.isEmpty())
            {
                callBack.onFailed(new Exception("Last logged in info not available!"));
            }
            else
            {
                // The zone name is stored lowercased, so "ZoneA" and "zonea" map to the same id.
                Configuration._appzoneId = loggedInZone.toLowerCase();

                JSONObject serverConfigJSONObject = SmartAppStorageService.getLastLoggedInServerConfig();
                // A missing stored config, or a non-zero status, reports failure; a missing
                // StatusCode key throws instead.
                if (serverConfigJSONObject != null && serverConfigJSONObject.getInt("StatusCode") == 0)
                {
                    JSONObject serverConfig = serverConfigJSONObject.getJSONObject("data");

                    Zone z = new Zone();
                    // Two stored shapes are accepted: data holding ServerUrl directly, or data
                    // wrapping a serverconfig object. The wrapped object is used only when
                    // ServerUrl is absent at the top level.
                    if (!(serverConfig.has("ServerUrl")) && (serverConfig.has("serverconfig")))
                        serverConfig = serverConfig.getJSONObject("serverconfig");

                    // IsConnected is replaced with the current network state, so the returned
                    // config reflects connectivity now and not at save time.
                    if(serverConfig.has("IsConnected")) {
                        serverConfig.remove("IsConnected");
                        serverConfig.put("IsConnected", NetworkUtils.isConnected());
                    }
                    else {
                        serverConfig.put("IsConnected", NetworkUtils.isConnected());
                    }
                    if (serverConfig.has("IQ360MaxWidth")) {
                        Constants.IQ360_IMAGE_WIDTH = Integer.parseInt(serverConfig.getString("IQ360MaxWidth"));
                    }
                    if (serverConfig.has("IQ360MaxHeight")) {
                        Constants.IQ360_IMAGE_HEIGHT = Integer.parseInt(serverConfig.getString("IQ360MaxHeight"));
                    }
                    // ServerUrl is required; its host becomes the zone name further down.
                    Uri uri = Uri.parse(serverConfig.getString("ServerUrl"));
                    if (serverConfig.has("AnyConnectBaseUrl") && (!serverConfig.isNull("AnyConnectBaseUrl"))) {
                        String anyConnectBaseUrl = serverConfig.getString("AnyConnectBaseUrl");
                        if (!anyConnectBaseUrl.isEmpty()) {
                            IQMobile.anyconnectUrl = anyConnectBaseUrl;
                        }
                    }
                    if (serverConfig.has("LocationSyncInterval") && (!serverConfig.isNull("LocationSyncInterval"))) {
                        int locationSyncInterval = serverConfig.getInt("LocationSyncInterval");
                        if (locationSyncInterval > 0) {
                            IQMobile.locationSyncTimer = locationSyncInterval;
                        }
                    }
                    // The limit is reset before reading, as in the online path, so the stored
                    // config alone decides the value.
                    Configuration.dependentRowLimit = 0;
                    if (serverConfig.has("MaxDependentListRows") && (!serverConfig.isNull("MaxDependentListRows")))
                    {
                        int maxDependentRows = serverConfig.getInt("MaxDependentListRows");
                        if (maxDependentRows > 0)
                        {
                            Configuration.dependentRowLimit = maxDependentRows;
                        }
                    }

                    // The saved session must be present and parse as JSON; otherwise the
                    // constructor throws to the caller.
                    String savedLoggedUserWebServiceResult = SmartAppStorageService.getAppZoneSession();
                    JSONObject appZoneSessionResult = new JSONObject(savedLoggedUserWebServiceResult);
                    JSONObject loggedUserData = appZoneSessionResult.getJSONObject("data");
                    int userId = loggedUserData.getInt("userid");

                    AppUser user = new AppUser();
                    user.setUserId(userId);
                    user.setId(userId);
                    SaveUserID(userId);
                    user.setGlobalId(loggedUserData.getString("globalid"));
                    user.setDisplayName(loggedUserData.getString("displayname"));
                    user.setCompanyname(loggedUserData.getString("companyname"));
                    user.setSessionId(loggedUserData.getString("sessionid"));
                    user.setUniqueId(loggedUserData.optString("userUId"));

                    if (loggedUserData.has("isadmin")) {
                        boolean isLoggedUserAdmin = loggedUserData.getBoolean("isadmin");
                        user.setIsAdmin(isLoggedUserAdmin);
                    }

                    // The zone id comes from Configuration.getZoneId, which was set above only
                    // when the stored list had a second element.
                    z.setName(uri.getHost());
                    z.setUserName(loggedUserData.getString("username"));
                    z.setUrl(serverConfig.getString("ServerUrl"));
                    z.setID(String.valueOf(Configuration.getZoneId()));
                    z.setSession(loggedUserData.getString("sessionid"));
                    z.setVersion(serverConfig.getString("Version"));

                    // The zone and the user are set before setCurrentZoneSettings and the logger
                    // switch run, so both are in place for those calls.
                    Configuration.setCurrentZoneData(z);
                    AppUser.setCurrentUser(user);
                    // The in-memory object's data is replaced with the unwrapped config that has
                    // the updated IsConnected value. Storage is not written here.
                    serverConfigJSONObject.remove("data");
                    serverConfigJSONObject.put("data", serverConfig);
                    Configuration.IsDatabaseEmpty = false;
                    Configuration.setCurrentZoneSettings();
                    Log.SetZoneLoggerModeOnOrOff();
                    Configuration.writeAppInstallLog("Application load last logged in zone " + loggedInZone + " Version " + serverConfig.getString("Version"));
                    // A null callBack is tolerated on these two outcomes.
                    if (callBack != null) {
                        callBack.onSuccess(serverConfig);
                    }
                }
                else {
                    if (callBack != null) {
                        callBack.onFailed(null);
                    }
                }

            }
        }
    }

    /**
     * Returns true exactly when the file at the last-logged-in-zone path exists. Its contents are
     * not read, and the two parameters are not used.
     */
    public static boolean isLoggedIn(AssetManager assetsManager, Activity activity) throws Exception {
        File loggedInZoneFile = new File(Configuration.getLastLoggedInZone());

        if (loggedInZoneFile.exists())
            return true;

        return false;

    }

    /**
     * Stores the id in the private preferences file "MyUserID" under the key "UserID". commit
     * writes synchronously, so the value is on disk when the method returns. int callers are
     * widened to long. currentActivity must already be set, or the first call throws.
     */
    private static void SaveUserID(long userID) {
        SharedPreferences pref;
        SharedPreferences.Editor edit;
        pref = currentActivity.getSharedPreferences("MyUserID",
                currentActivity.MODE_PRIVATE);
        edit = pref.edit();
        edit.putLong("UserID", userID);
        edit.commit();
    }

}
