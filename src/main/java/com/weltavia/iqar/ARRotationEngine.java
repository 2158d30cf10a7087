package com.weltavia.iqar;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Compass for the AR view: the bearing (degrees from magnetic north, 0..360) of the direction the
 * back camera looks, from the accelerometer and the magnetometer, corrected for the display
 * rotation. Listeners get every new bearing and every change of the magnetometer accuracy.
 */
public class ARRotationEngine implements SensorEventListener {

    // Weight of the previous value in the low-pass filter that smooths raw sensor readings.
    private static final float FILTER_ALPHA = 0.97f;

    private final WindowManager windowManager;
    private final SensorManager sensorManager;
    private final List<ARRotationListener> compassListeners = new ArrayList<>();

    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private boolean hasGravity;
    private boolean hasGeomagnetic;

    private final float[] rotationMatrix = new float[9];
    private final float[] remappedMatrix = new float[9];
    private final float[] orientation = new float[3];

    private int lastAccuracySensorStatus = SensorManager.SENSOR_STATUS_UNRELIABLE;

    public ARRotationEngine(WindowManager windowManager, SensorManager sensorManager) {
        this.windowManager = windowManager;
        this.sensorManager = sensorManager;
    }

    /**
     * Signed smallest angle, in degrees within [-180, 180), that turns {@code from} into
     * {@code to}; for example from 350 to 10 gives 20, and from 10 to 350 gives -20.
     */
    public static float shortestRotation(float to, float from) {
        float diff = (to - from) % 360f;
        if (diff >= 180f) {
            diff -= 360f;
        } else if (diff < -180f) {
            diff += 360f;
        }
        return diff;
    }

    public void addCompassListener(ARRotationListener listener) {
        compassListeners.add(listener);
    }

    /**
     * Last accuracy reported for the magnetometer, one of the SensorManager.SENSOR_STATUS_* values.
     */
    public int getLastAccuracySensorStatus() {
        return lastAccuracySensorStatus;
    }

    /**
     * Starts listening to the accelerometer and the magnetometer.
     */
    public void onStart() {
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
        if (magnetometer != null) {
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * Stops listening to the accelerometer and the magnetometer; onStart starts them again.
     */
    public void onStop() {
        sensorManager.unregisterListener(this);
        hasGravity = false;
        hasGeomagnetic = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            lowPass(event.values, gravity, hasGravity);
            hasGravity = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            lowPass(event.values, geomagnetic, hasGeomagnetic);
            hasGeomagnetic = true;
        } else {
            return;
        }
        if (!hasGravity || !hasGeomagnetic) {
            return;
        }
        if (!SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)) {
            // Free fall or a field too weak to give a direction.
            return;
        }
        remapForDisplay();
        SensorManager.getOrientation(remappedMatrix, orientation);
        float bearing = (float) Math.toDegrees(orientation[0]);
        if (bearing < 0) {
            bearing += 360f;
        }
        for (ARRotationListener listener : new ArrayList<>(compassListeners)) {
            listener.onCompassChanged(bearing);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            lastAccuracySensorStatus = accuracy;
            for (ARRotationListener listener : new ArrayList<>(compassListeners)) {
                listener.onCompassAccuracyChange(accuracy);
            }
        }
    }

    private static void lowPass(float[] input, float[] output, boolean initialised) {
        for (int i = 0; i < 3; i++) {
            output[i] = initialised ? FILTER_ALPHA * output[i] + (1 - FILTER_ALPHA) * input[i] : input[i];
        }
    }

    // Remaps the device frame so the azimuth is that of the camera axis (out of the back of the
    // device), for the current display rotation.
    private void remapForDisplay() {
        int axisX;
        int axisY;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                axisX = SensorManager.AXIS_Z;
                axisY = SensorManager.AXIS_MINUS_X;
                break;
            case Surface.ROTATION_180:
                axisX = SensorManager.AXIS_MINUS_X;
                axisY = SensorManager.AXIS_MINUS_Z;
                break;
            case Surface.ROTATION_270:
                axisX = SensorManager.AXIS_MINUS_Z;
                axisY = SensorManager.AXIS_X;
                break;
            case Surface.ROTATION_0:
            default:
                axisX = SensorManager.AXIS_X;
                axisY = SensorManager.AXIS_Z;
                break;
        }
        SensorManager.remapCoordinateSystem(rotationMatrix, axisX, axisY, remappedMatrix);
    }
}
