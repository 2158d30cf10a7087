/*
 * Builds and delivers change notifications for one event type. Each instance has a random id, a
 * query-config JSON object and a list of changed items. Before anything goes out, the config and
 * the items are written to BBEventRepo once, with _saved tracking whether that write happened. The
 * direct callback runs at most once per instance, with a fresh responseId. fire additionally
 * queues one pending event when there are changes and sends all pending events to the black-box
 * sink. fireAllEvents groups changes by type and fires one event per type through the
 * context-based callback.
 */
package com.weltavia.service;

import android.content.Context;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.BBEventRepo;
import com.weltavia.iqmobile.plugin.IBlackBoxSink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBEvent {
    private boolean _saved = false;
    private List<BBChangeInfo> _changedItems = new ArrayList<BBChangeInfo>();
    private List<JSONObject> _pendingEvents = new ArrayList<JSONObject>();
    private BBDelegateForPluginResult _callBack;
    /**
     * Set to true after the first execClbIf call, even when no callback exists, so every later
     * call gets a null responseId.
     */
    private boolean _callbackInvoked = false;
    private IBlackBoxSink _bb;

    private java.util.UUID _id;
    private String _type;
    private JSONObject _qc;

    /**
     * Used only by fireAllEvents; the callback forwards each payload to BlackBoxSinkInstance.Fire
     * with the captured context, and _bb is never assigned here.
     */
    private BBEvent(String type, final Context context) {
        this._id = java.util.UUID.randomUUID();
        this._type = type;
        this._callBack = new BBDelegateForPluginResult() {
            @Override
            public void execute(JSONObject obj) {
                BlackBoxSinkInstance.Fire(context, obj);
            }
        };
        this._qc = new JSONObject();
    }

    public BBEvent(String type, JSONObject qc, IBlackBoxSink bb, BBDelegateForPluginResult clb) {
        if (qc == null)
            qc = new JSONObject();
        this._id = java.util.UUID.randomUUID();
        this._type = type;
        this._qc = qc;

        this._bb = bb;
        this._callBack = clb;
    }

    public void addRange(Collection<BBChangeInfo> items) {
        if (items != null)
            this._changedItems.addAll(items);
    }

    /**
     * Replaces _qc with the stored copy for the given source before returning it; the result is
     * null if the stored record has no "qc" object.
     */
    public JSONObject getQC(String source) {
        read(source);
        return this._qc;
    }

    public boolean hasHanges() {
        return this._changedItems.size() > 0;
    }

    private void read(String targetId) {
        this._qc = new BBEventRepo().get(targetId).optJSONObject("qc");
    }

    private void save() {
        BBEventRepo repo = new BBEventRepo();
        // The config is stored under this instance's id first and the items are linked to the same
        // id, so both must be written before events referencing the id go out.
        repo.insert(this._id, this._qc);
        repo.insertItems(this._id, this._changedItems);
        this._saved = true;
    }

    private void fireEvent(String source) {
        if (!this._saved) {
            save();
        }

        try {
            JSONObject event = new JSONObject();

            event.put("id", this._id.toString());
            event.put("type", this._type);
            event.put("source", source);
            execClbIf(event);
        } catch (JSONException e) {
            Log.e("BBEvent", e.getMessage());
        }
    }

    /**
     * Unlike fireEvent, this adds "changedIds" to the payload and gives the callback the whole id
     * list.
     */
    private void fireEventWithChangedItems(String source, ArrayList<String> changedItems) {
        if (!this._saved) {
            save();
        }

        try {
            JSONObject event = new JSONObject();

            event.put("id", this._id.toString());
            event.put("type", this._type);
            event.put("source", source);
            event.put("changedIds", new JSONArray(changedItems));
            execClbIf(event);
        } catch (JSONException e) {
            Log.e("BBEvent", e.getMessage());
        }
    }

    public void fire(JSONObject event, String source) {
        fireImpl(event, source);
    }

    private void fireImpl(JSONObject event, String source) {
        try {
            // The payload goes to the callback before any pending event is built, so the pending
            // event can carry the same responseId.
            UUID responseId = execClbIf(event);

            if (this.hasHanges()) {
                // Only one pending event is ever queued per instance; a later fire with a
                // different source neither adds another nor changes the queued one.
                if (this._pendingEvents.size() == 0) {
                    JSONObject pendingEvent = new JSONObject();

                    pendingEvent.put("id", this._id.toString());
                    pendingEvent.put("type", this._type);
                    pendingEvent.put("source", source);
                    if (responseId != null)
                        pendingEvent.put("responseId", responseId.toString());
                    this._pendingEvents.add(pendingEvent);
                }
            }

            firePending();
        } catch (JSONException e) {
            Log.e("BBEvent", e.getMessage());
        }
    }

    /**
     * On the first call, this creates a UUID, stores it in the event as "responseId", and invokes
     * the callback if one exists. On a second call, it returns null and leaves the event
     * untouched. A JSONException also yields null but still skips the flag update.
     */
    private UUID execClbIf(JSONObject event) {
        try {
            UUID responseId = null;
            
            if (!this._callbackInvoked) {

                responseId = UUID.randomUUID();

                if (this._callBack != null) {
                    event.put("responseId", responseId.toString());
                    this._callBack.execute(event);
                }
            }

            this._callbackInvoked = true;
            return responseId;
        } catch (JSONException e) {
            Log.e("BBEvent", e.getMessage());
            return null;
        }
    }

    private void firePending() {
        // Pending events reach the sink only after the event record has been saved.
        if (this._pendingEvents.size() > 0) {
            if (!this._saved) {
                save();
            }
        }
        // The pending list is never cleared, so each fire call resends every queued event to the
        // sink.
        for (JSONObject event : this._pendingEvents) {
            this._bb.Fire(event);
        }
    }

    public void doClb(PluginResult.Status status, JSONObject obj) {
        this._bb.doClb(status, obj);
    }

    /**
     * Example: the changes (a, T1), (b, T2) and (c, T1) produce two events, T1 holding items a and
     * c and T2 holding b. HashMap order means the two events may fire in either order.
     */
    public static void fireAllEvents(Collection<BBChangeInfo> bbChanges, Context ctx,
            final String source) {
        ArrayList<String> changedIds = new ArrayList<String>();

        HashMap<String, List<BBChangeInfo>> map = new HashMap<String, List<BBChangeInfo>>();
        for (BBChangeInfo bbChange : bbChanges) {
            String type = bbChange.getType();
            if (!map.containsKey(type)) {
                List<BBChangeInfo> temp = new ArrayList<BBChangeInfo>();
                temp.add(bbChange);
                map.put(type, temp);
            } else {
                map.get(type).add(bbChange);
            }

            // Ids from all types land in one shared list, so each per-type event reports the full
            // set of changed ids and not only its own.
            changedIds.add(bbChange.getId());
        }

        for (Map.Entry<String, List<BBChangeInfo>> entry : map.entrySet()) {
            BBEvent e = new BBEvent(entry.getKey(), ctx);
            e.addRange(entry.getValue());
            e.fireEventWithChangedItems(source, changedIds);
        }
    }

    public CordovaPlugin getPlugin()
    {
        return this._bb.getPlugin();
    }
}
