/*
 * Reads the members of one work-planner team and returns them as a JSON array of objects holding
 * memberId, displayName, isContact and isTeamLead.
 */
package com.weltavia.dal;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkPlannerTeamMembersRepo extends SyncBaseRepo {

    public static final String TABLE_NAME = "workplannerteammembers";
    private static final String KEY_TEAM_ID = "teamid";
    private static final String KEY_MEMBERS_ID = "member";
    private static final String KEY_MEMBERNAME = "membername";
    private static final String KEY_CONTACT = "iscontact";
    private static final String KEY_TEAMLEAD = "isteamlead";

    /**
     * The long team id is formatted into the SQL with %d, so no quoting is involved; a team with
     * no rows gives an empty array.
     */
    public JSONArray getTeamMeberList(long teamId) throws JSONException {
        String query = String.format("select wpt.%s, wpt.%s, wpt.%s, wpt.%s from %s wpt where wpt.%s = %d", KEY_MEMBERS_ID,
                KEY_MEMBERNAME, KEY_CONTACT,KEY_TEAMLEAD, TABLE_NAME, KEY_TEAM_ID, teamId);

        JSONArray workTeamMembers = new JSONArray();
        JSONObject workTeams;
        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.rawQuery(query, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    workTeams = new JSONObject();
                    workTeams.put("memberId", cursor.getLong(0));
                    workTeams.put("displayName", cursor.getString(1));
                    // The flag columns hold integers; any non-zero value becomes true and 0
                    // becomes false.
                    workTeams.put("isContact",cursor.getInt(2)!=0);
                    workTeams.put("isTeamLead",cursor.getInt(3)!=0);
                    workTeamMembers.put(workTeams);
                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed in finally, so it is released even when a put throws
            // JSONException.
            if (cursor != null) {
                cursor.close();
            }
        }

        return workTeamMembers;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

}
