/*
 * A process-wide singleton that binds to IQLocationService, asks it for updates when the location
 * setting and permissions allow, and keeps the current and previous fixes that updateLocation
 * pushes in. The ServiceConnection sets mService and mBound asynchronously after startService, and
 * startLocationUpDates uses mService only after that has happened. getDeviceLocationObject turns
 * the current fix into a JSON object with a moved flag worked out against the previous fix.
 * updateProviderStatus clears the cached numbers when the provider turns off and starts a
 * background location thread when it turns on.
 */
package com.weltavia.IQLocationManger;

import android.Manifest;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;
import com.weltavia.BackgroundTask.BackgroundDeviceLocationService;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.R;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.IQUtils;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds to {@link IQLocationService} and keeps the latest device location.
 */

public class IQLocationManager {
    /**
     * Created lazily by getInstance.
     */
    private static IQLocationManager mIqLoactionManager;

    /**
     * Set by onServiceConnected and cast to IQLocationService in startLocationUpDates.
     */
    private Service mService = null;
    private boolean mBound = false;
    /**
     * Identifies this location permission request in the activity's permission-result callback.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 1001;
    /**
     * Set to true when the user has denied location permission; while it is true,
     * checkPermissionAvailable stops prompting. It is cleared once permission is found granted.
     */
    public static boolean mIsLocationServiceDisabled;


    /**
     * Numbers cached from the last fix; updateProviderStatus(false) zeroes them.
     */
    double longitude;
    double latitude;
    private double altitude;
    private double accuracy;
    private double altitudeAccuracy;
    private String provider;

    /**
     * updateLocation moves the current fix into pLocation before storing the new one.
     */
    private Location cLocation;
    private Location pLocation;
    private boolean mIsProviderEnabled;
    private JSONObject mLocationObject;

    private IQLocationManager() {
    }

    public static IQLocationManager getInstance() {
        if (mIqLoactionManager == null) {
            mIqLoactionManager = new IQLocationManager();
        }
        return mIqLoactionManager;
    }

    /**
     * The Context is cast to IQMobile to reach its UI thread, so it must be that activity.
     * BIND_AUTO_CREATE starts the service if needed; the connection arrives later through
     * mServiceConnection.
     */
    public void startService(final Context mContext) {

        ((IQMobile) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent mservice = new Intent(mContext, IQLocationService.class);
                mContext.bindService(mservice, mServiceConnection, Context.BIND_AUTO_CREATE);
            }
        });
    }


    public void stopService(final Context mContext) {
        // mBound is cleared at once, while the actual unbind runs later on the UI thread.
        if (mBound) {
            ((IQMobile) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mContext.unbindService(mServiceConnection);
                }
            });

            mBound = false;
        }

    }

    public void startLocationUpDates() {

        IQMobile.appMobile.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Nothing is requested when the location setting is off or permission is missing;
                // in the second case checkPermissionAvailable may prompt the user.
                if (isLocationEnabled(IQMobile.appMobile)) {
                    if (checkPermissionAvailable()) {
                        ((IQLocationService) mService).requestLocationUpdates();
                    }
                }
            }
        });
    }

    public void UserPermissionDeniedStatus(boolean denied) {
        mIsLocationServiceDisabled = denied;
    }

    /**
     * Collect the Location information from Device GPS.
     *
     * @throws JSONException
     */
    public JSONObject getDeviceLocationObject() throws JSONException {

        // Returns null when there is no fix or when either coordinate is exactly 0.0.
        if (cLocation != null && cLocation.getLongitude() != 0.0 && cLocation.getLatitude() != 0.0) {
            // locDiff is 1 by default, including the first fix, when there is no previous one. It
            // drops to 0 if the coordinates equal the previous fix or the fix is 60,000 ms old or
            // more. For example, a fix from 10:00:00 read at 10:01:05 is 65,000 ms old, so locDiff
            // is 0.
            int locationDifferent = 1;
            if (pLocation != null) {
                Log.d(" Prev Loc", pLocation.toString());
                Log.d(" Current Loc", cLocation.toString());
                if (pLocation.getLongitude() == cLocation.getLongitude() && pLocation.getLatitude() == cLocation.getLatitude()) {
                    Log.d(" Location Validation", "Location info Same");
                    locationDifferent = 0;
                }

                if (new Date().getTime() - cLocation.getTime() >= 60000) {
                    Log.d(" Location Validation", "Device is not moving");
                    locationDifferent = 0;
                }
            }

            JSONObject mLocationObject = new JSONObject();
            mLocationObject.put("lt", cLocation.getLatitude());
            mLocationObject.put("lg", cLocation.getLongitude());
            mLocationObject.put("alt", cLocation.getAltitude());
            mLocationObject.put("acc", cLocation.getAccuracy());
            // altitudeAcc is always sent as 0.0 and dt as "GPS"; rd is the current UTC time, not
            // the fix time.
            mLocationObject.put("altitudeAcc", 0.0);
            mLocationObject.put("dt", "GPS");
            mLocationObject.put("locDiff", locationDifferent);
            mLocationObject.put("rd", IQUtils.getCurrentUTCTime(System.currentTimeMillis()));
            mLocationObject.put("direction", cLocation.getBearing());
            mLocationObject.put("speed", cLocation.getSpeed());
            return mLocationObject;
        }
        return null;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public Location getCurrentLocationInfo() {
        return cLocation;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public double getAltitude() {
        return altitude;
    }

    public double getAltitudeAccuracy() {
        return altitudeAccuracy;
    }

    /**
     * Always reports "Device", whatever the provider of the last fix.
     */
    public String getProvider() {
        return "Device";
    }

    /**
     * A null location is ignored. Vertical accuracy exists only from API 26, so on older versions
     * altitudeAccuracy keeps its previous value.
     */
    public void updateLocation(Location location) {
        if (location != null) {
            pLocation = cLocation;
            cLocation = location;
            longitude = location.getLongitude();
            latitude = location.getLatitude();
            accuracy = location.getAccuracy();

            if (Build.VERSION.SDK_INT >= 26) {
                altitudeAccuracy = location.getVerticalAccuracyMeters();
            }
            altitude = location.getAltitude();
            provider = location.getProvider();
        }
    }

    public void updateProviderStatus(boolean pstatus) {
        // Only the cached numbers are zeroed; cLocation and pLocation stay, so
        // getDeviceLocationObject still reports the last fix.
        if (!pstatus) {
            longitude = 0.0;
            latitude = 0.0;
            altitude = 0.0;
            accuracy = 0.0;
            altitudeAccuracy = 0.0;
            mIsProviderEnabled = false;
        } else {
            mIsProviderEnabled = true;
            // Each enabled notification creates a new BackgroundDeviceLocationService and starts
            // its thread.
            Thread thread = new BackgroundDeviceLocationService().backgroundThread;
            thread.start();
        }
    }

    //ServiceConnection to manger bind and unbind

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to LocalBinder, so the bound service must be the in-process
            // IQLocationService.
            IQLocationService.LocalBinder binder = (IQLocationService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process dies unexpectedly, not on a normal unbind.
            mService = null;
            mBound = false;
        }
    };


    /**
     * Return the current state of the permissions needed.
     */
    public boolean checkPermissionAvailable() {
        // Returns false only when both fine and coarse are denied; if either is granted it returns
        // true and clears the denied flag.
        if (ActivityCompat.checkSelfPermission(IQMobile.appMobile, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(IQMobile.appMobile, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (!mIsLocationServiceDisabled) {
                requestPermissions();
            }
            return false;
        } else {
            mIsLocationServiceDisabled = false;
            return true;
        }
    }

    /**
     * Requests the location permissions.
     * If the permission has been denied previously, a SnackBar will prompt the user to grant the
     * permission, otherwise it is requested directly.
     */
    private void requestPermissions() {
        // Permission has not been granted and must be requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(IQMobile.appMobile, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // Display a SnackBar with a button to request the missing permission.
            Snackbar.make(IQMobile.appMobile.findViewById(R.id.parentView), R.string.permission_rationale, Snackbar.LENGTH_INDEFINITE).setAction(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request the permission
                    ActivityCompat.requestPermissions(IQMobile.appMobile, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS_REQUEST_CODE);
                }
            }).show();
        } else {
            // Requests coarse and fine together; the answer comes back to the activity with
            // REQUEST_PERMISSIONS_REQUEST_CODE.
            ActivityCompat.requestPermissions(IQMobile.appMobile, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    /**
     * Returns true if the device is location is on, or false if it is turned off.
     */
    public static boolean isLocationEnabled(Context context) {
        // From API 19 on, location counts as enabled when LOCATION_MODE is anything but OFF, and a
        // missing setting yields false. Older versions check that the allowed-providers list is
        // non-empty.
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE) != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return false;
        } else {
            String provider = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(provider);
        }

    }

    /**
     * Returns the title reporting the current date and time of a location update.
     *
     * @param context The {@link Context}.
     */
    static String getLocationTitle(Context context) {
        // Fills the location_updated string with the current date and time in the default locale
        // format.
        return context.getString(R.string.location_updated, DateFormat.getDateTimeInstance().format(new Date()));
    }

}
