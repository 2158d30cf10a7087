/*
 * Drives the signed-in app through its AnyConnect plugin under Robolectric, feeds it GPS fixes
 * through the shadow LocationManager, and checks what the page and the zone server see. Each test
 * grants location permission, switches location on and builds a fresh SignedIn. It then tells the
 * app that the page's home screen loaded (onAppLoadState with State 0) before any fix is
 * simulated. Results come back in one of two ways: as a direct answer through call, or, for calls
 * left open and for pushed events, by polling the page bridge and matching callback ids. Upload
 * checks read the line-per-upload file the zone server writes, and each wait pumps the main looper
 * until a condition holds or a minute passes.
 */
package com.weltavia.docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.weltavia.BackgroundTask.BackgroundDeviceLocationService;
import com.weltavia.IQLocationManger.LocationTrackingHandler;
import com.weltavia.R;
import com.weltavia.host.PageBridge;
import com.weltavia.host.SignedIn;
import com.weltavia.host.ZoneServerProcess;
import com.weltavia.service.Configuration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The device's location (Android's location service), its details, tracking, and the Trimble receiver. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * The signed-in app of the running test; each test assigns a new one, and call and the helpers
     * read it.
     */
    private SignedIn s;

    /**
     * Sends one AnyConnect action, with its arguments written as a JSON array literal, and returns
     * the answer object whose status, code, message or data the tests read.
     */
    private JSONObject call(String action, String args) throws Exception {
        return s.answer("AnyConnect", action, args);
    }

    @Test
    public void theDevicesFixReachesThePageAlsoWhenTheTrimbleReceiverIsAway() throws Exception {
        // the user lets the app use location, and the device's location is on
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Kept in a local because the same shadow manager is used again below to simulate the fix.
        LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locations).setLocationEnabled(true);
        s = new SignedIn();

        // the zone's web app has loaded its home screen: location updates start; a GPS fix comes in
        s.call("AnyConnect", "onAppLoadState", new JSONArray("[{State:0}]"));
        // A second of pumping lets the app act on the load state and register for updates before
        // the fix is simulated; a fix sent earlier could reach no listener.
        s.host.pump(Duration.ofSeconds(1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7128);
        fix.setLongitude(-74.006);
        fix.setAltitude(12);
        fix.setAccuracy(4);
        // Stamped with the current wall-clock time, so the fix looks as fresh as one just
        // received.
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        s.host.pump(Duration.ofSeconds(1));

        // The empty object in the array is the options argument; the answer's data uses
        // capitalised keys, and externalGPS names the source that gave the fix.
        JSONObject location = call("getDeviceLocation", "[{}]").getJSONObject("data");
        assertEquals(40.7128, location.getDouble("Latitude"), 1e-9);
        assertEquals(-74.006, location.getDouble("Longitude"), 1e-9);
        assertEquals(4, location.getDouble("Accuracy"), 1e-6);
        assertEquals("Device", location.getString("externalGPS"));
        // getDeviceDetails takes an empty argument array and answers in lower-case keys; the
        // altitude of 12 comes from the same fix.
        JSONObject details = call("getDeviceDetails", "[]").getJSONObject("data");
        assertEquals(40.7128, details.getDouble("latitude"), 1e-9);
        assertEquals(12, details.getDouble("altitude"), 1e-9);
        // optString with a null default makes a missing deviceId fail the comparison instead of
        // throwing.
        assertEquals(Configuration.DeviceId, details.optString("deviceId", null));

        // A tracking start with a project id answers SUCCESS and leaves that id in the handler's
        // static map, which later tests in the same process also see; with no argument at all it
        // answers FAIL.
        assertEquals("SUCCESS", call("startLocationTracking", "[{tracktimestatus:true, projectId:'301'}]").getString("status"));
        assertTrue(LocationTrackingHandler.mTrackProjectIds.containsKey("301"));
        assertEquals("FAIL", call("startLocationTracking", "[]").getString("status"));

        // the Trimble receiver is chosen and set up, a paired R2 is near, but it does not connect:
        // the user is asked, takes the device's GPS, and the page gets the device's fix
        PreferenceManager.getDefaultSharedPreferences(s.app).edit().putString(s.app.getString(R.string.key_external_device_gps), "Trimble").commit();
        call("setExternalGpsSettings", "[{TrimbleAuthSettings:{appid:'0f8fad5b-d9cb-469f-a165-70867728950e', appname:'IQMobile', authkey:'k1'},"
                + " RtkNtripSettings:{rtkmountpoint:'RTCM3', username:'ann', password:'pw', rtkipaddress:'localhost', rtkport:'2101'}}]");
        BluetoothDevice receiver = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(receiver).setName("Trimble R2 5528");
        // Making it the only bonded device gives the app exactly one paired receiver to look for.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(receiver));
        // exec only sends the call and returns its callback id: the answer waits on the user's
        // choice in the dialog, so it is collected later by polling.
        String asked = s.host.page().exec("AnyConnect", "getDeviceLocation", new JSONArray("[{}]"));
        AlertDialog dialog = null;
        // Polls up to 100 times at 100 ms, about ten seconds in all, for the dialog the app raises
        // when the receiver cannot be reached.
        for (int i = 0; i < 100 && dialog == null; i++) {
            s.host.pump(Duration.ofMillis(100));
            dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        }
        assertEquals("No connection", shadowOf(dialog).getTitle().toString());
        // The positive button picks the device's own GPS, and clicking it is what lets the open
        // call complete.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JSONObject answer = null;
        // A second wait of up to about ten seconds drains the page's results and keeps only the
        // one whose callback id matches the exec above; results for other callbacks are dropped.
        for (int i = 0; i < 100 && answer == null; i++) {
            s.host.pump(Duration.ofMillis(100));
            for (PageBridge.Result r : s.host.page().poll()) {
                if (r.callbackId.equals(asked)) {
                    answer = ((JSONObject) r.message).getJSONObject("data");
                }
            }
        }
        assertEquals(40.7128, answer.getDouble("Latitude"), 1e-9);
        // The latitude is the device fix from earlier, and fixState reads None for it.
        assertEquals("None", answer.getString("fixState"));
    }

    /**
     * Tracks project 301, then sends one fix inside the geofence, one still inside and one
     * outside, and expects exactly one entry event and then one exit event on the page's event
     * channel.
     */
    @Test
    public void aTrackedItemsGeofenceSendsThePageItsEntryAndExit() throws Exception {
        // Runs before new SignedIn, so the 5-second upload interval is already in the zone data
        // when the app signs in.
        uploadsEveryFiveSeconds();
        s = new SignedIn();
        // The callJavaScript callback is left open and serves as the channel on which the app
        // pushes events to the page; its id is what geoEvents filters by.
        String channel = s.host.page().exec("AnyConnect", "callJavaScript", new JSONArray());
        s.call("AnyConnect", "onAppLoadState", new JSONArray("[{State:0}]"));
        call("startLocationTracking", "[{tracktimestatus:true, projectId:'301'}]");
        List<JSONObject> events = new ArrayList<>();

        // inside the deck inspection's geofence (150 m): one entry; the user starts tracking its time
        fixAt(40.7131, -74.0061);
        // The events list accumulates across geoEvents calls, so the count is the total seen so
        // far.
        waitFor(() -> geoEvents(channel, events) == 1);
        assertEquals(5001, events.get(0).getInt("id"));
        assertEquals("Deck inspection", events.get(0).getString("name"));
        // geoEvent 1 marks the entry; the exit below carries 0.
        assertEquals(1, events.get(0).getInt("geoEvent"));
        call("startLocationTracking", "[{tracktimestatus:true, projectId:'5001'}]");
        // still inside: two more uploads bring nothing new
        fixAt(40.7127, -74.0058);
        int uploads = uploads();
        // At one upload every 5 seconds, waiting for two more lines means about ten seconds of
        // uploads have passed since this fix, before the event count is checked.
        waitFor(() -> uploads() >= uploads + 2);
        assertEquals(1, geoEvents(channel, events));
        // outside it: the exit
        fixAt(40.7161, -74.0043);
        waitFor(() -> geoEvents(channel, events) == 2);
        assertEquals(5001, events.get(1).getInt("id"));
        assertEquals(0, events.get(1).getInt("geoEvent"));
    }

    /**
     * Checks that a fix moved only in latitude still counts as a move and is uploaded.
     */
    @Test
    public void aFixThatMovesDueNorthIsUploaded() throws Exception {
        uploadsEveryFiveSeconds();
        // no GPS time tracking (another test of this class may have started it): only a moved fix is stored
        BackgroundDeviceLocationService.setGPGTracking(false);
        s = new SignedIn();
        s.call("AnyConnect", "onAppLoadState", new JSONArray("[{State:0}]"));
        fixAt(40.7131, -74.0061);
        // received returns the whole upload file as text, so the check is a substring match on the
        // printed latitude.
        waitFor(() -> received().contains("40.7131"));
        // the user walks due north: only the latitude changes, and the new fix is uploaded too
        fixAt(40.7161, -74.0061);
        waitFor(() -> received().contains("40.7161"));
    }

    /** The app may locate the device, and the zone has it upload its location every 5 seconds. */
    private static void uploadsEveryFiveSeconds() throws Exception {
        // Each caller runs this before building SignedIn, so permission, location and the interval
        // are all in place when the app starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLocationEnabled(true);
        // Edits the zone server's data through a callback; the JSONException is rethrown unchecked
        // so that it can leave the lambda.
        ZoneServerProcess.change(d -> {
            try {
                // Only this serverConfig key is replaced; the other keys stay as they are.
                d.getJSONObject("zone").getJSONObject("serverConfig").put("LocationSyncInterval", 5);
            } catch (org.json.JSONException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    /** The location uploads the zone server has received. */
    private static String received() throws Exception {
        // A missing file means nothing has been uploaded yet, and it reads as the empty string.
        File f = new File(ZoneServerProcess.store(), "received/devicelocation.jsonl");
        return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
    }

    /**
     * Simulates one GPS fix with 4 m accuracy at the given coordinates, stamped with both
     * wall-clock time and the device's elapsed-realtime clock.
     */
    private void fixAt(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(4);
        fix.setTime(System.currentTimeMillis());
        // The elapsed-realtime stamp comes from the shadow SystemClock, so it agrees with the
        // device's clock rather than the JVM's.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    /** How many location uploads the zone server has received. */
    private static int uploads() throws Exception {
        File f = new File(ZoneServerProcess.store(), "received/devicelocation.jsonl");
        // Each upload is one line of the JSON-lines file, so the line count is the upload count; a
        // missing file counts as 0.
        return f.exists() ? Files.readAllLines(f.toPath()).size() : 0;
    }

    /** Adds the page's new locationTrackingStatus events on the channel to the list; how many it holds. */
    private int geoEvents(String channel, List<JSONObject> events) throws Exception {
        // Pumps 200 ms first, so pending results reach the bridge before it is polled.
        s.host.pump(Duration.ofMillis(200));
        for (PageBridge.Result r : s.host.page().poll()) {
            // Keeps only results on the channel's callback whose message is a JSON object with
            // action locationTrackingStatus; the poll's other results are discarded.
            if (r.callbackId.equals(channel) && r.message instanceof JSONObject && "locationTrackingStatus".equals(((JSONObject) r.message).optString("action"))) {
                events.add(((JSONObject) r.message).getJSONObject("data"));
            }
        }
        return events.size();
    }

    /**
     * Calls the condition first, so one that already holds returns without pumping; otherwise it
     * pumps in 200 ms steps for up to 60 seconds, then fails with the current screen log for
     * diagnosis.
     */
    private void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; the screen:\n" + s.screen);
            }
            s.host.pump(Duration.ofMillis(200));
        }
    }
}
