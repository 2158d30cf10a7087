/*
 * Runs a media capture screen. Intent extras pick the first fragment for the shared container: a
 * 360 live preview, a photo fragment or a video fragment. A side drawer switches between audio,
 * photo and video fragments and sets flash and camera facing. The drawer's check states hold the
 * camera settings: buildCameraConfig reads them, and onCameraConfigChanged compares the result
 * with the stored config before the current photo or video fragment resets its camera. Back
 * navigation closes the drawer, pops the back stack, or ends the activity. It ends either through
 * onUpload, returning file JSON with RESULT_OK, or through onCancelUpload, deleting files and
 * returning RESULT_CANCELED. An ImageFileReader is built at creation and then paused, flushed and
 * closed by the lifecycle callbacks.
 */
package com.weltavia.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.clientmodel.Constants;
import com.weltavia.iq3dviewer.iq360.IQ360Process;
import com.weltavia.iq3dviewer.iq360.ui.IQ360LivePreviewFragment;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.media.imageutil.ImageCache;
import com.weltavia.media.imageutil.ImageFileReader;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings("deprecation")
public class AnyConnectMediaActivityMaterial extends AppCompatActivity implements UploadCallbacks {

    private final static String TAG = "AnyConnectMediaActivityMaterial";
    public static final String EXTRA_IMAGE = "extra_image";
    private static final String IMAGE_CACHE_DIR = "images";

    /**
     * Read from the "CAMERA" extra; selects the initial fragment and whether back navigation also
     * closes a 360 session.
     */
    private String srcType = null;
    private ProgressDialog progressDialog;
    private Toolbar toolbar;
    private DrawerLayout mDrawer;
    private NavigationView nvDrawer;
    /**
     * A Camera.CameraInfo facing constant, seeded from the "cameraDirection" extra (default 0) and
     * overwritten by the drawer's camera items; buildCameraConfig and getCameraType read it.
     */
    private int cameraDirection;
    /**
     * Taken from the "includeBase64" extra; it suppresses the toolbar menu and is passed to
     * PhotoFragment and to buildMediaFilesJson.
     */
    private boolean kioskMode;
    private boolean allowMultiCapture;
    private boolean isSaveMediaToGalleryEnabled;
    private ImageFileReader mImageFileReader;
    private AppBarLayout ac_appbar_layout;
    LinearLayout backButton;
    /**
     * Baseline for onCameraConfigChanged; starts as back camera with auto flash before any drawer
     * state has been read.
     */
    CameraConfig currentCameraConfig = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Delete all stored media files
        if (savedInstanceState == null)
            IQUtils.DeleteMediaFiles();

        srcType = getIntent().getStringExtra("CAMERA");
        cameraDirection = getIntent().getIntExtra("cameraDirection", 0);
        kioskMode = getIntent().getBooleanExtra("includeBase64", false);
        allowMultiCapture = getIntent().getBooleanExtra("allowMultiCapture", false);
        isSaveMediaToGalleryEnabled = getIntent().getBooleanExtra("isSaveMediaToGalleryEnabled", false);

        setContentView(R.layout.ac_navigationdrawer_main);
        currentCameraConfig = new CameraConfig(CameraType.CAMERA_BACK, FlashOptions.FLASH_AUTO);

        // Follows the orientation requested by the IQMobile app activity whenever that static
        // reference is set.
        if (IQMobile.appMobile != null)
            this.setRequestedOrientation(IQMobile.appMobile.getRequestedOrientation());

        toolbar = findViewById(R.id.ac_navigation_toolbar);
        this.backButton = toolbar.findViewById(R.id.back_button);
        mDrawer = findViewById(R.id.drawer_layout);
        ac_appbar_layout = findViewById(R.id.ac_appbar_layout);

        // In kiosk mode the toolbar gets no menu, so there is no drawer-opening item.
        if (!kioskMode)
            toolbar.inflateMenu(R.menu.ac_mediaactivity_toptoolbar_menu);

        nvDrawer = findViewById(R.id.ac_navigationview);
        setupDrawerContent(nvDrawer);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackNavigation();
            }
        });

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    // Only the drawer item is acted on, but every click is reported as consumed by
                    // returning true.
                    case R.id.ac_toolbar_opendrawer:
                        mDrawer.openDrawer(Gravity.END);
                        break;
                }
                return true;
            }
        });

        //Transparent toolbar
        toolbar.setElevation(0);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));

        Fragment fragment = null;
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment replaces the container without a back stack entry, so back navigation from
        // here goes to the exit path; an srcType outside these cases leaves the container empty.
        switch (srcType) {
            case "iq360Camera":

                fragment = IQ360LivePreviewFragment.newInstance(getIntent().getStringExtra("sessionInfo"), getIntent().getStringExtra("cameraInfo"), false);
                fragmentManager.beginTransaction().replace(R.id.ac_navigation_container, fragment).commit();

                break;
            case "photo":
                fragment = PhotoFragment.newInstance(0, kioskMode, getIntent().getStringExtra("bottomToolbarLeftActionTxt"), getIntent().getStringExtra("bottomToolbarRightActionTxt"));
                fragmentManager.beginTransaction().replace(R.id.ac_navigation_container, fragment).commit();
                break;
            case "video":
                fragmentManager.beginTransaction().replace(R.id.ac_navigation_container, new RecordVideoFragment()).commit();
                break;
        }
        // Must run in onCreate because onPause, onResume and onDestroy dereference
        // mImageFileReader without a null check.
        initializeImageCacher();
    }

    private void initializeImageCacher() {
        // use the longest screen dimension as the image size
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // Takes the longer side, e.g. a 1080x2340 display gives 2340 as the reader's image size
        // whatever the orientation.
        int y = outMetrics.heightPixels > outMetrics.widthPixels ? outMetrics.heightPixels : outMetrics.widthPixels;

        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory

        // The ImageFileReader takes care of loading images into our ImageView children -->
        // provide it with a Context
        mImageFileReader = new ImageFileReader(this, y);
        mImageFileReader.addImageCache(getSupportFragmentManager(), cacheParams);
        mImageFileReader.setImageFadeIn(false);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // While paused, pending image work is told to exit early and the cache is flushed;
        // onResume clears the flag again.
        mImageFileReader.setExitTasksEarly(true);
        mImageFileReader.flushCache();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mImageFileReader.setExitTasksEarly(false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mImageFileReader.closeCache();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false keeps the activity options menu from showing; the toolbar's own menu is
        // handled by the listener set in onCreate.
        return false;
    }

    private void setupDrawerContent(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        selectDrawerItem(menuItem);
                        return true;
                    }
                });
    }

    /**
     * Items in each group behave like radio buttons: choosing one unchecks its siblings by hand,
     * since the checks are read later as settings. Mode items create a new fragment, while flash
     * and camera items only flag a config change. A new fragment takes precedence; otherwise a
     * flagged change runs onCameraConfigChanged. Unknown ids just close the drawer.
     */
    public void selectDrawerItem(MenuItem menuItem) {
        // Create a new fragment and specify the fragment to show based on nav item clicked
        Fragment fragment = null;
        boolean cameraConfigChanged = false;

        // Highlight the selected item
        menuItem.setChecked(true);
        final Menu menu = nvDrawer.getMenu();

        switch (menuItem.getItemId()) {
            case R.id.nav_ac_audio:
                fragment = new RecordAudioFragment();
                menu.findItem(R.id.nav_ac_photo).setChecked(false);
                menu.findItem(R.id.nav_ac_video).setChecked(false);
                break;
            case R.id.nav_ac_photo:
                fragment = PhotoFragment.newInstance(0, kioskMode, getIntent().getStringExtra("bottomToolbarLeftActionTxt"), getIntent().getStringExtra("bottomToolbarRightActionTxt"));
                menu.findItem(R.id.nav_ac_audio).setChecked(false);
                menu.findItem(R.id.nav_ac_video).setChecked(false);
                break;
            case R.id.nav_ac_video:
                fragment = new RecordVideoFragment();
                menu.findItem(R.id.nav_ac_audio).setChecked(false);
                menu.findItem(R.id.nav_ac_photo).setChecked(false);
                break;
            case R.id.nav_ac_flashoff:
                menu.findItem(R.id.nav_ac_flashon).setChecked(false);
                menu.findItem(R.id.nav_ac_flashauto).setChecked(false);
                cameraConfigChanged = true;
                break;
            case R.id.nav_ac_flashon:
                menu.findItem(R.id.nav_ac_flashauto).setChecked(false);
                menu.findItem(R.id.nav_ac_flashoff).setChecked(false);
                cameraConfigChanged = true;
                break;
            case R.id.nav_ac_flashauto:
                menu.findItem(R.id.nav_ac_flashoff).setChecked(false);
                menu.findItem(R.id.nav_ac_flashon).setChecked(false);
                cameraConfigChanged = true;
                break;
            case R.id.nav_ac_backcamera:
                // Updating cameraDirection matters because buildCameraConfig uses it before the
                // front-camera check.
                cameraDirection = Camera.CameraInfo.CAMERA_FACING_BACK;
                menu.findItem(R.id.nav_ac_frontcamera).setChecked(false);
                cameraConfigChanged = true;
                break;
            case R.id.nav_ac_frontcamera:
                cameraDirection = Camera.CameraInfo.CAMERA_FACING_FRONT;
                menu.findItem(R.id.nav_ac_backcamera).setChecked(false);
                cameraConfigChanged = true;
                break;
            default:
                break;
        }

        // Close the navigation drawer
        mDrawer.closeDrawers();
        if (fragment != null)
            resetAllAndLoadFragment(fragment);
        else if (cameraConfigChanged)
            onCameraConfigChanged();
    }

    /**
     * Pops every back stack entry, then replaces the container without adding to the back stack,
     * so after a drawer switch Back goes straight to the exit logic.
     */
    private void resetAllAndLoadFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        int backStackCount = fragmentManager.getBackStackEntryCount();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Insert the fragment by replacing any existing fragment
        fragmentManager.beginTransaction().replace(R.id.ac_navigation_container, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        onBackNavigation();
    }

    /**
     * Handled in order: an open drawer is only closed. Otherwise a 360 source resets the gallery
     * list and closes the 360 session. Then one back stack entry is popped if there is one. If
     * there is none, a dialog is shown when captured files exist, and with no files the activity
     * cancels and finishes.
     */
    private void onBackNavigation() {

        // Dialog texts come from intent extras and are null when the caller did not supply them.
        final String alertTitle = getIntent().getStringExtra("alertTitle");
        final String alertPositiveTxt = getIntent().getStringExtra("alertPositiveTxt");
        final String alertNegativeTxt = getIntent().getStringExtra("alertNegativeTxt");
        final String alertNeutralTxt = getIntent().getStringExtra("alertNeutralTxt");

        if (mDrawer.isDrawerOpen(Gravity.END))
            mDrawer.closeDrawer(Gravity.END);
        else
        {
            if(srcType.equalsIgnoreCase("iq360Camera")){
                LocalMediaFileHelper.resetGalleryItemsList();
                IQ360Process.getInstance(IQMobile.appMobile).close360Session();
            }
            FragmentManager fragmentManager = getSupportFragmentManager();

            if (fragmentManager.getBackStackEntryCount() > 0)
            {
                fragmentManager.popBackStackImmediate();
            }
            else
            {
                if (LocalMediaFileHelper.getMediaFilesCount() > 0)
                {
                    showDialogBox(alertTitle, alertPositiveTxt, alertNegativeTxt, alertNeutralTxt);
                }
                else
                {
                    // onCancelUpload declares checked exceptions, so they are logged here rather
                    // than thrown from the back handler.
                    try
                    {
                        onCancelUpload();
                    } catch (Exception e)
                    {
                        Log.e(TAG, "Exception", e);
                    }
                }
            }
        }
    }

    /**
     * Positive returns files via onUpload(LOCAL), negative deletes files and cancels, and the
     * neutral button only dismisses the dialog so the user stays on the capture screen.
     */
    private void showDialogBox(String alertTitle, String alertPositiveTxt, String alertNegativeTxt, String alertNeutralTxt) {

        AlertDialog.Builder uploadAlert = new AlertDialog.Builder(this);
        uploadAlert.setMessage(alertTitle);
        uploadAlert.setPositiveButton(alertPositiveTxt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    onUpload(Constants.Source.LOCAL);
                } catch (IOException e) {
                    Log.e(TAG, "IOException", e);
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException", e);
                }
            }

        });
        uploadAlert.setNegativeButton(alertNegativeTxt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    onCancelUpload();
                } catch (Exception e) {
                    Log.e(TAG, "Exception", e);
                }
            }

        });

        uploadAlert.setNeutralButton(alertNeutralTxt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }

        });

        uploadAlert.show();
    }

    /**
     * For the LOCAL source, collects the captured files as a JSON array, passing the kiosk and
     * gallery-save flags. It places the serialized array in the "files" extra, sets RESULT_OK and
     * finishes.
     */
    @Override
    public void onUpload(Constants.Source source) throws IOException, JSONException {

        JSONArray mediaFilesArr = null;
        if (source == Constants.Source.LOCAL)
            mediaFilesArr = LocalMediaFileHelper.buildMediaFilesJson(getApplicationContext(), kioskMode, this.isSaveMediaToGalleryEnabled);

        Intent intent = new Intent();
        intent.putExtra("files", mediaFilesArr.toString());
        Log.d("MediaActivity:", "Upload finished");

        setResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    /**
     * Posts to the UI thread so callers on other threads can use it; each call creates a new
     * dialog and replaces the progressDialog field.
     */
    private void showProgressDialog(final String msg) {

        runOnUiThread(new Runnable() {
            public void run() {
                progressDialog = new ProgressDialog(AnyConnectMediaActivityMaterial.this);
                progressDialog.setProgress(0);
                progressDialog.setMessage(msg);
                progressDialog.show();
            }
        });
    }

    /**
     * Removes stored media files before finishing, so a cancelled session leaves no captures
     * behind; the result intent carries no extras.
     */
    @Override
    public void onCancelUpload() throws IOException, JSONException {
        IQUtils.DeleteMediaFiles();
        Intent intent = new Intent();
        Log.d("MediaActivity:", "Upload canceled");
        setResult(Activity.RESULT_CANCELED, intent);
        this.finish();
    }

    /**
     * Rebuilds the config from the drawer and stores it, so later onCameraConfigChanged calls
     * compare against this snapshot.
     */
    public CameraConfig getCurrentCameraConfig() {
        currentCameraConfig = buildCameraConfig();
        return currentCameraConfig;
    }

    /**
     * Returns early when isChanged reports no difference. Otherwise it stores the new config and
     * resets the camera of the current photo or video fragment; other fragments in the container
     * are left alone.
     */
    public void onCameraConfigChanged() {
        CameraConfig cameraConfig = buildCameraConfig();
        if (currentCameraConfig.isChanged(cameraConfig)) {
            currentCameraConfig = cameraConfig;
        } else
            return;

        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.ac_navigation_container);
        if (currentFragment != null && currentFragment instanceof PhotoFragment)
            ((PhotoFragment) currentFragment).resetCameraAndPreview(kioskMode);
        else if (currentFragment != null && currentFragment instanceof RecordVideoFragment)
            ((RecordVideoFragment) currentFragment).resetCameraAndPreview();
    }

    /**
     * Flash on wins over flash off, and with neither checked the mode is auto. Example:
     * cameraDirection is back, the front item is unchecked and flash off is checked, giving
     * CAMERA_BACK with FLASH_OFF.
     */
    public CameraConfig buildCameraConfig() {

        final Menu menu = nvDrawer.getMenu();
        boolean isFlashOn = menu.findItem(R.id.nav_ac_flashon).isChecked();
        boolean isFlashOff = menu.findItem(R.id.nav_ac_flashoff).isChecked();
        boolean isFrontCam = true;

        // When cameraDirection is already front, the front camera is used without consulting the
        // drawer check.
        if (Camera.CameraInfo.CAMERA_FACING_FRONT != cameraDirection)
            isFrontCam = menu.findItem(R.id.nav_ac_frontcamera).isChecked();

        FlashOptions flashMode = FlashOptions.FLASH_AUTO;

        CameraType cameraType = isFrontCam ? CameraType.CAMERA_FRONT : CameraType.CAMERA_BACK;
        if (isFlashOn)
            flashMode = FlashOptions.FLASH_ON;
        else if (isFlashOff)
            flashMode = FlashOptions.FLASH_OFF;

        return new CameraConfig(cameraType, flashMode);
    }

    /**
     * Lets fragments show or hide the toolbar item that opens the drawer.
     */
    public void setNavigationDrawerVisible(boolean isVisible) {
        MenuItem item = toolbar.getMenu().findItem(R.id.ac_toolbar_opendrawer);
        item.setVisible(isVisible);
    }

    /**
     * Gives fragments the activity's single ImageFileReader and its cache.
     */
    public ImageFileReader getmImageFileReaderr() {
        return mImageFileReader;
    }

    /**
     * Returns the Camera.CameraInfo facing constant, not a CameraType value.
     */
    public int getCameraType() {
        return cameraDirection;
    }
}
