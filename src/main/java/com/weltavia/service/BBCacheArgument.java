/*
 * Holds read and write flags and a persist target taken from the "cache" member of a JSON config.
 * An instance starts from a factory preset: getForEvent gives read-only and init gives neither
 * flag. updateFromQc or updateFromSc then overrides that preset, and _persistTo defaults to
 * "cache". A boolean "cache" value sets both flags in updateFromQc but only the write flag in
 * updateFromSc. An object value is handled by readFromObj in both cases.
 */
package com.weltavia.service;

import android.text.TextUtils;

import com.weltavia.InquestLogcatHandler.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class BBCacheArgument {
    public final static String TAG = "BBCacheArgument";
    boolean _read;
    boolean _write;
    String _persistTo;

    public boolean getRead() {
        return _read;
    }

    public boolean getWrite() {
        return _write;
    }

    public String getPersistTo() {
        return _persistTo;
    }

    public static BBCacheArgument getForEvent() {
        return new BBCacheArgument(true, false);
    }

    public static BBCacheArgument init(JSONObject obj) {
        BBCacheArgument arg = new BBCacheArgument(false, false);
        // Starts with both flags false, so a config without a usable "cache" member yields no
        // reading and no writing.
        arg.updateFromQc(obj);
        return arg;
    }

    private BBCacheArgument(boolean read, boolean write) {
        this._read = read;
        this._write = write;
        this._persistTo = "cache";
    }

    public void updateFromQc(JSONObject obj) {
        if (obj != null) {
            // Any value other than a Boolean or a JSONObject, including a missing key, leaves the
            // flags unchanged; for example, {"cache": true} sets read and write to true.
            Object val = obj.opt("cache");
            if (val instanceof Boolean) {
                this._read = (Boolean) val;
                this._write = (Boolean) val;
            }
            else if (val instanceof JSONObject) {
                readFromObj((JSONObject) val);
            }
        }
    }

    public void updateFromSc(JSONObject obj) {
        if (obj != null) {
            Object val = obj.opt("cache");
            if (val instanceof Boolean) {
                this._write = (Boolean) val;
            } else if (val instanceof JSONObject) {
                readFromObj((JSONObject) val);
            }
        }
    }

    /**
     * When "w" is absent, write follows whether _persistTo is non-empty. For example, {"r": true}
     * keeps the "cache" default and so gives write true, while {"persistTo": ""} gives write
     * false. If a value has the wrong type, the JSONException is logged and the fields already
     * assigned keep their new values.
     */
    void readFromObj(JSONObject obj) {
        try {
            if (obj.has("persistTo"))
                this._persistTo = obj.getString("persistTo");

            if (obj.has("r"))
                this._read = obj.getBoolean("r");

            if (obj.has("w"))
                this._write = obj.getBoolean("w");
            else
                this._write = !TextUtils.isEmpty(this._persistTo);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException", e);
        }
    }

}
