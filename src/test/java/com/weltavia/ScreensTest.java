/*
 * Drives the signed-in app through its screens in one Robolectric test. Each screen is opened by a
 * page call on the host, and its start intent is taken from the shadow application and built into
 * an activity. The views and fragments that activity shows are then checked. Helpers run pending
 * fragment transactions before looking up the shown fragment or the last dialog, and lay out lists
 * at a fixed size so their rows exist. The steps must stay in order: registering the 360 camera
 * answers its Wi-Fi request, the live preview later relies on that Wi-Fi, and the same serial
 * reappears in the data-sync settings.
 */
package com.weltavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.weltavia.host.SignedIn;
import com.weltavia.iq3dviewer.iq360.ui.IQ360GalleryViewFragment;
import com.weltavia.iq3dviewer.iq360.ui.IQ360LivePreviewFragment;
import com.weltavia.iqmobile.IQDialog;
import com.weltavia.iqmobile.settings.SettingsActivity;
import com.weltavia.media.AnyConnectMediaActivityMaterial;
import com.weltavia.media.PhotoGalleryFragment;
import com.weltavia.media.PhotoPlaybackFragment;
import com.weltavia.media.QuickViewFragment;
import com.weltavia.media.RecordAudioFragment;
import com.weltavia.media.RecordVideoFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetwork;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's screens open through the code that opens them, each with the views its code
 * looks up: the settings screen and its 360-camera dialogs, the capture screen's modes, gallery and
 * quick view, and the 360 camera's live preview and gallery. (The start's screens, the scanner, the
 * smart-gate and LiveLink screens open in StartTest, BarcodeTest, SmartGateTest, LiveLinkTest and
 * MediaTest.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaTest.CameraThatTakesPictures.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    /**
     * Callbacks already answered by answerCameraWifi; Set.add returning false keeps a callback
     * still listed by ConnectivityManager from being answered a second time.
     */
    private final Set<ConnectivityManager.NetworkCallback> answered = new HashSet<>();

    /**
     * One long run, because later steps use state left by earlier ones: the registered camera, the
     * device's Wi-Fi and the photo taken.
     */
    @Test
    public void screensOpenWithTheirViews() throws Exception {
        SignedIn s = new SignedIn();
        // Gives Robolectric's camera shadow one back-facing camera with id 0 for the capture
        // screens to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // Granted up front, so no screen stops on a runtime permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);

        // the settings screen, and its dialogs to register a 360 camera and to manage the registered ones
        s.host.page().exec("AnyConnect", "showSettingsOption", new JSONArray());
        // The page call only queues work; pumping lets the app start the settings activity before
        // its intent is read, and a null result from getNextStartedActivityForResult would fail
        // the next line.
        s.host.pump(Duration.ofMillis(300));
        // setup() runs create, start and resume, so the preference fragment is attached before it
        // is looked up.
        ActivityController<SettingsActivity> settingsScreen = Robolectric.buildActivity(SettingsActivity.class, shadowOf(s.app).getNextStartedActivityForResult().intent).setup();
        SettingsActivity settings = settingsScreen.get();
        PreferenceFragmentCompat preferences = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        // The click opens a list dialog; item 0 leads to registering a camera and item 1, used
        // further down, to managing the registered ones.
        preferences.findPreference(settings.getString(R.string.key_external_device_360)).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        View registerView = dialog(settings).getView();
        ((EditText) registerView.findViewById(R.id.serial_no)).setText("0011820012");
        // The register button is expected to be enabled once a serial has been typed.
        assertTrue(registerView.findViewById(R.id.register_camera).isEnabled());
        registerView.findViewById(R.id.register_camera).performClick();
        // Registering asks the system for the camera's Wi-Fi; nothing is saved until that request
        // is answered.
        answerCameraWifi(s);
        // Waits up to 100 × 50 ms = 5 s and stops as soon as AppSettings lists one registered
        // camera.
        for (int i = 0; i < 100 && com.weltavia.iqmobile.settings.AppSettings.getInstance().getAllRegistered360CameraInfo().length() == 0; i++) {
            s.host.pump(Duration.ofMillis(50));
        }
        preferences.findPreference(settings.getString(R.string.key_external_device_360)).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        IQDialog manage = dialog(settings);
        RecyclerView cameras = manage.getView().findViewById(R.id.camera_list);
        // Without a measure and layout pass the RecyclerView creates no rows, and getChildAt(0)
        // below would return null.
        layOut(cameras);
        assertEquals(1, cameras.getAdapter().getItemCount());
        assertEquals("0011820012", ((TextView) cameras.getChildAt(0).findViewById(R.id.tv_camera_id)).getText().toString());
        // Save is expected to stay disabled while nothing in the list has been changed.
        assertFalse(manage.getView().findViewById(R.id.btn_save_modified_camera_info).isEnabled());
        // turned with the dialog open, the screen shows the dialog again
        settingsScreen.recreate();
        assertNotNull(dialog(settingsScreen.get()).getView().findViewById(R.id.camera_list));

        // the capture screen on its video mode, then audio and photo from its drawer
        s.host.page().exec("MediaLauncher", "takeVideo", new JSONArray().put(new JSONObject()));
        s.host.pump(Duration.ofMillis(300));
        Intent videoIntent = shadowOf(s.app).getNextStartedActivityForResult().intent;
        // The intent is kept in videoIntent because the capture's result is delivered back against
        // it at the end.
        AnyConnectMediaActivityMaterial capture = Robolectric.buildActivity(AnyConnectMediaActivityMaterial.class, videoIntent).setup().get();
        assertTrue(shown(capture) instanceof RecordVideoFragment);
        assertNotNull(capture.findViewById(R.id.ac_action_fabbutton));
        // Switches the mode as a drawer tap would; shown() then reports the new fragment in the
        // navigation container.
        drawer(capture, R.id.nav_ac_audio);
        assertTrue(shown(capture) instanceof RecordAudioFragment);
        assertNotNull(capture.findViewById(R.id.ac_photo_camera_preview));
        drawer(capture, R.id.nav_ac_photo);
        // With photo mode shown, the action button takes a picture through the camera shadow set
        // in @Config; the pump lets it be saved before the gallery lists it.
        capture.findViewById(R.id.ac_action_fabbutton).performClick();
        s.host.pump(Duration.ofMillis(300));
        // the gallery of what was taken, and the picture's quick view
        capture.findViewById(R.id.ib_left_action).performClick();
        s.host.pump(Duration.ofMillis(300));
        PhotoGalleryFragment gallery = (PhotoGalleryFragment) shown(capture);
        android.widget.GridView grid = gallery.getView().findViewById(R.id.ac_gallery_gridView);
        // Exactly one cell: the photo just taken.
        assertEquals(1, grid.getAdapter().getCount());
        // A tap on the first cell, using a freshly built cell view for position 0 with id 0.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        s.host.pump(Duration.ofMillis(300));
        QuickViewFragment quickView = (QuickViewFragment) shown(capture);
        androidx.viewpager.widget.ViewPager pager = quickView.getView().findViewById(R.id.ac_quickview_pager);
        // getItem(0) builds the fragment for the first page, so this checks which fragment type
        // the pager uses for a picture.
        assertTrue(((androidx.fragment.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(0) instanceof PhotoPlaybackFragment);
        assertNotNull(capture.findViewById(R.id.ac_photoplayback_image));
        // the picture is dropped and the capture ends (the screen's cancel)
        capture.onCancelUpload();
        shadowOf(s.app).receiveResult(videoIntent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());

        // the 360 camera's live preview: it shows the camera's picture and takes one; then the camera's gallery
        s.call("AnyConnect", "setDataSyncSettings", new JSONArray().put(new JSONObject().put("iq360Settings", new JSONObject()
                .put("thetaCameras", new JSONArray().put(new JSONObject().put("serialNumber", "0011820012").put("isActive", true)))
                .put("enableSketch360Preview", 1))));
        // The data-sync settings just sent mark the registered serial as active and turn the
        // preview on, so this session is expected to open a preview screen.
        s.host.page().exec("MediaLauncher", "start360Session", new JSONArray().put(new JSONObject()
                .put("previewPref", true).put("srcType", 1).put("mediatype", 1).put("downloadImage", false)));
        // Reads started activities for up to 100 × 50 ms = 5 s until one carries CAMERA =
        // "iq360Camera"; other intents are skipped, and a null entry keeps the last intent seen.
        Intent opened = null;
        for (int i = 0; i < 100 && (opened == null || !"iq360Camera".equals(opened.getStringExtra("CAMERA"))); i++) {
            s.host.pump(Duration.ofMillis(50));
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(s.app).getNextStartedActivityForResult();
            opened = next != null ? next.intent : opened;
        }
        AnyConnectMediaActivityMaterial preview = Robolectric.buildActivity(AnyConnectMediaActivityMaterial.class, opened).setup().get();
        // Still on the camera's Wi-Fi because onWifi set the connection info during registration
        // and nothing has reset it.
        assertTrue(shown(preview) instanceof IQ360LivePreviewFragment); // the device is still on the camera's Wi-Fi from registering it
        // live_view only becomes visible once the camera's picture arrives, so the loop waits up
        // to 5 s for it.
        for (int i = 0; i < 100 && preview.findViewById(R.id.live_view).getVisibility() != View.VISIBLE; i++) {
            s.host.pump(Duration.ofMillis(50));
        }
        assertEquals(View.VISIBLE, preview.findViewById(R.id.live_view).getVisibility());
        preview.findViewById(R.id.capture).performClick();
        // A full second, so the capture can finish before the gallery asks the camera for its
        // files.
        s.host.pump(Duration.ofSeconds(1));
        preview.findViewById(R.id.ib_left_action).performClick();
        preview.getSupportFragmentManager().executePendingTransactions();
        // The 360 gallery is added by tag rather than into the navigation container, so shown()
        // would not find it.
        IQ360GalleryViewFragment gallery360 = (IQ360GalleryViewFragment) preview.getSupportFragmentManager().findFragmentByTag("GALLERY_FRAGMENT");
        RecyclerView shots = gallery360.getView().findViewById(R.id.rv_gallery_view);
        // The adapter may be unset or empty until the camera's file list arrives; the loop waits
        // up to 5 s for a first entry.
        for (int i = 0; i < 100 && (shots.getAdapter() == null || shots.getAdapter().getItemCount() == 0); i++) {
            s.host.pump(Duration.ofMillis(50));
        }
        layOut(shots);
        // The first row's name ending in .JPG shows the picture taken above is listed.
        assertTrue(((TextView) shots.getChildAt(0).findViewById(R.id.tv_gallery_item_name)).getText().toString().endsWith(".JPG"));
    }

    /** A list as the screen lays it out. */
    private static void layOut(RecyclerView list) {
        // EXACTLY specs fix the list at 480 × 800 whatever its content, so there is room for at
        // least the first rows to be created.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    private static Fragment shown(AnyConnectMediaActivityMaterial capture) {
        // Fragment commits are asynchronous; without this the container could still hold the
        // previous mode's fragment.
        capture.getSupportFragmentManager().executePendingTransactions();
        return capture.getSupportFragmentManager().findFragmentById(R.id.ac_navigation_container);
    }

    /** The user picks the drawer's item. */
    private static void drawer(AnyConnectMediaActivityMaterial capture, int item) {
        NavigationView nav = capture.findViewById(R.id.ac_navigationview);
        // performIdentifierAction runs the item's action as a tap would, with no flags; the
        // transactions it commits are then run so the new mode is in place.
        nav.getMenu().performIdentifierAction(item, 0);
        capture.getSupportFragmentManager().executePendingTransactions();
    }

    /** The IQDialog the settings screen shows last. */
    private static IQDialog dialog(SettingsActivity settings) {
        settings.getSupportFragmentManager().executePendingTransactions();
        IQDialog last = null;
        // getFragments() is walked to its end so that, with several dialogs open, the one added
        // last is returned.
        for (Fragment f : settings.getSupportFragmentManager().getFragments()) {
            if (f instanceof IQDialog) {
                last = (IQDialog) f;
            }
        }
        // Fails the test when the settings screen shows no IQDialog at all.
        assertNotNull(last);
        return last;
    }

    /** The system joins the camera's Wi-Fi when the app asks for it, and is then on that Wi-Fi. */
    private void answerCameraWifi(SignedIn s) throws Exception {
        // Up to 200 × 50 ms = 10 s for the app to register its camera network request.
        for (int i = 0; i < 200; i++) {
            s.host.pump(Duration.ofMillis(50));
            for (ConnectivityManager.NetworkCallback c : cameraRequests()) {
                if (answered.add(c)) {
                    // The SSID is set before onAvailable, so the app already sees the camera's
                    // network when it is notified; it follows the "THETA" + serial + ".OSC" form
                    // that ThetaCameraTest expects.
                    onWifi("THETA0011820012.OSC");
                    c.onAvailable(ShadowNetwork.newInstance(360));
                    // Only the first new request is answered; any others made in the same pump
                    // stay unanswered.
                    return;
                }
            }
        }
        throw new AssertionError("the app did not ask for the camera's Wi-Fi");
    }

    private static void onWifi(String ssid) {
        // A new WifiInfo set as WifiManager's connection info is what the app reads as the current
        // Wi-Fi.
        android.net.wifi.WifiInfo wifi = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(ssid);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.wifi.WifiManager.class)).setConnectionInfo(wifi);
    }

    private static java.util.List<ConnectivityManager.NetworkCallback> cameraRequests() {
        java.util.List<ConnectivityManager.NetworkCallback> held = new java.util.ArrayList<>();
        for (ConnectivityManager.NetworkCallback c : shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            // The name prefix also matches nested and anonymous classes declared in IQWifiManager,
            // whose names start with it.
            if (c.getClass().getName().startsWith("com.weltavia.iq3dviewer.iq360.IQWifiManager")) {
                held.add(c);
            }
        }
        return held;
    }
}
