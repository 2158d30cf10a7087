/*
 * Exercises the 360-camera calls of the MediaLauncher page plugin in one test: registration,
 * reading the registered camera, a background capture, downloading it into the queued files, and a
 * capture whose network request fails. Each call goes through the host's page. ok() answers the
 * camera Wi-Fi requests the app registers with ConnectivityManager, then waits for the page's
 * answer. The static answered set makes awaitCameraRequest return only requests made since the
 * previous ones, so each is answered once. The capture needs the camera registered and kept in the
 * data-sync settings, and the download uses the capture's answer.
 */
package com.weltavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.weltavia.host.PageBridge;
import com.weltavia.host.SignedIn;
import com.weltavia.service.Configuration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Base64;

/**
 * The 360 camera through MediaLauncher, against the stand-in camera of the zone server (the
 * setting theta_osc_url). The device's part is the system joining the camera's Wi-Fi when the app
 * asks for it (the network request is answered through Robolectric's ConnectivityManager).
 */
@RunWith(RobolectricTestRunner.class)
public class ThetaCameraTest {

    /**
     * Used as the cameraId, inside the expected SSID and as the serialNumber in the data-sync
     * settings; these must agree for get360CameraInfo to return it.
     */
    static final String SERIAL = "00118200";

    @Test
    public void registerCaptureWithoutPreviewAndDownload() throws Exception {
        SignedIn s = new SignedIn();
        // nothing registered yet
        assertEquals("No camera registered!!", error(s.call("MediaLauncher", "get360CameraInfo", new JSONArray())));
        assertEquals("not a valid cameraId", error(s.call("MediaLauncher", "register360Camera", arg(new JSONObject().put("cameraId", " ")))));

        JSONObject wifi = ok(s, "register360Camera", arg(new JSONObject().put("cameraId", SERIAL)), true).getJSONObject("Data");
        assertEquals("THETA" + SERIAL + ".OSC", wifi.getString("ssid"));
        // Counts every IQWifiManager callback still held by ConnectivityManager, answered or not,
        // so zero means the request was released after registering.
        assertEquals("the camera's network is given back", 0, cameraRequests());

        // the page keeps the camera in the zone's settings, with the preview off
        s.call("AnyConnect", "setDataSyncSettings", arg(new JSONObject().put("iq360Settings", new JSONObject()
                .put("thetaCameras", new JSONArray().put(new JSONObject().put("serialNumber", SERIAL).put("isActive", true)))
                .put("enableSketch360Preview", 0))));
        // get360CameraInfo makes no network request, so joinsCamera is false; with true,
        // awaitCameraRequest would fail after 10 s.
        assertEquals(SERIAL, ok(s, "get360CameraInfo", new JSONArray(), false).getJSONObject("Data").getString("cameraId"));

        // a picture taken in the background: the camera is set to image mode and shoots
        JSONObject session = new JSONObject().put("previewPref", false).put("srcType", 1).put("mediatype", 1)
                .put("downloadImage", false).put("fileId", "F360-1");
        // Answers the camera's network request, then takes the first entry of the answer's Data
        // array.
        JSONObject shot = ok(s, "start360Session", arg(session), true).getJSONArray("Data").getJSONObject(0);
        assertEquals(SERIAL, shot.getString("cameraId"));
        assertTrue(shot.getString("thetaFileUrl").startsWith("http://localhost:8765/theta/files/"));

        // its download from the camera lands in the queued files, with the date the camera gives
        JSONObject file = ok(s, "download360ImagesFromCamera", new JSONArray().put(new JSONArray().put(shot)), true)
                .getJSONArray("Data").getJSONObject(0);
        // The saved name is the session's fileId plus ".jpg".
        assertEquals("F360-1.jpg", file.getString("name"));
        assertEquals(".iq360", file.getString("fileType"));
        assertTrue(file.has("exifDateTime"));
        // The expected bytes come from the scene in the zone server's example JSON and must equal
        // the queued file byte for byte.
        byte[] scene = Base64.getDecoder().decode(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/zone-server/example-zone.json"))))
                .getJSONObject("thetaCamera").getJSONObject("scene").getString("base64"));
        assertTrue(java.util.Arrays.equals(scene, Files.readAllBytes(new File(Configuration.getQueuedFilePath("F360-1")).toPath())));

        // the camera's network is not there: the session fails and says why
        String id = s.host.page().exec("MediaLauncher", "start360Session", arg(session.put("fileId", "F360-2")));
        // session.put changed fileId to F360-2 on the same object, so only the file id differs
        // from the first session; every fresh request is refused with onUnavailable.
        for (ConnectivityManager.NetworkCallback c : awaitCameraRequest(s)) {
            c.onUnavailable();
        }
        PageBridge.Result failed = await(s, id);
        assertFalse(failed.success);
        assertEquals("Failed to capture image", ((JSONObject) failed.message).getString("message"));
    }

    /** A MediaLauncher 360 call whose camera network request the system answers; its success answer. */
    private static JSONObject ok(SignedIn s, String action, JSONArray args, boolean joinsCamera) throws Exception {
        // exec returns the callback id that await matches against the page's results.
        String id = s.host.page().exec("MediaLauncher", action, args);
        if (joinsCamera) {
            // Every fresh request is answered with onAvailable.
            for (ConnectivityManager.NetworkCallback c : awaitCameraRequest(s)) {
                c.onAvailable(ShadowNetwork.newInstance(360));
            }
        }
        PageBridge.Result r = await(s, id);
        // The result's text becomes the failure message, showing why a call failed.
        assertTrue(String.valueOf(r), r.success);
        return (JSONObject) r.message;
    }

    /**
     * The reverse of ok(): asserts the call failed and returns its message.
     */
    private static String error(PageBridge.Result r) throws Exception {
        assertFalse(String.valueOf(r), r.success);
        return ((JSONObject) r.message).getString("message");
    }

    private static JSONArray arg(JSONObject o) {
        return new JSONArray().put(o);
    }

    private static java.util.List<ConnectivityManager.NetworkCallback> cameraCallbacks() {
        java.util.List<ConnectivityManager.NetworkCallback> found = new java.util.ArrayList<>();
        for (ConnectivityManager.NetworkCallback c : shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
            if (c.getClass().getName().startsWith("com.weltavia.iq3dviewer.iq360.IQWifiManager")) {
                found.add(c);
            }
        }
        return found;
    }

    private static int cameraRequests() {
        return cameraCallbacks().size();
    }

    /**
     * Holds every callback already handed out, so later calls only get requests the app made
     * afterwards.
     */
    private static final java.util.Set<ConnectivityManager.NetworkCallback> answered = new java.util.HashSet<>();

    /** The camera network requests the app made since the last ones answered. */
    private static java.util.List<ConnectivityManager.NetworkCallback> awaitCameraRequest(SignedIn s) throws Exception {
        java.util.List<ConnectivityManager.NetworkCallback> fresh = new java.util.ArrayList<>();
        // Up to 200 × 50 ms = 10 s; each pass re-reads the callbacks and removes those already
        // answered, stopping once something new is left.
        for (int i = 0; i < 200 && fresh.isEmpty(); i++) {
            s.host.pump(Duration.ofMillis(50));
            fresh = cameraCallbacks();
            fresh.removeAll(answered);
        }
        assertFalse("the app asks for the camera's Wi-Fi", fresh.isEmpty());
        // Marked answered before returning, so the next call does not hand out the same requests
        // again.
        answered.addAll(fresh);
        return fresh;
    }

    private static PageBridge.Result await(SignedIn s, String callbackId) throws Exception {
        // Up to 400 × 50 ms = 20 s; results with status 0 are passed over.
        for (int i = 0; i < 400; i++) {
            s.host.pump(Duration.ofMillis(50));
            for (PageBridge.Result r : s.host.page().poll()) {
                if (r.callbackId.equals(callbackId) && r.status != 0) {
                    return r;
                }
            }
        }
        // Appends the host's screen output to show what the app reported.
        throw new AssertionError("no answer to " + callbackId + "\n" + s.screen);
    }
}
