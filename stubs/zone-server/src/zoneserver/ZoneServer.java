// Stand-in zone server. It stands in for the zone server that the app signs in to and syncs with
// (the zone-central sign-in page, the zone URL and the AnyConnect device-sync service), which
// cannot be had here. It serves, on one local port, what the app's client code asks for: the
// sign-in page, server config and session validation, the zone's web-app package, the zone
// database and its deltas, the JSON device sync, the dependent-field, list-manager and data-source
// databases, data sets, streams and single files, map tiles and checklist templates, schema
// updates, sketch pages and the black-box read service, and it takes the app's uploads. Every answer is computed from the store (ZoneStore): the user's data file, read again
// when it changes, plus what the app sent.
//
// Start: stubs/zone-server/run.sh <data.json> [port] [store-dir]
//   or:  java -cp <classes + sqlite-jdbc + gson> -Dzoneserver.home=stubs/zone-server
//             zoneserver.ZoneServer <data.json> [port] [store-dir]
// URL bases: the zone URL is http://<zone name>:<port>/ (ZONE paths at the root; build/hosts points
// the zone's name at this machine), the AnyConnect base http://localhost:<port>/anyconnect/ until the
// server config names http://<zone name>:<port>/anyconnect/, and the sign-in page
// http://localhost:<port>/zonecentral/.
package zoneserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/**
 * Listens only on the loopback address, so only clients on this same machine can reach it. The
 * zone server it imitates is reached over the network by the app's devices. The sign-in page asks
 * for no password. Any user the data file lists can be signed in by name, or the first one by
 * default.
 */
public final class ZoneServer {

    /** A database the app asked for (the zone database, a delta, the smart items, a dependent delta or a data set), built in the background. */
    private static final class DbRequest {
        volatile String status = "Processing";
        volatile byte[] gzip;
    }

    private static final class Request {
        String method;
        String path;
        String lower;
        String[] segments;
        Map<String, String> query = new HashMap<>();
        byte[] body;
        String contentType;
        String cookie;

        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException notJson) {
                return new JsonObject();
            }
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    static final class Response {
        final int status;
        final String type;
        final byte[] body;

        Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private final Path home;
    private final int port;
    private final ZoneStore store;
    private final Map<String, DbRequest> requests = new ConcurrentHashMap<>();
    private final ExecutorService builder = Executors.newSingleThreadExecutor();
    private HttpServer server;
    private ServerSocket front;
    private final ExecutorService relays = Executors.newCachedThreadPool();
    /** The services of the zone's devices and viewers (each in its own file); a path none of them serves goes on below. */
    interface Services {
        Response route(String method, String path, Map<String, String> query, JsonObject body, byte[] raw, String contentType) throws Exception;
    }

    private final List<Services> services;

    public ZoneServer(Path home, Path dataFile, int port, Path storeDir) throws Exception {
        this.home = home;
        this.port = port;
        this.store = new ZoneStore(dataFile, home.resolve("schema.sql"), storeDir);
        this.services = java.util.Arrays.asList(new ViewerServices(store), new ThetaCamera(store, port), new LiveLinkServices(store));
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: ZoneServer <data.json> [port] [store-dir]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        Path store = args.length > 2 ? Paths.get(args[2])
                : Paths.get(System.getProperty("java.io.tmpdir"), "zoneserver-" + port);
        Path home = Paths.get(System.getProperty("zoneserver.home", "stubs/zone-server"));
        ZoneServer s = new ZoneServer(home, Paths.get(args[0]), port, store);
        s.start();
        System.out.println("zone server on http://localhost:" + port + "/ (store " + store.toAbsolutePath() + ")");
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        front = new ServerSocket(port, 50, loopback);
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        int inner = server.getAddress().getPort();
        Thread accept = new Thread(() -> {
            while (!front.isClosed()) {
                try {
                    Socket client = front.accept();
                    relays.execute(() -> relay(client, inner));
                } catch (IOException closed) {
                    return;
                }
            }
        }, "zoneserver-accept");
        accept.start();
    }

    public void stop() throws IOException {
        front.close();
        server.stop(0);
        builder.shutdownNow();
        relays.shutdownNow();
    }

    /**
     * The JDK's HTTP server refuses request targets that start with "//", and the app sends them
     * (it joins "ZONE" + "/" + "/enterprisedesktop/..."). So the port is taken by this relay: it
     * collapses repeated slashes in the request path, asks for "Connection: close" so each request
     * comes on its own connection, and passes the bytes to the HTTP server and back.
     */
    private void relay(Socket client, int inner) {
        try (Socket c = client; Socket back = new Socket(InetAddress.getLoopbackAddress(), inner)) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b;
            int matched = 0;
            while (matched < 4 && (b = in.read()) >= 0) {
                head.write(b);
                matched = (b == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (b == '\r' ? 1 : 0);
            }
            String[] lines = head.toString("ISO-8859-1").split("\r\n");
            if (lines.length == 0 || lines[0].isEmpty()) {
                return;
            }
            String[] requestLine = lines[0].split(" ");
            if (requestLine.length == 3) {
                int qm = requestLine[1].indexOf('?');
                String path = qm < 0 ? requestLine[1] : requestLine[1].substring(0, qm);
                requestLine[1] = path.replaceAll("/{2,}", "/") + (qm < 0 ? "" : requestLine[1].substring(qm));
            }
            StringBuilder out = new StringBuilder(String.join(" ", requestLine)).append("\r\n");
            for (int i = 1; i < lines.length; i++) {
                String l = lines[i].toLowerCase();
                if (!lines[i].isEmpty() && !l.startsWith("connection:") && !l.startsWith("keep-alive:")) {
                    out.append(lines[i]).append("\r\n");
                }
            }
            out.append("Connection: close\r\n\r\n");
            OutputStream toServer = back.getOutputStream();
            toServer.write(out.toString().getBytes(StandardCharsets.ISO_8859_1));
            toServer.flush();
            Thread body = new Thread(() -> {
                try {
                    in.transferTo(toServer);
                } catch (IOException closed) {
                    // the exchange is over
                }
            });
            body.setDaemon(true);
            body.start();
            back.getInputStream().transferTo(c.getOutputStream());
        } catch (IOException e) {
            System.err.println("relay: " + e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Response r;
        Request q = new Request();
        try {
            q.method = ex.getRequestMethod();
            // the app joins bases and paths with extra slashes ("ZONE" + "/" + "/enterprisedesktop/...")
            q.path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
            q.lower = q.path.toLowerCase();
            q.segments = q.path.replaceAll("^/|/$", "").split("/");
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String kv : raw.split("&")) {
                    int eq = kv.indexOf('=');
                    String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8");
                    q.query.put(k.toLowerCase(), eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
                }
            }
            q.body = ex.getRequestBody().readAllBytes();
            q.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            q.cookie = ex.getRequestHeaders().getFirst("Cookie");
            try {
                store.reload();
            } catch (Exception bad) {
                System.err.println("data file not read, the server keeps what it held: " + bad);
            }
            r = route(q);
        } catch (Exception e) {
            e.printStackTrace();
            r = json(500, error(String.valueOf(e)));
        }
        System.out.println(q.method + " " + q.path + " -> " + r.status + " (" + r.body.length + " bytes)");
        ex.getResponseHeaders().set("Content-Type", r.type);
        // one request per connection: the relay in front closes it after the reply
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body);
        }
    }

    private Response route(Request q) throws Exception {
        String p = q.lower;
        if (p.startsWith("/zonecentral")) {
            return signInPage(q);
        }
        if (p.startsWith("/anyconnect/") && q.segments.length >= 3) {
            return anyConnect(q, String.join("/", java.util.Arrays.copyOfRange(q.segments, 2, q.segments.length)).toLowerCase());
        }
        for (Services service : services) {
            Response r = service.route(q.method, p.replaceAll("/$", ""), q.query, q.json(), q.body, q.contentType);
            if (r != null) {
                return r;
            }
        }
        switch (p.replaceAll("/$", "")) {
            case "/iqmobile/session/getserverconfig":
                return serverConfigReply(q.query.get("sessionid"));
            case "/iqmobile/session/issessioncookiestillvalid":
                return validateSession(q.query.get("id"));
            case "/enterprisedesktop/syncqueue/syncqueue.mvc/add":
                return json(200, count("operations", store.addOperations(q.json())));
            case "/iqmobile/syncqueue/gettransactionstatus": {
                JsonElement ids = JsonParser.parseString(q.text());
                return json(200, store.transactionStatus(ids.isJsonArray() ? ids.getAsJsonArray() : new JsonArray()));
            }
            case "/enterprisedesktop/anyconnect/devicedata/upload":
                return upload(q);
            case "/enterprisedesktop/anyconnect/download":
                if (q.method.equals("GET")) {
                    return file(q.query.get("id"));
                }
                return zip(streams(q.json()));
            case "/enterprisedesktop/offlinecache/getmbtiles":
                return zip(mbTiles(ZoneStore.str(q.json(), "key")));
            case "/enterprisedesktop/mapping/offlinecache/defaultmbtiles": {
                Map<String, byte[]> tiles = mbTiles("default");
                if (tiles.isEmpty()) {
                    // a JSON body tells the app there are no default tiles
                    JsonObject none = new JsonObject();
                    none.addProperty("status", "NoDefaultTiles");
                    return json(200, none);
                }
                return zip(tiles);
            }
            case "/enterprisedesktop/checklisttemplate/getcompressedtemplatestream":
                return zip(checklists(ZoneStore.array(q.json(), "templateVersionIds")));
            case "/enterprisedesktop/checklisttemplate/getjson": {
                ZoneStore.Entry t = store.entries("checklistTemplates").get(q.query.get("templateversionid"));
                return t == null ? json(404, error("no checklist template " + q.query.get("templateversionid"))) : json(200, t.value);
            }
            case "/enterprisedesktop/appgovernance/appgovernance/clientappjson": {
                JsonObject apps = new JsonObject();
                for (Map.Entry<String, ZoneStore.Entry> e : store.entries("appDefinitions").entrySet()) {
                    apps.add(e.getKey(), e.getValue().value);
                }
                return json(200, apps);
            }
            case "/enterprisedesktop/link/getall":
                return json(200, SketchServices.links(store, q.json(), false));
            case "/enterprisedesktop/waypoint/getall":
                return json(200, SketchServices.links(store, q.json(), true));
            case "/enterprisedesktop/markups/getmarkupsbytype":
                return json(200, SketchServices.markups(store, q.query));
            case "/enterprisedesktop/realtime/iqeditor/geteditorrtckey":
                return editorRtcKey(q.query.get("sessionid"));
            case "/iqmobile/sketchtool/getallsketchpages":
                return json(200, sketchPages(q.json()));
            case "/iqmobile/anyconnect/bb": {
                JsonElement calls = JsonParser.parseString(q.text());
                return json(200, bb(calls.isJsonArray() ? calls.getAsJsonArray() : new JsonArray()));
            }
            case "/admin/ocrfile/getbase64image":
                return ocrImage(q.query.get("id"));
            case "/iqmobile/eventaudits/add":
                return json(200, count("eventaudits", store.record("eventaudits", q.text())));
            default:
                if (p.endsWith("/session/gethilpackage")) {
                    return new Response(200, "application/zip", webAppPackage());
                }
                return json(404, error("no such path " + q.path));
        }
    }

    // ------------------------------------------------------------------------------ AnyConnect

    /** AC paths: /anyconnect/<prefix>/<rest>; <prefix> is the zone's first label (any is taken). */
    private Response anyConnect(Request q, String rest) throws Exception {
        JsonObject body = q.json();
        String[] s = rest.split("/");
        switch (rest) {
            case "devicesync":
                return json(200, DeviceSyncJson.deviceSync(store, partialSince(body)));
            case "devicesync/sketch":
            case "devicesync/gridviews":
            case "devicesync/usersandcompanies":
            case "devicesync/projecteventsandmembers":
                return json(200, DeviceSyncJson.sideSync(store, s[1], partialSince(body)));
            case "devicesync/initialize": {
                JsonObject r = new JsonObject();
                r.addProperty("reinitialize", store.takeReinitialize(ZoneStore.str(body, "deviceId")));
                return json(200, r);
            }
            case "devicesync/databaserequest": {
                boolean exclude = body.has("excludeSmartItems") && body.get("excludeSmartItems").getAsBoolean();
                return requestId(submit(() -> store.zoneDatabase(exclude)));
            }
            case "devicesync/deltadatabaserequest": {
                long since = since(body);
                return requestId(submit(() -> store.deltaDatabase(since)));
            }
            case "devicesync/smartitems":
                return requestId(submit(store::smartItemsDatabase));
            case "devicesync/deltadependantfielddata": {
                long since = since(body);
                return requestId(submit(() -> store.dependentDatabase(since)));
            }
            case "datasync/database": {
                // a data set's database, built, polled and downloaded as the zone database is
                String group = ZoneStore.str(body, "group");
                return requestId(submit(() -> store.dataSetDatabase(group)));
            }
            case "datasync/json":
                // a data set as JSON: the sketch palettes and symbols, as the sketch side sync sends them
                return json(200, DeviceSyncJson.sideSync(store, "sketch", 0));
            case "devicesync/database/compression/gzip":
                return gzip(store.zoneDatabase(false));
            case "devicesync/workplanner":
                return gzip(store.deltaDatabase(since(body)));
            case "devicesync/download/dependantfielddata/gzip":
                return gzip(store.dependentDatabase(0));
            case "devicesync/downloaddatabase/listmanager/gzip":
                return gzip(store.listManagerDatabase());
            case "devicesync/datasource":
                return zip(store.dataSourceFiles(body));
            case "gcmregistration": {
                store.registerPush(body);
                JsonObject r = new JsonObject();
                r.addProperty("registered", true);
                return json(200, r);
            }
            case "devicelocation":
                // the location upload's answer: the tracked items whose geofence holds its last fix
                store.record(rest, q.text());
                return json(200, store.itemsInside(body));
            case "messagedispatcher": // LiveLink's push messages (a zone server hands them to its push service)
            case "rtlstransmission":
            case "sos":
            case "deviceevent":
                return json(200, count(rest, store.record(rest, q.text())));
            default:
                break;
        }
        if (s.length == 3 && rest.startsWith("devicesync/databaserequeststatus/")) {
            DbRequest r = requests.get(q.segments[4]);
            if (r == null) {
                return json(404, error("no database request " + q.segments[4]));
            }
            JsonObject status = new JsonObject();
            status.addProperty("dbStatus", r.status);
            return json(200, status);
        }
        if (s.length == 4 && rest.startsWith("devicesync/downloaddatabase/") && s[3].equals("gzip")) {
            DbRequest r = requests.get(q.segments[4]);
            if (r == null || r.gzip == null) {
                return json(404, error("database " + q.segments[4] + " is not ready"));
            }
            return new Response(200, "application/gzip", r.gzip);
        }
        if (s.length == 4 && rest.startsWith("devicesync/databaseschema/")) {
            return json(200, schemaUpdates(Integer.parseInt(s[2]), Integer.parseInt(s[3])));
        }
        if (s.length == 3 && rest.startsWith("dependentfielddata/getall/")) {
            return json(200, dependentFieldsJson());
        }
        return json(404, error("no such path " + q.path));
    }

    private String submit(Callable<byte[]> build) {
        String id = UUID.randomUUID().toString();
        DbRequest r = new DbRequest();
        requests.put(id, r);
        builder.submit(() -> {
            try {
                r.gzip = ZoneFiles.gzip(build.call());
                r.status = "Completed";
            } catch (Exception e) {
                e.printStackTrace();
                r.status = "Error";
            }
        });
        return id;
    }

    /** lastSyncedOn of a request body (UTC "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" or ms); 0 when absent. */
    private static long since(JsonObject body) {
        String v = ZoneStore.str(body, "lastSyncedOn").trim();
        if (v.isEmpty()) {
            return 0;
        }
        try {
            return Instant.parse(v).toEpochMilli();
        } catch (RuntimeException notInstant) {
            try {
                return Long.parseLong(v);
            } catch (NumberFormatException notNumber) {
                return 0;
            }
        }
    }

    /** The time a JSON sync sends changes since: lastSyncedOn when isPartialData, else 0 (all). */
    private static long partialSince(JsonObject body) {
        return body.has("isPartialData") && body.get("isPartialData").getAsBoolean() ? since(body) : 0;
    }

    /** The schema updates after fromBuild up to toBuild, as [{build, commands}]. */
    private JsonArray schemaUpdates(int fromBuild, int toBuild) {
        JsonArray out = new JsonArray();
        for (JsonElement u : store.schemaUpdates()) {
            int build = u.getAsJsonObject().get("build").getAsInt();
            if (build > fromBuild && build <= toBuild) {
                JsonObject o = new JsonObject();
                o.addProperty("build", String.valueOf(build));
                o.add("commands", ZoneStore.array(u.getAsJsonObject(), "commands"));
                out.add(o);
            }
        }
        return out;
    }

    /** The dependent fields as the older JSON import reads them: {hash, data:{app:{fields, base:{objectid:{...}}}}}. */
    private JsonObject dependentFieldsJson() {
        JsonObject data = new JsonObject();
        for (Map.Entry<String, ZoneStore.Entry> e : store.entries("dependentFields").entrySet()) {
            JsonObject app = e.getValue().value.getAsJsonObject();
            JsonObject out = new JsonObject();
            out.add("fields", ZoneStore.array(app, "fields"));
            for (JsonElement r : ZoneStore.array(app, "rows")) {
                JsonObject row = r.getAsJsonObject().deepCopy();
                String base = row.has("projectbase") ? ZoneStore.str(row, "projectbase") : e.getKey();
                String objectId = ZoneStore.str(row, "objectid");
                row.remove("objectid");
                row.remove("projectbase");
                if (!out.has(base)) {
                    out.add(base, new JsonObject());
                }
                out.getAsJsonObject(base).add(objectId, row);
            }
            data.add(e.getKey(), out);
        }
        JsonObject r = new JsonObject();
        JsonElement all = store.section("dependentFields");
        r.addProperty("hash", ZoneStore.md5(String.valueOf(all).getBytes(StandardCharsets.UTF_8)));
        r.add("data", data);
        return r;
    }

    // ------------------------------------------------------------------------------ sign-in, session

    /** The serverconfig object of getserverconfig and IsSessionCookieStillValid, from the zone settings. */
    private JsonObject serverConfig(String session) {
        JsonObject z = store.zone();
        // with the trailing slash, as the zone URL from sign-in has it: the app appends some paths
        // to the zone URL with no separator (AnyConnectRestClient.postJson(String, String, ...))
        // named by the zone, as a zone server is: the app names a reloaded zone after the host of
        // this URL (the host's name table, build/hosts, points the name at this machine)
        String serverUrl = z.has("serverUrl") ? ZoneStore.str(z, "serverUrl") : "http://" + ZoneStore.str(z, "name") + ":" + port + "/";
        JsonObject c = new JsonObject();
        c.addProperty("Version", ZoneStore.str(z, "version"));
        c.addProperty("ServerUrl", serverUrl);
        c.addProperty("MobileDesktopUrl", z.has("mobileDesktopUrl") ? ZoneStore.str(z, "mobileDesktopUrl") : "/iqmobile");
        c.addProperty("AnyConnectBaseUrl", z.has("anyConnectBaseUrl") ? ZoneStore.str(z, "anyConnectBaseUrl")
                : serverUrl.replaceAll("/$", "") + "/anyconnect/");
        c.addProperty("AppZoneId", z.has("appZoneId") ? ZoneStore.str(z, "appZoneId")
                : UUID.nameUUIDFromBytes(ZoneStore.str(z, "name").getBytes(StandardCharsets.UTF_8)).toString());
        c.addProperty("AppZoneObjectId", z.has("appZoneObjectId") ? z.get("appZoneObjectId").getAsLong() : zoneId());
        c.addProperty("LivelinkApiKey", ZoneStore.str(z, "livelinkApiKey"));
        c.addProperty("SessionId", session);
        if (z.has("serverConfig")) {
            for (Map.Entry<String, JsonElement> e : z.getAsJsonObject("serverConfig").entrySet()) {
                c.add(e.getKey(), e.getValue());
            }
        }
        return c;
    }

    private long zoneId() {
        JsonObject z = store.zone();
        return z.has("id") ? z.get("id").getAsLong() : 0;
    }

    /** GET ZONE/iqmobile/session/getserverconfig?sessionid= */
    private Response serverConfigReply(String session) {
        if (store.userForSession(session) == null) {
            return json(200, statusReply(1, "Session is not valid"));
        }
        JsonObject r = statusReply(0, null);
        r.add("data", serverConfig(session));
        return json(200, r);
    }

    /** GET ZONE/iqmobile/session/IsSessionCookieStillValid?id= */
    private Response validateSession(String session) {
        JsonObject u = store.userForSession(session);
        if (u == null) {
            return json(200, statusReply(1, "Session is not valid"));
        }
        String user = ZoneStore.str(u, "username");
        String globalId = u.has("globalid") ? ZoneStore.str(u, "globalid") : ZoneStore.md5(user.getBytes(StandardCharsets.UTF_8));
        JsonObject d = new JsonObject();
        d.addProperty("userid", u.get("userid").getAsLong());
        d.addProperty("globalid", globalId);
        d.addProperty("displayname", u.has("displayname") ? ZoneStore.str(u, "displayname") : user);
        d.addProperty("companyname", ZoneStore.str(u, "companyname"));
        d.addProperty("sessionid", session);
        d.addProperty("username", user);
        d.addProperty("userUId", u.has("userUId") ? ZoneStore.str(u, "userUId") : globalId.replaceFirst(
                "^(.{8})(.{4})(.{4})(.{4})(.{12})$", "$1-$2-$3-$4-$5"));
        d.addProperty("isadmin", u.has("isadmin") && u.get("isadmin").getAsBoolean());
        d.add("settings", u.has("settings") ? u.get("settings") : new JsonObject());
        if (u.has("plan")) {
            d.addProperty("plan", u.get("plan").getAsInt());
        }
        if (u.has("projectId")) {
            // the app reads projectId as a string holding a JSON object
            JsonElement project = u.get("projectId");
            d.addProperty("projectId", project.isJsonPrimitive() ? project.getAsString() : project.toString());
        }
        d.add("serverconfig", serverConfig(session));
        JsonObject r = statusReply(0, null);
        r.add("data", d);
        return json(200, r);
    }

    /**
     * GET ZONE/enterprisedesktop/realtime/iqeditor/GetEditorRTCKey?sessionId=: the secret the
     * app signs its real-time editor tokens with, as text: the zone's editorRtcKey, else one derived
     * from the zone's name and id.
     */
    private Response editorRtcKey(String session) {
        if (store.userForSession(session) == null) {
            return new Response(401, "text/plain; charset=utf-8", "Session is not valid".getBytes(StandardCharsets.UTF_8));
        }
        JsonObject z = store.zone();
        String key = z.has("editorRtcKey") ? ZoneStore.str(z, "editorRtcKey")
                : ZoneStore.md5(("editor-rtc:" + ZoneStore.str(z, "name") + ":" + zoneId()).getBytes(StandardCharsets.UTF_8));
        return new Response(200, "text/plain; charset=utf-8", key.getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject statusReply(int code, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("StatusCode", code);
        if (message != null) {
            r.addProperty("Message", message);
        }
        return r;
    }

    /**
     * GET /zonecentral/?p=...[&user=<username>]: the sign-in page. In the app's WebView it calls
     * SiteHandler.addSite through cordova.exec with the zone's values; the arguments are also in
     * the script block with id "addSite". It signs in the user named by ?user= (else the first).
     */
    private Response signInPage(Request q) {
        // Picks the user by name alone, from ?user= or else the first listed, and opens a session
        // without asking for a password. The zone sign-in page it imitates requires the user's
        // credentials before handing the app a session.
        List<JsonObject> users = store.users();
        JsonObject user = null;
        for (JsonObject u : users) {
            if (user == null || ZoneStore.str(u, "username").equalsIgnoreCase(q.query.getOrDefault("user", ""))) {
                user = u;
                if (ZoneStore.str(u, "username").equalsIgnoreCase(q.query.getOrDefault("user", ""))) {
                    break;
                }
            }
        }
        if (user == null) {
            return new Response(404, "text/html; charset=utf-8", "<p>The data file lists no users.</p>".getBytes(StandardCharsets.UTF_8));
        }
        JsonObject z = store.zone();
        String session = store.sessionFor(user);
        JsonObject config = serverConfig(session);
        JsonObject site = new JsonObject();
        site.addProperty("SiteName", ZoneStore.str(z, "name"));
        site.addProperty("SiteURL", "https://" + ZoneStore.str(z, "name") + "/");
        site.addProperty("Name", z.has("displayName") ? ZoneStore.str(z, "displayName") : ZoneStore.str(z, "name"));
        site.addProperty("UserName", ZoneStore.str(user, "username"));
        site.addProperty("Session", session);
        site.addProperty("Version", ZoneStore.str(z, "version"));
        site.addProperty("ZoneId", String.valueOf(zoneId()));
        site.addProperty("HilPackageUrl", ZoneStore.str(config, "ServerUrl") + ZoneStore.str(config, "MobileDesktopUrl")
                + "/session/gethilpackage?hiltype=android");
        JsonArray inner = new JsonArray();
        inner.add(site);
        JsonArray args = new JsonArray();
        args.add(inner);
        StringBuilder others = new StringBuilder();
        for (JsonObject u : users) {
            String name = ZoneStore.str(u, "username");
            others.append("<li><a href=\"?user=").append(escape(name)).append("\">").append(escape(name)).append("</a></li>");
        }
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Sign in to " + escape(ZoneStore.str(z, "name")) + "</title></head>\n"
                + "<body>\n<h1>" + escape(ZoneStore.str(z, "name")) + "</h1>\n"
                + "<p>Signed in as " + escape(ZoneStore.str(user, "username")) + ". The app's SiteHandler addSite receives:</p>\n"
                + "<pre>" + escape(args.toString()) + "</pre>\n"
                + "<p>Users of this zone:</p><ul>" + others + "</ul>\n"
                + "<script type=\"application/json\" id=\"addSite\">" + args.toString().replace("</", "<\\/") + "</script>\n"
                + "<script>\n"
                + "function addSite() {\n"
                + "  var args = JSON.parse(document.getElementById('addSite').textContent);\n"
                + "  cordova.exec(function () {}, function (e) { document.body.appendChild(document.createTextNode('addSite failed: ' + e)); },\n"
                + "    'SiteHandler', 'addSite', args);\n"
                + "}\n"
                + "if (window.cordova) { addSite(); } else { document.addEventListener('deviceready', addSite, false); }\n"
                + "</script>\n</body></html>\n";
        return new Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ------------------------------------------------------------------------------ files

    /** The zone's web app: the files of www/ plus updateScripts.json for its schema updates. */
    private byte[] webAppPackage() throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        Path www = home.resolve("www");
        try (Stream<Path> files = Files.walk(www)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile).sorted(Comparator.naturalOrder())::iterator) {
                entries.put(www.relativize(f).toString().replace('\\', '/'), Files.readAllBytes(f));
            }
        }
        JsonArray registered = new JsonArray();
        for (JsonElement u : store.schemaUpdates()) {
            JsonObject update = u.getAsJsonObject();
            JsonObject platforms = new JsonObject();
            platforms.addProperty("android", update.has("script") ? ZoneStore.str(update, "script") : "Release17UpdateScript");
            JsonObject script = new JsonObject();
            script.addProperty("type", "DDL");
            script.addProperty("build", String.valueOf(update.get("build").getAsInt()));
            script.add("platforms", platforms);
            JsonObject entry = new JsonObject();
            entry.add("script", script);
            registered.add(entry);
        }
        JsonObject scripts = new JsonObject();
        scripts.add("RegisteredScripts", registered);
        entries.put("updateScripts.json", scripts.toString().getBytes(StandardCharsets.UTF_8));
        return ZoneFiles.zip(entries);
    }

    /**
     * The data file's files whose ids the request names (Attachments, Items[].Id, AppFiles[].AppId, ...),
     * with manifest.json listing them under Items ({Id, Path}).
     */
    private Map<String, byte[]> streams(JsonObject request) {
        java.util.Set<String> ids = new java.util.HashSet<>();
        collectIds(request, ids);
        Map<String, byte[]> out = new LinkedHashMap<>();
        JsonArray items = new JsonArray();
        for (Map.Entry<String, ZoneStore.Entry> e : store.entries("files").entrySet()) {
            if (ids.contains(e.getKey().toLowerCase())) {
                JsonObject f = e.getValue().value.getAsJsonObject();
                String path = f.has("path") ? ZoneStore.str(f, "path") : "streams/" + e.getKey();
                out.put(path, ZoneStore.content(f));
                JsonObject item = new JsonObject();
                item.addProperty("Id", e.getKey());
                item.addProperty("Path", path);
                items.add(item);
            }
        }
        JsonObject manifest = new JsonObject();
        manifest.add("Items", items);
        out.put("manifest.json", manifest.toString().getBytes(StandardCharsets.UTF_8));
        return out;
    }

    private static void collectIds(JsonElement e, java.util.Set<String> ids) {
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                collectIds(x, ids);
            }
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
                if (x.getValue().isJsonPrimitive() && x.getKey().toLowerCase().endsWith("id")) {
                    ids.add(x.getValue().getAsString().toLowerCase());
                } else if (!x.getValue().isJsonPrimitive()) {
                    collectIds(x.getValue(), ids);
                }
            }
        } else if (e.isJsonPrimitive()) {
            ids.add(e.getAsString().toLowerCase());
        }
    }

    /**
     * The pages of a content item (contentpages), ordered by their number in the content, the
     * deleted ones too when includeDeleted; between startPage and endPage when both are given.
     * total counts the pages not deleted.
     */
    private JsonObject sketchPages(JsonObject request) {
        String item = ZoneStore.str(request, "itemId");
        boolean deleted = request.has("includeDeleted") && request.get("includeDeleted").getAsBoolean();
        boolean range = request.has("startPage") && request.has("endPage");
        List<Map<String, Object>> pages = new java.util.ArrayList<>();
        int total = 0;
        for (Map<String, Object> row : store.rows("contentpages", 0)) {
            if (!item.equalsIgnoreCase(String.valueOf(row.get("contentuniqueid")))) {
                continue;
            }
            boolean isDeleted = number(row.get("isdeleted")) == 1;
            long number = number(row.get("contentpagenumber"));
            total += isDeleted ? 0 : 1;
            if ((!isDeleted || deleted) && (!range || (number >= request.get("startPage").getAsLong()
                    && number <= request.get("endPage").getAsLong()))) {
                pages.add(row);
            }
        }
        pages.sort(Comparator.comparingLong(row -> number(row.get("contentpagenumber"))));
        JsonArray data = new JsonArray();
        for (Map<String, Object> row : pages) {
            JsonObject page = new JsonObject();
            page.addProperty("pageId", String.valueOf(row.get("uniqueid")));
            page.addProperty("contentId", String.valueOf(row.get("contentuniqueid")));
            page.addProperty("actualPageNumber", number(row.get("actualpagenumber")));
            page.addProperty("contentPageNumber", number(row.get("contentpagenumber")));
            page.add("thumbnailPath", ZoneStore.json(row.get("thumbnailpath")));
            page.addProperty("isDeleted", number(row.get("isdeleted")) == 1);
            page.addProperty("isContent", number(row.get("iscontent")) == 1);
            page.add("parentId", ZoneStore.json(row.get("parentid")));
            data.add(page);
        }
        JsonObject r = new JsonObject();
        r.add("data", data);
        r.addProperty("total", total);
        return r;
    }

    private static long number(Object v) {
        try {
            return v == null ? 0 : new java.math.BigDecimal(String.valueOf(v)).longValue();
        } catch (NumberFormatException notNumber) {
            return 0;
        }
    }

    /**
     * The black-box read service: for each call {action, args} the zone's bbitems rows whose
     * columns equal the args of the same name (other args are not filters), each as the item its
     * data column holds with the row's columns added, as {Type: action, Data: {Items, TotalCount}}.
     */
    private JsonArray bb(JsonArray calls) {
        JsonArray out = new JsonArray();
        for (JsonElement c : calls) {
            JsonObject call = c.getAsJsonObject();
            JsonObject args = call.has("args") && call.get("args").isJsonObject() ? call.getAsJsonObject("args") : new JsonObject();
            JsonArray items = new JsonArray();
            for (Map<String, Object> row : store.rows("bbitems", 0)) {
                boolean match = true;
                for (Map.Entry<String, JsonElement> a : args.entrySet()) {
                    String column = a.getKey().toLowerCase();
                    if (row.containsKey(column) && a.getValue().isJsonPrimitive()
                            && !a.getValue().getAsString().equalsIgnoreCase(String.valueOf(row.get(column)))) {
                        match = false;
                    }
                }
                if (!match) {
                    continue;
                }
                JsonObject item = ZoneStore.parseObject(row.get("data"));
                for (Map.Entry<String, Object> v : row.entrySet()) {
                    if (!v.getKey().equals("data") && !item.has(v.getKey())) {
                        item.add(v.getKey(), ZoneStore.json(v.getValue()));
                    }
                }
                items.add(item);
            }
            JsonObject data = new JsonObject();
            data.add("Items", items);
            data.addProperty("TotalCount", items.size());
            JsonObject answer = new JsonObject();
            answer.add("Type", call.get("action"));
            answer.add("Data", data);
            out.add(answer);
        }
        return out;
    }

    /** GET ...download?id=: one of the data file's files as itself, typed by its name. */
    private Response file(String id) {
        for (Map.Entry<String, ZoneStore.Entry> e : store.entries("files").entrySet()) {
            if (e.getKey().equalsIgnoreCase(String.valueOf(id))) {
                JsonObject f = e.getValue().value.getAsJsonObject();
                String type = java.net.URLConnection.guessContentTypeFromName(f.has("path") ? ZoneStore.str(f, "path") : e.getKey());
                return new Response(200, type != null ? type : "application/octet-stream", ZoneStore.content(f));
            }
        }
        return json(404, error("no file " + id));
    }

    /** An OCR template's image (the file of the data file named by the template's imageid) as Base64 text. */
    private Response ocrImage(String id) {
        Response f = file(id);
        return f.status != 200 ? f : new Response(200, "text/plain; charset=utf-8",
                java.util.Base64.getEncoder().encode(f.body));
    }

    /** The tile files the data file lists under mbTiles[key]. */
    private Map<String, byte[]> mbTiles(String key) {
        Map<String, byte[]> out = new LinkedHashMap<>();
        ZoneStore.Entry tiles = store.entries("mbTiles").get(key);
        if (tiles != null) {
            for (Map.Entry<String, JsonElement> f : tiles.value.getAsJsonObject().entrySet()) {
                out.put(f.getKey(), ZoneStore.content(f.getValue().getAsJsonObject()));
            }
        }
        return out;
    }

    /** templates/<template unique id>/<version unique id> for each version id asked for. */
    private Map<String, byte[]> checklists(JsonArray versionIds) {
        Map<String, byte[]> out = new LinkedHashMap<>();
        Map<String, ZoneStore.Entry> templates = store.entries("checklistTemplates");
        for (JsonElement v : versionIds) {
            String id = v.getAsString();
            ZoneStore.Entry t = templates.get(id);
            if (t == null) {
                continue;
            }
            String template = id;
            for (Map<String, Object> row : store.rows("checklisttemplateversions", 0)) {
                if (id.equalsIgnoreCase(String.valueOf(row.get("uniqueid"))) && row.get("templateuniqueid") != null) {
                    template = String.valueOf(row.get("templateuniqueid"));
                }
            }
            out.put("templates/" + template.toLowerCase() + "/" + id.toLowerCase(), t.value.toString().getBytes(StandardCharsets.UTF_8));
        }
        return out;
    }

    /** Multipart upload; each file part is kept under uploads/<UploadType>/<DeviceId>/. */
    private Response upload(Request q) throws IOException {
        List<ZoneFiles.Part> parts = ZoneFiles.multipart(q.contentType, q.body);
        int kept = 0;
        for (ZoneFiles.Part part : parts) {
            if (part.fileName != null || part.data.length > 0) {
                store.keepUpload(q.query.getOrDefault("uploadtype", "db"), q.query.get("deviceid"),
                        part.fileName != null ? part.fileName : part.name, part.data);
                kept++;
            }
        }
        JsonObject meta = new JsonObject();
        for (Map.Entry<String, String> e : q.query.entrySet()) {
            if (!e.getKey().equals("sessionid")) {
                meta.addProperty(e.getKey(), e.getValue());
            }
        }
        meta.addProperty("files", kept);
        store.record("uploads", meta.toString());
        String reply = kept > 0 ? "success" : "no file part";
        return new Response(kept > 0 ? 200 : 400, "text/plain; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------------------ replies

    static Response json(int status, JsonElement body) {
        return new Response(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject error(String message) {
        JsonObject e = new JsonObject();
        e.addProperty("error", message);
        return e;
    }

    private static JsonObject count(String what, int n) {
        JsonObject r = new JsonObject();
        r.addProperty(what, n);
        return r;
    }

    private static Response requestId(String id) {
        JsonObject r = new JsonObject();
        r.addProperty("requestId", id);
        return json(200, r);
    }

    private static Response gzip(byte[] db) throws IOException {
        return new Response(200, "application/gzip", ZoneFiles.gzip(db));
    }

    private static Response zip(Map<String, byte[]> entries) throws IOException {
        return new Response(200, "application/zip", ZoneFiles.zip(entries));
    }
}
