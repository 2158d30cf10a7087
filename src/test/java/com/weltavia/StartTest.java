package com.weltavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.weltavia.host.AppHost;
import com.weltavia.host.PageBridge;
import com.weltavia.iqmobile.IQMobile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsIQMobileWithItsWebViewAndPlugins() throws Exception {
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        AppHost.setOnline(true);
        AppHost host = new AppHost(new PrintStream(screen, true));
        IQMobile app = host.start();

        assertTrue(app == IQMobile.appMobile);
        // never signed in: the sign-in page named by the manifest, with the flavour and brand
        assertTrue(host.loadedUrl(), host.loadedUrl().startsWith("http://localhost:8765/zonecentral/?p=%7b'channel'%3a'smartapp'%2c'flavor'%3a'conedsmartapp'"));
        // the PlugPDF licence check stays in force: the stand-in refuses the key and the app says so
        assertTrue(screen.toString(), screen.toString().contains(app.getString(R.string.progress_close_msg)));

        // the plugins of config.xml answer the page through Cordova's bridge
        List<PageBridge.Result> results = host.call("AnyConnect", "getApplicationFlavor", new JSONArray(), Duration.ofSeconds(10));
        JSONObject answer = (JSONObject) results.get(0).message;
        assertEquals("SUCCESS", answer.getString("status"));
        assertEquals("conedsmartapp", answer.getJSONObject("data").getString("flavor"));
    }

    @Test
    public void aLinkOpensTheAppAndItsCommandReachesThePageOnceItsChannelIsOpen() throws Exception {
        AppHost.setOnline(true);
        AppHost host = new AppHost(new PrintStream(new ByteArrayOutputStream(), true));
        Intent link = AppHost.link(RuntimeEnvironment.getApplication().getString(R.string.url_scheme) + "://alpha.zone/?mobileaction=openitem&id=5001");
        host.start(link);

        // the page opens its channel; the link opened again brings the app back, and the page gets its command
        assertEquals("connectionchanged", ((JSONObject) host.call("AnyConnect", "callJavaScript", new JSONArray(), Duration.ofSeconds(2))
                .get(0).message).getString("action"));
        String command = null;
        for (PageBridge.Result r : host.open(link, Duration.ofSeconds(2))) {
            JSONObject event = (JSONObject) r.message;
            command = "urlschemacommand".equals(event.optString("action")) ? event.getString("data") : command;
        }
        assertEquals(link.getDataString(), command);
    }
}
