package com.weltavia.BackgroundTask;

import android.os.Handler;
import android.os.Looper;

import com.weltavia.IQLocationManger.IQLocationManager;
import com.weltavia.IQLocationManger.LocationRepo;
import com.weltavia.IQLocationManger.LocationTrackingHandler;
import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.iqmobile.IQMobile;
import com.weltavia.iqmobile.core.NetworkUtils;
import com.weltavia.servermodel.AppUser;
import com.weltavia.service.AnyConnectRestClient;
import com.weltavia.service.Configuration;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Buffers the device's location fixes in the devicelocations table and uploads them to the
 * AnyConnect "location" endpoint. Every IQMobile.locationSyncTimer seconds, while a user is signed
 * in, the loop stores the current fix (a fix that has not moved only while GPS time tracking is on)
 * and sends the oldest buffered fixes; a batch is deleted only after the server accepted it. The
 * server answers with the tracked items the device is inside; those entered and left since the
 * last answer go to the page (geofence entry and exit events).
 * Each instance brings its own backgroundThread, but only one loop runs at a time: a thread started
 * while another loop runs ends at once.
 */
public class BackgroundDeviceLocationService {
    private static final String TAG = "BackgroundDeviceLocationService";
    private static final int BATCH_SIZE = 50;
    private static final long UPLOAD_WAIT_MINUTES = 5;

    private static final AtomicBoolean sLoopRunning = new AtomicBoolean(false);
    private static volatile boolean sGPGTracking = false;

    public final Thread backgroundThread = new Thread(new Runnable() {
        @Override
        public void run() {
            if (!sLoopRunning.compareAndSet(false, true)) {
                return;
            }
            try {
                while (AppUser.getCurrentUser() != null) {
                    LocationRepo repo = new LocationRepo();
                    if (repo.getWritableDb() != null) {
                        recordCurrentLocation(repo);
                        uploadLocations(repo);
                    }
                    Thread.sleep(IQMobile.locationSyncTimer * 1000L);
                }
            } catch (InterruptedException e) {
                Log.d(TAG, "Location upload stopped");
            } finally {
                sLoopRunning.set(false);
            }
        }
    }, TAG);

    /**
     * Switched on when the user starts GPS time tracking for a project: from then on a fix is
     * stored every round, also when the device has not moved.
     */
    public static void setGPGTracking(boolean isTracking) {
        sGPGTracking = isTracking;
    }

    private void recordCurrentLocation(LocationRepo repo) {
        try {
            JSONObject fix = IQLocationManager.getInstance().getDeviceLocationObject();
            if (fix != null && (fix.optInt("locDiff") == 1 || sGPGTracking)) {
                repo.addOrUpdateFromJson(fix);
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }
    }

    private void uploadLocations(final LocationRepo repo) throws InterruptedException {
        AppUser user = AppUser.getCurrentUser();
        if (user == null || !NetworkUtils.isConnected()) {
            return;
        }
        final JSONArray locations = repo.getLocationData(BATCH_SIZE);
        if (locations.length() == 0) {
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        try {
            JSONObject body = new JSONObject();
            body.put("userId", user.getUserId());
            body.put("sessionId", user.getSessionId());
            body.put("deviceId", Configuration.DeviceId);
            body.put("locations", locations);
            // Projects whose time tracking the user declined; null (none) leaves the key out.
            body.put("discardedProjectIds", LocationTrackingHandler.getListOfCommaSepratedDiscardedProjectID());
            AnyConnectRestClient.postJson(Configuration.ApiEndPoints.buildUrl("location"), body, null, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    repo.deleteLocations(locations.length());
                    try {
                        // The answer lists the tracked items the device is now inside (id and name).
                        JSONArray inside = new JSONArray(responseString);
                        notifyGeoEvents(repo.getListOfGPSItemsWithEntryEvent(inside), true);
                        notifyGeoEvents(repo.getListOfGPSItemsWithExitEvent(inside), false);
                    } catch (JSONException e) {
                        Log.e(TAG, "JSONException", e);
                    }
                    done.countDown();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.e(TAG, "Location upload failed (" + statusCode + ")", throwable);
                    done.countDown();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            return;
        }
        // The next round reads the oldest rows again, so it waits until this batch is settled.
        done.await(UPLOAD_WAIT_MINUTES, TimeUnit.MINUTES);
    }

    /**
     * Hands each item entered (true) or exited (false) to the page, or to a notification while the
     * app is in the background, on the main thread: the notification's Handler needs its Looper.
     */
    private static void notifyGeoEvents(final JSONArray items, final boolean entry) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < items.length(); i++) {
                    new LocationTrackingHandler().notifyLocationTrackingStatus(items.optJSONObject(i), entry);
                }
            }
        });
    }
}
