/*
 * Checks that the AnyConnect action getExternalDeviceListForType, asked as the page asks it, turns
 * Eddystone beacons heard during a scan into the zone's users or their raw UIDs. The test stores a
 * zone user whose rtlsid is UID, grants location permissions, enables the Bluetooth adapter and
 * only then signs in. scan sends each request, pumps the host, and feeds a synthetic advertisement
 * to every registered LE scan callback until the page gets an answer for that request.
 */
package com.weltavia.docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.weltavia.host.PageBridge;
import com.weltavia.host.SignedIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;

/** An Eddystone scan for the page, its beacons mapped to the zone's users. */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest {

    /**
     * 32 hex characters: uidFrame turns each pair into one byte, so this gives the frame's 16 UID
     * bytes.
     */
    private static final String UID = "edd1e9f0a1b2c3d4e5f6a1b2c3d4e5f6";

    /**
     * Set by the test before scan runs, because scan reaches the host and screen through it.
     */
    private SignedIn s;

    /** An Eddystone UID advertisement (flags, the Eddystone service, its UID frame) for the namespace + instance. */
    private static ScanRecord uidFrame(String uid) {
        // 31 bytes in all: the 13 header bytes plus the 16 UID bytes fill 29 of them, and the last
        // two stay zero.
        byte[] ad = new byte[3 + 4 + 24];
        byte[] head = {0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xAA, (byte) 0xFE, 0x17, 0x16, (byte) 0xAA, (byte) 0xFE, 0x00, (byte) 0xEE};
        System.arraycopy(head, 0, ad, 0, head.length);
        for (int i = 0; i < 16; i++) {
            // Pair i spans characters 2i to 2i+1 and lands right after the header, so i = 0 fills
            // byte 13 and i = 15 fills byte 28.
            ad[head.length + i] = (byte) Integer.parseInt(uid.substring(2 * i, 2 * i + 2), 16);
        }
        return ScanRecord.parseFromBytes(ad);
    }

    /** Asks for a scan as the page does, lets the radio hear the beacon, and returns the answer. */
    private PageBridge.Result scan(String args) throws Exception {
        // exec returns the callback id that the matching result in poll will carry.
        String asked = s.host.page().exec("AnyConnect", "getExternalDeviceListForType", new JSONArray(args));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // At most 50 rounds of 100 ms of host time, about 5 s, before the scan counts as
        // unanswered.
        for (int i = 0; i < 50; i++) {
            s.host.pump(Duration.ofMillis(100));
            // Polling comes before the radio step, so the first round checks for an answer before
            // any beacon has been heard.
            for (PageBridge.Result r : s.host.page().poll()) {
                if (r.callbackId.equals(asked)) {
                    return r;
                }
            }
            // The same advertisement, from the same device address with an RSSI of -61, is
            // delivered to every registered scan callback in each round until an answer comes
            // back.
            for (ScanCallback radio : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                radio.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                        new ScanResult(ShadowBluetoothDevice.newInstance("C4:7C:8D:6A:01:02"), uidFrame(UID), -61, System.nanoTime()));
            }
        }
        throw new AssertionError("no answer to the scan:\n" + s.screen);
    }

    @Test
    public void theBeaconsHeardDuringTheScanAreTheUsersWhoWearThem() throws Exception {
        ZoneData.rows("users", "{id:28, globalid:'5b4d0e3f1a6c4d8e0f9a8b7c6d5e4f30', firstname:'Cal', lastname:'Cruz', companyid:1,"
                + " emailid:'cal@alpha.zone', active:1, rtlsid:'" + UID + "', uniqueid:'5B4D0E3F-1A6C-4D8E-0F9A-8B7C6D5E4F30'}");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        s = new SignedIn();

        JSONArray users = ((JSONObject) scan("[{type:1, timer:2, scanDevice:true, userTags:true}]").message).getJSONArray("data");
        assertEquals(1, users.length());
        assertEquals("Cal Cruz", users.getJSONObject(0).getString("name"));
        assertEquals(28, users.getJSONObject(0).getLong("userId"));

        // With userTags false, the scan returns the heard UIDs as plain strings instead of users.
        JSONArray uids = ((JSONObject) scan("[{type:1, timer:1, userTags:false}]").message).getJSONArray("data");
        assertEquals(UID, uids.getString(0));

        // A request of type 3 comes back as a failure.
        assertFalse(scan("[{type:3}]").success);
    }
}
