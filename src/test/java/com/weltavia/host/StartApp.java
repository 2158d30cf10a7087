package com.weltavia.host;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;

/**
 * The start: the app under Robolectric, from the manifest's launcher, then the example host part.
 * The web page that normally calls the plugins is served by the zone and is not in this project, so
 * this reads plugin calls from standard input, one a line ("Service action [json args]"), sends each
 * through Cordova's bridge as the page's cordova.exec would, and prints each result that comes back
 * to the page. An action in double quotes may hold spaces; a line "open <link>" opens a link again
 * while the app runs, and -Dlink=<link> starts the app from a link. It runs with Robolectric's native
 * graphics, so the images the app decodes are the real ones. Run it with build/start.sh (see README).
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        AppHost.setOnline(!"offline".equals(System.getProperty("network")));
        AppHost host = new AppHost(System.out);
        String link = System.getProperty("link");
        if (link == null) {
            host.start();
        } else {
            host.start(AppHost.link(link));
        }
        long wait = Long.getLong("wait", 30);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("open ")) {
                // a link opened again while the app runs
                System.out.println("-> " + line);
                host.open(AppHost.link(line.substring(5).trim()), Duration.ofSeconds(wait));
                continue;
            }
            String[] parts = line.split(" ", 3);
            // an action in double quotes may hold spaces ("saveWaypointData " has a trailing one)
            java.util.regex.Matcher quoted = java.util.regex.Pattern.compile("(\\S+) \"([^\"]*)\" ?(.*)").matcher(line);
            if (quoted.matches()) {
                parts = quoted.group(3).isEmpty() ? new String[]{quoted.group(1), quoted.group(2)}
                        : new String[]{quoted.group(1), quoted.group(2), quoted.group(3)};
            }
            if (parts.length < 2) {
                System.out.println("usage: Service action [json args]");
                continue;
            }
            System.out.println("-> " + line);
            host.call(parts[0], parts[1], new JSONArray(parts.length > 2 ? parts[2] : "[]"), Duration.ofSeconds(wait));
            host.settle(Duration.ofSeconds(2));
        }
        host.settle(Duration.ofSeconds(wait));
    }
}
