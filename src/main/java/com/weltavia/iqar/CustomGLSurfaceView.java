/*
 * Shows the ARCore camera image as a full-screen OpenGL ES 2.0 background behind a transparent
 * WebView and tracks a compass heading. The constructor calls init, which sets up EGL and this
 * view as its own continuous renderer, then creates and resumes the AR session. Resuming also
 * builds and starts the rotation engine, whose compass callback writes the static currentDegree
 * read through getCardinalRotation. On the GL thread, onSurfaceCreated makes the camera texture,
 * onSurfaceChanged sets the viewport, and each onDrawFrame passes that texture to the session and
 * draws the new frame. pauseARSession and surfaceDestroyed stop the session and sensors.
 */
package com.weltavia.iqar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.ar.core.Anchor;
import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Frame;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;
import com.weltavia.iqar.helpers.CameraPermissionHelper;
import com.weltavia.iqar.helpers.DisplayRotationHelper;
import com.weltavia.iqar.helpers.SnackbarHelper;
import com.weltavia.iqar.rendering.BackgroundRenderer;

import java.io.IOException;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Acts as renderer and sensor listener at once, so the GL callbacks run on the GL thread while the
 * session lifecycle and sensor callbacks run on the caller's thread.
 */
public class CustomGLSurfaceView  extends GLSurfaceView implements GLSurfaceView.Renderer, SensorEventListener {

    private Context mContext;
    private WebView appWebView;

    /**
     * Static, so all instances share one heading; both the compass callback and onSensorChanged
     * write it, and getCardinalRotation reads it.
     */
    private static float currentDegree = 0f;
    private static float xPos = 0;
    private static float yPos = 0;
    private static float zPos = 0;

    private Session session;
    /**
     * Passed negated to requestInstall, so only the first attempt may show the install prompt;
     * once it is set, later attempts do not prompt again.
     */
    private boolean installRequested;
    private final SnackbarHelper messageSnackbarHelper = new SnackbarHelper();
    private DisplayRotationHelper displayRotationHelper;
    private final BackgroundRenderer backgroundRenderer = new BackgroundRenderer();

    // Anchor paired with a given color.
    private static class ColoredAnchor {
        public final Anchor anchor;
        public final float[] color;


        public ColoredAnchor(Anchor a, float[] color4f) {
            this.anchor = a;
            this.color = color4f;
        }
    }

    private final float[] anchorMatrix = new float[16];

    private static final float[] DEFAULT_COLOR = new float[] {0f, 0f, 0f, 0f};

    private static String TAG = CustomGLSurfaceView.class.getSimpleName();
    /**
     * Static and true at start; onSurfaceChanged resumes the session only while this is true.
     */
    private static boolean sessionPaused = true;

    TextView tvHeading;

    private SensorManager mSensorManager;

    private ARRotationEngine rotationEngine;
    private ARRotationListener compassListener;

    // Last compass bearing; negative until the first reading arrives.
    private float previousCompassBearing = -1.0f;

    // Colored anchors.
    private final ArrayList<ColoredAnchor> anchors = new ArrayList<>();

    public CustomGLSurfaceView(Context context, WebView appWebView) {
        super(context);
        this.mContext = context;
        this.appWebView = appWebView;

        init();
    }

    /**
     * The context is cast to Activity further on, so this view must be built with an Activity.
     */
    private void init() {
        displayRotationHelper = new DisplayRotationHelper(mContext);
        installRequested = false;

        //Sensor Init
        mSensorManager = (SensorManager) mContext
                .getSystemService(Context.SENSOR_SERVICE);

        //Set webview
        appWebView.setBackgroundColor(Color.TRANSPARENT);

        //For Surface View
        setPreserveEGLContextOnPause(true);
        // The EGL version and config chooser must be set before setRenderer, which starts the GL
        // thread and rejects later changes to them.
        setEGLContextClientVersion(2);
        // Asks for 8-bit red, green, blue and alpha channels, a 16-bit depth buffer and no stencil
        // buffer.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        setRenderer(this);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        setWillNotDraw(false);

        initializeARSession();

    }

    private void initializeARSession(){
        // An existing session is not created again and goes straight to resume.
        if (session == null) {
            Exception exception = null;
            String message = null;
            try {
                @SuppressWarnings("ConstantConditions")
                ArCoreApk.InstallStatus ins = ArCoreApk.getInstance().requestInstall((Activity)mContext, !installRequested);
                // INSTALL_REQUESTED returns without a session, so a later attempt has to finish
                // setup once ARCore is installed.
                switch (ins) {
                    case INSTALL_REQUESTED:
                        installRequested = true;
                        return;

                    case INSTALLED:
                        break;

                }

                // Without camera permission the method returns with session still null, so
                // onDrawFrame only clears the screen until setup runs again.
                if (!CameraPermissionHelper.hasCameraPermission((Activity)mContext)) {
                    CameraPermissionHelper.requestCameraPermission((Activity)mContext);
                    return;
                }

                // Create the session.
                session = new Session(/* context= */ mContext);
            } catch (UnavailableArcoreNotInstalledException
                    | UnavailableUserDeclinedInstallationException e) {
                message = "Please install ARCore";
                exception = e;
            } catch (UnavailableApkTooOldException e) {
                message = "Please update ARCore";
                exception = e;
            } catch (UnavailableSdkTooOldException e) {
                message = "Please update this app";
                exception = e;
            } catch (UnavailableDeviceNotCompatibleException e) {
                message = "This device does not support AR";
                exception = e;
            } catch (Exception e) {
                message = "Failed to create AR session";
                exception = e;
            }

            // message is set only in the catch blocks, so a failure shows the error and leaves
            // session null.
            if (message != null) {
                messageSnackbarHelper.showError((Activity)mContext, message);
                Log.e(TAG, "Exception creating session", exception);
                return;
            }
        }

        // Reached only with a non-null session, either one that already existed or the one just
        // created.
        resumeARSession();
    }

    /**
     * Expects session to be non-null, because session.resume() is called with no null check; the
     * callers in this class make sure of that first.
     */
    public void resumeARSession() {
        try {
            session.resume();
        } catch (CameraNotAvailableException e) {
            // In some cases (such as another camera app launching) the camera may be given to
            // a different app instead. Handle this by showing a message and dropping the session.
            messageSnackbarHelper.showError((Activity)mContext, "Camera not available. Please restart the app.");
            // A null session makes onDrawFrame skip drawing, and onSurfaceChanged does not try to
            // resume it.
            session = null;
            return;
        }
        displayRotationHelper.onResume();

        //init compass
        compassListener = new ARRotationListener() {
            @Override
            public void onCompassChanged(float bearing) {
                // On the first reading the previous bearing is set to the current one, so that
                // call compares the bearing with itself.
                if (previousCompassBearing < 0.0f) {
                    previousCompassBearing = bearing;
                }

                float shortestRotation = ARRotationEngine.shortestRotation(bearing, previousCompassBearing);
                previousCompassBearing = bearing;

                rotationEngine.getLastAccuracySensorStatus();

                // This stores the negated bearing. onSensorChanged
                // writes the negated absolute value into the same field, and whichever runs last
                // wins.
                currentDegree = -bearing;
            }

            @Override
            public void onCompassAccuracyChange(int magneticFieldAccuracy) {
            }
        };

        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);

        // The engine is built on the first resume only, while previousCompassBearing carries over.
        // pauseARSession stops its sensors, so every resume starts them again.
        if (rotationEngine == null) {
            rotationEngine = new ARRotationEngine(windowManager, sensorManager);
            rotationEngine.addCompassListener(compassListener);
        }
        rotationEngine.onStart();

        // Marks the session as running, so onSurfaceChanged will not resume it again.
        sessionPaused = false;
    }

    /**
     * sessionPaused becomes true only if a session exists, but the rotation engine and this view's
     * sensor listener are stopped either way.
     */
    public void pauseARSession() {
        if (session != null) {
            displayRotationHelper.onPause();
            session.pause();
            sessionPaused = true;
        }
        if (rotationEngine != null) {
            rotationEngine.onStop();
        }
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.d(TAG, "onSusrfaceCreated");
        // Dark grey clear colour, which fills the screen whenever there is no session.
        GLES20.glClearColor(0.1f, 0.1f, 0.1f, 1.0f);

        // Create the texture that the ARCore session fills during update().
        try {
            // The background texture has to be made here because GL objects can only be created on
            // the GL thread while a context is current.
            backgroundRenderer.createOnGlThread(/*context=*/mContext);
        } catch (IOException e) {
            Log.e(TAG, "Failed to read an asset file", e);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d(TAG, "onSurfaceChanged");
        try{
            // Resumes a session that was paused, for example by surfaceDestroyed, once the surface
            // comes back.
            if (sessionPaused && session != null) {
                this.resumeARSession(); // Restarts AR session
            }
            // The new size is stored so that updateSessionIfNeeded in onDrawFrame can adjust the
            // session's projection and background on the next frame.
            displayRotationHelper.onSurfaceChanged(width, height);
            GLES20.glViewport(0, 0, width, height);
        } catch (Exception e){
            Log.e(TAG, String.valueOf(e.getCause()), e);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        Log.d(TAG, "onDrawFrame");
        // Clear screen to notify driver it should not load any pixels from previous frame.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // The clear runs before this check, so with no session each frame shows only the clear
        // colour.
        if(null == session) return;

        // Notify ARCore session that the view size changed so that the perspective matrix and
        // the video background can be properly adjusted.
        displayRotationHelper.updateSessionIfNeeded(session);

        try {
            // Obtain the current frame from ARSession.
            session.setCameraTextureName(backgroundRenderer.getTextureId());
            Frame frame = session.update();

            backgroundRenderer.draw(frame);

        } catch (Throwable t) {
            // Avoid crashing the application due to unhandled exceptions.
            Log.e(TAG, "Exception on the OpenGL thread", t);
        }
    }

    public float[] getARPosition(){
        return new float[]{ xPos, yPos, zPos };
    }

    public static float getCardinalRotation(){
        return  currentDegree;
    }

    /**
     * Only pauses the session; sessionPaused and the sensors are left as they are, unlike in
     * pauseARSession.
     */
    public void resetARCore(){
        if (session != null) {
            session.pause();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Rounds to three decimals and then negates, e.g. 123.45678 becomes 123456.78, is rounded
        // to 123457 and divided to 123.457, then becomes -123.457.
        currentDegree = Math.round(event.values[0] * 1000) / 1000f;
        currentDegree *= -1; //real heading
    }

    public void onVisibilityChanged(int visibility) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

        super.surfaceDestroyed(holder);
        // Flushes any pending sensor events before pauseARSession unregisters this listener.
        mSensorManager.flush(this);
        pauseARSession();
    }

    @Override
    public void onResume() {
        throw new RuntimeException("Stub!");
    }

    @Override
    public void onPause() {
        // super.onPause pauses the GL thread; the AR session itself is not paused here.
        super.onPause();
        mSensorManager.unregisterListener(this);
    }

    //Dummy function replacements
    public void startIQAR(){}

}
