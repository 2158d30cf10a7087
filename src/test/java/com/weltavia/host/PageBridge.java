package com.weltavia.host;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The web page's side of Cordova's bridge. The page that normally calls the plugins is served by the
 * zone and is not part of this project, so this class does what its cordova.js does: it enables the
 * bridge ("gap_init"), sends plugin calls ("gap:" = cordova.exec, which Cordova hands to
 * PluginManager.exec) and polls the results that Cordova queues for the page ("gap_poll"), decoding
 * them as cordova.js does.
 */
public class PageBridge {

    /** One plugin result as the page receives it. */
    public static class Result {
        public final String callbackId;
        public final boolean success;
        public final boolean keepCallback;
        public final int status;
        public final Object message;

        Result(String callbackId, boolean success, boolean keepCallback, int status, Object message) {
            this.callbackId = callbackId;
            this.success = success;
            this.keepCallback = keepCallback;
            this.status = status;
            this.message = message;
        }

        @Override
        public String toString() {
            return (success ? "OK" : "ERROR") + (keepCallback ? " (callback kept)" : "") + " " + message;
        }
    }

    private final CordovaBridge bridge;
    private final String origin;
    private final int secret;
    private int nextCallbackId = 1;

    public PageBridge(CordovaActivity activity, String origin) throws Exception {
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        SystemWebViewEngine engine = (SystemWebViewEngine) ((CordovaWebView) appView.get(activity)).getEngine();
        Field bridgeField = SystemWebViewEngine.class.getDeclaredField("bridge");
        bridgeField.setAccessible(true);
        this.bridge = (CordovaBridge) bridgeField.get(engine);
        this.origin = origin;
        // bridge mode 0 (NoOp): results wait in the queue until the page polls them
        String answer = bridge.promptOnJsPrompt(origin, "", "gap_init:0");
        if (answer == null || answer.isEmpty()) {
            throw new IllegalStateException("Cordova refused the bridge to " + origin);
        }
        this.secret = Integer.parseInt(answer);
    }

    /** Sends one plugin call, as cordova.exec(success, fail, service, action, args); returns its callback id. */
    public String exec(String service, String action, JSONArray args) throws JSONException {
        String callbackId = service + nextCallbackId++;
        JSONArray head = new JSONArray().put(secret).put(service).put(action).put(callbackId);
        // results the plugin sent before exec returned come back as exec's answer
        String answer = bridge.promptOnJsPrompt(origin, args.toString(), "gap:" + head);
        if (answer != null && !answer.isEmpty()) {
            decode(answer, early);
        }
        return callbackId;
    }

    private final List<Result> early = new ArrayList<>();

    /** The results Cordova has queued for the page since the last poll. */
    public List<Result> poll() throws JSONException {
        List<Result> results = new ArrayList<>(early);
        early.clear();
        String encoded;
        while ((encoded = bridge.promptOnJsPrompt(origin, "0", "gap_poll:" + secret)) != null && !encoded.isEmpty()) {
            if (!decode(encoded, results)) {
                break;
            }
        }
        return results;
    }

    // adds the results of one encoded batch; true when Cordova has more queued
    private static boolean decode(String encoded, List<Result> results) throws JSONException {
        boolean more = encoded.endsWith("*");
        int pos = 0, end = more ? encoded.length() - 1 : encoded.length();
        while (pos < end) {
            int space = encoded.indexOf(' ', pos);
            int length = Integer.parseInt(encoded.substring(pos, space));
            String message = encoded.substring(space + 1, space + 1 + length);
            pos = space + 1 + length;
            if (message.charAt(0) == 'S' || message.charAt(0) == 'F') {
                results.add(decodeResult(message));
            }
        }
        return more;
    }

    // "S|F" + keepCallback (0/1) + status + " " + callbackId + " " + payload
    private static Result decodeResult(String message) throws JSONException {
        int firstSpace = message.indexOf(' ');
        int secondSpace = message.indexOf(' ', firstSpace + 1);
        boolean keep = message.charAt(1) == '1';
        int status = Integer.parseInt(message.substring(2, firstSpace));
        String callbackId = message.substring(firstSpace + 1, secondSpace);
        return new Result(callbackId, message.charAt(0) == 'S', keep, status, decodePayload(message.substring(secondSpace + 1)));
    }

    private static Object decodePayload(String payload) throws JSONException {
        if (payload.isEmpty()) {
            return "";
        }
        switch (payload.charAt(0)) {
            case 't': return Boolean.TRUE;
            case 'f': return Boolean.FALSE;
            case 'N': return JSONObject.NULL;
            case 'n': return Double.parseDouble(payload.substring(1));
            case 's': return payload.substring(1);
            case 'S': case 'A': return payload.substring(1);
            default: return new JSONTokener(payload).nextValue();
        }
    }
}
