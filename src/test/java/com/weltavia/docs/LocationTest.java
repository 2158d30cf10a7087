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
import android.preference.PreferenceManager;

import com.weltavia.IQLocationManger.LocationTrackingHandler;
import com.weltavia.R;
import com.weltavia.host.PageBridge;
import com.weltavia.host.SignedIn;
import com.weltavia.service.Configuration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;
import java.util.Collections;

/** J29: the device's location (Android's location service), its details, tracking, and the Trimble receiver. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private SignedIn s;

    private JSONObject call(String action, String args) throws Exception {
        return s.answer("AnyConnect", action, args);
    }

    @Test
    public void theDevicesFixReachesThePageAlsoWhenTheTrimbleReceiverIsAway() throws Exception {
        // the user lets the app use location, and the device's location is on
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locations).setLocationEnabled(true);
        s = new SignedIn();

        // the zone's web app has loaded its home screen: location updates start; a GPS fix comes in
        s.call("AnyConnect", "onAppLoadState", new JSONArray("[{State:0}]"));
        s.host.pump(Duration.ofSeconds(1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7128);
        fix.setLongitude(-74.006);
        fix.setAltitude(12);
        fix.setAccuracy(4);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        s.host.pump(Duration.ofSeconds(1));

        JSONObject location = call("getDeviceLocation", "[{}]").getJSONObject("data");
        assertEquals(40.7128, location.getDouble("Latitude"), 1e-9);
        assertEquals(-74.006, location.getDouble("Longitude"), 1e-9);
        assertEquals(4, location.getDouble("Accuracy"), 1e-6);
        assertEquals("Device", location.getString("externalGPS"));
        JSONObject details = call("getDeviceDetails", "[]").getJSONObject("data");
        assertEquals(40.7128, details.getDouble("latitude"), 1e-9);
        assertEquals(12, details.getDouble("altitude"), 1e-9);
        assertEquals(Configuration.DeviceId, details.optString("deviceId", null));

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
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(receiver));
        String asked = s.host.page().exec("AnyConnect", "getDeviceLocation", new JSONArray("[{}]"));
        AlertDialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            s.host.pump(Duration.ofMillis(100));
            dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        }
        assertEquals("No connection", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JSONObject answer = null;
        for (int i = 0; i < 100 && answer == null; i++) {
            s.host.pump(Duration.ofMillis(100));
            for (PageBridge.Result r : s.host.page().poll()) {
                if (r.callbackId.equals(asked)) {
                    answer = ((JSONObject) r.message).getJSONObject("data");
                }
            }
        }
        assertEquals(40.7128, answer.getDouble("Latitude"), 1e-9);
        assertEquals("None", answer.getString("fixState"));
    }
}
