/*
 * Edits the user symbols kept in the current app zone's cached sketch data. Each change reads the
 * cached JSON, modifies its userSymbols array and saves the whole object back through
 * DefaultSyncService as type symbols. When the cache returns null, nothing is changed.
 */
package com.weltavia.dal;

import com.weltavia.service.Configuration;
import com.weltavia.service.SmartAppStorageService;
import com.weltavia.service.SyncService;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalSymbolRepo {

    /**
     * Appends the new symbol at the end without checking for an existing one, so adding the same
     * symbol twice stores two entries.
     */
    void addPersonalSymbol(JSONObject jsonObjectPersonalTemplate) throws IOException, JSONException {
        String currentAppZoneSymbolsDataCache = Configuration.getCurrentAppZoneSymbolsDataCache();
        String sketchData= SmartAppStorageService.getSketchData(currentAppZoneSymbolsDataCache);
        if (null != sketchData) {
            JSONObject jsonObjectExistingUserTemplate = new JSONObject(sketchData);
            JSONArray jsonArray = jsonObjectExistingUserTemplate.optJSONArray("userSymbols");
            jsonArray.put(jsonObjectPersonalTemplate);
            SyncService.DefaultSyncService defaultSyncService = new SyncService.DefaultSyncService();
            defaultSyncService.saveSketchDataForType(jsonObjectExistingUserTemplate,"symbols");
        }
    }

    public void deletePersonalSymbol(JSONObject jsonObjectSymbol) throws IOException, JSONException {
        String  currentAppZoneSymbolsDataCache = Configuration.getCurrentAppZoneSymbolsDataCache();
        String sketchData = SmartAppStorageService.getSketchData(currentAppZoneSymbolsDataCache);
        if (null != sketchData) {
            JSONObject jsonObjectExistingUserTemplate = new JSONObject(sketchData);
            JSONArray jsonArray = jsonObjectExistingUserTemplate.getJSONArray("userSymbols");
            SyncService.DefaultSyncService defaultSyncService = new SyncService.DefaultSyncService();
            String key = "symbolId";
            // isNull is true both for a missing symbolId and for a JSON null, so such symbols are
            // matched by smartAppId instead.
            if (jsonObjectSymbol.isNull(key)) {
                key = "smartAppId";
            }
            List<JSONObject> listJO=deleteSketchData(jsonObjectSymbol, SyncService.DefaultSyncService.asList(jsonArray), key);
            jsonObjectExistingUserTemplate.put("userSymbols", new JSONArray(listJO));
            defaultSyncService.saveSketchDataForType(jsonObjectExistingUserTemplate,"symbols");
        }
    }

    /**
     * Removes only the first entry whose value under the given key equals the deleted object's
     * value, ignoring case, then returns the same list. Entries without the key are never matched.
     * The deleted object must have the key, or getString throws JSONException. For example, with
     * key symbolId and value AB12, an entry holding ab12 is removed.
     */
    public List<JSONObject> deleteSketchData(JSONObject jsonObjectSymbolOrTemplateToBeDeleted, List<JSONObject> jsonObjects, String symbolOrTemplateId) throws JSONException {
        String uniqueId = jsonObjectSymbolOrTemplateToBeDeleted.getString(symbolOrTemplateId);
        for (Iterator<JSONObject> iterator = jsonObjects.iterator(); iterator.hasNext(); ) {
            JSONObject jsonObject1 = iterator.next();
            if (uniqueId.equalsIgnoreCase(jsonObject1.optString(symbolOrTemplateId, null))) {
                iterator.remove();
                break;
            }
        }
        return jsonObjects;
    }
}
