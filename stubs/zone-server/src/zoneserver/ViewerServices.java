// Part of the stand-in zone server (see ZoneServer): the zone's services for the 360 and BIM
// viewers, ZONE/iqmobile/iq360/*, ZONE/iqmobile/IQBIM/* and the BIM model download. Each answer is
// read from the zone database the server holds, with the same tables and conditions as the app's
// offline repositories (WayPointRepo, WayPointSmartItemRepo, WaypointLinkerRepo, GeometricMarkupRepo,
// ModelWayPointRepo, ModelMarkupRepo), as {"Data": [...]} with the keys of the app's client models.
// Files come from the data file's "files" section; BIM models from its "bimModels" section:
//   "bimModels": {"<id>": {"geometry": {"text"|"base64": ...},
//                          "entities": [{"uniqueid", "type", "name", "instance", "objecttype",
//                                        "properties": {"<name>": "<value>", ...}}]}}
package zoneserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the 360 and BIM viewer paths; route returns null for any path it does not handle. Most
 * answers come from query, which writes the bytes of store.zoneDatabase(false) to a temporary file
 * and runs the SQL on it through the SQLite JDBC driver. query then returns each row as a JSON
 * object keyed by column label and deletes the file; data wraps the rows as {"Data": [...]}. File
 * downloads and BIM models are looked up by id in the data file's sections, ignoring case. A model
 * is sent as a zip of its geometry and a properties database built from its entities. Image
 * uploads to scaleimage are handed to store.keepUpload.
 */
final class ViewerServices implements ZoneServer.Services {

    private final ZoneStore store;

    ViewerServices(ZoneStore store) {
        this.store = store;
    }

    /** The answer for a viewer path, or null when the path is not one of the viewers'. */
    @Override
    public ZoneServer.Response route(String method, String path, Map<String, String> query, JsonObject body, byte[] raw, String contentType) throws Exception {
        switch (path) {
            case "/iqmobile/iq360/getallwaypoints":
                return data(waypoints("lower(s.mainitemid) = lower(?) and s.name like '%.iq360%'", query.get("parentid")));
            case "/iqmobile/iq360/getwaypointandhistory":
                return data(waypoints("lower(s.id) = lower(?)", query.get("attachmentid")));
            case "/iqmobile/iq360/getwaypointsmartitems":
                return data(query("select s.name as name, s.description as description, ws.attachmentid as attachmentId,"
                        + " ws.smartitemid as smartItemId, ws.waypointsmartitemid as waypointSmartItemId, ws.parentid as parentId,"
                        + " ws.status as status, ws.xcoordinate as xCoordinate, ws.ycoordinate as yCoordinate,"
                        + " ws.zcoordinate as zCoordinate, ws.version as version, sa.uniqueid as smartAppUniqueId,"
                        + " ws.smartappiconurl as smartAppIconUrl from waypointsmartitems ws"
                        + " left join smartitems s on ws.smartitemid = s.id left join smartapps sa on s.smartapp = sa.id"
                        + " where lower(ws.attachmentid) = lower(?) and (? <= 0 or ws.version = ?)",
                        query.get("attachmentid"), version(query), version(query)));
            case "/iqmobile/iq360/getwaypointlinkeritems":
                return data(query("select wl.linkerid as linkerId, wl.attachmentid as attachmentId,"
                        + " wl.linkedwaypointid as linkerWaypointId, wl.status as status, wl.xcoordinate as xCoordinate,"
                        + " wl.ycoordinate as yCoordinate, wl.zcoordinate as zCoordinate from waypointlinkers wl"
                        + " where lower(wl.attachmentid) = lower(?)", query.get("attachmentid")));
            case "/iqmobile/iq360/getwaypointmarkups":
            case "/iqmobile/iqbim/getmodelmarkups":
                return data(markups(body));
            case "/iqmobile/iq360/getallsmartapps":
                return data(query("select sa.id as id, sa.name as name, sa.uniqueid as uniqueId, sa.type as type"
                        + " from smartapps sa where sa.isauthorized = 1 order by sa.name"));
            case "/iqmobile/iq360/downloadiq360file": {
                byte[] file = file(query.get("id"));
                return file == null ? ZoneServer.json(404, error("no file " + query.get("id")))
                        : new ZoneServer.Response(200, "application/octet-stream", file);
            }
            case "/iqmobile/iq360/scaleimage": {
                // the 360 image the app could not use as it was; kept for the zone's image processing
                int kept = 0;
                for (ZoneFiles.Part part : ZoneFiles.multipart(contentType, raw)) {
                    if (part.fileName != null) {
                        store.keepUpload("iq360", query.getOrDefault("width", "") + "x" + query.getOrDefault("height", ""), part.fileName, part.data);
                        kept++;
                    }
                }
                return new ZoneServer.Response(kept > 0 ? 200 : 400, "text/plain; charset=utf-8",
                        (kept > 0 ? "success" : "no file part").getBytes(StandardCharsets.UTF_8));
            }
            case "/iqmobile/iqbim/getmodelwaypoints":
                return data(query("select bw.id as Id, bw.parentid as parentId, bw.waypointid as waypointId, bw.position as position,"
                        + " bw.rotation as rotation, bw.version as version from bimmodelwaypoints bw"
                        + " where bw.parentid = ? and bw.version = ?", ZoneStore.str(body, "attachmentId"), number(body, "version")));
            case "/iqmobile/iqbim/getmodelsmartitems":
                return data(query("select bs.id as Id, bs.parentid as parentId, bs.modelobjectid as objectId,"
                        + " bs.smartitemid as smartItemId, sa.uniqueid as smartAppUniqueId, bs.position as position,"
                        + " bs.rotation as rotation, bs.status as status, bs.version as version from bimmodelsmartitems bs"
                        + " left join smartitems s on lower(s.id) = lower(bs.smartitemid) or s.objectid = bs.smartitemid"
                        + " left join smartapps sa on s.smartapp = sa.id where bs.parentid = ? and bs.version = ?",
                        ZoneStore.str(body, "attachmentId"), number(body, "version")));
            case "/enterprisedesktop/iqbim/iqbim/download": {
                JsonElement model = store.section("bimModels") == null ? null
                        : find(store.section("bimModels").getAsJsonObject(), query.get("id"));
                return model == null ? ZoneServer.json(404, error("no BIM model " + query.get("id")))
                        : new ZoneServer.Response(200, "application/zip", bimPackage(model.getAsJsonObject()));
            }
            default:
                return null;
        }
    }

    /** Waypoints: the .iq360 smart items with their colour, as ClientWayPoint has them. */
    private JsonArray waypoints(String where, String id) throws Exception {
        return query("select s.id as attachmentId, s.mainitemid as parentId, s.name as name, s.description as description,"
                + " s.createdby as createdBy, s.createddate as createdDate, s.version as version, wd.color as color,"
                + " '' as iq360Data, '' as thumbnailUrl from smartitems s"
                + " left join waypointdetails wd on lower(s.id) = lower(wd.waypointid) where " + where, id);
    }

    /** Geometric markups of a waypoint or model: GeometricMarkupRepo's conditions from the request body. */
    private JsonArray markups(JsonObject body) throws Exception {
        long version = body.has("version") ? body.get("version").getAsLong() : 0;
        long type = body.has("type") ? body.get("type").getAsLong() : -1;
        long viewer = body.has("viewerType") ? body.get("viewerType").getAsLong() : -1;
        return query("select upper(gm.id) as id, gm.parentid as parentId, gm.markupjson as markupJson, gm.version as version,"
                + " gm.type as type, gm.viewertype as viewerType from geometricmarkups gm where gm.parentid = ? collate nocase"
                + " and (? <= 0 or gm.version = ?) and (? < 0 or gm.type = ?) and (? < 0 or gm.viewertype = ?)",
                ZoneStore.str(body, "parentId"), version, version, type, type, viewer, viewer);
    }

    /** The model's zip: geometry and properties.db (IQ_BIMEntities, IQ_BIMProperties), as the app unpacks it. */
    private static byte[] bimPackage(JsonObject model) throws Exception {
        Map<String, List<Map<String, Object>>> rows = new LinkedHashMap<>();
        rows.put("IQ_BIMEntities", new ArrayList<>());
        rows.put("IQ_BIMProperties", new ArrayList<>());
        long id = 0;
        for (JsonElement e : ZoneStore.array(model, "entities")) {
            JsonObject entity = e.getAsJsonObject();
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", ++id);
            for (String key : new String[] {"uniqueid", "type", "name", "instance", "objecttype"}) {
                row.put(key, ZoneStore.str(entity, key));
            }
            rows.get("IQ_BIMEntities").add(row);
            if (entity.has("properties")) {
                for (Map.Entry<String, JsonElement> p : entity.getAsJsonObject("properties").entrySet()) {
                    Map<String, Object> property = new LinkedHashMap<>();
                    property.put("entityid", id);
                    property.put("name", p.getKey());
                    property.put("value", p.getValue().isJsonPrimitive() ? p.getValue().getAsString() : p.getValue().toString());
                    rows.get("IQ_BIMProperties").add(property);
                }
            }
        }
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("geometry", model.has("geometry") ? ZoneStore.content(model.getAsJsonObject("geometry")) : new byte[0]);
        entries.put("properties.db", ZoneFiles.buildDatabaseFrom(Arrays.asList(
                "CREATE TABLE IQ_BIMEntities (id INTEGER PRIMARY KEY, uniqueid TEXT, type TEXT, name TEXT, instance TEXT, objecttype TEXT)",
                "CREATE TABLE IQ_BIMProperties (entityid INTEGER, name TEXT, value TEXT)"), rows));
        return ZoneFiles.zip(entries);
    }

    /** A stream of the data file's "files" section by id (any case). */
    private byte[] file(String id) {
        for (Map.Entry<String, ZoneStore.Entry> e : store.entries("files").entrySet()) {
            if (e.getKey().equalsIgnoreCase(String.valueOf(id))) {
                return ZoneStore.content(e.getValue().value.getAsJsonObject());
            }
        }
        return null;
    }

    private static JsonElement find(JsonObject section, String id) {
        for (Map.Entry<String, JsonElement> e : section.entrySet()) {
            if (e.getKey().equalsIgnoreCase(String.valueOf(id))) {
                return e.getValue();
            }
        }
        return null;
    }

    /** Runs a query on the zone database the server would send now; rows as JSON objects keyed by column label. */
    JsonArray query(String sql, Object... args) throws Exception {
        Path file = Files.createTempFile("zoneserver-query", ".db");
        try {
            Files.write(file, store.zoneDatabase(false));
            JsonArray out = new JsonArray();
            try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file);
                 PreparedStatement ps = c.prepareStatement(sql)) {
                for (int i = 0; i < args.length; i++) {
                    ps.setObject(i + 1, args[i]);
                }
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData md = rs.getMetaData();
                    while (rs.next()) {
                        JsonObject row = new JsonObject();
                        for (int i = 1; i <= md.getColumnCount(); i++) {
                            row.add(md.getColumnLabel(i), ZoneStore.json(rs.getObject(i)));
                        }
                        out.add(row);
                    }
                }
            }
            return out;
        } finally {
            Files.deleteIfExists(file);
        }
    }

    private static long version(Map<String, String> query) {
        try {
            return Long.parseLong(query.getOrDefault("version", "0"));
        } catch (NumberFormatException notNumber) {
            return 0;
        }
    }

    private static long number(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsLong() : 0;
    }

    private static ZoneServer.Response data(JsonArray rows) {
        JsonObject r = new JsonObject();
        r.add("Data", rows);
        return ZoneServer.json(200, r);
    }

    static JsonObject error(String message) {
        JsonObject e = new JsonObject();
        e.addProperty("error", message);
        return e;
    }
}
