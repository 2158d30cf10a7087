/*
 * Applies server sync payloads to the local cache. update turns each incoming smart item into a
 * normalized copy, with lower-cased unique ids, the server id kept as objectid and id replaced by
 * uniqueId, then hands the batch to BBCacheSync. delete gathers lower-cased unique ids and removes
 * them in one bulk call. Errors are logged and swallowed, so callers get an empty change list or
 * nothing at all rather than an exception. houseKeeping passes cleanup to BBEventRepo.
 */
package com.weltavia.service;

import android.text.TextUtils;

import com.weltavia.InquestLogcatHandler.Log;
import com.weltavia.dal.BBCacheSync;
import com.weltavia.dal.BBEventRepo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BBTimedSync {

    public static final String TAG = "BBTimedSync";

    public static Collection<BBChangeInfo> update(JSONObject json) {

        // Stays this immutable empty list when json is null, when it has no update or smartItems,
        // or when any exception aborts the batch; no item is stored unless the whole loop
        // succeeds.
        Collection<BBChangeInfo> result = Collections.emptyList();

        try {
            // Runs before any input check, so tables are initialized even for a null payload.
            BBService.initTables();

            JSONObject updateData = null;

            if (json != null) {
                updateData = json.optJSONObject("update");
            }

            if (updateData != null) {
                JSONArray smartItems = updateData.optJSONArray("smartItems");

                if (smartItems != null) {

                    List<JSONObject> convertedItems = new ArrayList<>();

                    for (int i = 0; i < smartItems.length(); i++) {

                        JSONObject item = smartItems.getJSONObject(i);

                        // Re-parsing the string gives an independent copy, so the edits below
                        // leave the caller's array untouched.
                        JSONObject copy = new JSONObject(item.toString());

                        String type = JsonHelper.getTypeVal(copy);

                        // need to normalize uniqueIds
                        String id = copy.optString("uniqueId");

                        if (!TextUtils.isEmpty(id))
                            copy.put("uniqueId", id.toLowerCase());

                        String smartAppUniqueId = copy.optString("smartAppUniqueId");

                        if (!TextUtils.isEmpty(smartAppUniqueId))
                            copy.put("smartAppUniqueId", smartAppUniqueId.toLowerCase());

                        // Must run before id is overwritten. A missing id or uniqueId makes get
                        // throw JSONException and abandons the whole batch. Example:
                        // {"id":42,"uniqueId":"AB-1"} becomes objectid 42, uniqueId "ab-1", id
                        // "ab-1".
                        copy.put("objectid", copy.get("id"));
                        // need to regenerate id
                        copy.put("id", copy.get("uniqueId"));


                        JsonHelper.initForIn(copy, null, null, JsonHelper.getDefaultInCopyRule(type), type);

                        convertedItems.add(copy);
                    }

                    BBCacheSync cacheSync = new BBCacheSync();

                    result = cacheSync.update(convertedItems);
                }
            }
        } catch (JSONException | UnsupportedOperationException je) {
            Log.e(TAG, je.getMessage());
        } catch (Exception ex) {
            Log.e(TAG, "update", ex);
        }

        return result;
    }

    public static void delete(JSONObject json) {
        if (json != null) {

          try {
              JSONArray smartItems  = json.optJSONArray("smartItems");

              if (smartItems != null) {

                  List<String> uniqueIds = new ArrayList<>();

                  for (int i = 0; i < smartItems.length(); i++) {

                      JSONObject item = smartItems.getJSONObject(i);

                      // Lower-cased to match the ids that update stores; items with no uniqueId
                      // are skipped, so [{"uniqueId":"AB"},{}] yields ["ab"].
                      String id = item.optString("uniqueId");

                      if (!TextUtils.isEmpty(id))
                          uniqueIds.add(id.toLowerCase());
                  }

                  // Skips the cache call entirely when no item carried a usable id.
                  if (!uniqueIds.isEmpty()) {
                      // bulk delete

                      BBCacheSync cacheSync = new BBCacheSync();

                      cacheSync.delete(uniqueIds);
                  }
              }
          } catch (JSONException je) {
                Log.e(TAG, je.getMessage());
          } catch (Exception ex) {
                Log.e(TAG,"delete", ex);
            }

        }
    }

    public static void houseKeeping() {
        BBEventRepo repo = new BBEventRepo();

        repo.doHouseKeeping();
    }

    public static void mockUpdate(JSONArray items) {

        throw new UnsupportedOperationException("Not implemented yet");

    }

    private static Integer tryParseInt(String intVal) {
        Integer result = null;

        try {
            if (!TextUtils.isEmpty(intVal)) {
                result = Integer.parseInt(intVal);
            }
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "NumberFormatException", nfe);
        }

        return result;
    }
}
