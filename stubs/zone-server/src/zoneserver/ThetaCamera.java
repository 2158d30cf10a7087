// Part of the stand-in zone server (see ZoneServer): a stand-in for the 360 camera the app drives
// over its Wi-Fi with the Open Spherical Camera API (on a real camera http://192.168.1.1/osc; the
// app's setting theta_osc_url points here, at /theta/osc). It answers the commands the app sends:
// state, camera.setOptions/getOptions, camera.takePicture (in progress, then done through
// commands/status), camera.startCapture/stopCapture, camera.listFiles and camera.getLivePreview,
// and serves the files it captured under /theta/files/. A capture keeps what the camera sees: the
// data file's "thetaCamera" section, {"scene": {"text"|"base64": <image>}}; the captured files
// live as long as the server runs.
package zoneserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers Open Spherical Camera requests from memory. route serves /theta/files/ from the shot
 * list, answers commands/status from the map of pending commands and hands commands/execute to
 * execute, which keeps the capture mode, the recording start and the shots that state and
 * listFiles read back. Each capture stores the bytes of the data file's thetaCamera scene, or an
 * empty array when that section has no scene. Calls are serialized because route is synchronized.
 */
final class ThetaCamera implements ZoneServer.Services {

    private static final DateTimeFormatter THETA_TIME = DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ssxxx");

    /** A file the camera holds. */
    private static final class Shot {
        final String name;
        final boolean video;
        final byte[] data;
        final String dateTimeZone;
        final long duration;

        Shot(String name, boolean video, byte[] data, long duration) {
            this.name = name;
            this.video = video;
            this.data = data;
            this.dateTimeZone = ZonedDateTime.now(ZoneOffset.UTC).format(THETA_TIME);
            this.duration = duration;
        }
    }

    private final ZoneStore store;
    private final String base;
    private final List<Shot> shots = new ArrayList<>();
    private final Map<String, JsonObject> commands = new HashMap<>();
    private String captureMode = "image";
    private long recordingSince;

    ThetaCamera(ZoneStore store, int port) {
        this.store = store;
        this.base = "http://localhost:" + port + "/theta";
    }

    @Override
    public synchronized ZoneServer.Response route(String method, String path, Map<String, String> query, JsonObject body, byte[] raw, String contentType) {
        if (path.startsWith("/theta/files/")) {
            String name = path.substring("/theta/files/".length());
            for (Shot s : shots) {
                if (s.name.equalsIgnoreCase(name)) {
                    return new ZoneServer.Response(200, s.video ? "video/mp4" : "image/jpeg", s.data);
                }
            }
            return error(404, "invalidParameterValue", "no file " + name);
        }
        switch (path) {
            case "/theta/osc/state":
                return state();
            case "/theta/osc/commands/status": {
                // A finished answer is removed at the first status poll, so this stub reports done
                // at once and a second poll for that id is an error; a real OSC camera reports
                // inProgress until processing ends.
                JsonObject c = commands.remove(ZoneStore.str(body, "id"));
                return c == null ? error(400, "invalidParameterValue", "no command " + ZoneStore.str(body, "id")) : ZoneServer.json(200, c);
            }
            case "/theta/osc/commands/execute":
                return execute(ZoneStore.str(body, "name"), body.has("parameters") ? body.getAsJsonObject("parameters") : new JsonObject());
            default:
                return null;
        }
    }

    private ZoneServer.Response state() {
        JsonObject s = new JsonObject();
        s.addProperty("batteryLevel", 0.8);
        s.addProperty("storageUri", base + "/files/");
        s.addProperty("_captureStatus", recordingSince > 0 ? "shooting" : "idle");
        s.addProperty("_latestFileUrl", shots.isEmpty() ? "" : url(shots.get(shots.size() - 1)));
        JsonObject r = new JsonObject();
        // In this stub the fingerprint changes only when a shot is added, not when _captureStatus
        // changes, whereas the OSC API changes it on any state change.
        r.addProperty("fingerprint", "FIG_" + shots.size());
        r.add("state", s);
        return ZoneServer.json(200, r);
    }

    private ZoneServer.Response execute(String name, JsonObject parameters) {
        JsonObject results = new JsonObject();
        switch (name) {
            case "camera.setOptions": {
                JsonObject options = parameters.has("options") ? parameters.getAsJsonObject("options") : new JsonObject();
                if (options.has("captureMode")) {
                    // Only captureMode is applied; every other option in the request is ignored
                    // here, unlike a real camera.
                    captureMode = ZoneStore.str(options, "captureMode");
                }
                return done(name, null);
            }
            case "camera.getOptions": {
                JsonObject options = new JsonObject();
                options.addProperty("captureMode", captureMode);
                options.add("captureModeSupport", strings("image", "video"));
                options.addProperty("iso", 0);
                options.add("isoSupport", strings("0", "100", "200", "400"));
                options.add("previewFormatSupport", new JsonArray());
                results.add("options", options);
                return done(name, results);
            }
            case "camera.takePicture": {
                if (!captureMode.equals("image")) {
                    return error(400, "disabledCommand", "the camera is in " + captureMode + " mode");
                }
                Shot shot = new Shot(String.format("R%07d.JPG", shots.size() + 1), false, scene(), 0);
                shots.add(shot);
                // the camera answers while the picture is processed; commands/status tells when it is done
                String id = String.valueOf(commands.size() + shots.size());
                results.addProperty("fileUrl", url(shot));
                JsonObject finished = new JsonObject();
                finished.addProperty("name", name);
                finished.addProperty("state", "done");
                finished.add("results", results);
                commands.put(id, finished);
                JsonObject progress = new JsonObject();
                progress.addProperty("name", name);
                progress.addProperty("state", "inProgress");
                progress.addProperty("id", id);
                return ZoneServer.json(200, progress);
            }
            case "camera.startCapture":
                if (!captureMode.equals("video")) {
                    return error(400, "disabledCommand", "the camera is in " + captureMode + " mode");
                }
                recordingSince = System.currentTimeMillis();
                return done(name, null);
            case "camera.stopCapture": {
                if (recordingSince == 0) {
                    return error(400, "disabledCommand", "the camera is not recording");
                }
                Shot shot = new Shot(String.format("R%07d.MP4", shots.size() + 1), true, scene(),
                        Math.max(1, (System.currentTimeMillis() - recordingSince) / 1000));
                recordingSince = 0;
                shots.add(shot);
                JsonArray urls = new JsonArray();
                urls.add(url(shot));
                results.add("fileUrls", urls);
                return done(name, results);
            }
            case "camera.listFiles":
                return done(name, listFiles(parameters));
            case "camera.getLivePreview":
                return livePreview();
            default:
                return error(400, "unknownCommand", "no command " + name);
        }
    }

    /** Newest first; from _startFileUrl when given, else from startPosition; entryCount entries of fileType. */
    private JsonObject listFiles(JsonObject p) {
        String type = p.has("fileType") ? ZoneStore.str(p, "fileType") : "all";
        List<Shot> matching = new ArrayList<>();
        for (int i = shots.size() - 1; i >= 0; i--) {
            Shot s = shots.get(i);
            if (type.equals("all") || s.video == type.equals("video")) {
                matching.add(s);
            }
        }
        int start = p.has("startPosition") ? p.get("startPosition").getAsInt() : 0;
        if (p.has("_startFileUrl")) {
            start = matching.size();
            for (int i = 0; i < matching.size(); i++) {
                if (url(matching.get(i)).equalsIgnoreCase(ZoneStore.str(p, "_startFileUrl"))) {
                    start = i;
                }
            }
        }
        int count = p.has("entryCount") ? p.get("entryCount").getAsInt() : matching.size();
        boolean thumbnails = p.has("maxThumbSize") && p.get("maxThumbSize").getAsInt() > 0;
        JsonArray entries = new JsonArray();
        for (int i = start; i < matching.size() && entries.size() < count; i++) {
            Shot s = matching.get(i);
            JsonObject e = new JsonObject();
            e.addProperty("name", s.name);
            e.addProperty("fileUrl", url(s));
            e.addProperty("size", s.data.length);
            e.addProperty("dateTimeZone", s.dateTimeZone);
            if (s.video) {
                e.addProperty("duration", s.duration);
                e.addProperty("_recordTime", s.duration);
            }
            if (thumbnails && !s.video) {
                // The thumbnail is the whole stored image, whatever maxThumbSize asks for; a real
                // camera sends a scaled-down picture.
                e.addProperty("thumbnail", Base64.getEncoder().encodeToString(s.data));
            }
            entries.add(e);
        }
        JsonObject r = new JsonObject();
        r.add("entries", entries);
        r.addProperty("totalEntries", matching.size());
        return r;
    }

    /** A motion-JPEG stream of what the camera sees: a few frames, then the stream ends. */
    private ZoneServer.Response livePreview() {
        byte[] frame = scene();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Three frames and then the body ends; a real camera's live preview keeps streaming frames
        // until the client closes the connection.
        for (int i = 0; i < 3; i++) {
            byte[] head = ("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
            out.write(head, 0, head.length);
            out.write(frame, 0, frame.length);
            out.write('\r');
            out.write('\n');
        }
        return new ZoneServer.Response(200, "multipart/x-mixed-replace; boundary=frame", out.toByteArray());
    }

    private byte[] scene() {
        Object camera = store.section("thetaCamera");
        if (camera instanceof JsonObject && ((JsonObject) camera).has("scene")) {
            return ZoneStore.content(((JsonObject) camera).getAsJsonObject("scene"));
        }
        return new byte[0];
    }

    private String url(Shot s) {
        return base + "/files/" + s.name;
    }

    private static JsonArray strings(String... values) {
        JsonArray a = new JsonArray();
        for (String v : values) {
            a.add(v);
        }
        return a;
    }

    private static ZoneServer.Response done(String name, JsonObject results) {
        JsonObject r = new JsonObject();
        r.addProperty("name", name);
        r.addProperty("state", "done");
        if (results != null) {
            r.add("results", results);
        }
        return ZoneServer.json(200, r);
    }

    private static ZoneServer.Response error(int status, String code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        JsonObject r = new JsonObject();
        r.addProperty("state", "error");
        r.add("error", e);
        return ZoneServer.json(status, r);
    }
}
