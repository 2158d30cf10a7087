package com.weltavia.host;

import com.weltavia.iqmobile.IQMobile;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A test's start: the stand-in zone server runs, the app starts from its launcher and signs in to the
 * example zone as the zone's sign-in page does (SiteHandler addSite), and the zone's web app is loaded.
 */
public class SignedIn {

    public final AppHost host;
    public final IQMobile app;
    public final Path dataFile;
    public final ByteArrayOutputStream screen = new ByteArrayOutputStream();

    public SignedIn() throws Exception {
        dataFile = ZoneServerProcess.start();
        AppHost.setOnline(true);
        host = new AppHost(new PrintStream(screen, true));
        app = host.start();
        host.call("SiteHandler", "addSite", signInArguments(), Duration.ofSeconds(30));
        long end = System.currentTimeMillis() + 120_000;
        while (!String.valueOf(host.loadedUrl()).contains("/www/index.html") && System.currentTimeMillis() < end) {
            host.pump(Duration.ofMillis(200));
        }
        if (!String.valueOf(host.loadedUrl()).contains("/www/index.html")) {
            throw new IllegalStateException("sign-in did not finish:\n" + screen);
        }
        host.settle(Duration.ofSeconds(1));
    }

    /** The arguments the zone's sign-in page gives addSite (its "addSite" script block). */
    public static JSONArray signInArguments() throws Exception {
        String page;
        try (Scanner in = new Scanner(new URL("http://localhost:" + ZoneServerProcess.PORT + "/zonecentral/?p=x").openStream(),
                StandardCharsets.UTF_8.name())) {
            page = in.useDelimiter("\\A").next();
        }
        Matcher m = Pattern.compile("id=\"addSite\">(.*?)</script>", Pattern.DOTALL).matcher(page);
        if (!m.find()) {
            throw new IllegalStateException("no addSite arguments in the sign-in page");
        }
        return new JSONArray(m.group(1));
    }

    /** One plugin call through the page's bridge; the last result that came back. */
    public PageBridge.Result call(String service, String action, JSONArray args) throws Exception {
        java.util.List<PageBridge.Result> results = host.call(service, action, args, Duration.ofSeconds(20));
        return results.isEmpty() ? null : results.get(results.size() - 1);
    }

    /** One plugin call that the page must get an answer to; that answer. */
    public JSONObject answer(String service, String action, String args) throws Exception {
        PageBridge.Result r = call(service, action, new JSONArray(args));
        if (r == null) {
            throw new AssertionError(action + " got no answer:\n" + screen);
        }
        return (JSONObject) r.message;
    }
}
