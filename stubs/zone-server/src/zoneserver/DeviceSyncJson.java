// Part of the stand-in zone server (see ZoneServer): the JSON device sync (AC<prefix>/devicesync and
// its side syncs sketch, gridviews, usersandcompanies, projecteventsandmembers) that the app falls
// back to when the delta database fails. Each section is computed from the zone's rows, in the
// field names the app's importers (service/ImportServices) read.
package zoneserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

/**
 * Builds the device-sync replies as Gson trees from ZoneStore rows. deviceSync and sideSync first
 * give every expected section an empty array, then fill the mapped sections through section.
 * section finds the MAPPINGS row for the section name, reads that table's rows since the given
 * time, and renames columns to JSON fields; it matches column names without regard to case and
 * skips null values. smartItem reshapes smart items: it keeps any systemData fields already in the
 * row's data JSON and fills the rest from columns, and rows of the attachment item type go to
 * attachments instead. deletes sends each removed row of a section's table with its non-null
 * columns other than data and json. It sets both id and smartItemId to the column named by the
 * mapping's first field, or to objectid for smart items. Sections without a mapping, such as
 * gridViews or the sketch lists, keep an empty delete array. Counters are read in full whatever
 * the time.
 */
final class DeviceSyncJson {

    private DeviceSyncJson() {
    }

    /** Sections the importers read with getJSONArray: present even when empty. */
    private static final String[] UPDATE_ARRAYS = {"smartApps", "recentItems", "followedItems", "smartAppInstances",
            "myActivites", "favoriteApps", "appGroups", "projects", "smartItems", "syncQueue", "comments", "commentThreads",
            "attachments", "wayPoints", "wayPointSmartItems", "waypointLinkers", "waypointMarkups", "symbolsTokenDataList",
            "datasources"};
    private static final String[] DELETE_ARRAYS = {"workflowActivities", "smartApps", "favoriteApps", "recentItems",
            "followedItems", "smartItems", "smartAppInstances", "commentThreads", "myActivites", "wayPointSmartItems",
            "waypointLinkers", "waypointMarkups", "syncQueue", "deleteSymbolsTokenData", "datasources", "appGroups",
            "appGroupApps", "projects"};

    /**
     * section, table, then the fields as json=column (a bare name is both); ":b" sends a 0/1
     * column as a boolean, ":j" sends JSON text as JSON.
     */
    private static final String[][] MAPPINGS = {
            {"smartApps", "smartapps", "id", "name", "uniqueId=uniqueid", "type", "fileMDFields=filemdfields", "global=isglobal:b"},
            {"projects", "projects", "id", "name", "description", "path", "uniqueId=uniqueid", "createdOn=createdon", "pmoId=pmoid", "smartAppId=smartapp"},
            {"smartAppInstances", "folders", "id", "title=name", "path", "projectId=project", "smartAppId=smartapp", "canRead=canread:b",
                    "canWrite=canwrite:b", "canCreateItems=cancreateitems:b", "canReadSubItems=canreadsubitems:b",
                    "canWriteSubItems=canwritesubitems:b", "canCreateSubItems=cancreatesubitems:b", "security=mdsecurity:j"},
            {"recentItems", "recentitems", "smartItemId=id", "viewedOn=viewedon"},
            {"followedItems", "starred", "smartItemId=id", "followingSince=followingsince"},
            {"datasources", "datasource", "id", "name"},
            {"users", "users", "id", "globalId=globalid", "firstName=firstname", "lastName=lastname", "companyId=companyid",
                    "locationId=locationid", "phone", "mobile", "emailId=emailid", "thumbnail", "active=active:b"},
            {"contacts", "contacts", "id", "firstName=firstname", "lastName=lastname", "mobile", "phone", "email",
                    "companyId=companyid", "locationId=locationid", "thumbnail"},
            {"companies", "company", "id", "name"},
            {"companyLocations", "companylocations", "id", "companyId=companyid", "name", "city", "state", "country", "phone", "fax"},
            {"projectTeamMembers", "projectteammembers", "id", "projectId=projectid", "contactId=contactid", "projectGroups=projectgroups", "type"},
            {"projectCalendarEvents", "projectcalendarevents", "id", "projectId=projectid", "title", "startDateTime=startDateTime",
                    "endDateTime=endDateTime", "allDayEvent=allDayEvent"},
    };

    /** AC<prefix>/devicesync: the zone's changes since the time (0 for everything). */
    static JsonObject deviceSync(ZoneStore store, long since) {
        JsonObject update = new JsonObject();
        for (String s : UPDATE_ARRAYS) {
            update.add(s, new JsonArray());
        }
        update.add("workflowActivities", new JsonObject());
        for (String s : new String[]{"smartApps", "projects", "smartAppInstances", "recentItems", "followedItems", "datasources"}) {
            update.add(s, section(store, s, since));
        }
        for (Map<String, Object> app : store.rows("smartapps", since)) {
            if (Long.valueOf(1L).equals(app.get("isfavourite"))) {
                JsonObject fav = new JsonObject();
                fav.add("smartAppId", ZoneStore.json(app.get("id")));
                update.getAsJsonArray("favoriteApps").add(fav);
            }
        }
        for (Map<String, Object> item : store.rows("smartitems", since)) {
            boolean attachment = Long.valueOf(ZoneStore.ITEMTYPE_ATTACHMENT).equals(item.get("itemtype"));
            update.getAsJsonArray(attachment ? "attachments" : "smartItems").add(smartItem(item));
        }
        for (ZoneStore.Upload u : store.uploadsSince(since)) {
            JsonObject q = new JsonObject();
            q.addProperty("operationId", ZoneStore.str(u.op, "OperationId"));
            q.addProperty("objectId", ZoneStore.str(u.op, "ObjectId"));
            q.addProperty("name", u.op.has("Name") ? ZoneStore.str(u.op, "Name") : ZoneStore.str(u.op, "Operation"));
            q.addProperty("operation", ZoneStore.str(u.op, "Operation"));
            q.addProperty("transactionId", u.transactionId);
            q.addProperty("receivedOn", u.receivedOn);
            q.addProperty("updatedOn", u.receivedOn);
            q.addProperty("status", u.status);
            update.getAsJsonArray("syncQueue").add(q);
        }
        JsonObject counters = new JsonObject();
        for (Map<String, Object> c : store.rows("counters", 0)) {
            counters.add(String.valueOf(c.get("name")), ZoneStore.json(c.get("value")));
        }
        JsonObject delete = deletes(store, since, DELETE_ARRAYS);
        JsonObject out = new JsonObject();
        out.add("counters", counters);
        out.add("update", update);
        out.add("delete", delete);
        return out;
    }

    /** The side syncs: sketch, gridviews, usersandcompanies, projecteventsandmembers. */
    static JsonObject sideSync(ZoneStore store, String which, long since) {
        JsonObject update = new JsonObject();
        String[] sections;
        switch (which) {
            case "usersandcompanies":
                sections = new String[]{"contacts", "companies", "companyLocations", "users"};
                break;
            case "projecteventsandmembers":
                sections = new String[]{"projectTeamMembers", "projectCalendarEvents"};
                break;
            case "gridviews":
                sections = new String[]{"gridViews"};
                JsonArray views = new JsonArray();
                for (Map<String, Object> g : store.rows("gridviews", since)) {
                    JsonObject view = ZoneStore.parseObject(g.get("viewdata"));
                    view.add("id", ZoneStore.json(g.get("gridviewid")));
                    view.add("smartAppId", ZoneStore.json(g.get("parentid")));
                    view.add("userId", ZoneStore.json(g.get("userid")));
                    views.add(view);
                }
                update.add("gridViews", views);
                break;
            default:
                // the sketch palettes and symbols are the data file's "sketch" object, sent whole
                JsonElement sketch = store.section("sketch");
                if (sketch != null && sketch.isJsonObject()) {
                    update = sketch.getAsJsonObject().deepCopy();
                }
                // the app keeps each of these as its whole cached list: present even when empty
                for (String s : new String[]{"palettes", "userPalettes", "symbols", "paletteSymbols", "userSymbols",
                        "privateSketchSymbols", "paletteSmartApps"}) {
                    if (!update.has(s)) {
                        update.add(s, new JsonArray());
                    }
                }
                sections = new String[0];
        }
        for (String s : sections) {
            if (!update.has(s)) {
                update.add(s, section(store, s, since));
            }
        }
        JsonObject out = new JsonObject();
        out.add("update", update);
        out.add("delete", deletes(store, since, sections));
        return out;
    }

    private static String[] mapping(String section) {
        for (String[] m : MAPPINGS) {
            if (m[0].equals(section)) {
                return m;
            }
        }
        return null;
    }

    private static JsonArray section(ZoneStore store, String section, long since) {
        JsonArray out = new JsonArray();
        String[] m = mapping(section);
        if (m == null) {
            return out;
        }
        for (Map<String, Object> row : store.rows(m[1], since)) {
            JsonObject o = new JsonObject();
            for (int i = 2; i < m.length; i++) {
                String[] f = m[i].split(":");
                String[] names = f[0].split("=");
                String json = names[0];
                Object v = value(row, names.length > 1 ? names[1] : names[0]);
                if (v == null) {
                    continue;
                }
                if (f.length > 1 && f[1].equals("b")) {
                    o.addProperty(json, !Long.valueOf(0L).equals(v));
                } else if (f.length > 1 && f[1].equals("j")) {
                    o.add(json, com.google.gson.JsonParser.parseString(String.valueOf(v)));
                } else {
                    o.add(json, ZoneStore.json(v));
                }
            }
            out.add(o);
        }
        return out;
    }

    private static Object value(Map<String, Object> row, String column) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (e.getKey().equalsIgnoreCase(column)) {
                return e.getValue();
            }
        }
        return null;
    }

    /** A smartitems row as the importer reads it: {id, uniqueId, parentUniqueId, data:{systemData, metaData}}. */
    private static JsonObject smartItem(Map<String, Object> item) {
        JsonObject data = ZoneStore.parseObject(item.get("data"));
        JsonObject system = data.has("systemData") && data.get("systemData").isJsonObject() ? data.getAsJsonObject("systemData") : new JsonObject();
        String[][] fields = {{"name", "name"}, {"stage", "stage"}, {"description", "description"}, {"createdDate", "createddate"},
                {"modifiedDate", "modifieddate"}, {"version", "version"}, {"smartAppId", "smartapp"}, {"path", "path"},
                {"fileType", "filetype"}, {"isSubItem", "issubitem"}, {"stamp", "stamp"}, {"smartAppInstanceId", "parent"},
                {"itemType", "itemtype"}};
        for (String[] f : fields) {
            Object v = value(item, f[1]);
            if (!system.has(f[0]) && v != null) {
                system.add(f[0], f[0].equals("smartAppInstanceId") || f[0].equals("itemType") ? ZoneStore.json(String.valueOf(v)) : ZoneStore.json(v));
            }
        }
        if (!system.has("fileType")) {
            system.add("fileType", com.google.gson.JsonNull.INSTANCE);
        }
        data.add("systemData", system);
        if (!data.has("metaData")) {
            data.add("metaData", new JsonObject());
        }
        JsonObject o = new JsonObject();
        o.add("id", ZoneStore.json(item.get("objectid")));
        o.add("uniqueId", ZoneStore.json(item.get("id")));
        o.add("parentUniqueId", ZoneStore.json(item.get("mainitemid")));
        o.add("latitude", ZoneStore.json(item.get("latitude")));
        o.add("longitude", ZoneStore.json(item.get("longitude")));
        o.add("data", data);
        return o;
    }

    /** The rows removed since the time, per section, as {id, smartItemId, <key columns>}. */
    private static JsonObject deletes(ZoneStore store, long since, String[] sections) {
        JsonObject delete = new JsonObject();
        for (String s : sections) {
            delete.add(s, new JsonArray());
        }
        List<ZoneStore.Removed> removed = store.removedSince(since);
        for (String s : sections) {
            String table = s.equals("smartItems") ? "smartitems" : null;
            String[] m = mapping(s);
            if (m != null) {
                table = m[1];
            }
            if (table == null) {
                continue;
            }
            for (ZoneStore.Removed r : removed) {
                if (!r.table.equals(table)) {
                    continue;
                }
                JsonObject o = new JsonObject();
                for (Map.Entry<String, Object> e : r.values.entrySet()) {
                    if (e.getValue() != null && !(e.getKey().equals("data") || e.getKey().equals("json"))) {
                        o.add(e.getKey(), ZoneStore.json(e.getValue()));
                    }
                }
                Object id = table.equals("smartitems") ? r.values.get("objectid") : value(r.values, m != null && m[2].contains("=") ? m[2].split("=")[1].split(":")[0] : "id");
                o.add("id", ZoneStore.json(id));
                o.add("smartItemId", ZoneStore.json(id));
                delete.getAsJsonArray(s).add(o);
            }
        }
        return delete;
    }
}
