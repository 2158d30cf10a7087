/*
 * Builds a signed-in zone through SignedIn and checks the installed zone files. It waits for the
 * symbols cache sync to finish, then runs the page's bootstrap calls against their expected
 * answers. A second AppHost is then started with the network off, and it must load the same local
 * index file. The answer and data helpers unwrap bridge results and are shared by the other tests
 * in this package.
 */
package com.weltavia.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.weltavia.clientmodel.Constants;
import com.weltavia.host.AppHost;
import com.weltavia.host.SignedIn;
import com.weltavia.iqmobile.IQUtils;
import com.weltavia.service.Configuration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

/** Sign-in to a zone through SiteHandler addSite, the bootstrap answers, and the offline restart. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void addSiteInstallsTheZoneAndAnOfflineRestartReloadsIt() throws Exception {
        SignedIn s = new SignedIn();
        String index = s.host.loadedUrl();
        assertEquals("file:///" + Configuration.getCurrentZoneIndexFile(), index);
        // zone folder, session and server files, web package and database are in place
        assertTrue(new File(Configuration.getCurrentZoneIndexFilePath()).isFile());
        assertTrue(new File(Configuration.getCurrentZoneDatabaseFile()).isFile());
        JSONObject session = new JSONObject(IQUtils.readFile(new File(Configuration.getSessionFile())));
        // This is the session id from sign-in, which setSession replaces below.
        assertEquals("s-ann-0001", session.getJSONObject("data").getString("sessionid"));
        assertTrue(new File(Configuration.getServerConfigFile()).isFile());
        // The last-zone file is comma-separated: the app zone id, then the zone id 7, then further
        // fields.
        assertTrue(IQUtils.readFile(new File(Configuration.getLastLoggedInZone())).startsWith(Configuration.getCurrentZoneData().generateAppzoneId() + ",7,"));
        // the side sketch sync leaves every cached list in place
        File symbols = new File(Configuration.getCurrentAppZoneSymbolsDataCache());
        // Waits until the content ends with "}", up to 100 pumps of 100 ms, so JSON still being
        // written is not parsed.
        for (int i = 0; i < 100 && !IQUtils.readFile(symbols).trim().endsWith("}"); i++) {
            s.host.pump(java.time.Duration.ofMillis(100));
        }
        assertTrue(new JSONObject(IQUtils.readFile(symbols)).has("paletteSmartApps"));

        // the page's bootstrap calls
        assertEquals(0, data(s, "AnyConnect", "getAppInitializeState", new JSONArray()).getInt("InitializeState"));
        // The first call answers 0 and the second -1, so the state is expected to change once it
        // has been read.
        assertEquals(-1, data(s, "AnyConnect", "getAppInitializeState", new JSONArray()).getInt("InitializeState"));
        s.call("AnyConnect", "onAppLoadState", new JSONArray("[{\"State\":" + Constants.AppCacheState.CACHE_STOPPED.ordinal() + "}]"));
        // Reporting that caching stopped is expected to mark the install complete; both are
        // compared by enum ordinal.
        assertEquals(Constants.AppInstallState.INSTALL_STATE_COMPLETE.ordinal(), Configuration.getAppInstallState());
        assertEquals("SUCCESS", answer(s, "SiteHandler", "setSession", new JSONArray("[\"s-ann-0002\"]")).getString("status"));
        assertEquals("s-ann-0002", answer(s, "SiteHandler", "getCookie", new JSONArray()).getString("data"));
        // The answers are strings: "True" here while online, and "False" from the offline restart
        // below.
        assertEquals("True", answer(s, "AnyConnect", "notifyOfflineStatus", new JSONArray()).getString("data"));
        assertEquals("false", answer(s, "SiteHandler", "getLocalAppMode", new JSONArray()).getString("data"));
        // An empty argument object, and below a missing argument, both answer FAIL.
        assertEquals("FAIL", answer(s, "AnyConnect", "zoneCachingErrorHandler", new JSONArray("[{}]")).getString("status"));
        assertEquals("FAIL", answer(s, "SiteHandler", "setAppState", new JSONArray()).getString("status"));

        // a restart without a network reloads the last zone from the device
        AppHost.setOnline(false);
        // Drains the activities the first run started, so the new host does not pick one of them
        // up.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // what the first run started is gone with it
        }
        AppHost offline = new AppHost(new PrintStream(new ByteArrayOutputStream(), true));
        offline.start();
        assertEquals("file:///" + Configuration.getCurrentZoneIndexFile(), offline.loadedUrl());
        // The first result's message is cast to JSONObject, with a 10-second wait for it.
        assertEquals("False", ((JSONObject) offline.call("AnyConnect", "notifyOfflineStatus", new JSONArray(),
                java.time.Duration.ofSeconds(10)).get(0).message).getString("data"));
    }

    /**
     * Casts the bridge result's message to JSONObject; an answer of another type throws
     * ClassCastException.
     */
    static JSONObject answer(SignedIn s, String service, String action, JSONArray args) throws Exception {
        return (JSONObject) s.call(service, action, args).message;
    }

    /**
     * Takes the answer's data object; a missing or non-object data throws JSONException.
     */
    static JSONObject data(SignedIn s, String service, String action, JSONArray args) throws Exception {
        return answer(s, service, action, args).getJSONObject("data");
    }
}
