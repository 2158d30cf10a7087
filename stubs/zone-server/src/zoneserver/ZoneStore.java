// Part of the stand-in zone server (see ZoneServer): what the server holds. That is the user's data
// file (users and sessions, zone settings and server version, rows of the zone tables and the
// zone's other files) and whatever the app sends: queued operations, uploaded files, push
// registrations, device events, locations and audits. Every answer is computed from here.
package zoneserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ZoneStore {

    /** A row of a zone table and when the server last changed it (ms). */
    static final class Row {
        final Map<String, Object> values;
        final long modified;

        Row(Map<String, Object> values, long modified) {
            this.values = values;
            this.modified = modified;
        }
    }

    /** A row removed from a zone table, for the <table>deleted twins of the delta. */
    static final class Removed {
        final String table;
        final Map<String, Object> values;
        final long time;

        Removed(String table, Map<String, Object> values, long time) {
            this.table = table;
            this.values = values;
            this.time = time;
        }
    }

    /** An entry of one of the data file's keyed sections and when it last changed. */
    static final class Entry {
        final JsonElement value;
        final long modified;

        Entry(JsonElement value, long modified) {
            this.value = value;
            this.modified = modified;
        }
    }

    /** A queued operation the app uploaded. */
    static final class Upload {
        final JsonObject op;
        final String transactionId;
        final long receivedOn;
        final int status;
        String itemId;

        Upload(JsonObject op, String transactionId, long receivedOn, int status) {
            this.op = op;
            this.transactionId = transactionId;
            this.receivedOn = receivedOn;
            this.status = status;
        }
    }

    /** SyncOperationStatus.SyncCompleted of the app: the server has applied the operation. */
    static final int SYNC_COMPLETED = 6;
    /** ItemType.ATTACHMENT of the app, as stored in smartitems.itemtype. */
    static final int ITEMTYPE_ATTACHMENT = 2;
    /** Keyed sections of the data file besides "tables". */
    private static final String[] SECTIONS = {"dependentFields", "dataSources", "files", "mbTiles", "checklistTemplates", "appDefinitions", "dataSets"};

    private final Path dataFile;
    private final Path schemaFile;
    final Path storeDir;
    private long dataStamp = Long.MIN_VALUE;
    private JsonObject data = new JsonObject();
    private ZoneFiles files;
    /** Rows as the data file last gave them, to tell edits of the file from edits by the app. */
    private Map<String, Map<String, Map<String, Object>>> fileRows = new HashMap<>();
    private Map<String, Map<String, JsonElement>> fileSections = new HashMap<>();
    private final Map<String, LinkedHashMap<String, Row>> rows = new LinkedHashMap<>();
    private final List<Removed> removed = new ArrayList<>();
    private final Map<String, Map<String, Entry>> sections = new HashMap<>();
    private final List<Upload> uploads = new ArrayList<>();
    private final Map<String, String> signedIn = new HashMap<>();
    private final Set<String> reinitialized = new HashSet<>();
    private final Map<String, JsonObject> pushRegistrations = new LinkedHashMap<>();

    ZoneStore(Path dataFile, Path schemaFile, Path storeDir) throws Exception {
        this.dataFile = dataFile;
        this.schemaFile = schemaFile;
        this.storeDir = storeDir;
        Files.createDirectories(storeDir);
        reload();
    }

    /** Reads the data file again when it changed since the last read; a bad file keeps the old state. */
    synchronized void reload() throws Exception {
        long stamp = Files.getLastModifiedTime(dataFile).toMillis() ^ Files.size(dataFile);
        if (stamp == dataStamp) {
            return;
        }
        // a file that fails to read is tried again only once it changes
        dataStamp = stamp;
        JsonObject d = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject zone = d.has("zone") ? d.getAsJsonObject("zone") : new JsonObject();
        List<String> ddl = ZoneFiles.statements(new String(Files.readAllBytes(schemaFile), StandardCharsets.UTF_8));
        int build = zone.has("build") ? zone.get("build").getAsInt() : 1;
        for (JsonElement u : array(d, "schemaUpdates")) {
            if (u.getAsJsonObject().get("build").getAsInt() <= build) {
                for (JsonElement cmd : u.getAsJsonObject().getAsJsonArray("commands")) {
                    ddl.add(cmd.getAsString());
                }
            }
        }
        ZoneFiles f = new ZoneFiles(ddl);
        long now = System.currentTimeMillis();

        Map<String, Map<String, Map<String, Object>>> newRows = new HashMap<>();
        JsonObject tables = d.has("tables") ? d.getAsJsonObject("tables") : new JsonObject();
        for (Map.Entry<String, JsonElement> t : tables.entrySet()) {
            String table = t.getKey().toLowerCase();
            List<ZoneFiles.Column> cols = f.tables.get(table);
            if (cols == null) {
                System.err.println("data file: no table " + t.getKey() + " in schema.sql, rows skipped");
                continue;
            }
            Map<String, Map<String, Object>> byKey = newRows.computeIfAbsent(table, k -> new LinkedHashMap<>());
            for (JsonElement r : t.getValue().getAsJsonArray()) {
                Map<String, Object> v = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> e : r.getAsJsonObject().entrySet()) {
                    String col = column(cols, e.getKey());
                    if (col == null) {
                        System.err.println("data file: no column " + table + "." + e.getKey() + " in schema.sql, value skipped");
                        continue;
                    }
                    v.put(col, toSql(e.getValue()));
                }
                byKey.put(key(cols, v), v);
            }
        }
        Set<String> names = new LinkedHashSet<>(newRows.keySet());
        names.addAll(fileRows.keySet());
        for (String table : names) {
            LinkedHashMap<String, Row> cur = rows.computeIfAbsent(table, k -> new LinkedHashMap<>());
            Map<String, Map<String, Object>> old = fileRows.getOrDefault(table, new HashMap<>());
            Map<String, Map<String, Object>> neu = newRows.getOrDefault(table, new HashMap<>());
            for (Map.Entry<String, Map<String, Object>> e : neu.entrySet()) {
                // a row the file did not change keeps what the app did to it
                if (!e.getValue().equals(old.get(e.getKey())) || !cur.containsKey(e.getKey())) {
                    cur.put(e.getKey(), new Row(e.getValue(), now));
                }
            }
            for (String k : old.keySet()) {
                if (!neu.containsKey(k)) {
                    Row r = cur.remove(k);
                    if (r != null) {
                        removed.add(new Removed(table, r.values, now));
                    }
                }
            }
        }

        Map<String, Map<String, JsonElement>> newSections = new HashMap<>();
        for (String s : SECTIONS) {
            Map<String, JsonElement> m = new LinkedHashMap<>();
            if (d.has(s)) {
                for (Map.Entry<String, JsonElement> e : d.getAsJsonObject(s).entrySet()) {
                    m.put(e.getKey(), e.getValue());
                }
            }
            newSections.put(s, m);
            Map<String, Entry> cur = sections.computeIfAbsent(s, k -> new LinkedHashMap<>());
            Map<String, JsonElement> old = fileSections.getOrDefault(s, new HashMap<>());
            for (Map.Entry<String, JsonElement> e : m.entrySet()) {
                if (!e.getValue().equals(old.get(e.getKey())) || !cur.containsKey(e.getKey())) {
                    cur.put(e.getKey(), new Entry(e.getValue(), now));
                }
            }
            for (String k : old.keySet()) {
                if (!m.containsKey(k) && cur.remove(k) != null && s.equals("dataSources")) {
                    Map<String, Object> v = new LinkedHashMap<>();
                    v.put("id", k);
                    removed.add(new Removed("datasource", v, now));
                }
            }
        }
        data = d;
        files = f;
        fileRows = newRows;
        fileSections = newSections;
        System.out.println("data file read: " + dataFile);
    }

    // ---------------------------------------------------------------- zone, users and sessions

    synchronized JsonObject zone() {
        return data.has("zone") ? data.getAsJsonObject("zone") : new JsonObject();
    }

    synchronized JsonArray schemaUpdates() {
        return array(data, "schemaUpdates");
    }

    synchronized JsonElement section(String name) {
        return data.get(name);
    }

    synchronized List<JsonObject> users() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement u : array(data, "users")) {
            out.add(u.getAsJsonObject());
        }
        return out;
    }

    /** The user the session belongs to: one listed in the data file or opened by the sign-in page. */
    synchronized JsonObject userForSession(String session) {
        if (session == null || session.isEmpty()) {
            return null;
        }
        for (JsonObject u : users()) {
            for (JsonElement s : array(u, "sessions")) {
                if (s.getAsString().equals(session)) {
                    return u;
                }
            }
            if (str(u, "username").equals(signedIn.get(session))) {
                return u;
            }
        }
        return null;
    }

    /** A session of the user for the sign-in page: the first one the data file lists, else a new one. */
    synchronized String sessionFor(JsonObject user) {
        JsonArray s = array(user, "sessions");
        if (s.size() > 0) {
            return s.get(0).getAsString();
        }
        for (Map.Entry<String, String> e : signedIn.entrySet()) {
            if (e.getValue().equals(str(user, "username"))) {
                return e.getKey();
            }
        }
        String session = java.util.UUID.randomUUID().toString();
        signedIn.put(session, str(user, "username"));
        return session;
    }

    /** True once for each device the data file lists under zone.reinitializeDevices. */
    synchronized boolean takeReinitialize(String deviceId) {
        for (JsonElement d : array(zone(), "reinitializeDevices")) {
            if (d.getAsString().equals(deviceId) && reinitialized.add(deviceId)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- rows

    synchronized List<Map<String, Object>> rows(String table, long since) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Row r : rows.getOrDefault(table, new LinkedHashMap<>()).values()) {
            if (r.modified > since) {
                out.add(r.values);
            }
        }
        return out;
    }

    synchronized List<Removed> removedSince(long since) {
        List<Removed> out = new ArrayList<>();
        for (Removed r : removed) {
            if (r.time > since) {
                out.add(r);
            }
        }
        return out;
    }

    synchronized Map<String, Entry> entries(String section) {
        return new LinkedHashMap<>(sections.getOrDefault(section, new LinkedHashMap<>()));
    }

    /** Everything the zone database holds: the tables plus the rows computed from the other sections. */
    private Map<String, List<Map<String, Object>>> tableRows(long since, Set<String> only, Set<String> skip) {
        Map<String, List<Map<String, Object>>> out = new LinkedHashMap<>();
        for (String table : files.tables.keySet()) {
            if ((only != null && !only.contains(table)) || skip.contains(table)) {
                continue;
            }
            out.put(table, new ArrayList<>(rows(table, since)));
        }
        if (only == null) {
            for (Map.Entry<String, Entry> e : entries("dataSources").entrySet()) {
                if (e.getValue().modified > since) {
                    Map<String, Object> v = new LinkedHashMap<>();
                    v.put("id", e.getKey());
                    v.put("name", str(e.getValue().value.getAsJsonObject(), "name"));
                    out.get("datasource").add(v);
                }
            }
            for (Map.Entry<String, Entry> e : entries("dependentFields").entrySet()) {
                if (e.getValue().modified > since) {
                    out.get("dependantappdetails").add(dependentDetails(e.getKey(), e.getValue().value.getAsJsonObject()));
                }
            }
            // every delta carries the job's status, so the app can tell whether the job ran since
            out.get("jobstatus").addAll(jobStatus());
        }
        return out;
    }

    /** The dependent-field job's status row (none while the data file has no dependent fields). */
    private List<Map<String, Object>> jobStatus() {
        long newest = 0;
        for (Entry e : entries("dependentFields").values()) {
            newest = Math.max(newest, e.modified);
        }
        List<Map<String, Object>> out = new ArrayList<>();
        if (newest > 0) {
            Map<String, Object> job = new LinkedHashMap<>();
            job.put("id", 1L);
            job.put("name", "dependentfielddata");
            job.put("lastrundate", String.valueOf(newest));
            job.put("hash", md5(section("dependentFields").toString().getBytes(StandardCharsets.UTF_8)));
            job.put("backupdb", 0L);
            out.add(job);
        }
        return out;
    }

    /** The full zone database (appzone.db); the smart items come in their own database when excluded. */
    synchronized byte[] zoneDatabase(boolean excludeSmartItems) throws Exception {
        Set<String> skip = new HashSet<>();
        if (excludeSmartItems) {
            skip.add("smartitems");
            skip.add("bbitems");
        }
        Map<String, List<Map<String, Object>>> r = tableRows(0, null, skip);
        Map<String, Object> build = new LinkedHashMap<>();
        build.put("name", "build");
        build.put("value", String.valueOf(zone().has("build") ? zone().get("build").getAsInt() : 1));
        // the app takes the value of the first settings row as the build
        r.get("settings").removeIf(row -> "build".equals(row.get("name")));
        r.get("settings").add(0, build);
        return files.buildDatabase(new ArrayList<>(), r);
    }

    /** The rows changed since the time, with the keys of removed rows in the <table>deleted twins. */
    synchronized byte[] deltaDatabase(long since) throws Exception {
        Map<String, List<Map<String, Object>>> r = tableRows(since, null, new HashSet<>());
        for (Removed x : removedSince(since)) {
            List<Map<String, Object>> twin = r.get(x.table + "deleted");
            if (twin != null) {
                twin.add(x.values);
            }
        }
        return files.buildDatabase(new ArrayList<>(), r);
    }

    /** The smart-item database merged into smartitems, bbitems and mdhashes. */
    synchronized byte[] smartItemsDatabase() throws Exception {
        Set<String> only = new HashSet<>(java.util.Arrays.asList("smartitems", "bbitems", "mdhashes"));
        return files.buildDatabase(new ArrayList<>(), tableRows(0, only, new HashSet<>()));
    }

    /**
     * A data set's database: the zone schema with the rows of the tables the data file lists
     * under dataSets[group].tables, and the dependent-field job's status.
     */
    synchronized byte[] dataSetDatabase(String group) throws Exception {
        Entry set = null;
        for (Map.Entry<String, Entry> e : entries("dataSets").entrySet()) {
            if (e.getKey().equalsIgnoreCase(group)) {
                set = e.getValue();
            }
        }
        if (set == null) {
            throw new IllegalArgumentException("the data file lists no data set " + group);
        }
        Set<String> only = new HashSet<>();
        for (JsonElement t : array(set.value.getAsJsonObject(), "tables")) {
            only.add(t.getAsString().toLowerCase());
        }
        Map<String, List<Map<String, Object>>> rows = tableRows(0, only, new HashSet<>());
        // the app merges it as a delta and reads the dependent-field job's status from it, as from every delta
        rows.put("jobstatus", jobStatus());
        return files.buildDatabase(new ArrayList<>(), rows);
    }

    /** listmanager.db: the list-manager tables of the zone schema and their rows. */
    synchronized byte[] listManagerDatabase() throws Exception {
        Set<String> only = new HashSet<>(java.util.Arrays.asList("listmanagerlists", "listmanagerlistvalues"));
        List<String> ddl = new ArrayList<>();
        for (String sql : files.ddl) {
            String s = sql.toLowerCase();
            if (s.startsWith("create table listmanagerlists ") || s.startsWith("create table listmanagerlistvalues ")) {
                ddl.add(sql);
            }
        }
        return ZoneFiles.buildDatabaseFrom(ddl, tableRows(0, only, new HashSet<>()));
    }

    /** dependentfld.db: dependantappdetails and one FLD<app> table per app changed since the time. */
    synchronized byte[] dependentDatabase(long since) throws Exception {
        List<String> ddl = new ArrayList<>();
        for (String sql : files.ddl) {
            if (sql.toLowerCase().startsWith("create table dependantappdetails ")) {
                ddl.add(sql);
            }
        }
        Map<String, List<Map<String, Object>>> out = new LinkedHashMap<>();
        List<Map<String, Object>> details = new ArrayList<>();
        out.put("dependantappdetails", details);
        for (Map.Entry<String, Entry> e : entries("dependentFields").entrySet()) {
            if (e.getValue().modified <= since) {
                continue;
            }
            JsonObject app = e.getValue().value.getAsJsonObject();
            details.add(dependentDetails(e.getKey(), app));
            String table = "fld" + e.getKey().replace("-", "").toLowerCase();
            List<String> cols = dependentColumns(app);
            StringBuilder create = new StringBuilder("CREATE TABLE \"" + table + "\" (objectid varchar(36) NOT NULL COLLATE NOCASE PRIMARY KEY");
            for (String c : cols) {
                create.append(", \"").append(c).append("\" text");
            }
            ddl.add(create.append(")").toString());
            List<Map<String, Object>> fr = new ArrayList<>();
            for (JsonElement r : array(app, "rows")) {
                Map<String, Object> v = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> c : r.getAsJsonObject().entrySet()) {
                    Object val = toSql(c.getValue());
                    v.put(c.getKey().toLowerCase(), val == null ? null : String.valueOf(val));
                }
                fr.add(v);
            }
            out.put(table, fr);
        }
        return ZoneFiles.buildDatabaseFrom(ddl, out);
    }

    private static List<String> dependentColumns(JsonObject app) {
        Set<String> cols = new LinkedHashSet<>();
        for (JsonElement r : array(app, "rows")) {
            for (String k : r.getAsJsonObject().keySet()) {
                if (!k.equalsIgnoreCase("objectid")) {
                    cols.add(k.toLowerCase());
                }
            }
        }
        return new ArrayList<>(cols);
    }

    private Map<String, Object> dependentDetails(String appId, JsonObject app) {
        JsonArray columns = new JsonArray();
        for (String c : dependentColumns(app)) {
            columns.add(c);
        }
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("smartappid", appId);
        v.put("hash", md5(app.toString().getBytes(StandardCharsets.UTF_8)));
        v.put("forappid", app.has("forappid") ? str(app, "forappid") : null);
        v.put("fields", array(app, "fields").toString());
        v.put("columns", columns.toString());
        return v;
    }

    /**
     * The data-source databases (<id>.db, table datasource) the app asks for, keyed by id with the
     * hash it holds; one whose hash matches what the server would send is left out.
     */
    synchronized Map<String, byte[]> dataSourceFiles(JsonObject requested) throws Exception {
        Map<String, byte[]> out = new LinkedHashMap<>();
        Map<String, Entry> all = entries("dataSources");
        for (Map.Entry<String, JsonElement> q : requested.entrySet()) {
            Entry e = null;
            for (Map.Entry<String, Entry> a : all.entrySet()) {
                if (a.getKey().equalsIgnoreCase(q.getKey())) {
                    e = a.getValue();
                }
            }
            if (e == null) {
                continue;
            }
            byte[] db = dataSourceDatabase(e.value.getAsJsonObject());
            String held = q.getValue().isJsonNull() ? "" : q.getValue().getAsString();
            if (!held.equalsIgnoreCase(md5(db))) {
                out.put(q.getKey() + ".db", db);
            }
        }
        return out;
    }

    private final Map<String, byte[]> dataSourceCache = new HashMap<>();

    /** Built once per content, so an unchanged data source keeps its bytes and hash. */
    private byte[] dataSourceDatabase(JsonObject source) throws Exception {
        String content = source.toString();
        byte[] cached = dataSourceCache.get(content);
        if (cached != null) {
            return cached;
        }
        Set<String> cols = new LinkedHashSet<>();
        List<Map<String, Object>> r = new ArrayList<>();
        for (JsonElement row : array(source, "rows")) {
            Map<String, Object> v = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> c : row.getAsJsonObject().entrySet()) {
                cols.add(c.getKey());
                v.put(c.getKey(), toSql(c.getValue()));
            }
            r.add(v);
        }
        StringBuilder create = new StringBuilder("CREATE TABLE datasource (");
        int i = 0;
        for (String c : cols) {
            create.append(i++ > 0 ? ", " : "").append('"').append(c).append("\" TEXT");
        }
        if (cols.isEmpty()) {
            create.append("text TEXT, value TEXT");
        }
        Map<String, List<Map<String, Object>>> rowsByTable = new LinkedHashMap<>();
        rowsByTable.put("datasource", r);
        byte[] db = ZoneFiles.buildDatabaseFrom(java.util.Collections.singletonList(create.append(")").toString()), rowsByTable);
        dataSourceCache.put(content, db);
        return db;
    }

    // ---------------------------------------------------------------- uploads from the app

    /** Stores and applies the operations of a syncqueue upload {UserId, DeviceId, Operations}. */
    synchronized int addOperations(JsonObject payload) throws IOException {
        int n = 0;
        long now = System.currentTimeMillis();
        for (JsonElement e : array(payload, "Operations")) {
            JsonObject op = e.getAsJsonObject();
            Upload u = new Upload(op, str(op, "TransactionId").toLowerCase(), now, SYNC_COMPLETED);
            u.itemId = apply(op, now);
            uploads.add(u);
            n++;
        }
        record("operations", payload.toString());
        return n;
    }

    /**
     * Applies a smart-item create, update or delete to the smartitems rows, so it shows in the
     * next database, delta and transaction status. Returns the item id, or null.
     */
    private String apply(JsonObject op, long now) {
        String operation = str(op, "Operation");
        String objectId = str(op, "ObjectId");
        if (objectId.isEmpty() || !operation.matches("(?i)(SmartItem|SubItem|Attachment)_(Create|Update|Delete)")) {
            return null;
        }
        List<ZoneFiles.Column> cols = files.tables.get("smartitems");
        LinkedHashMap<String, Row> items = rows.computeIfAbsent("smartitems", k -> new LinkedHashMap<>());
        String key = null;
        for (Map.Entry<String, Row> r : items.entrySet()) {
            if (objectId.equalsIgnoreCase(String.valueOf(r.getValue().values.get("id")))) {
                key = r.getKey();
            }
        }
        if (operation.toLowerCase().endsWith("_delete")) {
            Row gone = key == null ? null : items.remove(key);
            if (gone != null) {
                removed.add(new Removed("smartitems", gone.values, now));
            }
            return null;
        }
        Map<String, Object> v = new LinkedHashMap<>();
        if (key != null) {
            v.putAll(items.get(key).values);
        } else {
            v.put("id", objectId);
            v.put("createddate", now);
            v.put("issubitem", operation.toLowerCase().startsWith("subitem") ? 1L : 0L);
            v.put("itemtype", operation.toLowerCase().startsWith("attachment") ? (long) ITEMTYPE_ATTACHMENT : 0L);
            // the server gives a new item the next object id
            long newest = 0;
            for (Row r : items.values()) {
                if (r.values.get("objectid") instanceof Long) {
                    newest = Math.max(newest, (Long) r.values.get("objectid"));
                }
            }
            v.put("objectid", newest + 1);
        }
        JsonObject opData = op.has("Data") && op.get("Data").isJsonObject() ? op.getAsJsonObject("Data") : new JsonObject();
        String[][] links = {{"SmartAppId", "smartapp"}, {"SmartAppInstanceInternalId", "parent"}, {"ParentId", "mainitemid"}};
        for (String[] link : links) {
            if (opData.has(link[0]) && !opData.get(link[0]).isJsonNull()) {
                Object value = toSql(opData.get(link[0]));
                v.put(link[1], link[1].equals("smartapp") && value instanceof String ? Long.valueOf((String) value) : value);
            }
        }
        JsonObject item = parseObject(v.get("data"));
        JsonObject system = item.has("systemData") && item.get("systemData").isJsonObject() ? item.getAsJsonObject("systemData") : new JsonObject();
        merge(system, opData.get("systemData"));
        JsonObject meta = item.has("metaData") && item.get("metaData").isJsonObject() ? item.getAsJsonObject("metaData") : new JsonObject();
        merge(meta, opData.get("metaData"));
        for (String field : new String[]{"name", "description", "stage"}) {
            JsonElement value = first(op, opData, system, field);
            if (value != null && !value.isJsonNull()) {
                v.put(field, toSql(value));
                system.add(field, value);
            }
        }
        long version = v.get("version") instanceof Long ? (Long) v.get("version") : 0L;
        v.put("version", version + 1);
        v.put("modifieddate", now);
        system.addProperty("modifiedDate", now);
        item.add("systemData", system);
        item.add("metaData", meta);
        v.put("data", item.toString());
        items.put(key != null ? key : key(cols, v), new Row(v, now));
        return String.valueOf(v.get("id"));
    }

    private static JsonElement first(JsonObject op, JsonObject opData, JsonObject system, String field) {
        String cap = Character.toUpperCase(field.charAt(0)) + field.substring(1);
        for (JsonObject o : new JsonObject[]{op, opData}) {
            if (o.has(cap)) {
                return o.get(cap);
            }
            if (o.has(field)) {
                return o.get(field);
            }
        }
        return system.get(field);
    }

    private static void merge(JsonObject into, JsonElement from) {
        if (from != null && from.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : from.getAsJsonObject().entrySet()) {
                into.add(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * The status of each transaction id the app asks about that the server holds:
     * {id: {Status, ItemData}} where the operation changed a smart item, else {id: Status}.
     */
    synchronized JsonObject transactionStatus(JsonArray ids) {
        JsonObject out = new JsonObject();
        for (JsonElement idElement : ids) {
            String id = idElement.getAsString().toLowerCase();
            for (Upload u : uploads) {
                if (!u.transactionId.equals(id)) {
                    continue;
                }
                Map<String, Object> item = null;
                for (Row r : rows.getOrDefault("smartitems", new LinkedHashMap<>()).values()) {
                    if (u.itemId != null && u.itemId.equalsIgnoreCase(String.valueOf(r.values.get("id")))) {
                        item = r.values;
                    }
                }
                if (item == null) {
                    if (!out.has(id)) {
                        out.addProperty(id, u.status);
                    }
                    continue;
                }
                JsonObject system = new JsonObject();
                system.add("name", json(item.get("name")));
                system.add("description", json(item.get("description")));
                system.add("stage", json(item.get("stage")));
                JsonObject data = new JsonObject();
                data.add("systemData", system);
                JsonObject itemData = new JsonObject();
                itemData.addProperty("id", String.valueOf(item.get("id")));
                itemData.add("data", data);
                JsonObject status = new JsonObject();
                status.addProperty("Status", u.status);
                status.add("ItemData", itemData);
                out.add(id, status);
            }
        }
        return out;
    }

    synchronized List<Upload> uploadsSince(long since) {
        List<Upload> out = new ArrayList<>();
        for (Upload u : uploads) {
            if (u.receivedOn > since) {
                out.add(u);
            }
        }
        return out;
    }

    /** Keeps the latest push registration per device, also in pushregistrations.json. */
    synchronized void registerPush(JsonObject registration) throws IOException {
        pushRegistrations.put(str(registration, "deviceId"), registration);
        JsonObject all = new JsonObject();
        for (Map.Entry<String, JsonObject> e : pushRegistrations.entrySet()) {
            all.add(e.getKey(), e.getValue());
        }
        Files.write(storeDir.resolve("pushregistrations.json"), all.toString().getBytes(StandardCharsets.UTF_8));
        record("gcmregistration", registration.toString());
    }

    /** Appends what the app sent to received/<kind>.jsonl in the store folder; returns how many it holds. */
    synchronized int record(String kind, String body) throws IOException {
        Path dir = storeDir.resolve("received");
        Files.createDirectories(dir);
        JsonObject line = new JsonObject();
        line.addProperty("receivedOn", System.currentTimeMillis());
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(body);
        } catch (RuntimeException e) {
            parsed = new JsonPrimitive(body);
        }
        line.add("body", parsed);
        Path file = dir.resolve(kind + ".jsonl");
        Files.write(file, (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return Files.readAllLines(file, StandardCharsets.UTF_8).size();
    }

    /**
     * The smart items ({"id": objectid, "name"}) whose geofence holds the last fix of a location
     * upload, leaving out the object ids it lists in discardedProjectIds. An item's geofence is the
     * circle around its latitude and longitude with the radius in metres that the data file's
     * "geofences" section gives its id.
     */
    synchronized JsonArray itemsInside(JsonObject upload) {
        JsonArray inside = new JsonArray();
        JsonArray fixes = array(upload, "locations");
        JsonObject fences = data.has("geofences") ? data.getAsJsonObject("geofences") : new JsonObject();
        if (fixes.size() == 0) {
            return inside;
        }
        JsonObject fix = fixes.get(fixes.size() - 1).getAsJsonObject();
        List<String> discarded = java.util.Arrays.asList(str(upload, "discardedProjectIds").split(","));
        for (Map<String, Object> item : rows("smartitems", Long.MIN_VALUE)) {
            Object lat = item.get("latitude"), lng = item.get("longitude"), objectId = item.get("objectid");
            JsonElement radius = fences.get(String.valueOf(item.get("id")));
            if (radius == null || lat == null || lng == null || objectId == null || discarded.contains(objectId.toString())) {
                continue;
            }
            double m = metres(fix.get("lt").getAsDouble(), fix.get("lg").getAsDouble(), Double.parseDouble(lat.toString()), Double.parseDouble(lng.toString()));
            if (m <= radius.getAsDouble()) {
                JsonObject o = new JsonObject();
                o.add("id", json(objectId));
                o.add("name", json(item.get("name")));
                inside.add(o);
            }
        }
        return inside;
    }

    /** The great-circle distance in metres between two points (haversine, mean Earth radius). */
    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(a));
    }

    /** Keeps an uploaded file under uploads/<type>/<device>/ and returns where. */
    synchronized Path keepUpload(String type, String deviceId, String fileName, byte[] content) throws IOException {
        String base = fileName == null ? "upload" : fileName.replace('\\', '/');
        base = base.substring(base.lastIndexOf('/') + 1);
        if (base.isEmpty() || base.startsWith(".")) {
            base = "upload" + base;
        }
        Path dir = storeDir.resolve("uploads").resolve(safe(type)).resolve(safe(deviceId));
        Files.createDirectories(dir);
        Path file = dir.resolve(System.currentTimeMillis() + "-" + safe(base));
        Files.write(file, content);
        return file;
    }

    private static String safe(String s) {
        String v = s == null || s.isEmpty() ? "unknown" : s.replaceAll("[^A-Za-z0-9._-]", "_");
        return v.startsWith(".") ? "_" + v : v;
    }

    /** The bytes of a file entry {"text": ...} or {"base64": ...}. */
    static byte[] content(JsonObject entry) {
        if (entry.has("base64")) {
            return Base64.getDecoder().decode(str(entry, "base64"));
        }
        return str(entry, "text").getBytes(StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- helpers

    private static String column(List<ZoneFiles.Column> cols, String name) {
        for (ZoneFiles.Column c : cols) {
            if (c.name.equalsIgnoreCase(name)) {
                return c.name;
            }
        }
        return null;
    }

    /** The row's key: its primary-key values, or all its values when the table has no key. */
    private static String key(List<ZoneFiles.Column> cols, Map<String, Object> v) {
        List<ZoneFiles.Column> keyCols = new ArrayList<>();
        for (ZoneFiles.Column c : cols) {
            if (c.pk > 0) {
                keyCols.add(c);
            }
        }
        keyCols.sort((a, b) -> a.pk - b.pk);
        if (keyCols.isEmpty()) {
            keyCols = cols;
        }
        StringBuilder k = new StringBuilder();
        for (ZoneFiles.Column c : keyCols) {
            k.append(String.valueOf(v.get(c.name)).toLowerCase()).append('\u0001');
        }
        return k.toString();
    }

    /** A JSON value as SQLite stores it: booleans as 0/1, objects and arrays as JSON text. */
    static Object toSql(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) {
                return p.getAsBoolean() ? 1L : 0L;
            }
            if (p.isNumber()) {
                BigDecimal d = p.getAsBigDecimal();
                try {
                    return d.longValueExact();
                } catch (ArithmeticException notWhole) {
                    return d.doubleValue();
                }
            }
            return p.getAsString();
        }
        return e.toString();
    }

    static JsonElement json(Object v) {
        if (v == null) {
            return com.google.gson.JsonNull.INSTANCE;
        }
        if (v instanceof Number) {
            return new JsonPrimitive((Number) v);
        }
        return new JsonPrimitive(String.valueOf(v));
    }

    static JsonObject parseObject(Object text) {
        if (text == null) {
            return new JsonObject();
        }
        try {
            JsonElement e = JsonParser.parseString(String.valueOf(text));
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException notJson) {
            return new JsonObject();
        }
    }

    static JsonArray array(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
