package com.weltavia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import com.weltavia.IQLocationManger.IQLocationService;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.ProgressDialogFragment;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The Android host for the app under Robolectric: a device that is online, starts the launcher
 * activity of the manifest (SplashActivity, which starts IQMobile after its delay) and shows the
 * user what the app shows: the URL the web view loads, progress and error dialogs, toasts.
 */
public class AppHost {

    private final PrintStream out;
    private IQMobile app;
    private org.robolectric.android.controller.ActivityController<IQMobile> controller;
    private PageBridge page;
    private String lastScreen = "";
    private int toastsSeen;
    private Intent lastOpened;
    private long clock = System.currentTimeMillis();
    private static java.nio.file.Path external;
    private static Application externalOf;

    public AppHost(PrintStream out) {
        this.out = out;
    }

    /** Puts the device online (a Wi-Fi connection to the Internet the system has validated) or offline. */
    public static void setOnline(boolean online) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // what the system tells the apps that listen for connectivity changes
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Starts the app from the launcher, as a user does, and returns the running IQMobile. */
    public IQMobile start() throws Exception {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Starts the app as the system does for an intent (the launcher's, or a link's): the manifest's activity that takes it. */
    public IQMobile start(Intent intent) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // the device's own id, as every device has one
        android.provider.Settings.Secure.putString(application.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5e1d0c0ffee0a001");
        // what Android's own handler does with a crash, before the app puts its handler in front
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            out.println("FATAL EXCEPTION in " + thread.getName() + ": " + e);
            e.printStackTrace(out);
        });
        // the app's process is named after its package, as the manifest's application names no
        // other (WorkManager's scheduler runs work only in that default process)
        application.getApplicationInfo().processName = application.getPackageName();
        // the device's external storage, kept across the app's restarts on this device (a test's
        // application); a device's storage ignores case, and the app lowercases the folder it
        // unzips streams into, so its Android folder answers to "android" too
        if (externalOf != application) {
            externalOf = application;
            external = java.nio.file.Files.createTempDirectory("external-storage");
            java.nio.file.Files.createSymbolicLink(external.resolve("android"),
                    java.nio.file.Files.createDirectories(external.resolve("Android")).getFileName());
            java.nio.file.Path storage = external;
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(storage)) {
                    files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                } catch (java.io.IOException gone) {
                    // nothing left to delete
                }
            }));
        }
        org.robolectric.shadows.ShadowEnvironment.setExternalStoragePublicDirectory(external);
        // the device's Java VM, as Retrofit asks for it: its callbacks then come on the main thread, as on a device
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        Class.forName("retrofit2.Platform");
        System.setProperty("java.vm.name", vm);
        // the device's media player plays the sounds the app gives it (ringtone, scanner beep): a second of sound each
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // what the manifest's providers do when the process starts (WorkManager's initializer)
        Robolectric.setupContentProvider(InitializationProvider.class, application.getPackageName() + ".androidx-startup");
        // what the system does when the app binds its location service (BIND_AUTO_CREATE)
        Intent bind = new Intent(application, IQLocationService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(bind.getComponent(),
                Robolectric.buildService(IQLocationService.class, bind).create().get().onBind(bind));

        Intent launcher = intent.setPackage(application.getPackageName());
        List<ResolveInfo> found = application.getPackageManager().queryIntentActivities(launcher, 0);
        launcher.setClassName(application, found.get(0).activityInfo.name);
        out.println("launch " + launcher.getComponent().getShortClassName());
        Intent next = launcher;
        if (!launcher.getComponent().getClassName().equals(IQMobile.class.getName())) {
            Activity splash = Robolectric.buildActivity(Activity.class.getClassLoader().loadClass(launcher.getComponent().getClassName())
                    .asSubclass(Activity.class), launcher).setup().get();
            next = null;
            for (int i = 0; i < 50 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                next = shadowOf(splash).getNextStartedActivity();
            }
            out.println("start " + next.getComponent().getShortClassName());
        }
        controller = Robolectric.buildActivity(IQMobile.class, next).setup();
        app = controller.get();
        pump(Duration.ofMillis(500));
        return app;
    }

    /** A link as a browser opens it. */
    public static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /**
     * The system gives the running app an intent again (a link opened once more): IQMobile, on top
     * and singleTop, is paused, gets it and resumes. Returns and prints what comes back to the page
     * until nothing more comes for the given time.
     */
    public List<PageBridge.Result> open(Intent intent, Duration quiet) throws Exception {
        controller.pause().newIntent(intent).resume();
        List<PageBridge.Result> came = new ArrayList<>();
        long deadline = System.currentTimeMillis() + quiet.toMillis();
        while (System.currentTimeMillis() < deadline) {
            pump(Duration.ofMillis(50));
            for (PageBridge.Result r : page().poll()) {
                if (r.status != 0) {
                    out.println("  <- [" + r.callbackId + "] " + r);
                    came.add(r);
                    deadline = System.currentTimeMillis() + quiet.toMillis();
                }
            }
        }
        return came;
    }

    public IQMobile app() {
        return app;
    }

    /** The bridge of the page now loaded in the web view. */
    public PageBridge page() throws Exception {
        if (page == null) {
            String url = loadedUrl();
            page = new PageBridge(app, url != null ? url : "file:///android_asset/www/index.html");
        }
        return page;
    }

    /**
     * Sends one plugin call as the page would and waits for its results until the callback closes
     * (or nothing more comes for the given time); prints each result.
     */
    public List<PageBridge.Result> call(String service, String action, JSONArray args, Duration quiet) throws Exception {
        String callbackId = page().exec(service, action, args);
        List<PageBridge.Result> mine = new ArrayList<>();
        long deadline = System.currentTimeMillis() + quiet.toMillis();
        while (System.currentTimeMillis() < deadline) {
            pump(Duration.ofMillis(50));
            for (PageBridge.Result r : page.poll()) {
                if (r.status == 0) {
                    continue; // NO_RESULT: the plugin keeps the callback for later
                }
                out.println((r.callbackId.equals(callbackId) ? "  <- " : "  <- [" + r.callbackId + "] ") + r);
                if (r.callbackId.equals(callbackId)) {
                    mine.add(r);
                    deadline = System.currentTimeMillis() + quiet.toMillis();
                    if (!r.keepCallback) {
                        // the call is answered; the rest of this batch is still shown
                        deadline = 0;
                    }
                }
            }
        }
        return mine;
    }

    /** Runs the main thread's queue for a while, letting background work post back. */
    public void pump(Duration time) throws InterruptedException {
        long end = System.currentTimeMillis() + time.toMillis();
        do {
            // the device's clock moves as the real one does, so delayed work comes due
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            showScreen();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the app until its screen has not changed for the given time (at most ten minutes). */
    public void settle(Duration quiet) throws InterruptedException {
        long end = System.currentTimeMillis() + 600_000;
        long lastChange = System.currentTimeMillis();
        String seen = lastScreen;
        while (System.currentTimeMillis() - lastChange < quiet.toMillis() && System.currentTimeMillis() < end) {
            pump(Duration.ofMillis(200));
            if (!lastScreen.equals(seen)) {
                seen = lastScreen;
                lastChange = System.currentTimeMillis();
            }
        }
    }

    public String loadedUrl() throws Exception {
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        WebView webView = (WebView) ((CordovaWebView) appView.get(app)).getView();
        return shadowOf(webView).getLastLoadedUrl();
    }

    // prints what changed on the screen since the last look
    private void showScreen() {
        if (app == null) {
            return;
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent opened = shadowOf(app).peekNextStartedActivity();
        if (opened != null && opened != lastOpened) {
            // a screen the app opens over its own (the host runs only the app's main screen)
            lastOpened = opened;
            StringBuilder shown = new StringBuilder("opens: ").append(opened.getComponent() != null ? opened.getComponent().getShortClassName() : opened.getAction());
            if (opened.getExtras() != null) {
                for (String key : opened.getExtras().keySet()) {
                    shown.append(' ').append(key).append('=').append(opened.getExtras().get(key));
                }
            }
            out.println(shown);
        }
        StringBuilder screen = new StringBuilder();
        try {
            screen.append("web view: ").append(loadedUrl()).append('\n');
        } catch (Exception e) {
            screen.append("web view: ?\n");
        }
        Fragment dialog = app.getFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
        if (dialog == null) {
            dialog = app.getFragmentManager().findFragmentByTag(IQMobile.TAG_FILE_UPLOAD_OPERATION);
        }
        if (dialog != null && dialog.getView() != null) {
            StringBuilder texts = new StringBuilder();
            collectTexts(dialog.getView(), texts);
            screen.append("dialog:").append(texts).append('\n');
        }
        String now = screen.toString();
        if (!now.equals(lastScreen)) {
            for (String line : now.split("\n")) {
                if (!lastScreen.contains(line + "\n")) {
                    out.println(line);
                }
            }
            lastScreen = now;
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
