// Stand-in zone server: the sketch editor's online reads (ZONE/EnterpriseDesktop/Link/GetAll,
// Waypoint/GetAll and Markups/GetMarkupsByType), computed from the zone database the server holds
// (sketchlinks, geometricmarkups, geometriclinks, smartitems, smartapps, users), in the shapes the
// app's own offline answers have.
package zoneserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves the sketch link and markup reads by scanning whole tables on each call. links filters
 * sketchlinks in memory and then pages the matches by start and limit; a limit of zero or less
 * returns everything from start, and totalCount counts all matches. markups groups the markups it
 * finds by smart app uniqueid and then by item id, keeping first-seen order through LinkedHashMap,
 * and add drops a markup whose item or smart app row is missing. row compares values as text
 * ignoring case and gives an empty map when nothing matches, so missing names come out as empty
 * strings. number reads a value it cannot parse as 0.
 */
final class SketchServices {

    /** The link type of a 360 waypoint placed on a sketch. */
    private static final long WAYPOINT = 6;

    private SketchServices() {
    }

    /**
     * POST Link/GetAll or Waypoint/GetAll {contentid, linkTypes, projectId, searchText, start, limit}:
     * the links pointing at the content (with a project: the project's links pointing elsewhere),
     * of the asked types, whose file name holds the search text, a page at a time:
     * {data:{items, totalCount}}.
     */
    static JsonObject links(ZoneStore store, JsonObject q, boolean waypoints) {
        String content = ZoneStore.str(q, "contentid");
        long project = q.has("projectId") && !q.get("projectId").isJsonNull() ? q.get("projectId").getAsLong() : 0;
        List<String> types = new ArrayList<>();
        for (JsonElement t : ZoneStore.array(q, "linkTypes")) {
            types.add(t.getAsString());
        }
        String search = ZoneStore.str(q, "searchText").toLowerCase();
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> l : store.rows("sketchlinks", 0)) {
            boolean pointsHere = content.equalsIgnoreCase(text(l.get("linkedto")));
            boolean inScope = project > 0 ? number(l.get("projectid")) == project && !pointsHere : pointsHere;
            if (inScope && (!waypoints || number(l.get("linktype")) == WAYPOINT)
                    && (types.isEmpty() || types.contains(text(l.get("linktype"))))
                    && text(l.get("itemfilename")).toLowerCase().contains(search)) {
                found.add(l);
            }
        }
        int start = Math.max(0, q.has("start") ? q.get("start").getAsInt() : 0);
        int limit = q.has("limit") ? q.get("limit").getAsInt() : 0;
        JsonArray items = new JsonArray();
        for (int i = start; i < found.size() && (limit <= 0 || i < start + limit); i++) {
            Map<String, Object> l = found.get(i);
            JsonObject item = new JsonObject();
            item.addProperty("uniqueId", text(l.get("itemid")));
            item.addProperty("name", text(l.get("itemfilename")));
            item.addProperty("linkedToUniqueId", text(l.get("linkedto")));
            if (waypoints) {
                item.addProperty("description", text(l.get("description")));
                item.addProperty("version", number(l.get("version")));
                item.addProperty("createdBy", userName(store, l.get("createdby")));
                item.addProperty("createdOn", Instant.ofEpochMilli(number(l.get("createdon"))).toString());
                item.addProperty("modifiedBy", userName(store, l.get("modifiedby")));
                item.addProperty("modifiedOn", Instant.ofEpochMilli(number(l.get("modifiedon"))).toString());
                item.addProperty("linkedToFileName", text(l.get("linkedtofilename")));
            } else {
                item.addProperty("markupId", text(l.get("markupid")));
                item.addProperty("pageUniqueId", text(l.get("pageuniqueid")));
                item.addProperty("linkType", number(l.get("linktype")));
                item.addProperty("linkedToItemFileName", text(l.get("linkedtofilename")));
            }
            items.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("items", items);
        data.addProperty("totalCount", found.size());
        JsonObject out = new JsonObject();
        out.add("data", data);
        return out;
    }

    /**
     * GET Markups/GetMarkupsByType?contentId&markupType&appType: a sketch's markups linked to the
     * content (links of that type), or a 360/BIM model's markups and the items they link to, by
     * smart app and item: {data:[{id, groupName, items:[{id, name, data:[...]}]}]}.
     */
    static JsonObject markups(ZoneStore store, Map<String, String> q) {
        String content = q.getOrDefault("contentid", "");
        long type = Long.parseLong(q.getOrDefault("markuptype", "0"));
        boolean sketch = Long.parseLong(q.getOrDefault("apptype", "1")) == 1;
        Map<String, Map<String, JsonArray>> byApp = new LinkedHashMap<>();
        if (sketch) {
            for (Map<String, Object> l : store.rows("sketchlinks", 0)) {
                if (content.equalsIgnoreCase(text(l.get("linkedto"))) && l.get("markupid") != null && number(l.get("linktype")) == type) {
                    JsonObject m = new JsonObject();
                    m.addProperty("markupId", text(l.get("markupid")));
                    m.addProperty("pageId", text(l.get("pageuniqueid")));
                    add(store, byApp, text(l.get("itemid")), m);
                }
            }
        } else {
            for (Map<String, Object> g : store.rows("geometricmarkups", 0)) {
                if (!content.equalsIgnoreCase(text(g.get("parentid")))) {
                    continue;
                }
                for (Map<String, Object> link : store.rows("geometriclinks", 0)) {
                    if (text(g.get("id")).equals(text(link.get("markupid"))) && number(link.get("status")) == 1) {
                        JsonObject m = new JsonObject();
                        m.addProperty("markupId", text(g.get("id")));
                        m.addProperty("markupJSON", text(g.get("markupjson")));
                        add(store, byApp, text(link.get("linkid")), m);
                    }
                }
            }
        }
        JsonArray data = new JsonArray();
        for (Map.Entry<String, Map<String, JsonArray>> app : byApp.entrySet()) {
            JsonObject group = new JsonObject();
            Map<String, Object> a = row(store, "smartapps", "uniqueid", app.getKey());
            group.addProperty("id", app.getKey());
            group.addProperty("groupName", text(a.get("name")));
            JsonArray items = new JsonArray();
            for (Map.Entry<String, JsonArray> item : app.getValue().entrySet()) {
                JsonObject i = new JsonObject();
                i.addProperty("id", item.getKey());
                i.addProperty("name", text(row(store, "smartitems", "id", item.getKey()).get("name")));
                i.add("data", item.getValue());
                items.add(i);
            }
            group.add("items", items);
            data.add(group);
        }
        JsonObject out = new JsonObject();
        out.add("data", data);
        return out;
    }

    // a markup under its item's smart app and the item
    private static void add(ZoneStore store, Map<String, Map<String, JsonArray>> byApp, String itemId, JsonObject markup) {
        Map<String, Object> item = row(store, "smartitems", "id", itemId);
        Map<String, Object> app = row(store, "smartapps", "id", text(item.get("smartapp")));
        if (item.isEmpty() || app.isEmpty()) {
            return;
        }
        byApp.computeIfAbsent(text(app.get("uniqueid")), k -> new LinkedHashMap<>())
                .computeIfAbsent(text(item.get("id")), k -> new JsonArray()).add(markup);
    }

    private static Map<String, Object> row(ZoneStore store, String table, String column, String value) {
        for (Map<String, Object> r : store.rows(table, 0)) {
            if (value.equalsIgnoreCase(text(r.get(column)))) {
                return r;
            }
        }
        return new LinkedHashMap<>();
    }

    private static String userName(ZoneStore store, Object id) {
        Map<String, Object> u = row(store, "users", "id", text(id));
        return u.isEmpty() ? "" : text(u.get("firstname")) + " " + text(u.get("lastname"));
    }

    private static String text(Object v) {
        return v == null ? "" : String.valueOf(v);
    }

    private static long number(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        try {
            return v == null ? 0 : Long.parseLong(String.valueOf(v).trim());
        } catch (NumberFormatException notNumber) {
            return 0;
        }
    }
}
