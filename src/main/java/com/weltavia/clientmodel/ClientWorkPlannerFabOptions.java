/*
 * Reduces a nested project settings object into a flat set of work planner options. The private
 * getters walk into daily, its manPower, journalEntries and dailyImpact sections, and planner,
 * returning an empty object for any missing section. toJson reads single values through org.json
 * opt methods, so absent settings become false, 0, an empty string or an omitted key.
 */
package com.weltavia.clientmodel;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientWorkPlannerFabOptions implements IResult {

    /**
     * Must be set before toJson runs, because every section lookup starts from this object without
     * a null check.
     */
    private JSONObject projectSettings;

    public JSONObject getProjectSettings() {
        return projectSettings;
    }

    public void setProjectSettings(JSONObject projectSettings) {
        this.projectSettings = projectSettings;
    }

    /**
     * getJSONObject throws a JSONException if "daily" exists but is not an object. The other
     * section getters behave the same way for their own keys.
     */
    private JSONObject getDailySettings() throws JSONException {
        return this.projectSettings.has("daily") ? this.projectSettings.getJSONObject("daily") : new JSONObject();
    }

    private JSONObject getManPowerSettings() throws JSONException {
        return this.getDailySettings().has("manPower") ? this.getDailySettings().getJSONObject("manPower") : new JSONObject();
    }

    private JSONObject getJournalEntriesSettings() throws JSONException {
        return this.getDailySettings().has("journalEntries") ? this.getDailySettings().getJSONObject("journalEntries") : new JSONObject();
    }

    private JSONObject getDailyImpactSettings() throws JSONException {
        return this.getDailySettings().has("dailyImpact") ? this.getDailySettings().getJSONObject("dailyImpact") : new JSONObject();
    }

    private JSONObject getPlannerSettings() throws JSONException {
        return this.projectSettings.has("planner") ? this.projectSettings.getJSONObject("planner") : new JSONObject();
    }

    /**
     * Example: the settings {"daily":{"manPower":{"allowManpower":true,"shiftDuration":8}}} give
     * allowManpower true and shiftDuration 8, while allowDailyImpacts, allowJournalEntry,
     * allowAPSTags and autofillLaborOnRTLS come out false.
     */
    @Override
    public JSONObject toJson() throws Exception {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("allowManpower", this.getManPowerSettings().optBoolean("allowManpower"));
        jsonObject.put("allowDailyImpacts", this.getDailyImpactSettings().optBoolean("allowDailyImpacts"));
        jsonObject.put("allowJournalEntry", this.getJournalEntriesSettings().optBoolean("allowJournalEntry"));
        jsonObject.put("allowAPSTags", this.getPlannerSettings().optBoolean("allowAPSTags"));
        jsonObject.put("autofillLaborOnRTLS", this.getDailySettings().optBoolean("autofillLaborOnRTLS"));

        JSONObject manPowerSettingsJson = new JSONObject();
        manPowerSettingsJson.put("manpowerType", Constants.ManPowerType.fromString(this.getManPowerSettings().optString("manpowerType")));
        manPowerSettingsJson.put("shiftDuration", this.getManPowerSettings().optInt("shiftDuration"));
        // optJSONArray returns null for a missing or non-array value, and putting null removes the
        // key, so definedCategories or otherCategories is then absent from the output.
        manPowerSettingsJson.put("definedCategories", this.getManPowerSettings().optJSONArray("definedCategories"));
        manPowerSettingsJson.put("otherCategories", this.getManPowerSettings().optJSONArray("otherCategories"));

        jsonObject.put("manPowerSettings", manPowerSettingsJson);

        JSONObject dailyImpactSettingsJson = new JSONObject();
        // Both reminder values are read from the daily.journalEntries section and placed under
        // dailyImpactSettings. A missing reminder time becomes an empty string.
        dailyImpactSettingsJson.put("reminderNotice", this.getJournalEntriesSettings().optJSONArray("reminderNotice"));
        dailyImpactSettingsJson.put("reminderNoticeTime", this.getJournalEntriesSettings().optString("reminderNoticeTime"));
        jsonObject.put("dailyImpactSettings", dailyImpactSettingsJson);

        return jsonObject;
    }
}
