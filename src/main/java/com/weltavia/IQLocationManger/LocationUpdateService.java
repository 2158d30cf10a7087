/*
 * Keeps a high-accuracy fused location stream running and forwards each fix to the shared
 * IQLocationManager. Clients bind through LocalBinder and call requestLocationUpdates or
 * removeLocationUpdates. When the last client unbinds, a persisted requesting flag in IQUtils and
 * mChangingConfiguration decide whether the service becomes a foreground service with a location
 * notification. Binding or rebinding drops the foreground state again. While it is in the
 * foreground, each new fix rebuilds that notification under the same NOTIFICATION_ID.
 */
package com.weltavia.IQLocationManger;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.weltavia.HelperClass.AppNotificationHelper;
import com.weltavia.clientmodel.Constants;
import com.weltavia.iqmobile.IQUtils;

public class LocationUpdateService extends Service{

    private static final String TAG = LocationUpdateService.class.getSimpleName();

    /**
     * Shared by startForeground and the per-fix notify call, so each refresh replaces the
     * foreground notification instead of adding a second one.
     */
    public static final int NOTIFICATION_ID = 32;

    /**
     * Requested update period of 10 000 ms, one fix about every 10 seconds.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;

    /**
     * Half the normal interval, 10 000 / 2 = 5 000 ms, the shortest gap allowed between delivered
     * fixes.
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    private final IBinder mBinder = new LocalBinder();


    private AppNotificationHelper appNotificationHelper;

    private LocationRequest mLocationRequest;

    private FusedLocationProviderClient mFusedLocationClient;

    private LocationCallback mLocationCallback;

    private Handler mServiceHandler;

    /**
     * Filled asynchronously by getLastLocation when a cached fix exists; stays null otherwise.
     */
    private Location mLocation;

    /**
     * Set by onConfigurationChanged and cleared on bind and rebind, so an unbind caused by a
     * configuration change does not promote the service to the foreground.
     */
    private boolean mChangingConfiguration = false;

    private IQLocationManager iqLocationManager = null;

    public LocationUpdateService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Dedicated background thread whose looper backs mServiceHandler; onDestroy quits it.
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        mServiceHandler = new Handler(handlerThread.getLooper());
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Only the newest fix of a possibly batched result is forwarded.
                onNewLocation(locationResult.getLastLocation());
            }
        };

        // The request must exist before requestLocationUpdates runs, because it is handed to the
        // fused client there.
        createLocationRequest();
        getLastLocation();

        appNotificationHelper = AppNotificationHelper.getInstance(this);
        // IQLocationManager receives every fix in onNewLocation.
        iqLocationManager = IQLocationManager.getInstance();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Service started");
        // The system will not recreate the service on its own if it is killed while started.
        return START_NOT_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mChangingConfiguration = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "in onBind()");
        // A client is bound, so the foreground notification is not needed; passing true also
        // removes it.
        if (serviceIsRunningInForeground(this)) {
            stopForeground(true);
        }
        mChangingConfiguration = false;
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(TAG, "in onRebind()");
        if(serviceIsRunningInForeground(this)){
            stopForeground(true);
        }
        super.onRebind(intent);
        mChangingConfiguration = false;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "Last client unbound from service" );
        // Called when the last client unbinds from this service. If this happens due to a
        // configuration change, we do nothing. Otherwise, we make this service a foreground service.
        if (!mChangingConfiguration && IQUtils.requestingLocationUpdates(this)) {
            Log.d(TAG, "Starting foreground service");
            try {
                // Building the notification or starting the foreground can throw; the exception is
                // logged and the service stays in the background.
                Notification.Builder builder = appNotificationHelper
                        .getNotificationForServiceType(Constants.ForegroundServiceType.LOCATION, IQLocationManager.getLocationTitle(this), "");
                startForeground(NOTIFICATION_ID, builder.build());
            }catch (Exception e){
                Log.e(TAG, "Failed to start foreground service", e);
            }
        }
        return true; // Ensures onRebind() is called when a client re-binds.
    }

    @Override
    public void onDestroy() {
        Log.d(TAG,"service destroyed");
        // This drops pending handler work and ends the handler thread. Location updates stop only
        // through removeLocationUpdates.
        mServiceHandler.removeCallbacksAndMessages(null);
        mServiceHandler.getLooper().quit();
        super.onDestroy();
    }

    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    public void requestLocationUpdates() {
        Log.i(TAG, "Requesting location updates");
        // The flag is persisted first, so onUnbind later sees that updates are wanted and promotes
        // the service to the foreground.
        IQUtils.setRequestingLocationUpdates(this, true);
        // Starting the service, in addition to binding it, keeps it alive after the last client
        // unbinds.
        startService(new Intent(this, LocationUpdateService.class));
        try {
            // Fixes are delivered to mLocationCallback on the looper of the calling thread.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                    mLocationCallback, Looper.myLooper());
        } catch (SecurityException e) {
            // Permission was refused, so the flag is rolled back and onUnbind will not promote the
            // service while no updates run.
            IQUtils.setRequestingLocationUpdates(this, false);
            Log.e(TAG, "Lost location permission. Could not request updates. " + e);
        }
    }

    public void removeLocationUpdates() {
        Log.i(TAG, "Removing location updates");
        try {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            IQUtils.setRequestingLocationUpdates(this, false);
            // Ends the started state begun in requestLocationUpdates; the service is destroyed
            // once no client remains bound.
            stopSelf();
        } catch (SecurityException e) {
            // Removal failed, so the flag stays true to reflect that updates may still be active.
            IQUtils.setRequestingLocationUpdates(this, true);
            Log.e(TAG, "Lost location permission. Could not remove updates. " + e);
        }
    }


    private void getLastLocation() {
        try {
            mFusedLocationClient.getLastLocation()
                    .addOnCompleteListener(new OnCompleteListener<Location>() {
                        @Override
                        public void onComplete(Task<Location> task) {
                            // A successful task can still yield null when no fix is cached, so
                            // both checks are needed.
                            if (task.isSuccessful() && task.getResult() != null) {
                                mLocation = task.getResult();
                            } else {
                                Log.w(TAG, "Failed to get location.");
                            }
                        }
                    });
        } catch (SecurityException e) {
            Log.e(TAG, "Lost location permission." + e);
        }
    }

    private void onNewLocation(Location location) {
        Log.d(TAG, "New location: " + location);
        iqLocationManager.updateLocation(location);
        // The location notification exists only in the foreground state, so it is refreshed only
        // then.
        if (serviceIsRunningInForeground(this)) {
            try {
                Notification.Builder price = appNotificationHelper
                        .getNotificationForServiceType(Constants.ForegroundServiceType.LOCATION, IQLocationManager.getLocationTitle(this), "");

                appNotificationHelper.notify(NOTIFICATION_ID, price);
            }catch (Exception e){
                Log.d("", "");
            }
        }
    }

    /**
     * Gives clients in the same process a direct reference to the service so they can call its
     * public methods.
     */
    public class LocalBinder extends Binder {
        public LocationUpdateService getService() {
            return LocationUpdateService.this;
        }
    }

    /**
     * Scans every running service the ActivityManager reports and matches this class's name. It
     * returns true only if a matching entry is flagged foreground; if there is no match it returns
     * false.
     */
    public boolean serviceIsRunningInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(
                Integer.MAX_VALUE)) {
            if (getClass().getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }
}
