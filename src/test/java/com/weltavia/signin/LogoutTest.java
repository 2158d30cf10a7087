package com.weltavia.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.weltavia.host.AppHost;
import com.weltavia.host.SignedIn;
import com.weltavia.servermodel.AppUser;
import com.weltavia.service.Configuration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

/** Stored zones can be listed and removed; logging out removes the zone, so the next start shows the sign-in page. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logoutRemovesTheZoneAndTheNextStartSignsInAgain() throws Exception {
        SignedIn s = new SignedIn();
        File zone = new File(Configuration.getCurrentZoneRootDir());
        assertTrue(zone.isDirectory());
        // the signed-in zone is among the stored zones until it is removed
        JSONArray sites = SignInTest.answer(s, "SiteHandler", "getSite", new JSONArray("[{\"id\":\"7\"}]")).getJSONArray("data");
        assertEquals("alpha.zone", sites.getJSONObject(0).getString("SiteName"));
        assertEquals("SUCCESS", SignInTest.answer(s, "SiteHandler", "removeSite", new JSONArray("[{\"id\":\"7\"}]")).getString("status"));
        assertEquals(0, SignInTest.answer(s, "SiteHandler", "getSite", new JSONArray("[{\"id\":\"7\"}]")).getJSONArray("data").length());

        assertEquals("SUCCESS", SignInTest.answer(s, "SiteHandler", "logout", new JSONArray()).getString("status"));
        assertFalse(new File(Configuration.getLastLoggedInZone()).exists());
        assertFalse(zone.exists());
        assertNull(AppUser.getCurrentUser());
        // removeSite needs the zone's id
        assertFalse(s.call("SiteHandler", "removeSite", new JSONArray("[{}]")).success);

        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // what the first run started is gone with it
        }
        AppHost again = new AppHost(new PrintStream(new ByteArrayOutputStream(), true));
        again.start();
        assertTrue(again.loadedUrl(), again.loadedUrl().startsWith("http://localhost:8765/zonecentral/"));
    }
}
