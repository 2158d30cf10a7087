/*
 * Hosts the Cordova web view that runs the zone pages and connects it to native services. onCreate
 * reads launch extras and manifest meta-data into static URL fields, then initializeDatabase picks
 * one of three start paths: online and logged in reloads and syncs the last zone, online and not
 * logged in loads the server page, and offline opens the cached zone. The static appMobile
 * reference set in onCreate is how static helpers and background callbacks reach the activity.
 * Native events reach the page as kept-alive Cordova plugin results through callbackWebView, fed
 * by in-app broadcasts, EventBus events, lifecycle callbacks and the keyboard layout listener.
 */
package com.weltavia.iqmobile;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.FirebaseApp;
import com.weltavia.AppState.AppLifecycleHandler;
import com.weltavia.AppState.LifecycleDelegate;
import com.weltavia.IQLocationManger.IQLocationManager;
import com.weltavia.InquestLogcatHandler.InquestExceptionHandler;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.NetworkConnectivity.NetworkSchedulerService;
import com.weltavia.R;
import com.weltavia.clientmodel.Constants;
import com.weltavia.cloud.StorageService;
import com.weltavia.dal.BaseRepo;
import com.weltavia.dal.DependentDBUpdateManagerRepo;
import com.weltavia.dal.SyncHistoryRepo;
import com.weltavia.dal.UserRepo;
import com.weltavia.data.anyconnect.ACAppZoneStreamsDownloadWorker;
import com.weltavia.data.anyconnect.ACDataSetDownloadWorker;
import com.weltavia.iqar.CustomGLSurfaceView;
import com.weltavia.iqbeacon.IQBeaconManager;
import com.weltavia.iqbeacon.eddystone.EddyStoneScanner;
import com.weltavia.iqmobile.core.BackgroundService;
import com.weltavia.iqmobile.core.GenericCallBackHandler;
import com.weltavia.iqmobile.core.NetworkReciever;
import com.weltavia.iqmobile.core.NetworkUtils;
import com.weltavia.iqmobile.core.PullService;
import com.weltavia.iqmobile.core.PullServiceDownloadStreams;
import com.weltavia.iqmobile.core.PushService;
import com.weltavia.iqmobile.settings.AppSettings;
import com.weltavia.livelink.LiveLink;
import com.weltavia.livelink.LiveLinkConstants;
import com.weltavia.livelink.services.rtcservice.IQScreenCaptureService;
import com.weltavia.livelink.ui.menu.livelinkmenu.LiveLinkMenuPresenter;
import com.weltavia.push.PushNotificationFactory;
import com.weltavia.push.PushNotificationRegistryServiceHelper;
import com.weltavia.push.framework.PlatformFactoryLocator;
import com.weltavia.servermodel.AppUser;
import com.weltavia.service.AppZoneService;
import com.weltavia.service.BBTimedSync;
import com.weltavia.service.BlackBoxSinkInstance;
import com.weltavia.service.ClientService;
import com.weltavia.service.Configuration;
import com.weltavia.service.DataSyncManager;
import com.weltavia.service.PollingHandler;
import com.weltavia.service.SmartAppStorageService;
import com.weltavia.service.tasks.DeviceSyncSmartItemsDataBase;
import com.weltavia.service.tasks.SetAppState;
import com.renvovia.plugins.barcodescanner.BarcodeScanner;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LifecycleDelegate so the AppLifecycleHandler registered in onCreate can report
 * app-wide foreground and background changes, which register and unregister the two broadcast
 * receivers.
 */
public class IQMobile extends CordovaActivity implements LifecycleDelegate {

    public static final String TAG = "IQMobile";
    public static final String TAG_FILE_UPLOAD_OPERATION = "fileUploadOperation";
    public static final int ACTIVITY_LIC = 2001;
    public static final int IQ360_SETTINGS_ACTIVITY = 300;
    private static final int REQUEST_MEDIA_PROJECTION = 201;
    /**
     * 3 × 60 × 1000 = 180000 milliseconds.
     */
    public static final int SETTINGS_SYNCTIMEINTERVAL = 3 * 60 * 1000; // 3 minutes
    /**
     * Assigned in onCreate right after super.init(); static helpers such as clearCookies,
     * redirectToZoneCentral and initializeLiveLink dereference it, so none of them may run before
     * the first onCreate.
     */
    public static IQMobile appMobile;

    /**
     * These start as empty strings and are filled from manifest meta-data in onCreate; if that
     * read fails, the exception is caught and they keep their current values.
     */
    public static String anyconnectUrl = "";
    /**
     * First holds the server page URL from meta-data or the AppSettings channel; onInitialized and
     * onInitializeFromOfflineData later overwrite it with the local zone index file path, and
     * redirectToZoneCentral tests it for environment substrings.
     */
    public static String serverUrl = "";
    public static String zoneCentralUrl = "";
    public static String zoneCentralBetaUrl = "";
    public static String zoneCentralStageUrl = "";
    public static String zoneCentralDevUrl = "";
    /**
     * Chosen in loadZoneCentralUrlAfterRefreshData and then extended in place by
     * redirectToZoneCentralAndLoadZone, so that method relies on it being set first.
     */
    public static String zoneRefreshDataBaseCentralUrl = "";
    public static String zoneCentralRefreshDataBaseBetaUrl = "";
    public static String zoneCentralRefreshDataBaseStageUrl = "";
    public static String zoneCentralRefreshDataBaseDevUrl = "";
    public static String zoneCentralRefreshDataBaseSmartAppUrl = "";
    public static String zoneCentralRefreshDataBaseSkyPathUrl = "";
    public static String zoneCentralSmartAppUrl = "";
    public static String zoneCentralSkyPathUrl = "";
    public static String smartAppUrl = "www.appportal.example";
    /**
     * Set by doBbInit; doBbCall drops every event while it is still null.
     */
    public CallbackContext _bbEventCall;
    /**
     * When true, executeNetworkChange returns before broadcasting, so no network-change message
     * reaches UIMessageReciever.
     */
    public static boolean disableNetowrkNotifications;

    /**
     * mShowUserId and sendSOS are one-shot flags read from the launch intent; showUserID and
     * sendSOS clear them before sending their event.
     */
    public static boolean mShowUserId;
    public static boolean sendSOS;
    protected static Long time;
    public static LiveLink livelinkInstance;

    private AppLifecycleHandler mLifeCycleHandler;
    protected PowerManager.WakeLock mWakeLock;
    /**
     * mReceiver and mNetworkReciever are non-null only while registered; the register methods
     * return early when they are set, which keeps a receiver from being registered twice.
     */
    private UIMessageReciever mReceiver = null;
    private NetworkReciever mNetworkReciever;
    /**
     * Compared against LICENSE_VALID when the ACTIVITY_LIC result arrives in onActivityResult.
     */
    public static int IsActivated;
    public static final int LICENSE_VALID = 100;
    public static final int SITELIST_ACTIVITY = 400;
    public static String TAG_IQ_MOBILE = "IQMobile";
    public static String TAG_PROGRESS = "HilDownloadProgress";
    public static String LATITUDE;
    public static String LONGITUDE;
    private ProgressBar progressBar;
    /**
     * The JavaScript callback that carries every callbackWebView event; while it is null those
     * events are silently dropped.
     */
    public CallbackContext _clientCallbacks = null;
    public static int locationSyncTimer = 15; //default service handler timer
    public static int locationUpdateStatus = 1; //default location update is true
    public boolean IsLoadLocalFromApp = false;

    /**
     * Guards attachKeyboardListeners against adding the layout listener twice and tells onDestroy
     * whether rootLayout holds a listener to remove.
     */
    private boolean keyboardListenersAttached = false;
    private ViewGroup rootLayout;
    public static boolean ViewSmartItem;
    public static boolean enableSmartGateAccess;

    public static int failedCount;
    public static boolean fValidation;
    public static boolean prevOnlineCallStatus = true;

    /**
     * Screen-capture state: the callback waiting for the permission result, the permission intent
     * returned by the system, and a clone of it reused on later requests.
     */
    private MediaProjectionManager mediaProjectionManager;
    private LiveLinkMenuPresenter.MediaProjectionCallback mediaProjectionCallback;
    private Intent screenCapturePermissionIntent = null;
    private Intent screenCaptureCloneIntent = null;
    /**
     * Kept up to date by onAppBackgrounded and onAppForegrounded.
     */
    public static boolean mIsAppInBackGroung;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //set the content view from the resource file
        setContentView(R.layout.ac_webview_layout);
        // super.init() creates the web view through makeWebView, which finds cordovaWebView inside
        // the inflated layout, so setContentView has to come first.
        super.init();
        // Published before anything below, since the web view setup, the reinitialization runnable
        // and the static helpers all go through appMobile.
        appMobile = this;
        enableSmartGateAccess = getIntent().getBooleanExtra("enableSmartGateAccess", false);
        mShowUserId = getIntent().getBooleanExtra("showUserId",false);
        sendSOS = getIntent().getBooleanExtra("sendSOS",false);
        // AppSettings must be initialised before getChannel is read for the server URL further
        // down.
        AppSettings.getInstance().init(this);

        if (Configuration.shouldAskPermission()) {
            Configuration.verifyStoragePermissions(appMobile);
        }

        // Replacing the engine's client with WebViewCallback keeps the Cordova behaviour of
        // SystemWebViewClient and adds the progress handling in onPageFinished.
        WebView mWebView = ((WebView) appMobile.appView.getView());
        mWebView.setWebViewClient(new WebViewCallback((SystemWebViewEngine) (appMobile.appView.getEngine())));
        mWebView.getSettings().setAllowContentAccess(true);
        mWebView.getSettings().setAllowFileAccess(true);

        // The launch extras are checked in order and only the first true one acts: reinitialize,
        // database backup, device backup, then log upload.
        if (getIntent().getBooleanExtra("isAppSettingsReinitialize", false)) {
            PullServiceDownloadStreams.stopActionStreamDownload(appMobile);
            IQUtils.updateProgressMessage("Reinitializing this device...", "", 0, false, false, appMobile);
            // After a 3000 ms delay on the main looper, the reinitialization is handed to
            // WorkManager as a one-time request tagged with DeviceReinitializationWorkerClass.TAG,
            // so it can be found or cancelled by that tag.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    OneTimeWorkRequest reInitializeApp = new OneTimeWorkRequest.Builder(com.weltavia.iqmobile.DeviceReinitializationWorkerClass.class)
                            .addTag(DeviceReinitializationWorkerClass.TAG)
                            .build();
                    WorkManager.getInstance(IQMobile.appMobile).enqueue(reInitializeApp);
                }
            }, 3000);

        } else if (getIntent().getBooleanExtra("isAppSettingsDatabaseBackup", false)) {
            PushService.startUploadingDbFile(appMobile);
        } else if (getIntent().getBooleanExtra("isAppSettingsDeviceBackup", false)) {
            PushService.startUploadingConentFile(appMobile);
        } else if (getIntent().getBooleanExtra("isAppSettingsUploadLogs", false)) {

            PushService.startUploadingLogFile(appMobile);

        }

        try {

            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;

            // On API 25 and above a channel stored in AppSettings overrides the manifest saxurl;
            // below that the manifest value is always used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {

                String saxurlOverride = AppSettings.getInstance().getChannel();
                if (saxurlOverride != null) {
                    serverUrl = saxurlOverride;
                } else {
                    serverUrl = bundle.getString("saxurl");
                }

            } else {
                serverUrl = bundle.getString("saxurl");

            }

            // Only the zone-central base URLs are read here; the refresh-database variants are
            // read later in loadZoneCentralUrlAfterRefreshData.
            anyconnectUrl = bundle.getString("anyconnecturl");
            zoneCentralBetaUrl =
                    bundle.getString("zonecentralbetaurl");
            zoneCentralStageUrl =
                    bundle.getString("zonecentralstageurl");
            zoneCentralSmartAppUrl = bundle.getString("zonecentralsmartappurl");
            zoneCentralDevUrl = bundle.getString("zonecentraldevurl");
            zoneCentralSkyPathUrl = bundle.getString("zonecentralskypathurl");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }

        // Must run after the URLs are known? No dependency exists; these three only set the VM
        // policy, schedule the network job on API 24+, and install the crash handler before the
        // heavier initialization below.
        setFileUriExposure();
        startServices();
        initExceptionHandler();

        // Initialize iQ metadata data bases
        try {
            // Chooses the start path and may start background work; IOException is handled inside,
            // any other exception from these three calls reaches the catch below.
            initializeDatabase(this);
            Configuration.initializePlugPdf();
            initializeLiveLink();

        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex); //$NON-NLS-1$
            // Deletes the database and shows the close message through the progress UI with
            // progress value -1.
            raiseErrorAndExit(getResources().getString(R.string.progress_close_msg));
        }

        // Get the data now sent back by the NotificationHelper
        // Zone received by interruption and brought forward to main screen
        // for further navigation
        NotificationHelper notification = new NotificationHelper(getIntent());
        // The push platform factory is installed only once per process; later onCreate calls keep
        // the existing one.
        if (PlatformFactoryLocator.GetPlatformFactory() == null) {
            PlatformFactoryLocator.SetPlatformFactory(new PushNotificationFactory(appMobile));
        }
        //attached keyboard listeners and subscribers
        attachKeyboardListeners();
        // The handler reports foreground and background changes back through onAppForegrounded and
        // onAppBackgrounded; onDestroy unregisters it.
        mLifeCycleHandler = new AppLifecycleHandler(this);
        this.registerLifecycleHandler(mLifeCycleHandler);
        FirebaseApp.initializeApp(getApplicationContext());
    }

    private void startServices(){
        // API level 24 is Android N, the minimum required by scheduleJobForNetworkStatus.
        if(Build.VERSION.SDK_INT>=24){
            scheduleJobForNetworkStatus();
        }
    }
    private void initExceptionHandler(){
        // The previous default handler is passed into InquestExceptionHandler so it has it
        // available when installed as the new process-wide default.
        Thread.UncaughtExceptionHandler originalHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new InquestExceptionHandler(originalHandler));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Converts the live connection state into the "yes"/"no" message that
        // onNetworkChangeAction expects, so the status colour, the JavaScript status and pending
        // uploads are refreshed on every resume.
        onNetworkChangeAction(NetworkUtils.isConnected() ? "yes" : "no");
        if (Configuration.isCloudStorageSupported()) {

            // Counterpart of pauseUpload in onPause, so cloud uploads only progress while the
            // activity is resumed.
            StorageService.getUploadService(appMobile).resumeUpload();
        }
        UiChangeListener();
        // Runs with the activity's current intent on every resume, so a url-scheme command is
        // forwarded again each time the activity comes back.
        checkForUrlScheme();
        if (LiveLink.IsConnected) {
            LiveLink.getInstance().showMenuOnScreenUnlock();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The photos content job scheduled in onPause is cancelled 30000 ms after resuming,
            // giving it that long to keep running once the app is visible again.
            if (FilesModeAlbumsManager.getInstance(this).isPhotosContentJobScheduled()) {
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FilesModeAlbumsManager.getInstance(IQMobile.appMobile).canclePhotosContentJob();
                    }
                }, 30000);

            }
        }
        // Location and beacon services start here and stop in onPause, so they run only while the
        // activity is in the foreground.
        IQLocationManager.getInstance().startService(this);
        IQBeaconManager.getInstance().startService(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //stop location updates

        IQLocationManager.getInstance().stopService(this);
        IQBeaconManager.getInstance().stopService(this);
        if (Configuration.isCloudStorageSupported()) {

            StorageService.getUploadService(appMobile).pauseUpload();

        }
        // The background transition is reported only while the app is in the APPZONE state.
        if(SetAppState.APP_STATE == Constants.AppState.APPZONE.getValue()) {
            IQUtils.updateAppTransitionState(Constants.DeviceState.APP_BACKGROUND_STATE.getDeviceState());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The photos content job is scheduled only on API 24+ and only when album camera sync
            // is enabled; onResume and onDestroy cancel it.
            if (Configuration.isAlbumCameraSyncEnabled()){
                FilesModeAlbumsManager.getInstance(this).schedulePhotosContentJob();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Destroying while in the APPZONE state is recorded as a forced close.
        if(SetAppState.APP_STATE == Constants.AppState.APPZONE.getValue()) {
            IQUtils.updateAppTransitionState(Constants.DeviceState.APP_FORCEDCLOSED_STATE.getDeviceState());
        }
        // The wake lock is released once and nulled so it cannot be released again.
        if (this.mWakeLock != null) {
            this.mWakeLock.release();
            this.mWakeLock = null;
        }
        // Undoes both registrations made by registerLifecycleHandler.
        if (mLifeCycleHandler != null) {
            getApplication().unregisterActivityLifecycleCallbacks(mLifeCycleHandler);
            getApplication().unregisterComponentCallbacks(mLifeCycleHandler);
        }
        // Each receiver is unregistered only if still registered, since onAppBackgrounded may
        // already have removed it.
        if (mReceiver != null) {
            this.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        if (mNetworkReciever != null) {
            this.unregisterReceiver(mNetworkReciever);
            mNetworkReciever = null;
        }

        // The listener is removed from the same rootLayout it was added to in
        // attachKeyboardListeners.
        if (keyboardListenersAttached) {
            rootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (FilesModeAlbumsManager.getInstance(this).isPhotosContentJobScheduled()) {
                FilesModeAlbumsManager.getInstance(this).canclePhotosContentJob();
            }
        }

        // Pending stream and data-set download workers are cancelled before the activity goes
        // away.
        ACAppZoneStreamsDownloadWorker.cancelStreamsDownloadPendingRequests(appMobile);
        ACDataSetDownloadWorker.cancelDataSetDownloadPendingRequests(appMobile);
        super.onDestroy();
    }

    @Override
    public void setContentView(View child) {
        super.setContentView(child);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);


    }

    /***
     * show hide status bar in android
     */

    public void UiChangeListener() {

        final View decorView = getWindow().getDecorView();
        // immersiveMode comes from the CordovaActivity preferences; when it is off the system UI
        // flags are left untouched.
        if (immersiveMode) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);


    }

    /***
     * Get the unique systemdevice id (Android ID) of the device.
     *
     * @param currentActivity - Current app activity
     * @return uniqueKey - Returns the unique device id
     */
    public static String getSystemDeviceId(Activity currentActivity) {
        // Returns the Settings.Secure ANDROID_ID for this device.
        String uniqueKey = Settings.Secure.getString(currentActivity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return uniqueKey;
    }

    public static void clearCookies() {

        // Cookie and cache clearing touch the WebView engine, so they are posted to the UI thread;
        // the static form means any caller can use it once appMobile is set.
        appMobile.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((SystemWebViewEngine) (appMobile.appView.getEngine())).getCookieManager().clearCookies();
                                        ((SystemWebViewEngine) (appMobile.appView.getEngine())).clearCache();
                                    }
                                }
        );
    }

    @Override
    protected CordovaWebView makeWebView() {
        // Builds the Cordova web view on the SystemWebView declared in the activity's layout
        // rather than creating a new view.
        SystemWebView webView = (SystemWebView) findViewById(R.id.cordovaWebView);
        return new CordovaWebViewImpl(new SystemWebViewEngine(webView));
    }

    /**
     * Keeps the base Cordova client behaviour and adds progress dismissal for older servers.
     */
    private class WebViewCallback extends SystemWebViewClient {
        public WebViewCallback(SystemWebViewEngine parentEngine) {
            super(parentEngine);

        }

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);

            // GetServerVersionAsDouble decides the rule: for version 16.5 and a URL ending in
            // index.html the progress is cancelled here, while 0 (unknown) or 16.6 and above leave
            // the progress for other code to close.
            double serverVersion = IQUtils.GetServerVersionAsDouble();

            if (serverVersion > 0) {
                if (serverVersion < 16.6f) {
                    if (url.contains(".html")) {
                        IQUtils.cancelProgress(appMobile);
                    }
                }
            }
        }
    }

    /**
     * Registers the same handler for activity lifecycle and component callbacks; onDestroy removes
     * both.
     */
    private void registerLifecycleHandler(AppLifecycleHandler handler) {
        this.getApplication().registerActivityLifecycleCallbacks(handler);
        this.getApplication().registerComponentCallbacks(handler);
    }

    @Override
    public void onAppBackgrounded() {

        // LiveLink is told the app is no longer in the foreground by passing false.
        mIsAppInBackGroung = true;

        if (livelinkInstance != null) {
            livelinkInstance.onAppForegrounded(false);
        }

        // Both receivers are unregistered together, only when both are registered, and the fields
        // are nulled so onAppForegrounded can register fresh instances.
        if (mReceiver != null && mNetworkReciever != null) {

            // Unregister the local message broadcast
            this.unregisterReceiver(mReceiver);
            this.unregisterReceiver(mNetworkReciever);
            mReceiver = null;
            mNetworkReciever = null;
        }
    }

    @Override
    public void onAppForegrounded() {

        mIsAppInBackGroung = false;

        // Passing true tells LiveLink the app is in the foreground again, mirroring
        // onAppBackgrounded.
        if (livelinkInstance != null) {
            livelinkInstance.onAppForegrounded(true);
        }
        // Each registration returns early if its receiver already exists, so repeated foreground
        // calls do not register twice.
        this.registerLocalMessageReciever();
        this.registerNetworkChangeReciever();
    }

    @TargetApi(19)
    @Override
    protected void createViews() {
        // Web contents debugging is turned on only for debuggable builds on API 19 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // Overrides the Cordova default, which would replace the content view with the bare web
        // view; here the XML layout stays and only the background colour and focus are applied.
        if (preferences.contains("BackgroundColor")) {
            int backgroundColor = preferences.getInteger("BackgroundColor", Color.BLACK);
            appView.getView().setBackgroundColor(backgroundColor);
        }
        // Gives the web view focus as if touched, so it receives input straight away.
        appView.getView().requestFocusFromTouch();
    }

    public ProgressBar getCustomProgressBar() {
        // Looked up again on every call rather than cached, and may return null when the layout
        // has no progressbar view.
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        return progressBar;
    }

    private void registerLocalMessageReciever() {

        // Early return keeps the receiver from being registered twice.
        if (mReceiver != null) {
            return;
        }

        mReceiver = new UIMessageReciever();

        IntentFilter filter = new IntentFilter(UIMessageReciever.INTENT_FILTER_ACTION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // From API 33 (TIRAMISU) dynamic receivers must state whether they are exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(mReceiver, filter);
        }
    }

    private void registerNetworkChangeReciever() {
        // Same single-registration guard as registerLocalMessageReciever.
        if (mNetworkReciever != null) {
            return;
        }
        mNetworkReciever = new NetworkReciever();
        IntentFilter intentFilter = new IntentFilter();
        // Listens for the system connectivity-change broadcast; NetworkReciever handles it.
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        this.registerReceiver(mNetworkReciever, intentFilter);
    }

    /**
     * Receives in-app broadcasts whose "action" extra selects the handling branch; the
     * executeNetworkChange and executeBBEvent helpers below build those broadcasts.
     */
    public class UIMessageReciever extends BroadcastReceiver {

        /**
         * Senders must use this action and the default category, as the filter in
         * registerLocalMessageReciever requires both.
         */
        public static final String INTENT_FILTER_ACTION = "com.weltavia.iqmobile.uimessage";
        public static final String PARAM_MESSAGE = "msg";
        public static final String PARAM_ERROR = "error";
        public static final String PARAM_ACTION = "action";
        public static final String PARAM_CLASS_TAG = "tag";
        public static final String ACTION_TOAST_MSG = "toastmessage";
        public static final String ACTION_UPLOADDATA = "uploaddata";
        public static final String ACTION_COMMAND = "command";
        public static final String ACTION_NETWORK_CHANGE = "network";
        public static final String ACTION_BB_EVENT = "bbevent";
        public static final String ACTION_PERCENTAGE = "percentage";
        public static final int ACTION_COMMAND_SHOWPROGRESS = 1;
        public static final int ACTION_COMMAND_STOPPROGRESS = 2;

        private void showToast(Context context, String message) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without an action extra gives null here, and null matches none of the
            // branches below.
            String action = intent.getStringExtra(PARAM_ACTION);
            Log.d("IQNOTIFY", "post event to sync data");
            //need to upload any pending data
            if (ACTION_NETWORK_CHANGE.equals(action)) {
                String message = intent.getStringExtra(PARAM_MESSAGE);
                onNetworkChangeAction(message);
                // The delta-database check runs on a new thread after onNetworkChangeAction has
                // updated the UI, keeping the service call off the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // If delta support is still UNKNOWN and the app is outside the LOGIN and
                        // ZONECENTRAL states, the API is probed; once it is SUPPORTED and the
                        // smart-item database has been downloaded, the smart-items database sync
                        // starts instead.
                        if(Configuration.getDeltaDBSupportedStatus() == Constants.DeltaDBSupportedStatus.UNKNOWN.ordinal() && SetAppState.APP_STATE != Constants.AppState.LOGIN.getValue() && SetAppState.APP_STATE != Constants.AppState.ZONECENTRAL.getValue()){
                            ClientService.AnyConnectService anyConnectService = new ClientService.AnyConnectService();
                            anyConnectService.validateDeltaDBDownloadAPI();
                        }else if(Configuration.getDeltaDBSupportedStatus() == Constants.DeltaDBSupportedStatus.SUPPORTED.ordinal() && SyncHistoryRepo.isSmartItemDBDownloaded()) {
                            DeviceSyncSmartItemsDataBase.startSyncSmartItemsDataBase(appMobile);
                        }
                    }
                }).start();


            } else if (ACTION_TOAST_MSG.equals(action)) {
                String message = intent.getStringExtra(PARAM_MESSAGE);
                showToast(context, message);
            } else if (ACTION_UPLOADDATA.equals(action)) {
                notifyUploader();
            } else if (ACTION_COMMAND.equals(action)) {
                int messageId = intent.getIntExtra(PARAM_MESSAGE, -1);

            } else if (ACTION_PERCENTAGE.equals(action)) {

                // Only percentage updates tagged AppZoneReInitializeService or RefreshZoneDataBase
                // count; they mark an upload during reinitialization and refresh the upload
                // percentage.
                String tagName = intent.getStringExtra(PARAM_CLASS_TAG);
                if (tagName != null && (tagName.equals("AppZoneReInitializeService") || tagName.equals(RefreshZoneDataBase.class.getSimpleName()))) {
                    RefreshZoneDataBase.mIsReinitializeUplaodAnyOperationToServer = true;
                    IQUtils.updatePercentageForUploadOperation();
                }
            } else if (ACTION_BB_EVENT.equals(action)) {
                // Empty or missing messages are skipped; text that is not valid JSON is logged and
                // dropped.
                String message = intent.getStringExtra(PARAM_MESSAGE); //Message must not be empty
                if (!TextUtils.isEmpty(message)) {
                    try {
                        BlackBoxSinkInstance.Fire(context, new JSONObject(message));
                    } catch (JSONException e) {
                        Log.e(TAG, "Exception", e);
                    }
                }
            }
        }
    }

    //region INITIALIZATION PATH
    private class loadLastLoggedInZone extends BackgroundService<Void, Void> {

        /**
         * Task started by initializeDatabase when online and logged in; it delegates to
         * loadLastLoggedInZoneApi and returns null.
         */
        @Override
        protected Void startThread(Void args) {
            loadLastLoggedInZoneApi();
            return null;
        }

    }

    /***
     * Start and reattach to progress notifier.
     */
    public void loadMain() {
        // The whole reset and load happen on the UI thread because loadUrl drives the web view.
        runOnUiThread(new Runnable() {
            public void run() {
                // Leftover files are deleted and the current user is cleared before the server
                // page is loaded.
                IQUtils.DeleteAllFiles();
                AppUser.setCurrentUser(null);
                if (com.weltavia.iqmobile.core.NetworkUtils.isConnected()) {
                    // %% yields a literal percent, so this becomes
                    // "%2c'flavor'%3a'conedsmartapp'", the URL-encoded form of
                    // ",'flavor':'conedsmartapp'".
                    String flavor = String.format("%%2c'flavor'%%3a'%s'", "conedsmartapp");
                    String brandUri = String.format("%%2c'brand'%%3a'%s'", Configuration.getBrandValue());

                    // With brand "acme" the tail appended to serverUrl is
                    // "%2c'flavor'%3a'conedsmartapp'%2c'brand'%3a'acme'%7d", where %7d encodes
                    // "}". Nothing loads when offline.
                    String url = String.format("%s%s%s%s", serverUrl, flavor, brandUri, "%7d");
                    appMobile.loadUrl(url);
                }
            }
        });
    }

    private void loadLastLoggedInZoneApi() {
        try {

            // Two-stage chain: the saved zone is loaded, then initialized; any failure or
            // exception at either stage falls back to redirectToZoneCentralView.
            AppZoneService.loadLastLoggedInZone(appMobile.getAssets(), appMobile, new GenericCallBackHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        AppZoneService.initializeAppZone(appMobile.getAssets(), appMobile, appMobile.cordovaInterface, appView, new GenericCallBackHandler() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                // Both stages succeeded, so syncZoneData decides between the
                                // installer path and a direct page load.
                                syncZoneData();
                            }

                            @Override
                            public void onFailed(Throwable error) {
                                redirectToZoneCentralView();
                            }
                        });
                    } catch (Exception ex) {
                        Log.e(TAG, "Exception", ex);
                        redirectToZoneCentralView();
                    }
                }

                @Override
                public void onFailed(Throwable error) {
                    redirectToZoneCentralView();
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
            redirectToZoneCentralView();
        }
    }

    /**
     * Task started by syncZoneData when the zone database is empty; it delegates to
     * notifyInstallerApi.
     */
    private class notifyInstaller extends BackgroundService<Void, Void> {

        @Override
        protected Void startThread(Void args) {

            notifyInstallerApi();
            return null;
        }

    }

    /***
     * Deletes the current zone's code folder and database file.
     */
    public static void deleteZoneData() {

        // The zone's code folder contents and its database file are removed; a missing database
        // file is simply skipped.
        File zoneCodeFolder = new File(Configuration.getCurrentZoneCodeDir());
        IQUtils.deleteFolderContent(zoneCodeFolder);
        File zoneDBFile = new File(Configuration.getCurrentZoneDatabaseFile());
        if (zoneDBFile.exists()) {
            zoneDBFile.delete();
        }
    }

    private void notifyInstallerApi() {
        try {

            // On success the page is started through onInitialized and the progress closed; on
            // failure the error dialog is shown. An exception thrown while making the call is only
            // logged.
            new ClientService.AnyConnectService().getInitialData(new DefaultRootCallback(appMobile) {
                @Override
                public void onInitialized(String response) {
                    appMobile.onInitialized();
                    IQUtils.cancelProgress(appMobile);
                }

                @Override
                public void onFailed(Throwable error) {
                    IQUtils.showErrorDialog(appMobile);
                }
            }, appMobile);
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);

        }
    }

    /**
     * Background task behind notifyLoadZone.
     */
    private class notifyLoadZone extends BackgroundService<Void, Void> {

        @Override
        protected Void startThread(Void args) {

            // When the user force-closed the app today, the current zone record is written again
            // and the last logged-in zone reloaded (with no callback) before initialization
            // continues; any error there is printed and ignored.
            if (IQUtils.isUserForcedClosedAppToday()) {
                try {
                    String projectName = "";
                    if (Configuration.getCurrentProjectInfo() != null && Configuration.getCurrentProjectInfo().optString("Name") != null) {
                        projectName = Configuration.getCurrentProjectInfo().optString("Name");
                    }
                    long projectId = 0;
                    if (Configuration.getCurrentProjectInfo() != null) {
                        projectId = Configuration.getCurrentProjectInfo().getLong("Id");
                    }
                    // Same seven comma-separated fields as onInitialized writes: appzone id, zone
                    // id, user name, project name, project id, device id and zone URL.
                    String data = String.format("%s,%s,%s,%s,%s,%s,%s", Configuration.getCurrentZoneData().generateAppzoneId(), Configuration.getZoneId(),
                            Configuration.getCurrentZoneData().getUserName().replaceAll("[^A-Za-z0-9 ]", ""), projectName, projectId, Configuration.getCurrentDeviceId(), Configuration.getCurrentZoneData().getUrl());
                    SmartAppStorageService.saveLoggedInZone(data);
                    AppZoneService.loadLastLoggedInZone(appMobile.getAssets(), appMobile, null);

                } catch (Exception ex) {

                    ex.printStackTrace();

                }
            }
            // Runs whether or not the forced-close branch above was taken.
            notifyLoadZoneApi();
            return null;

        }

    }

    /**
     * Despite the execute method, this runs synchronously on the calling thread.
     */
    private class notifySyncingClass {

        protected Long execute(String... strings) {

            try {
                Log.d("IQNOTIFY", "notify sync class check for elapsed time");
                File zoneDBFile = new File(Configuration.getCurrentZoneDatabaseFile());
                // Downloading and housekeeping start only when the zone database file already
                // exists; otherwise nothing happens and null is returned.
                if (zoneDBFile.exists()) {
                    Log.d("IQNOTIFY", "time elapsed - calling download data");
                    PullService.startDownloadingData(appMobile);
                    BBTimedSync.houseKeeping();
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception", ex);
            }
            return null;
        }
    }
    //endregion

    private void raiseErrorAndExit(String message) {
        // The database is deleted before the message is shown; the message goes to the progress UI
        // with progress value -1.
        Configuration.deleteDatabase();
        IQUtils.updateProgressMessage(message, "", -1, false, false, appMobile);
    }

    private void raiseLoadZoneError() {

        // The install log is uploaded first, then the database, files and current user are cleared
        // on the UI thread before the error dialog appears.
        IQUtils.uploadAppInstallLogFile();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Configuration.deleteDatabase();
                IQUtils.DeleteAllFiles();
                AppUser.setCurrentUser(null);
                IQUtils.showErrorDialog(appMobile);
            }
        });
    }


    /**
     * Call-back: Zone and DB file are ready. Kick of page load.
     */
    public void onInitialized() {
        // Final step of every online start path; everything runs on the UI thread because it loads
        // the page and touches views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {

                    // The repository must point at the zone database before the sync tables and
                    // dependent database info below are set up.
                    BaseRepo.initiate(appMobile, Configuration.getCurrentZoneDatabaseFile());
                    DataSyncManager dataSyncMngr = new DataSyncManager();
                    dataSyncMngr.setDataSyncTables();
                    initializeDependentDBInfo();

                    // serverUrl now holds the local index file path, so later substring checks in
                    // redirectToZoneCentral see that path, not the server address.
                    serverUrl = Configuration.getCurrentZoneIndexFile();

                    appMobile.loadUrl("file:///" + serverUrl);
                    // Delete all the Barcode file for start

                    IQUtils.DeleteAllFiles();
                    changeStatusColor();

                    // Project name stays "" and id stays 0 when no project info exists; getLong
                    // throws if the project has no Id, which the catch below logs.
                    String projectName = "";
                    if (Configuration.getCurrentProjectInfo() != null && Configuration.getCurrentProjectInfo().optString("Name") != null) {
                        projectName = Configuration.getCurrentProjectInfo().optString("Name");
                    }
                    long projectId = 0;
                    if (Configuration.getCurrentProjectInfo() != null) {
                        projectId = Configuration.getCurrentProjectInfo().getLong("Id");
                    }
                    // The user name keeps only letters, digits and spaces, so "J.O'Neil" is stored
                    // as "JONeil"; the line is then saved as the last logged-in zone.
                    String data = String.format("%s,%s,%s,%s,%s,%s,%s", Configuration.getCurrentZoneData().generateAppzoneId(), Configuration.getZoneId(),
                            Configuration.getCurrentZoneData().getUserName().replaceAll("[^A-Za-z0-9 ]", ""), projectName, projectId, Configuration.getCurrentDeviceId(), Configuration.getCurrentZoneData().getUrl());
                    SmartAppStorageService.saveLoggedInZone(data);
                    // Run after the zone data is saved so the profile thumbnail comes from the
                    // just-initiated database.
                    addUserProfileThumbnailUlr();
                    notifyJavaScriptConnectionStatus();
                } catch (Exception ex) {
                    Log.e(TAG, "IQEnterprise error:", ex);
                }
            }
        });
    }

    private void redirectToZoneCentralView() {
        try {
            // Zone central is loaded only when a network is available; otherwise the error dialog
            // is shown and any exception is printed.
            if (NetworkUtils.isNetworkAvailable(appMobile.getApplicationContext())) {
                redirectToZoneCentral();
            } else {
                IQUtils.showErrorDialog(appMobile);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Zone and DB file are ready loaded from the offline content. Kick of page load.
     */
    public void onInitializeFromOfflineData() {
        // Offline counterpart of onInitialized: it opens the cached database and page but does not
        // set sync tables, save the zone record or set the profile thumbnail.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {

                    BaseRepo.initiate(appMobile, Configuration.getCurrentZoneDatabaseFile());
                    initializeDependentDBInfo();
                    serverUrl = Configuration.getCurrentZoneIndexFile();
                    IQUtils.DeleteAllFiles();
                    changeStatusColor();
                    appMobile.loadUrl("file:///" + serverUrl);
                    notifyJavaScriptConnectionStatus();
                } catch (Exception ex) {
                    Log.e(TAG, "IQEnterprise error:", ex);
                }
            }
        });
    }

    public void changeStatusColor() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Without appMobile, the web view or a progressbar view in the layout there is
                // nothing to colour, so the update is skipped.
                if ((appMobile != null) && (appView != null)) {
                    progressBar = appMobile.getCustomProgressBar();
                    if (progressBar == null) {
                        return;
                    }
                    // The web view counts as active when it is attached to a parent view.
                    boolean isActive = appMobile.appView.getView().getParent() != null;
                    boolean isOnline = NetworkUtils.isConnected();

                    // Green is applied with MULTIPLY when attached and online; red is applied with
                    // SRC_IN otherwise, so either missing condition shows red.
                    if (isActive && isOnline) {
                        progressBar.setIndeterminate(false);
                        progressBar.getProgressDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                    } else {
                        progressBar.setIndeterminate(false);
                        progressBar.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
                    }
                }
            }
        });
    }


    /**
     * Sends the current network connection status as a Plugin Result event, JS evt function: "connectionchanged"
     */
    public void notifyJavaScriptConnectionStatus() {
        // Builds the same message/status/data/action envelope as the other JavaScript events, with
        // the boolean connection state in data.
        try {
            JSONObject evt = new JSONObject();
            evt.put("message", "none");
            evt.put("status", "0");
            evt.put("data", NetworkUtils.isConnected());
            evt.put("action", "connectionchanged");
            callbackWebView(evt);
        } catch (JSONException e) {
            Log.e(TAG, "Exception", e);
        }
    }


    /**
     * Call-back event to Javascript
     *
     * @param event
     */
    public void callbackWebView(JSONObject event) {
        // Events are dropped without error until the page has registered _clientCallbacks.
        if (_clientCallbacks == null) {
            return;
        }

        try {
            PluginResult _response = new PluginResult(PluginResult.Status.OK, event);
            // Keeping the callback lets the same JavaScript callback receive every later event
            // instead of only this one.
            _response.setKeepCallback(true);
            _clientCallbacks.sendPluginResult(_response);
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        }
    }

    /**
     * Call-back event to Javascript
     *
     * @param message
     */
    public void callbackWebView(String message) {

        if (_clientCallbacks == null) {
            return;
        }

        // Unlike the JSON overload, exceptions from sending are not caught here.
        PluginResult _response = new PluginResult(PluginResult.Status.OK, message);
        _response.setKeepCallback(true);
        _clientCallbacks.sendPluginResult(_response);
    }

    public static void executeNetworkChange(Context context, String message) {

        // Suppressed entirely while disableNetowrkNotifications is set.
        if (disableNetowrkNotifications)
            return;

        Intent msgIntent = new Intent();
        msgIntent.setAction(UIMessageReciever.INTENT_FILTER_ACTION);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(UIMessageReciever.PARAM_MESSAGE, message);
        msgIntent.putExtra(UIMessageReciever.PARAM_ACTION, UIMessageReciever.ACTION_NETWORK_CHANGE);
        // Restricting the broadcast to this package keeps it inside the app, matching the
        // unexported receiver on API 33+.
        msgIntent.setPackage(context.getPackageName());

        context.sendBroadcast(msgIntent);
    }

    public static void executeAppSettingsChange(Context context) {

        // Sends the UI-message action with no action or message extra.
        Intent msgIntent = new Intent();
        msgIntent.setAction(UIMessageReciever.INTENT_FILTER_ACTION);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.setPackage(context.getPackageName());
        context.sendBroadcast(msgIntent);
    }

    public static void executeBBEvent(Context context, JSONObject data) {

        // The JSON travels as a string extra and is parsed back in the receiver's bbevent branch.
        String message = data.toString();
        Intent msgIntent = new Intent();
        msgIntent.setAction(UIMessageReciever.INTENT_FILTER_ACTION);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        msgIntent.putExtra(UIMessageReciever.PARAM_MESSAGE, message);
        msgIntent.putExtra(UIMessageReciever.PARAM_ACTION, UIMessageReciever.ACTION_BB_EVENT);
        msgIntent.setPackage(context.getPackageName());

        context.sendBroadcast(msgIntent);
    }

    public void notifyLoadZone() {
        // Each call creates a new task; the instance is executed once.
        notifyLoadZone task = new notifyLoadZone();
        task.execute((Void) null);
    }

    public void notifySyncing() {
        // Syncing starts only when connected, installation is complete and no zone database
        // refresh is running.
        if (NetworkUtils.isConnected() && (Configuration.getAppInstallState() == Constants.AppInstallState.INSTALL_STATE_COMPLETE.ordinal()
                && !RefreshZoneDataBase.IsRefreshOperationStarted)) {
            new notifySyncingClass().execute();
        }
    }

    public void callToastMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread so callers on any thread can show a toast.
                Toast.makeText(appMobile, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showToastMessage(final int id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appMobile, getResources().getString(id), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void notifyUploader() {
        // Both upload entry points do nothing when Configuration.canPushData is false.
        if (!Configuration.canPushData()) {
            return;
        }
        // Passes null as the item ids, while notifyForceUploader passes a specific file name.
        uploadDataToServer(null);

    }

    public void notifyForceUploader(String fileName) {
        if (!Configuration.canPushData()) {
            return;
        }
        uploadDataToServer(fileName);

    }

    private void uploadDataToServer(String itemIds) {
        PushService.startUploadingData(appMobile, itemIds);
    }

    public void doBbInit(CallbackContext callbackContext) {
        // Stores the callback that doBbCall reuses for every later event.
        _bbEventCall = callbackContext;
    }

    public void doBbCall(String action, JSONObject data) {
        if (_bbEventCall == null) {
            return;
        }
        try {
            JSONObject evt = new JSONObject();
            evt.put("action", action);
            evt.put("data", data);
            PluginResult response = new PluginResult(PluginResult.Status.OK, evt);
            // Kept so the same callback can receive further events.
            response.setKeepCallback(true);
            _bbEventCall.sendPluginResult(response);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }
    }

    // region INITIALIZATION PATH OLD TASKS
    // API integration method

    private void notifyLoadZoneApi() {
        try {
            // Initialization success moves on to the database download task and creates the push
            // registration helper; failure writes the message to the install log and raises the
            // load error.
            AppZoneService.initializeAppZone(appMobile.getAssets(), appMobile, appMobile.cordovaInterface, appView, new GenericCallBackHandler() {
                @Override
                public void onSuccess(JSONObject response) {

                    new downloadDbFile().execute((Void) null);
                    PushNotificationRegistryServiceHelper pushServiceHelper = new PushNotificationRegistryServiceHelper(appMobile.getApplicationContext());

                }

                @Override
                public void onFailed(Throwable error) {
                    Configuration.writeAppInstallLog(error.getMessage());

                    appMobile.raiseLoadZoneError();
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);

            appMobile.raiseLoadZoneError();
        }
    }

    /**
     * Decides how the zone database is obtained once the app zone is initialized.
     */
    private class downloadDbFile extends BackgroundService<Void, Void> {

        @Override
        protected Void startThread(Void args) {
            File dbFile = new File(Configuration.getCurrentZoneDatabaseFile());
            // If the database file is already present, the page starts directly; otherwise the
            // polling status decides the next step.
            if (!dbFile.exists()) {
                // "Completed" starts the database download service, "Processing" records the
                // package download status, and any other value shows the error dialog.
                if(PollingHandler.mDatabaseStatus.equals("Completed")) {
                    PollingHandler pollingHandler = new PollingHandler();
                    pollingHandler.new DownloadDataBaseService().execute((Void) null);
                }else if(PollingHandler.mDatabaseStatus.equals("Processing")){
                    PollingHandler.SetIntialStatusHilPkgDownloadCompleted();
                }else{
                    IQUtils.showErrorDialog(appMobile);
                }
            } else {
                appMobile.onInitialized();
            }

            return null;
        }

    }

    public void syncZoneDataBase() {
        try {
                ClientService.AnyConnectService anyConnectService = new ClientService.AnyConnectService();
                // The compressed zone database is downloaded to the current zone database path.
                anyConnectService.getZoneCompressedDataBase(new DefaultRootCallback(appMobile) {


                    @Override
                    public void onInitialized(String content) {

                        BaseRepo.initiate(appMobile, Configuration.getCurrentZoneDatabaseFile());
                        // A downloaded database is kept only if it passes checkForValidDb; an
                        // invalid one is deleted and the error dialog shown.
                        if (IQUtils.checkForValidDb()) {
                            Configuration.IsDatabaseEmpty = false;
                            appMobile.onInitialized();
                        } else {
                            IQUtils.deleteCurrentZoneDbFile(Configuration.getCurrentZoneDatabaseFile());
                            IQUtils.showErrorDialog(appMobile);
                        }
                    }

                    @Override
                    public void onFailed(Throwable error) {
                        // A failed download also deletes whatever partial file exists at the
                        // database path.
                        IQUtils.deleteCurrentZoneDbFile(Configuration.getCurrentZoneDatabaseFile());
                        IQUtils.showErrorDialog(appMobile);
                    }
                }, appMobile, Configuration.getCurrentZoneDatabaseFile());
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);

        }
    }

    // endregion

    private void syncZoneData() {

        try {

            // An empty database means first install, so the installer flow fetches the initial
            // data; otherwise the page loads immediately and a data download starts alongside it.
            if (Configuration.IsDatabaseEmpty) {

                new notifyInstaller().execute((Void) null);

            } else {
                appMobile.onInitialized(); //load app page
                PullService.startDownloadingData(appMobile);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
            IQUtils.showErrorDialog(appMobile);
        }
    }

    /**
     * Forwards a url scheme command from the launch intent to the web view.
     */

    private void checkForUrlScheme() {

        Intent intent = this.getIntent();
        System.out.println("intent----" + intent);
        String intentData = intent.getDataString();
        String intentAction = intent.getAction();
        boolean launchedFromUrl = (Intent.ACTION_VIEW.equals(intentAction));
        // Only ACTION_VIEW launches whose data contains "mobileaction" are examined.
        if (launchedFromUrl && intentData.contains("mobileaction")) {
            Map<String, List<String>> params = IQUtils.getQueryParams(intentData);
            if (params.containsKey("mobileaction")) {
                List<String> values = params.get("mobileaction");
                // A first value of "viewiq360" (any case) leaves the normal page in place; any
                // other value sends the whole intent data string to JavaScript as a
                // "urlschemacommand" event.
                if (values.size() > 0 && values.get(0).equalsIgnoreCase("viewiq360")) {
                    //we have authentication url... just show our normal content
                } else {
                    try {
                        JSONObject evt = new JSONObject();
                        evt.put("message", "none");
                        evt.put("status", "0");
                        evt.put("data", intentData);
                        evt.put("action", "urlschemacommand");


                        callbackWebView(evt);
                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException", e);
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // License, site-list, barcode and screen-capture results are matched in this order and at
        // most one of them is handled.
        if (requestCode == ACTIVITY_LIC) {
            // The main page loads only if the license flow set IsActivated to LICENSE_VALID.
            if (IsActivated == IQMobile.LICENSE_VALID) {
                // Page loading here
                loadMain();
            }
        } else if (requestCode == SITELIST_ACTIVITY) {

            // On a successful site pick the chosen name is shown in a toast and the activity
            // finishes.
            if (resultCode == RESULT_OK) {
                String zname = intent.getStringExtra("zName");
                Toast.makeText(this, zname + " Selected", Toast.LENGTH_SHORT).show();
                finish();
            }

        } else if (intent != null && (intent.getAction() != null && intent.getAction().equals("com.google.zxing.client.android.SCAN"))) {
            // used for Barcoded plugin
            BarcodeScanner.BarCodeResult(requestCode, resultCode, intent);
        } else if (requestCode == REQUEST_MEDIA_PROJECTION) {
            // The returned intent is stored so getPermissionForScreenCapture can reuse it without
            // asking again; a refusal clears it.
            if (resultCode == RESULT_OK) {
                mediaProjectionCallback.onSuccess(intent);
                this.setScreenCapturePermissionIntent(intent);
            } else {
                mediaProjectionCallback.onFailure();
                this.setScreenCapturePermissionIntent(null);
                //no permission from user provide error.
            }
        }
        // LiveLink capture request codes
        if (requestCode == LiveLinkConstants.TAKE_PICTURE || requestCode == LiveLinkConstants.SELECT_IMAGE || requestCode == LiveLinkConstants.BROWSE_DOCUMENTS) {
            // LiveLink capture results go to LiveLink; every other request code, including the
            // ones handled above, also reaches the Cordova super implementation.
            livelinkInstance.onActivityResult(requestCode, resultCode, intent);
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    public void initializeDatabase(IQMobile iqMobile) throws Exception {

        try {
            // A failure to prepare the server directory ends initialization here with only a log
            // entry, so no start path is taken.
            Configuration.initializeServerDirectory(iqMobile.getAssets(), iqMobile);


        } catch (IOException ex) {
            Log.e(TAG, "IOException", ex); //$NON-NLS-1$
            return;
        }
        // Online needs both a network and a live connection; otherwise the cached zone is opened
        // without calling the API.
        if (com.weltavia.iqmobile.core.NetworkUtils.isNetworkAvailable(getApplicationContext()) && com.weltavia.iqmobile.core.NetworkUtils.isConnected()) {
            // A logged-in user reloads the last zone in the background; others see the server
            // login page through loadMain after the progress is closed.
            if (AppZoneService.isLoggedIn(appMobile.getAssets(), appMobile)) {
                loadLastLoggedInZone loadLocally = new loadLastLoggedInZone();
                loadLocally.execute((Void) null);
            } else {
                IQUtils.cancelProgress(appMobile);
                loadMain();
            }
        } else {
            loadlastLoggedInZone();
        }
    }

    /**
     * Delivered on the main thread, and only while registerUIEventListener has registered this
     * activity with EventBus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void notifyUIForEvent(UIMessageEvent messageEvent) {
        try {
            JSONObject evt = new JSONObject();
            evt.put("message", "none");
            evt.put("status", "0");
            // The action name is derived from the event type, so JavaScript sees a named action
            // rather than the raw type.
            evt.put("action", UIMessageEvent.EventType.fromEventType(messageEvent.type));
            evt.put("data", messageEvent.data);

            callbackWebView(evt);
        } catch (JSONException e) {
            Log.d("IQMobile", e.getMessage());
        }
    }

    public void loadZoneCentralUrlAfterRefreshData() throws PackageManager.NameNotFoundException {

        String zoneCentralUrl;
        // Throws NameNotFoundException to the caller instead of catching it.
        ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        Bundle bundle = ai.metaData;
        String saxUrl = bundle.getString("saxurl");
        zoneCentralRefreshDataBaseBetaUrl = bundle.getString("zonecentralrefreshdatabasebetaurl");
        zoneCentralRefreshDataBaseStageUrl = bundle.getString("zonecentralrefreshdatabasestageurl");
        zoneCentralRefreshDataBaseSmartAppUrl = bundle.getString("zonecentralrefreshdatabasesmartappurl");
        zoneCentralRefreshDataBaseDevUrl = bundle.getString("zonecentralrefreshdatabasedevurl");
        zoneCentralRefreshDataBaseSkyPathUrl = bundle.getString("zonecentralrefreshdatabaseskypathurl");

        // The first match wins: a saxurl containing both "beta" and "stage" picks the beta URL; a
        // URL matching none of the four gets the smart-app URL.
        if (saxUrl.contains("beta")) {

            zoneCentralUrl = zoneCentralRefreshDataBaseBetaUrl;
            zoneRefreshDataBaseCentralUrl = zoneCentralUrl;

        } else if (saxUrl.contains("stage")) {

            zoneCentralUrl = zoneCentralRefreshDataBaseStageUrl;
            zoneRefreshDataBaseCentralUrl = zoneCentralUrl;

        } else if (saxUrl.contains("ibuild")) {

            zoneCentralUrl = zoneCentralRefreshDataBaseDevUrl;
            zoneRefreshDataBaseCentralUrl = zoneCentralUrl;

        } else if (saxUrl.contains("skypath")) {

            zoneCentralUrl = zoneCentralRefreshDataBaseSkyPathUrl;
            zoneRefreshDataBaseCentralUrl = zoneCentralUrl;

        } else {
            zoneCentralUrl = zoneCentralRefreshDataBaseSmartAppUrl;
            zoneRefreshDataBaseCentralUrl = zoneCentralUrl;
        }
    }

    public static void redirectToZoneCentral() {

        // Same first-match order as loadZoneCentralUrlAfterRefreshData, but tested against the
        // current serverUrl.
        if (serverUrl.contains("beta")) {
            zoneCentralUrl = zoneCentralBetaUrl;
        } else if (serverUrl.contains("stage")) {
            zoneCentralUrl = zoneCentralStageUrl;
        } else if (serverUrl.contains("ibuild")) {
            zoneCentralUrl = zoneCentralDevUrl;
        } else if (serverUrl.contains("skypath")) {
            zoneCentralUrl = zoneCentralSkyPathUrl;
        } else {
            zoneCentralUrl = zoneCentralSmartAppUrl;
        }

        String flavor = String.format("%%2c'flavor'%%3a'%s'", "conedsmartapp");
        String brandUri = String.format("%%2c'brand'%%3a'%s'", Configuration.getBrandValue());
        // Adds the encoded flavor and brand fields and a closing "%7d", as loadMain does for the
        // server URL.
        zoneCentralUrl = String.format("%s%s%s%s", zoneCentralUrl, flavor, brandUri, "%7d");
        // Progress is closed and the URL loaded on the UI thread, so this static method can be
        // called from background callbacks.
        appMobile.runOnUiThread(new Runnable() {
            public void run() {
                IQUtils.cancelProgress(appMobile);
                appMobile.loadUrl(zoneCentralUrl);

            }
        });
    }

    public static void redirectToZoneCentralAndLoadZone() {

        // Produces "'zn'%3a'<name>'%2c'zid'%3a'<id>'%2c", so the flavor part that follows needs no
        // leading comma; %d requires getZoneId to return an integral value.
        String zn = String.format("'zn'%%3a'%s'%%2c", Configuration.getCurrentZoneData().getName().toLowerCase());
        String zid = String.format("'zid'%%3a'%d'%%2c", Configuration.getZoneId());
        String flavor = String.format("'flavor'%%3a'%s'", "conedsmartapp");
        String brandUri = String.format("%%2c'brand'%%3a'%s'", Configuration.getBrandValue());

        Configuration.writeAppInstallLog(appMobile.getResources().getString(R.string.Delete_WWW_folder));
        File zoneCodeFolder = new File(Configuration.getCurrentZoneCodeDir());
        // The zone's code folder is emptied before redirecting, which is recorded in the install
        // log.
        IQUtils.deleteFolderContent(zoneCodeFolder);

        // The stored base URL is extended in place, so each further call must start from a fresh
        // value set by loadZoneCentralUrlAfterRefreshData.
        zoneRefreshDataBaseCentralUrl = String.format("%s%s%s%s%s%s", zoneRefreshDataBaseCentralUrl, zn, zid, flavor, brandUri, "%7d");
        Configuration.writeAppInstallLog(appMobile.getResources().getString(R.string.Redirect_zone_central));
        appMobile.loadUrl(zoneRefreshDataBaseCentralUrl);
    }

    //load last loaded zone without API call
    public void loadlastLoggedInZone() {

        try {
            // Opens the last zone from local data only; success starts the offline page, failure
            // deletes the database and shows the offline error message.
            AppZoneService.loadLastLoggedInZone(appMobile.getAssets(), appMobile, new GenericCallBackHandler() {
                @Override
                public void onSuccess(JSONObject response) {

                    onInitializeFromOfflineData();
                }

                @Override
                public void onFailed(Throwable error) {
                    Resources res = getResources();
                    raiseErrorAndExit(res.getString(R.string.progress_offlineError_msg));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***
     * Handles the results of runtime permission requests.
     *
     * @param requestCode - request code for request permission
     */

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request 1001 starts location updates and records the permission as not denied when
            // granted; a denial or cancelled request, which gives empty result arrays, records it
            // as denied.
            case 1001: {


                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    IQLocationManager.getInstance().startLocationUpDates();
                    IQLocationManager.getInstance().UserPermissionDeniedStatus(false);
                } else {
                    IQLocationManager.getInstance().UserPermissionDeniedStatus(true);
                }

            }

        }
        switch (requestCode) {
            // 1001 also falls into this second switch together with the Eddystone coarse-location
            // request; a grant is only logged.
            case 1001:
            case EddyStoneScanner.PERMISSION_REQUEST_COARSE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "PERMISSION_REQUEST_COARSE_LOCATION granted");
                }

            }
        }
    }

    /**
     * Sends the upload queue progress array to JavaScript as a "SyncQueueProgress" event.
     */
    public void sendFileUploadProgress(JSONArray response) {

        try {
            JSONObject evt = new JSONObject();
            evt.put("message", "none");
            evt.put("status", "0");
            evt.put("data", response);
            evt.put("action", "SyncQueueProgress");
            callbackWebView(evt);
        } catch (JSONException e) {
            Log.e(TAG, "Exception", e);
        }

    }

    public void enableSmartGateAccess(){
        // The launch flag is cleared first so the event is sent only once per flag, and it is sent
        // whatever the server version.
        enableSmartGateAccess = false;

        try {
            JSONObject evt = new JSONObject();
            evt.put("message", "none");
            evt.put("status", "0");
            evt.put("data", NetworkUtils.isConnected());
            evt.put("action", "enableSmartGateAccess");
            callbackWebView(evt);
        } catch (JSONException e) {
            Log.e(TAG, "Exception", e);
        }
    }
    public void showUserID(){
        // The flag is cleared even when the server is older than version 20 and no event is sent.
        mShowUserId = false;

        if(IQUtils.GetServerVersionAsDouble() >= 20){
            try {
                JSONObject evt = new JSONObject();
                evt.put("message", "none");
                evt.put("status", "0");
                evt.put("data", new JSONObject());
                evt.put("action", "userqrcode");
                callbackWebView(evt);
            } catch (JSONException e) {
                Log.e(TAG, "Exception", e);
            }
        }

    }
    public void sendSOS(){
        // Same one-shot pattern as showUserID: flag cleared, event sent only for server version 20
        // or later.
        sendSOS = false;
        if(IQUtils.GetServerVersionAsDouble() >= 20){
            try {
                JSONObject evt = new JSONObject();
                evt.put("message", "none");
                evt.put("status", "0");
                evt.put("data", new JSONObject());
                evt.put("action", "sendSOS");
                callbackWebView(evt);
            } catch (JSONException e) {
                Log.e(TAG, "Exception", e);
            }
        }

    }
    public void sendUpdatedSettingsInfo(final JSONObject jsonObject){
        try {
            // Settings changes reach JavaScript only for server version 20 or later; older servers
            // get nothing.
            if(IQUtils.GetServerVersionAsDouble() >= 20){
                JSONObject evt = new JSONObject();
                evt.put("message", "none");
                evt.put("status", "0");
                evt.put("data", jsonObject);
                evt.put("action", "settingsChange");
                callbackWebView(evt);
                Log.d("Updated AppSettings json", jsonObject.toString());
            }
        }
        catch (JSONException ex){
            Log.e(TAG, "Exception", ex);
        }
    }

    private void initializeDependentDBInfo() {
        // Runs on its own thread so opening the dependent field database does not block the UI
        // path in onInitialized.
        Thread dependentDBSyncThread = new Thread(new Runnable() {
            public void run() {
                File dependentFldDbFile = new File(Configuration.getCurrentZoneDependentFldDbFile());
                // Only when the dependent field database file exists and the server version is at
                // least 16.9.
                if (dependentFldDbFile.exists() && IQUtils.GetServerVersionAsDouble() >= 16.9f) {
                    BaseRepo.initiateDependentFldDb(appMobile, Configuration.getCurrentZoneDependentFldDbFile());
                    DependentDBUpdateManagerRepo dependentDBUpdate = new DependentDBUpdateManagerRepo();
                    dependentDBUpdate.updatedependentDBInfo();

                }
            }
        });
        dependentDBSyncThread.start();
    }
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void scheduleJobForNetworkStatus(){
        ComponentName componentName = new ComponentName(this,NetworkSchedulerService.class);
        // Job id 0 replaces any job already scheduled under that id; it needs charging and any
        // network, may run after 1000 ms and must run by 2000 ms, and persisted jobs survive
        // reboots.
        JobInfo jobInfo = new JobInfo.Builder(0,componentName).
                setRequiresCharging(true).setMinimumLatency(1000).setOverrideDeadline(2000).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build();

        JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(jobInfo);
    }

    @Override
    protected void onStop() {
        // The network scheduler service is stopped whenever the activity stops on API 24 and
        // above.
        if(Build.VERSION.SDK_INT>=24){
            stopService(new Intent(this,NetworkSchedulerService.class));
        }
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void onNetworkChangeAction(String message) {
        // While the app is still being initialized a network change shows the error dialog instead
        // of updating the UI.
        if (IQUtils.isAppGettingInitialized()) {

            IQUtils.showErrorDialog(appMobile);
        } else {

            changeStatusColor();
            notifyJavaScriptConnectionStatus();
            // The message must not be null; uploads start only for "yes" (any case) with a live
            // connection, and are held back while a zone database refresh runs.
            if (message.equalsIgnoreCase("yes") && NetworkUtils.isConnected()) {
                Log.d("NETWORK-MSG", "YES");

                if (RefreshZoneDataBase.IsRefreshOperationStarted) {
                    return;
                }
                notifyUploader();
            }
        }
    }

    private void attachKeyboardListeners() {
        if (keyboardListenersAttached) {
            return;
        }
        // The listener goes on the parentView root so every layout pass re-evaluates the keyboard
        // state.
        rootLayout = (ViewGroup) findViewById(R.id.parentView);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
        keyboardListenersAttached = true;
    }

    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // The keyboard height is the root view height minus the bottom of the visible frame:
            // 1920 − 1200 gives 720, so the keyboard counts as shown.
            int screenHeight = rootLayout.getRootView().getHeight();
            Rect r = new Rect();
            View view = appMobile.getWindow().getDecorView();
            view.getWindowVisibleDisplayFrame(r);
            int keypadHeight = screenHeight - r.bottom;

            InputMethodManager imm = (InputMethodManager) (getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE));
            boolean isKeyboardShowed = imm.isAcceptingText();

            // In landscape the height test is bypassed and the input method's accepting-text state
            // decides instead.
            if (getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE && isKeyboardShowed) {
                notifyJavaScriptKeyboardStatus(true);
            } else if (keypadHeight > 0) {
                notifyJavaScriptKeyboardStatus(true);
            } else {
                notifyJavaScriptKeyboardStatus(false);
            }


        }
    };

    /**
     * The status is wrapped as {"keyboardStatus": status} inside the usual event envelope.
     */
    public void notifyJavaScriptKeyboardStatus(boolean status) {

        try {
            JSONObject keyboardStatus = new JSONObject();
            keyboardStatus.put("keyboardStatus", status);
            JSONObject evt = new JSONObject();
            evt.put("message", "none");
            evt.put("status", "0");
            evt.put("data", keyboardStatus);
            evt.put("action", "keyboardchanged");
            callbackWebView(evt);
        } catch (JSONException e) {
            Log.e(TAG, "Exception", e);
        }
    }


    public void createARWebview() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The GL surface is layered over the web view inside glviewcontainer, which is
                // then made visible.
                RelativeLayout cameraLayout = (RelativeLayout) findViewById(R.id.glviewcontainer);
                cameraLayout.addView(new CustomGLSurfaceView(appMobile, (WebView) findViewById(R.id.cordovaWebView)));
                cameraLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    public void destroyARWebview() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Must follow createARWebview, since it removes the child at index 0, the view
                // added there.
                RelativeLayout arLayout = (RelativeLayout) findViewById(R.id.glviewcontainer);
                arLayout.removeViewAt(0);
                arLayout.setVisibility(View.INVISIBLE);
            }
        });
    }


    public void getPermissionForScreenCapture(LiveLinkMenuPresenter.MediaProjectionCallback mediaProjectionCallback) {

        // Stored first because the result path in onActivityResult, and the service callbacks
        // below, report to it.
        this.mediaProjectionCallback = mediaProjectionCallback;
        if (getScreenCapturePermissionIntent() != null) {

            // The first request after permission uses the original intent; later requests use the
            // clone made on success.
            if (screenCaptureCloneIntent == null) {

                IQScreenCaptureService.startScreenCaptureService(getApplicationContext(), getScreenCapturePermissionIntent(), new IQScreenCaptureService.MediaProjectionCallback() {
                    @Override
                    public void onSuccess(MediaProjection mediaProjection) {
                        //Media Projection is not supported by other apps/service after stop. So need to stop mediaProjection in Screen Capturing service.
                        if (mediaProjection != null) {
                            mediaProjection.stop();
                        }
                        // After the service reports success, the projection is stopped and a clone
                        // of the stored permission intent is kept and handed to the caller.
                        screenCaptureCloneIntent = (Intent) getScreenCapturePermissionIntent().clone();
                        IQMobile.this.mediaProjectionCallback.onSuccess(screenCaptureCloneIntent);
                    }

                    @Override
                    public void onFailure() {

                    }
                });
            }else {
                IQScreenCaptureService.startScreenCaptureService(getApplicationContext(), screenCaptureCloneIntent, new IQScreenCaptureService.MediaProjectionCallback() {
                    @Override
                    public void onSuccess(MediaProjection mediaProjection) {
                        //Media Projection is not supported by other apps/service after stop. So need to stop mediaProjection in Screen Capturing service.
                        if (mediaProjection != null) {
                            mediaProjection.stop();
                        }
                        screenCaptureCloneIntent = (Intent) getScreenCapturePermissionIntent().clone();
                        IQMobile.this.mediaProjectionCallback.onSuccess(screenCaptureCloneIntent);
                    }

                    @Override
                    public void onFailure() {

                    }
                });
            }

        } else {
            // Without a stored permission intent the system screen-capture dialog is launched; its
            // result returns in onActivityResult under REQUEST_MEDIA_PROJECTION.
            mediaProjectionManager = (MediaProjectionManager) appMobile.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
        }
    }


    /**
     * @param screenCapturePermissionIntent This intent should not be supported by any other application or services
     *                                      after stop or closed. It works perfectly once. It will be invalid after stop.
     */
    private void setScreenCapturePermissionIntent(Intent screenCapturePermissionIntent) {
        this.screenCapturePermissionIntent = screenCapturePermissionIntent;
    }

    private Intent getScreenCapturePermissionIntent() {
        return screenCapturePermissionIntent;
    }

    public static void initializeLiveLink() throws JSONException {

        try {
            // Both containers are looked up through the static appMobile, so this must run after
            // its layout is set in onCreate.
            final FrameLayout mainView = (FrameLayout) appMobile.findViewById(R.id.mainView);
            final FrameLayout liveLinkContainer = (FrameLayout) appMobile.findViewById(R.id.livelink_container);

            livelinkInstance = LiveLink.getInstance();
            // Any exception is swallowed, so LiveLink may be left unset or not set up without any
            // report.
            livelinkInstance.setUp(mainView, liveLinkContainer, new IQLiveLinkMessageHandler());
        } catch (Exception ex) {
            Log.d("", "");
        }
    }

    private void setFileUriExposure() {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        // setVmPolicy replaces whatever VM policy was in force with the one built from this
        // builder.
        StrictMode.setVmPolicy(builder.build());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            builder.detectFileUriExposure();
        }
    }

    public void validateReIntiliseAlertForUserRoleChange() {

        // The role-change flag is stored per zone folder name in the "RoleChange" preferences;
        // without it no dialog appears.
        SharedPreferences prefs = appMobile.getSharedPreferences("RoleChange", Context.MODE_PRIVATE);
        Boolean roleChange = prefs.getBoolean(Configuration.getCurrentZoneFolderName(), false);
        boolean firstTime = appMobile.getSharedPreferences("RoleChange", Context.MODE_PRIVATE).getBoolean("kValidateFirst", false);

        if (roleChange) {
            appMobile.runOnUiThread(new Runnable() {
                public void run() {

                    AlertDialog.Builder builder;

                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        // On API 21 and above the dialog uses the Material alert theme; older
                        // devices get the default theme.
                        builder = new AlertDialog.Builder(appMobile, android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(appMobile);
                    }

                    AlertDialog dialog =
                            builder.setTitle("Re-initialize Device")
                                    .setMessage("Your role for this project has been updated. Re-initialize this project to get your new role. You need to manually re-initialize this project if you prefer NO. Do you want to re-initialize this device now ?")
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Yes stops any action stream download, shows the
                                            // reinitializing progress and redirects to zone
                                            // central for a database refresh; No leaves the flag
                                            // and state unchanged.
                                            PullServiceDownloadStreams.stopActionStreamDownload(appMobile);
                                            IQUtils.updateProgressMessage("Reinitializing this device...", "", 0, false, false, appMobile);
                                            RefreshZoneDataBase redirectToDataBaseRefresh = new RefreshZoneDataBase();
                                            redirectToDataBaseRefresh.redirectToZoneCentral();

                                        }
                                    })
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                }
            });
        }
    }

    public void addUserProfileThumbnailUlr() {
        // Reads data.userid from the session file to look up the thumbnail URL; a missing file is
        // skipped and any parse or lookup error is logged.
        File sessionFile = new File(Configuration.getSessionFile());
        if (sessionFile.exists()) {
            try {
                String sessionJson = IQUtils.readFile(sessionFile);
                JSONObject jsonObject = new JSONObject(sessionJson);
                JSONObject zoneJson = jsonObject.getJSONObject("data");
                if (livelinkInstance != null) {
                    String thumbnailProfileUrl = new UserRepo().getUserThumbnailUrl(zoneJson.getString("userid"));
                    livelinkInstance.setUserProfileImage(thumbnailProfileUrl);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception", ex);

            }
        }
    }

    private void initRFIDWorker() {

    }

    private void initSpotterWorker() {

    }

    /**
     * Register for UI events.
     */
    public void registerUIEventListener() {
        // The isRegistered check makes repeated calls harmless; EventBus otherwise rejects
        // registering the same subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * UnRegister for UI events
     */
    public void unRegisterUIEventListener() {
        // Unregisters only when registered, so calling this twice is harmless.
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
