// Part of the stand-in zone server (see ZoneServer): the zone's LiveLink service, the REST side of
// video calls and chats (ZONE/IQLiveLink/..., ZONE/EnterpriseDesktop/LiveLink/GetUsersforLiveLink).
// It keeps the sessions the app creates while the server runs: participants and their status, the
// chat and call activity, groups and recordings; tokens are made from the session and the user.
// Users are the zone's: the "users" table and the data file's users, known to LiveLink by their
// global id written 8-4-4-4-12. A token carries its metadata, which the stand-in video session
// (stubs/com/opentok/android) gives the app as its connection's data; OpenTok's servers are not here.
// The push messages LiveLink sends go to the AnyConnect messagedispatcher (see ZoneServer), which
// records them.
package zoneserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Answers LiveLink requests in route, which matches lower-case paths and returns null for any
 * other path. route is synchronized, so the session, group and activity-counter state is changed
 * by one request at a time. Sessions live only in memory under a random UUID, and participants are
 * keyed by lower-cased user id: join on an id already present only rewrites its status and
 * scheduleStatus, and join skips an empty id. Session calls reply {Data: ...} with the session's
 * current JSON, or a 404 error for an unknown id. Activity ids count up from 1 across all
 * sessions, and getall pages by start and limit while PageNumber only echoes the page sent. A
 * group create or update stamps every participant of the named session with that group. A token is
 * "T1==" followed by the Base64 of the session id, user, role and metadata joined with colons.
 * GetUsersforLiveLink strips dashes from each id, matches it to a users row's globalid ignoring
 * case, and leaves out ids with no match.
 */
final class LiveLinkServices implements ZoneServer.Services {

    /** A LiveLink session: a call or a chat. */
    private static final class Session {
        final String id = UUID.randomUUID().toString();
        String name;
        String apiKey;
        int type;
        String createdBy;
        boolean archived;
        final Map<String, JsonObject> participants = new LinkedHashMap<>();
        final JsonArray activities = new JsonArray();

        JsonObject toJson() {
            JsonObject s = new JsonObject();
            s.addProperty("uniqueId", id);
            s.addProperty("name", name);
            s.addProperty("apikey", apiKey);
            s.addProperty("type", type);
            s.addProperty("createdBy", createdBy);
            s.addProperty("isScheduled", false);
            s.addProperty("isArchived", archived);
            JsonArray p = new JsonArray();
            participants.values().forEach(p::add);
            s.add("participants", p);
            return s;
        }
    }

    private final ZoneStore store;
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, JsonObject> groups = new LinkedHashMap<>();
    private int activityIds;

    LiveLinkServices(ZoneStore store) {
        this.store = store;
    }

    @Override
    public synchronized ZoneServer.Response route(String method, String path, Map<String, String> query, JsonObject body, byte[] raw, String contentType) {
        switch (path) {
            case "/iqlivelink/session/create": {
                Session s = new Session();
                s.name = ZoneStore.str(body, "name");
                s.apiKey = ZoneStore.str(body, "apiKey");
                s.type = body.has("type") ? body.get("type").getAsInt() : 0;
                s.createdBy = ZoneStore.str(body, "createdBy").toLowerCase();
                join(s, s.createdBy, 0);
                for (JsonElement p : ZoneStore.array(body, "participants")) {
                    join(s, id(p), 0);
                }
                sessions.put(s.id, s);
                return data(s.toJson());
            }
            case "/iqlivelink/session/details": {
                Session s = sessions.get(ZoneStore.str(body, "id"));
                return s == null ? notFound(ZoneStore.str(body, "id")) : data(s.toJson());
            }
            case "/iqlivelink/token/create": {
                Session s = sessions.get(ZoneStore.str(body, "sessionId"));
                if (s == null) {
                    return notFound(ZoneStore.str(body, "sessionId"));
                }
                JsonObject meta = body.has("tokenMetaData") ? body.getAsJsonObject("tokenMetaData") : new JsonObject();
                String user = meta.has("userInfo") ? ZoneStore.str(meta.getAsJsonObject("userInfo"), "id") : "";
                JsonObject t = new JsonObject();
                t.addProperty("id", "T1==" + Base64.getEncoder().encodeToString((s.id + ":" + user.toLowerCase() + ":"
                        + ZoneStore.str(body, "role") + ":" + meta).getBytes(StandardCharsets.UTF_8)));
                t.addProperty("sessionId", s.id);
                return data(t);
            }
            case "/iqlivelink/api/v1/session/updateparticipantstatus": {
                Session s = sessions.get(ZoneStore.str(body, "sessionId"));
                if (s == null) {
                    return notFound(ZoneStore.str(body, "sessionId"));
                }
                for (JsonElement p : ZoneStore.array(body, "participantsIds")) {
                    join(s, id(p), body.get("status").getAsInt());
                }
                return data(s.toJson());
            }
            case "/iqlivelink/api/v1/session/update": {
                Session s = sessions.get(ZoneStore.str(body, "uniqueId"));
                if (s == null) {
                    return notFound(ZoneStore.str(body, "uniqueId"));
                }
                for (JsonElement p : ZoneStore.array(body, "participants")) {
                    join(s, id(p), 0);
                }
                return data(s.toJson());
            }
            case "/iqlivelink/api/v1/activity/create": {
                Session s = sessions.get(ZoneStore.str(body, "sessionId"));
                if (s == null) {
                    return notFound(ZoneStore.str(body, "sessionId"));
                }
                JsonObject a = new JsonObject();
                a.addProperty("id", ++activityIds);
                a.addProperty("type", body.get("type").getAsInt());
                a.addProperty("data", ZoneStore.str(body, "data"));
                a.addProperty("createdBy", ZoneStore.str(body, "createdBy"));
                a.addProperty("createdOn", LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
                s.activities.add(a);
                return data(a);
            }
            case "/iqlivelink/api/v1/activity/getall": {
                Session s = sessions.get(ZoneStore.str(body, "sessionId"));
                if (s == null) {
                    return notFound(ZoneStore.str(body, "sessionId"));
                }
                int page = body.has("page") ? body.get("page").getAsInt() : 1;
                int start = body.has("start") ? body.get("start").getAsInt() : 0;
                int limit = body.has("limit") ? body.get("limit").getAsInt() : s.activities.size();
                JsonArray items = new JsonArray();
                for (int i = start; i < s.activities.size() && items.size() < limit; i++) {
                    items.add(s.activities.get(i));
                }
                JsonObject r = new JsonObject();
                r.addProperty("totalCount", s.activities.size());
                r.addProperty("PageNumber", page);
                r.add("items", items);
                return data(r);
            }
            case "/iqlivelink/participantgroup/create":
            case "/iqlivelink/participantgroup/update": {
                String id = body.has("uniqueId") ? ZoneStore.str(body, "uniqueId") : UUID.randomUUID().toString();
                JsonObject g = groups.computeIfAbsent(id, k -> new JsonObject());
                g.addProperty("uniqueId", id);
                g.addProperty("name", ZoneStore.str(body, "name"));
                g.addProperty("sessionId", ZoneStore.str(body, "sessionId"));
                if (body.has("participantIds")) {
                    g.add("participantIds", body.get("participantIds"));
                }
                Session s = sessions.get(ZoneStore.str(body, "sessionId"));
                if (s != null) {
                    for (JsonObject p : s.participants.values()) {
                        p.addProperty("groupId", id);
                        p.addProperty("groupName", ZoneStore.str(g, "name"));
                        p.addProperty("groupCreatedBy", g.has("createdBy") ? ZoneStore.str(g, "createdBy") : ZoneStore.str(body, "createdBy"));
                    }
                }
                g.addProperty("createdBy", g.has("createdBy") ? ZoneStore.str(g, "createdBy") : ZoneStore.str(body, "createdBy"));
                return data(g);
            }
            case "/iqlivelink/api/v1/archive/create": {
                Session s = sessions.get(ZoneStore.str(body, "uniqueId"));
                if (s == null) {
                    return notFound(ZoneStore.str(body, "uniqueId"));
                }
                s.archived = true;
                return data(s.toJson());
            }
            case "/enterprisedesktop/livelink/getusersforlivelink": {
                JsonArray participants = new JsonArray();
                for (JsonElement id : ZoneStore.array(body, "userIds")) {
                    JsonObject user = user(id(id));
                    if (user != null) {
                        JsonObject p = new JsonObject();
                        p.add("user", user);
                        participants.add(p);
                    }
                }
                JsonObject r = new JsonObject();
                r.add("participants", participants);
                return ZoneServer.json(200, r);
            }
            default:
                return null;
        }
    }

    /** Adds the user to the session or sets their status. */
    private static void join(Session s, String userId, int status) {
        if (userId.isEmpty()) {
            return;
        }
        JsonObject p = s.participants.computeIfAbsent(userId, k -> {
            JsonObject n = new JsonObject();
            n.addProperty("id", k);
            n.add("groupId", com.google.gson.JsonNull.INSTANCE);
            return n;
        });
        p.addProperty("status", status);
        p.addProperty("scheduleStatus", 0);
    }

    /** A participant given as its id or as {"id": ...}. */
    private static String id(JsonElement p) {
        if (p.isJsonObject()) {
            return ZoneStore.str(p.getAsJsonObject(), "id").toLowerCase();
        }
        return p.isJsonNull() ? "" : p.getAsString().toLowerCase();
    }

    /** The zone's user with this LiveLink id (its global id 8-4-4-4-12), as LiveLink shows users. */
    private JsonObject user(String uniqueId) {
        String globalId = uniqueId.replace("-", "");
        for (Map<String, Object> row : store.rows("users", 0)) {
            if (globalId.equalsIgnoreCase(String.valueOf(row.get("globalid")))) {
                JsonObject u = new JsonObject();
                u.addProperty("id", uniqueId);
                u.addProperty("firstName", String.valueOf(row.get("firstname")));
                u.addProperty("lastName", String.valueOf(row.get("lastname")));
                u.addProperty("displayName", row.get("firstname") + " " + row.get("lastname"));
                u.addProperty("email", String.valueOf(row.get("emailid")));
                u.add("displayPicture", new JsonPrimitive(""));
                u.addProperty("isMobile", false);
                return u;
            }
        }
        return null;
    }

    private static ZoneServer.Response data(JsonElement d) {
        JsonObject r = new JsonObject();
        r.add("Data", d);
        return ZoneServer.json(200, r);
    }

    private static ZoneServer.Response notFound(String session) {
        return ZoneServer.json(404, ViewerServices.error("no LiveLink session " + session));
    }
}
