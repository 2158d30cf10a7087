/*
 * Checks that activation depends on a licence file. isActivateDevice fails on a fresh host, and
 * activateDevice echoes the given key while the device stays unactivated. activateDevice without
 * its key object fails.
 */
package com.weltavia.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.weltavia.host.AppHost;
import com.weltavia.host.PageBridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

/** The licence-file check stays in force; activating with a key writes no licence. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    @Test
    public void withoutALicenceFileTheDeviceIsNotActivated() throws Exception {
        AppHost.setOnline(true);
        // The host's output goes to a buffer that is never read.
        AppHost host = new AppHost(new PrintStream(new ByteArrayOutputStream(), true));
        host.start();
        // Each call returns a list of results; only the first is read.
        PageBridge.Result before = host.call("SiteHandler", "isActivateDevice", new JSONArray(), Duration.ofSeconds(5)).get(0);
        assertFalse(before.success);
        assertEquals("FAIL", ((JSONObject) before.message).getString("status"));

        JSONObject activated = (JSONObject) host.call("SiteHandler", "activateDevice", new JSONArray("[{\"key\":\"AB-12\"}]"), Duration.ofSeconds(5)).get(0).message;
        assertEquals("AB-12", activated.getString("data"));
        assertFalse(host.call("SiteHandler", "isActivateDevice", new JSONArray(), Duration.ofSeconds(5)).get(0).success);
        // a call without the key object fails
        assertFalse(host.call("SiteHandler", "activateDevice", new JSONArray(), Duration.ofSeconds(5)).get(0).success);
    }
}
