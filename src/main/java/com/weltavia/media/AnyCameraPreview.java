package com.weltavia.media;

import android.content.Context;
import android.hardware.Camera;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.weltavia.InquestLogcatHandler.Log;

import java.io.IOException;
import java.util.List;

/**
 * Camera preview surface for the photo and video fragments. The fragment opens the camera with
 * getCameraInstance, wraps it in this view and calls startCameraPreview; the preview starts as
 * soon as the surface exists. The fragment releases the camera itself and then calls
 * releaseCamera, after which this view no longer touches it. getTempOrientation tells how far a
 * picture or video taken now must be turned to stand upright, from the device's current physical
 * orientation.
 */
public class AnyCameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "AnyCameraPreview";
    private static final int ZOOM_STEPS = 10;

    /**
     * Id of the camera last opened by getCameraInstance; only one camera is open at a time.
     */
    private static int sCameraId = 0;

    private Camera mCamera;
    private final OrientationEventListener mOrientationListener;
    private volatile int mDeviceOrientation = -1;
    private boolean mSurfaceReady = false;
    private boolean mPreviewRequested = false;
    private ZoomControlListeners mZoomControls;

    /**
     * The zoom buttons of the hosting fragment, shown, hidden and wired by the preview.
     */
    public interface ZoomControlListeners {
        void setIsZoomInEnabled(boolean isEnabled);

        void setIsZoomOutEnabled(boolean isEnabled);

        void setOnZoomInClickListener(View.OnClickListener onZoomInClickListener);

        void setOnZoomOutClickListener(View.OnClickListener onZoomOutClickListener);
    }

    /**
     * @param cameraView the fragment view that holds the preview
     */
    public AnyCameraPreview(Context context, Camera camera, View cameraView) {
        super(context);
        mCamera = camera;
        getHolder().addCallback(this);
        mOrientationListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation != ORIENTATION_UNKNOWN) {
                    mDeviceOrientation = ((orientation + 45) / 90 * 90) % 360;
                }
            }
        };
    }

    /**
     * Opens the first camera facing the configured way and applies the flash mode; null when
     * there is no such camera or it cannot be opened.
     */
    public static Camera getCameraInstance(CameraConfig cameraConfig) {
        int facing = cameraConfig.cameraType == CameraType.CAMERA_FRONT
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing != facing) {
                continue;
            }
            Camera camera;
            try {
                camera = Camera.open(id);
            } catch (RuntimeException e) {
                Log.e(TAG, "Camera " + id + " cannot be opened", e);
                return null;
            }
            sCameraId = id;
            applyConfig(camera, cameraConfig);
            return camera;
        }
        Log.e(TAG, "No camera for " + cameraConfig.cameraType);
        return null;
    }

    private static void applyConfig(Camera camera, CameraConfig cameraConfig) {
        try {
            Camera.Parameters parameters = camera.getParameters();
            String flashMode = Camera.Parameters.FLASH_MODE_AUTO;
            if (cameraConfig.flashOptions == FlashOptions.FLASH_ON) {
                flashMode = Camera.Parameters.FLASH_MODE_ON;
            } else if (cameraConfig.flashOptions == FlashOptions.FLASH_OFF) {
                flashMode = Camera.Parameters.FLASH_MODE_OFF;
            }
            List<String> flashModes = parameters.getSupportedFlashModes();
            if (flashModes != null && flashModes.contains(flashMode)) {
                parameters.setFlashMode(flashMode);
            }
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            Log.e(TAG, "Camera parameters not applied", e);
        }
    }

    /**
     * Starts the preview now, or once the surface is created. Also used to restart it after a
     * picture was taken.
     */
    public void startCameraPreview() {
        mPreviewRequested = true;
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        }
        if (mSurfaceReady) {
            startPreview(getHolder());
        }
    }

    /**
     * Lets go of the camera, which the caller has already released.
     */
    public void releaseCamera() {
        mPreviewRequested = false;
        mOrientationListener.disable();
        getHolder().removeCallback(this);
        mCamera = null;
    }

    /**
     * Degrees (0, 90, 180 or 270) by which an image taken now must be turned clockwise to stand
     * upright.
     */
    public int getTempOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(sCameraId, info);
        int deviceOrientation = mDeviceOrientation >= 0 ? mDeviceOrientation : (360 - getDisplayRotationDegrees()) % 360;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (info.orientation - deviceOrientation + 360) % 360;
        }
        return (info.orientation + deviceOrientation) % 360;
    }

    public void setZoomControls(ZoomControlListeners zoomControls) {
        mZoomControls = zoomControls;
        zoomControls.setOnZoomInClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeZoom(1);
            }
        });
        zoomControls.setOnZoomOutClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeZoom(-1);
            }
        });
        updateZoomControls();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        if (mPreviewRequested) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera == null || holder.getSurface() == null) {
            return;
        }
        try {
            mCamera.stopPreview();
            Camera.Parameters parameters = mCamera.getParameters();
            Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes(), width, height);
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
                mCamera.setParameters(parameters);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Preview size not set", e);
        }
        if (mPreviewRequested) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
            } catch (RuntimeException e) {
                Log.e(TAG, "RuntimeException", e);
            }
        }
    }

    private void startPreview(SurfaceHolder holder) {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.setDisplayOrientation(getDisplayOrientation());
            mCamera.startPreview();
            updateZoomControls();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Preview not started", e);
        }
    }

    /**
     * Turn of the preview picture so that it appears upright on the current display.
     */
    private int getDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(sCameraId, info);
        int degrees = getDisplayRotationDegrees();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front preview is mirrored.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    private int getDisplayRotationDegrees() {
        Display display = getDisplay();
        int rotation = display != null ? display.getRotation() : Surface.ROTATION_0;
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * The supported size whose shape is closest to the surface, the larger one on a tie. The
     * camera sizes are landscape, so a portrait surface is compared turned.
     */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null || width == 0 || height == 0) {
            return null;
        }
        double target = (double) Math.max(width, height) / Math.min(width, height);
        Camera.Size best = null;
        double bestDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double diff = Math.abs((double) size.width / size.height - target);
            if (best == null || diff < bestDiff - 0.01
                    || (Math.abs(diff - bestDiff) <= 0.01 && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    private void changeZoom(int direction) {
        if (mCamera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = mCamera.getParameters();
            if (!parameters.isZoomSupported()) {
                return;
            }
            int maxZoom = parameters.getMaxZoom();
            int step = Math.max(1, maxZoom / ZOOM_STEPS);
            int zoom = Math.max(0, Math.min(maxZoom, parameters.getZoom() + direction * step));
            parameters.setZoom(zoom);
            mCamera.setParameters(parameters);
        } catch (RuntimeException e) {
            Log.e(TAG, "Zoom not changed", e);
        }
        updateZoomControls();
    }

    /**
     * Zoom in shows while the camera can zoom further in, zoom out while it is zoomed in at all.
     */
    private void updateZoomControls() {
        if (mZoomControls == null) {
            return;
        }
        boolean canZoomIn = false;
        boolean canZoomOut = false;
        if (mCamera != null) {
            try {
                Camera.Parameters parameters = mCamera.getParameters();
                if (parameters.isZoomSupported()) {
                    canZoomIn = parameters.getZoom() < parameters.getMaxZoom();
                    canZoomOut = parameters.getZoom() > 0;
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "RuntimeException", e);
            }
        }
        mZoomControls.setIsZoomInEnabled(canZoomIn);
        mZoomControls.setIsZoomOutEnabled(canZoomOut);
    }
}
