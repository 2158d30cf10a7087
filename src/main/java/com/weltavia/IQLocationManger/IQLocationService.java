/*
 * Keeps a device location feed running and forwards every fix to the IQLocationManager singleton,
 * while remembering the previous and current fix. A bound client calls requestLocationUpdates,
 * which starts the service and registers listeners on the network and GPS providers. While a
 * client is bound, the service runs in the background. When the last client unbinds for a reason
 * other than a configuration change, it becomes a foreground service with a location notification,
 * and that notification is refreshed on each new fix. Binding again drops the foreground state.
 * onDestroy unregisters the listeners and ends the handler thread created in onCreate.
 */
package com.weltavia.IQLocationManger;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.weltavia.HelperClass.AppNotificationHelper;
import com.weltavia.clientmodel.Constants;

/**
 * Service for handling location updates. Forwards location changes
 * to the IQLocationManager and runs in the foreground once unbound.
 */
public class IQLocationService extends Service {

    private static final String TAG = IQLocationService.class.getSimpleName();
    private LocationManager mLocationManager = null;
    public static final int NOTIFICATION_ID = 1;
    /**
     * With 10 ms and a zero distance, the provider may call back on nearly every fix it produces,
     * even when the device has not moved.
     */
    private static final long MIN_TIME_BW_UPDATES = 10;                 // minimum time between location updates, in ms
    private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 0.0f;               // distance interval after which location updates received
    /**
     * Holds the fix before cLocation; both are shifted together in onLocationChanged.
     */
    public Location pLocation;
    private Context mContext;
    public Location cLocation;
    private Handler mServiceHandler;
    private IQLocationManager iqLocationManager = null;
    private AppNotificationHelper appNotificationHelper;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Set by onConfigurationChanged and cleared on each bind or rebind, so onUnbind can tell an
     * unbind caused by a configuration change from a real departure of the last client.
     */
    private boolean mChangingConfiguration = false;


    @Override
    public void onCreate() {

        super.onCreate();

        // The thread started here is quit in onDestroy through the looper of mServiceHandler.
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        mServiceHandler = new Handler(handlerThread.getLooper());
        mContext = this;
        initializeLocationManager();
        iqLocationManager = IQLocationManager.getInstance();
        appNotificationHelper = AppNotificationHelper.getInstance(this);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        super.onStartCommand(intent, flags, startId);
        // The service is not recreated after its process is killed; listeners are registered only
        // through requestLocationUpdates.
        return START_NOT_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mChangingConfiguration = true;
    }

    private class LocationListener implements android.location.LocationListener {

        public LocationListener(String provider) {
            Log.d(TAG, "LocationListener " + provider);

        }

        @Override
        public void onLocationChanged(Location loc) {
            Log.i(TAG, "onLocationChanged: " + loc);
            if (loc != null) {
                // The old current fix must move to pLocation before cLocation is overwritten, or
                // the previous fix would be lost.
                pLocation = cLocation;
                cLocation = loc;
                if(iqLocationManager!=null)
                {
                    iqLocationManager.updateLocation(loc);
                }

                // The notification is rebuilt only in the foreground state, so a background
                // service posts nothing on each fix.
                if (serviceIsRunningInForeground()) {
                    try {
                        Notification.Builder builder = appNotificationHelper.getNotificationForServiceType(Constants.ForegroundServiceType.LOCATION,IQLocationManager.getLocationTitle(mContext),"");
                        appNotificationHelper.notify(NOTIFICATION_ID, builder);
                    }
                    catch(Exception e)
                    {
                        Log.d("","");
                    }
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {

            if(iqLocationManager!=null)
            {
                iqLocationManager.updateProviderStatus(false);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {


            if(iqLocationManager!=null)
            {
                iqLocationManager.updateProviderStatus(true);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.i(TAG, "onStatusChanged: " + provider);

        }
    }

    /**
     * The provider names passed in only reach the log; which provider feeds each listener is set
     * in requestLocationUpdates.
     */
    LocationListener[] mLocationListeners = new LocationListener[]{
            new LocationListener(LocationManager.GPS_PROVIDER)
            ,
            new LocationListener(LocationManager.NETWORK_PROVIDER)
    };

    @Override
    public IBinder onBind(Intent intent) {

        Log.i(TAG, "in onBind()");
        // A client is present again, so the foreground state and its notification (true removes
        // it) are dropped.
        if (serviceIsRunningInForeground()) {
            stopForeground(true);
        }
        mChangingConfiguration = false;
        return mBinder;
    }


    @Override
    public void onRebind(Intent intent) {
        Log.i(TAG, "in onRebind()");
        if (serviceIsRunningInForeground()) {
            stopForeground(true);
        }
        super.onRebind(intent);
        mChangingConfiguration = false;
    }


    /**
     * Last client unbound from service
     */
    @Override
    public boolean onUnbind(Intent intent) {

        Log.i(TAG, "Last client unbound from service");

        if (!mChangingConfiguration) {
            Log.d(TAG, "Starting foreground service");


            try {
                startForeground(NOTIFICATION_ID, appNotificationHelper.getNotificationForServiceType(Constants.ForegroundServiceType.LOCATION,IQLocationManager.getLocationTitle(mContext),"").build());

            } catch (Exception e) {
                Log.e(TAG, "Failed to start foreground service", e);
            }
        }

        // Returning true makes the system call onRebind instead of onBind when a client binds
        // again, and onRebind drops the foreground state the same way.
        return true;
    }


    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        if (mLocationManager != null) {
            // Each listener is removed in its own try, so one failure does not leave the others
            // registered.
            for (int i = 0; i < mLocationListeners.length; i++) {
                try {
                    mLocationManager.removeUpdates(mLocationListeners[i]);
                } catch (Exception ex) {
                    Log.i(TAG, "fail to remove location listners, ignore", ex);
                }
            }
        }
        // Pending messages are cleared first, then the looper is quit, which ends the thread
        // started in onCreate.
        mServiceHandler.removeCallbacksAndMessages(null);
        mServiceHandler.getLooper().quit();
        super.onDestroy();
    }

    private void initializeLocationManager() {
        Log.d(TAG, "initializeLocationManager");
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    void requestLocationUpdates() {
        Log.i(TAG, "Requesting location updates");
        // Starting the service as well as binding it keeps it alive after the last client unbinds,
        // which is when onUnbind promotes it to the foreground.
        startService(new Intent(this, IQLocationService.class));
        try {
            // SecurityException (permission not granted) and IllegalArgumentException (provider
            // absent) are caught separately for each provider, so a failure on one still lets the
            // other register.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, mLocationListeners[0]);
        } catch (java.lang.SecurityException ex) {
            Log.i(TAG, "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "network provider does not exist, " + ex.getMessage());
        }
        try {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, mLocationListeners[1]);
        } catch (java.lang.SecurityException ex) {
            Log.i(TAG, "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "gps provider does not exist " + ex.getMessage());
        }
    }

    public void removeLocationUpdates() {
        for (int i = 0; i < mLocationListeners.length; i++) {
            mLocationManager.removeUpdates(mLocationListeners[i]);
        }
        // stopSelf ends the started state; the service is destroyed only once no client is bound
        // either.
        stopSelf();
    }

    /**
     * Returns true if this is a foreground service.
     *
     * @return true if the service is running in the foreground
     */
    public boolean serviceIsRunningInForeground() {
        ActivityManager manager = (ActivityManager) getSystemService(
                Context.ACTIVITY_SERVICE);
        // All running services are scanned and matched by this class's name; the first match in
        // the foreground returns true.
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

    public class LocalBinder extends Binder {
        /**
         * Gives clients that bind in the same process a direct reference to this service instance.
         */
        public IQLocationService getService() {

            return IQLocationService.this;
        }
    }

}
