/*
 * Runs a smart-gate screen that identifies a person from an NFC tag, or from the signed-in user
 * via the home button, takes a photo with CameraX and reports the result. onCreate builds the UI
 * and language spinner, then initSmartAuth picks NFC or plain mode and fetches the camera provider
 * asynchronously. onResume turns NFC foreground dispatch back on and rebinds the camera. A scanned
 * tag moves from onNewIntent through readFromNFC and getTagUserDetails to takePicture. takePicture
 * saves a photo and calls postResponse, which posts a SMART_GATE event built by buildResponseObj
 * and then navigates up.
 */
package com.weltavia.smartaccess;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.util.Size;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.face.Face;
import com.weltavia.R;
import com.weltavia.clientmodel.ClientUser;
import com.weltavia.clientmodel.Constants;
import com.weltavia.dal.UserRepo;
import com.weltavia.iqar.helpers.FullScreenHelper;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.iqmobile.UIMessageEvent;
import com.weltavia.iqmobile.core.GenericCallBackHandler;
import com.weltavia.iqmobile.core.PullService;
import com.weltavia.iqmobile.settings.AppSettings;
import com.weltavia.media.imageutil.AsyncTask;
import com.weltavia.servermodel.AppUser;
import com.weltavia.smartaccess.facedetector.FaceDetectorProcessor;
import com.weltavia.smartaccess.preference.PreferenceUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives face results through onFaceDetected and spinner choices through onItemSelected. Camera
 * use cases are bound to this activity's lifecycle, so CameraX stops them when the activity is
 * destroyed.
 */
public final class SmartAccessActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, VisionImageDetector, AdapterView.OnItemSelectedListener {
    private final static String TAG = SmartAccessActivity.class.getSimpleName();
    private ProcessCameraProvider cameraProvider;
    private Preview previewUseCase;
    private ImageAnalysis analysisUseCase;
    private ImageCapture imageCaptureUseCase;
    private VisionImageProcessor imagezProcessor;
    private PreviewView previewView;
    private GraphicOverlay graphicOverlay;
    /**
     * Back camera; also used as the key for the analysis resolution preference.
     */
    private int lensFacing = CameraSelector.LENS_FACING_BACK;
    private CameraSelector cameraSelector;
    private Context mContext;
    /**
     * Collects faces across detector callbacks: non-empty results are appended, and an empty frame
     * clears the list. startFaceTimer reads it.
     */
    private List<Face> foundFaces = new ArrayList<>();

    private NfcAdapter mNfcAdapter;
    /**
     * Set from the launching intent in initSmartAuth during onCreate. buildResponseObj
     * dereferences it, so it must be set before any response is built.
     */
    private Constants.SmartGateAccessType smartGateAccessType;

    private Spinner languageSelector;
    /**
     * Maps spinner display names to language codes. It is filled before the listener and adapter
     * are attached, because onItemSelected and postLanguageSelected look names up here.
     */
    private Map<String, String> supportedLanguages;

    private ImageView livePreviewCover;
    private TextView companyBrandingLabel;
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        // initUI hides the action bar, and initSmartAuth shows it again only in non-NFC mode, so
        // this order matters.
        initUI();

        initSmartAuth();


    }

    private void initUI() {
        // Full-screen mode is applied only when NFC mode is enabled in AppSettings.
        if (AppSettings.getInstance().isNFCEnabled()) {
            FullScreenHelper.setFullScreenOnWindowFocusChanged(this, true);
        }
        setContentView(R.layout.ac_smartgate_nfc);

        getSupportActionBar().hide();
        previewView = findViewById(R.id.live_preview);
        graphicOverlay = findViewById(R.id.graphic_overlay);

        livePreviewCover = findViewById(R.id.live_preview_cover);


        languageSelector = findViewById(R.id.spinner);
        mHandler = new Handler();

        initSupportedLanguages();
        languageSelector.setOnItemSelectedListener(this);

// Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.sg_supported_language, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
// Apply the adapter to the spinner
        languageSelector.setAdapter(adapter);

        // The stored value is a display name such as "Español", not a code. getPosition returns -1
        // when the name is absent or unknown, and the spinner then keeps its first entry.
        int spinnerPosition = adapter.getPosition(IQUtils.getDataFromSharedPref("smartgate", "language"));
        if (spinnerPosition >= 0) {
            languageSelector.setSelection(spinnerPosition);
        }

    }

    /**
     * Builds the selector from lensFacing, then binds preview and capture once the provider future
     * resolves on the main thread.
     */
    private void setUpCamera(GenericCallBackHandler callBackHandler) {


        cameraSelector = new CameraSelector.Builder().requireLensFacing(lensFacing).build();


        // The provider is fetched only once. A later call with a provider already stored does
        // nothing and never invokes the callback.
        if (cameraProvider == null) {
            ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(getApplication());
            cameraProviderFuture.addListener(
                    () -> {
                        try {
                            cameraProvider = cameraProviderFuture.get();
                            // Without camera permission, a request is started and neither callback
                            // runs. onRequestPermissionsResult then finishes the activity if the
                            // permission is denied.
                            if (checkPermission()) {
                                bindAllCameraUseCases();
                                callBackHandler.onSuccess(null);
                            }
                        } catch (ExecutionException | InterruptedException e) {
                            callBackHandler.onFailed(null);

                        }
                    },
                    ContextCompat.getMainExecutor(getApplication()));
        }
    }

    private void initSmartAuth() {
        // Defaults to UNDEFINED when the accessType extra is missing.
        smartGateAccessType = Constants.SmartGateAccessType.fromInt(getIntent().getIntExtra("accessType", Constants.SmartGateAccessType.UNDEFINED.ordinal()));

        if (AppSettings.getInstance().isNFCEnabled()) {

            // If NFC is enabled but the device has no adapter, the screen reports enable=false at
            // once and leaves without starting the camera.
            if (initNFC()) {

                setUpCamera(new GenericCallBackHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {


                    }

                    @Override
                    public void onFailed(Throwable throwable) {
                        // In NFC mode, a failure to get the camera provider is still reported with
                        // enable=true.
                        postResponse(true, null, null);

                    }
                });


            } else {

                postResponse(false, null, null);
            }

        } else {
            getSupportActionBar().show();

            setUpCamera(new GenericCallBackHandler() {
                @Override
                public void onSuccess(JSONObject response) {


                }

                @Override
                public void onFailed(Throwable throwable) {
                    // In plain mode, a camera provider failure reports enable=false and leaves the
                    // screen.
                    postResponse(false, null, null);

                }
            });
        }
    }

    private boolean initNFC() {
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mNfcAdapter == null) {
            Toast.makeText(this, "NFC not supported on this device", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        IQMobile.appMobile.registerUIEventListener();
        // All three NFC discovery actions are listed so tech, plain and NDEF tags all reach this
        // activity while it is in the foreground.
        IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
        IntentFilter filter2 = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        IntentFilter filter3 = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        IntentFilter[] mFilters = new IntentFilter[]{
                filter, filter2, filter3,
        };

        // SINGLE_TOP sends tag intents back to this same instance through onNewIntent instead of
        // starting a new activity.
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        if (null != mNfcAdapter) {
            // A null tech list means matching relies on the filters. onPause turns dispatch off
            // again.
            mNfcAdapter.enableForegroundDispatch(this, pi, mFilters, null);

        }

        // start camera
        bindAllCameraUseCases();


        // The camera call above does nothing on the first resume if the provider is still loading;
        // setUpCamera's listener binds it later. The stored language is announced again on each
        // resume. With nothing stored, the lookup yields null, JSONObject.put drops the code key,
        // and an empty object is posted.
        postLanguageSelected(IQUtils.getDataFromSharedPref("smartgate", "language"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (imagezProcessor != null) imagezProcessor.stop();

        if (null != mNfcAdapter) {
            // Foreground dispatch must be turned off before the activity leaves the foreground,
            // matching the enable in onResume.
            mNfcAdapter.disableForegroundDispatch(this);
        }

        IQMobile.appMobile.unRegisterUIEventListener();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (imagezProcessor != null) imagezProcessor.stop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only intents that carry a Tag are handled; all others go straight to the superclass.
        Tag myTag = intent.getParcelableExtra(android.nfc.NfcAdapter.EXTRA_TAG);
        if (myTag != null) {
            readFromNFC(myTag, intent);
        }
        super.onNewIntent(intent);
    }

    public static final int REQUEST_CODE_PERMISSION = 101;
    /**
     * checkPermission tests only CAMERA but requests both permissions together. CAMERA is listed
     * first, so grantResults[0] below refers to it.
     */
    public static final String[] REQUIRED_PERMISSIONS = new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSION) {
            // Denying the camera ends the activity. An empty result array, from a cancelled
            // request, is ignored.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(this, "Camera permission required to continue", Toast.LENGTH_LONG).show();
                finish();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

        // Example: with locale "en", choosing "Español" maps to "es", which differs. The display
        // name is saved, the locale is switched to "es" and the screen restarts. Choosing
        // "English" under "en" skips this block and only posts the event.
        if (!supportedLanguages.get((adapterView.getItemAtPosition(i))).equalsIgnoreCase(getResources().getConfiguration().getLocales().get(0).getLanguage())) {
            IQUtils.saveDataToSharedPref("smartgate", "language", (String) adapterView.getItemAtPosition(i));
            setLocale(this, supportedLanguages.get((String) adapterView.getItemAtPosition(i)));
            finish();
            // Restarting with the same intent keeps the accessType extra and rebuilds the layout
            // under the new configuration.
            startActivity(getIntent());
        }

        postLanguageSelected((String) adapterView.getItemAtPosition(i));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home button: the signed-in user's barcode id is looked up and used as the auth
                // key. Both repository lookups run on the main thread before takePicture.
                String barcodeId = new UserRepo().getUserInfo(AppUser.getCurrentUser().getUniqueId()).getBarcodeId();
                takePicture(true, new UserRepo().getUserInfoForAuth(barcodeId));

                break;
        }
        // Returns true for every item, so all menu selections count as handled.
        return true;
    }


    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        Log.d(TAG, "onNothingSelected");
    }

    private void postLanguageSelected(String languageCode) {
        // Post to event bus

        JSONObject responseObj = new JSONObject();

        try {
            // Turns a display name into its code, for example "日本語" becomes "ja". An unknown or
            // null name maps to null, and put then leaves the key out.
            responseObj.put("code", supportedLanguages.get(languageCode));

        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
        }

        EventBus.getDefault().post(new UIMessageEvent(UIMessageEvent.EventType.LANGUAGE_CHANGED, responseObj));
    }

    private void initSupportedLanguages() {

        supportedLanguages = new HashMap<>();
        supportedLanguages.put("English", "en");
        supportedLanguages.put("Español", "es");
        supportedLanguages.put("Italiano", "it");
        supportedLanguages.put("français", "fr");
        supportedLanguages.put("हिंदी", "hi");
        supportedLanguages.put("日本語", "ja");

    }

    public void setLocale(Activity activity, String languageCode) {
        // Changes the process-wide default locale as well as this activity's resource
        // configuration. For example, "fr" makes later resource lookups use French resources where
        // they exist.
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        Resources resources = activity.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    @Override
    public void onFaceDetected(List<Face> faces) {

        // Appends rather than replaces, so foundFaces grows across consecutive frames that contain
        // faces.
        if (faces.size() > 0) {
            Log.d("FaceCount", "No of faces found : " + faces.size());
            foundFaces.addAll(faces);
        } else {
            foundFaces.clear();
        }
    }


    private boolean checkPermission() {
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
            // Asks for every entry in REQUIRED_PERMISSIONS even though only CAMERA was checked;
            // the answer arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSION);

            return false;
        }
        return true;


    }

    private void bindAllCameraUseCases() {
        // Does nothing until setUpCamera's listener has stored the provider. Only preview and
        // capture are bound here; analysis is bound in bindAnalysisUseCase.
        if (cameraProvider != null) {
            // As required by CameraX API, unbinds all use cases before trying to re-bind any of them.
            cameraProvider.unbindAll();
            bindPreviewUseCase();
            bindCaptureUseCase();
        }
    }

    private void bindPreviewUseCase() {

        if (cameraProvider == null) {
            return;
        }
        // The previous preview is unbound before a new one is built, so repeated calls do not
        // stack use cases.
        if (previewUseCase != null) {
            cameraProvider.unbind(previewUseCase);
        }

        Preview.Builder builder = new Preview.Builder()
                .setTargetAspectRatio(AspectRatio.RATIO_16_9)
                .setTargetRotation(Surface.ROTATION_180);


        previewUseCase = builder.build();
        previewUseCase.setSurfaceProvider(previewView.getSurfaceProvider());
        // Binding uses cameraSelector, so setUpCamera must have built it first.
        cameraProvider.bindToLifecycle(/* lifecycleOwner= */ this, cameraSelector, previewUseCase);
    }


    private void bindCaptureUseCase() {

        // Also requires previewView, which initUI sets.
        if (cameraProvider == null || previewView == null) {
            return;
        }
        if (imageCaptureUseCase != null) {
            cameraProvider.unbind(imageCaptureUseCase);
        }

        // The capture target rotation is 0, while the preview above uses 180.
        ImageCapture.Builder builder = new ImageCapture.Builder()
                .setTargetAspectRatio(AspectRatio.RATIO_16_9)
                .setTargetRotation(Surface.ROTATION_0);

        imageCaptureUseCase = builder.build();

        cameraProvider.bindToLifecycle(this, cameraSelector, imageCaptureUseCase);
    }

    /**
     * Takes a photo and reports it together with clientUser; status becomes the enable flag.
     * Callers include the NFC path, the home button and a background AsyncTask, so the work is
     * posted to the UI thread.
     */
    private void takePicture(boolean status, ClientUser clientUser) {


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                livePreviewCover.getVisibility();

                // If no capture use case is bound, the result is reported without a photo, so
                // fileId is null.
                if (imageCaptureUseCase == null) {
                    postResponse(status, clientUser, null);
                    return;
                }


                // A random UUID names the file. The photo is saved at the queued path for that id
                // and later reported as "<id>.png".
                String fileId = UUID.randomUUID().toString();
                ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(new File(com.weltavia.service.Configuration.getQueuedFilePath(fileId))).build();

                imageCaptureUseCase.takePicture(outputFileOptions, ContextCompat.getMainExecutor(mContext), new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {

                        // The saved photo is copied into the current zone's smart-gate cache under
                        // the same id before the result is reported.
                        IQUtils.copyFile(com.weltavia.service.Configuration.getQueuedFilePath(fileId), com.weltavia.service.Configuration.getCurrentZoneSmartGateCache(fileId));
                        Handler handler = new Handler();
                        // The response is sent 500 ms after saving; postResponse then leaves the
                        // screen.
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                postResponse(status, clientUser, fileId);
                            }
                        }, 500);

                    }

                    @Override
                    public void onError(@NonNull ImageCaptureException e) {

                        // A capture error still reports the user, but with no file id.
                        postResponse(status, clientUser, null);

                    }
                });
            }
        });


    }

    /**
     * Replaces any earlier analysis use case and processor, then runs face detection on frames on
     * the main thread.
     */
    private void bindAnalysisUseCase() {


        if (cameraProvider == null) {
            return;
        }
        if (analysisUseCase != null) {
            cameraProvider.unbind(analysisUseCase);
        }


        // The old processor is stopped before a new one replaces it.
        if (imagezProcessor != null) {
            imagezProcessor.stop();
        }


        Log.i(TAG, "Using Face Detector Processor");
        // Results come back through this activity's onFaceDetected, which fills foundFaces.
        imagezProcessor = new FaceDetectorProcessor(this, this);

        ImageAnalysis.Builder builder = new ImageAnalysis.Builder();

        // The resolution comes from preferences for the current lens. Without a stored size,
        // CameraX picks its default.
        Size targetAnalysisSize = PreferenceUtils.getCameraXTargetResolution(this, lensFacing);
        if (targetAnalysisSize != null) {
            builder.setTargetResolution(targetAnalysisSize);
        }


        analysisUseCase = builder.build();


        analysisUseCase.setAnalyzer(
                // The analyzer itself runs on the main thread.
                ContextCompat.getMainExecutor(this),
                imageProxy -> {

                    try {
                        imagezProcessor.processImageProxy(imageProxy, graphicOverlay);
                    } catch (MlKitException e) {
                        Log.e(TAG, "Failed to process image. Error: " + e.getLocalizedMessage());
                        // A failed frame is logged and shown as a toast; analysis continues with
                        // later frames.
                        Toast.makeText(getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                });

        cameraProvider.bindToLifecycle(/* lifecycleOwner= */ this, cameraSelector, analysisUseCase);
    }


    /**
     * Turns a scanned tag into a user lookup key, or into an unregistered capture when no key can
     * be read.
     */
    private void readFromNFC(Tag tag, Intent i) {
        Ndef ndef = null;
        try {
            ndef = Ndef.get(tag);

            if (ndef != null) {
                ndef.connect();
                // A tag with no NDEF message is treated as unregistered, and a photo is taken with
                // no user.
                if (ndef.getNdefMessage() == null) {
                    takePicture(true, null);

                    return;
                }
                Parcelable[] rawMsgs = i.getParcelableArrayExtra(
                        android.nfc.NfcAdapter.EXTRA_NDEF_MESSAGES);
                // Without the EXTRA_NDEF_MESSAGES extra, nothing is reported and the screen stays
                // open.
                if (rawMsgs == null) {
                    return;
                }
                NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
                for (int iq = 0; iq < rawMsgs.length; iq++) {
                    msgs[iq] = (NdefMessage) rawMsgs[iq];
                }
                // Only the first record of the first message is used. Its raw payload bytes become
                // a string in the platform default charset, which serves as the lookup key.
                NdefRecord record = msgs[0].getRecords()[0];

                ndef.close();
                String nfcData = new String(record.getPayload());
                getTagUserDetails(nfcData);

            } else {

                // Tags without NDEF support: ndef is null on this branch, so both the formatable
                // path and the other path reach takePicture(true, null) unless connect throws.
                NdefFormatable formatable = NdefFormatable.get(tag);
                if (formatable != null) {
                    try {
                        formatable.connect();
                        NdefMessage msg = ndef != null ? ndef.getNdefMessage() : null;
                        if (msg != null) {

                            NdefRecord record = msg.getRecords()[0];
                            ndef.close();
                            String nfcData = new String(record.getPayload());
                            getTagUserDetails(nfcData);

                        } else {
                            takePicture(true, null);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else {
                    takePicture(true, null);
                }
            }


        } catch (Exception ex) {
            // Any failure while reading is only logged; no response is posted and the screen stays
            // open.
            ex.printStackTrace();
        } finally {
            // The finally block closes ndef on every path where it was obtained.
            if (ndef != null) {
                try {
                    ndef.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private void getTagUserDetails(String nfcData) {
        // A blank payload is reported as unregistered. Otherwise the user is looked up by the
        // payload on a background task, and takePicture switches back to the UI thread.
        if (nfcData != null && nfcData.trim().length() > 0) {

            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    takePicture(true, new UserRepo().getUserInfoForAuth(nfcData));
                }
            });

        } else {
            takePicture(true, null);
        }
    }


    private void postResponse(boolean status, ClientUser userInfo, String fileId) {
        // The event is posted before navigating up, so subscribers get the result as the screen
        // closes.
        EventBus.getDefault().post(new UIMessageEvent(UIMessageEvent.EventType.SMART_GATE, buildResponseObj(status, userInfo, fileId)));
        NavUtils.navigateUpFromSameTask(this);
    }

    /**
     * Example: status true, a found user and fileId "abc" give enable=true, isRegistered=true,
     * userDetails set, and Files holding one entry with id "abc" and name "abc.png".
     */
    private JSONObject buildResponseObj(boolean status, ClientUser userInfo, String fileId) {
        JSONObject responseObj = new JSONObject();

        try {
            responseObj.put("type", "SmartGate");
            responseObj.put("enable", status);
            responseObj.put("accessPoint", smartGateAccessType.ordinal());
            // isRegistered is true only when a user object was found.
            responseObj.put("isRegistered", userInfo == null ? false : true);
            responseObj.put("userDetails", userInfo == null ? null : userInfo.toJson());
            responseObj.put("deviceDetails", IQUtils.getDeviceDetails());

            JSONObject fileObject = new JSONObject();

            // With a null fileId, JSONObject.put removes the id key, so the file entry has no id.
            fileObject.put("id", fileId);
            fileObject.put("name", fileId + ".png");
            fileObject.put("fileType", "png");
            JSONArray files = new JSONArray();
            files.put(fileObject);
            responseObj.put("Files", files);
        } catch (Exception ex) {
            // Any failure returns null instead of a partial object, and that null becomes the
            // event payload.
            return null;
        }
        Log.d(TAG, responseObj.toString());
        return responseObj;
    }


    /**
     * Has the View parameter used by layout click handlers; it only shows an "In-progress" toast.
     */
    public void actionLiveSupport(View view) {

        Toast.makeText(this, "In-progress", Toast.LENGTH_SHORT).show();
    }

    /**
     * Checks every 5000 ms and shows the cover view while no faces are collected. It reschedules
     * itself each time, so it repeats until the thread's looper stops.
     */
    private void startFaceTimer() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Log.d(TAG, "faceDetected checker");
                if (foundFaces.isEmpty()) {
                    livePreviewCover.setVisibility(View.VISIBLE);
                }
                startFaceTimer();

            }
        }, 5000);
    }

    /**
     * Starts a data download through PullService once; no timer is scheduled here.
     */
    private void startDataSyncTimer() {

        PullService.startDownloadingData(IQMobile.appMobile);
    }


}
