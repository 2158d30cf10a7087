/*
 * Single-method callback that BBEvent uses to deliver JSON event payloads.
 */
package com.weltavia.service;

import org.json.JSONObject;

public interface BBDelegateForPluginResult {
    void execute(JSONObject obj);
}
